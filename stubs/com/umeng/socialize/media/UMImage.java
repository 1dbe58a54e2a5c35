// Stand-in for Umeng share, a sign-in and share service (com.umeng.socialize, not served by any
// registry): a picture to share, here an app resource.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final int resId;

    public UMImage(Context context, int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
