// Stand-in for Umeng share, a sign-in and share service (com.umeng.socialize, not served by any
// registry): sign-in. As on a phone without WeChat or QQ, a sign-in
// ends with an error saying the platform's app is not installed; only a test's own call to
// setAuthAnswer may make it complete with a user or be cancelled.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class UMShareAPI {
    /** The action code reported for fetching the user's info. */
    public static final int ACTION_GET_PROFILE = 2;

    public enum AuthAnswer { NOT_INSTALLED, COMPLETE, CANCEL }

    private static final UMShareAPI INSTANCE = new UMShareAPI();
    private static AuthAnswer authAnswer = AuthAnswer.NOT_INSTALLED;
    private static Map<String, String> authUser;
    private UMShareConfig shareConfig = new UMShareConfig();

    private UMShareAPI() {
    }

    /** Null without a context, as the service gives. */
    public static UMShareAPI get(Context context) {
        return context == null ? null : INSTANCE;
    }

    /** For tests: how the next sign-ins end, and the user a completed one returns. */
    public static void setAuthAnswer(AuthAnswer answer, Map<String, String> user) {
        authAnswer = answer;
        authUser = user;
    }

    public void setShareConfig(UMShareConfig config) {
        shareConfig = config;
    }

    public UMShareConfig getShareConfig() {
        return shareConfig;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        AuthAnswer answer = authAnswer;
        Map<String, String> user = authUser;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onStart(platform);
            if (answer == AuthAnswer.COMPLETE) {
                listener.onComplete(platform, ACTION_GET_PROFILE, user);
            } else if (answer == AuthAnswer.CANCEL) {
                listener.onCancel(platform, ACTION_GET_PROFILE);
            } else {
                listener.onError(platform, ACTION_GET_PROFILE, notInstalled(platform));
            }
        });
    }

    static Throwable notInstalled(SHARE_MEDIA platform) {
        return new IllegalStateException(platform + " app is not installed");
    }
}
