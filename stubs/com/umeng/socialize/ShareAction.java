// Stand-in for Umeng share, a sign-in and share service (com.umeng.socialize, not served by any
// registry): one share. The service keeps each share it is given
// (getShares); as on a phone without WeChat or QQ, each ends with an error saying the
// platform's app is not installed.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShareAction {
    private static final List<ShareAction> SHARES = new CopyOnWriteArrayList<>();

    private SHARE_MEDIA platform;
    private UMWeb media;
    private String text;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
    }

    /** Every share the service was given, oldest first. */
    public static List<ShareAction> getShares() {
        return SHARES;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    public UMWeb getMedia() {
        return media;
    }

    public String getText() {
        return text;
    }

    public void share() {
        SHARES.add(this);
        UMShareListener listener = callback;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onStart(platform);
            listener.onError(platform, UMShareAPI.notInstalled(platform));
        });
    }
}
