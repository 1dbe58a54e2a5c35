// Stand-in for Umeng share, a sign-in and share service (com.umeng.socialize, not served by any
// registry): each platform's app keys.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public final class PlatformConfig {
    private static final Map<SHARE_MEDIA, String[]> KEYS = new HashMap<>();

    private PlatformConfig() {
    }

    public static void setWeixin(String appId, String appSecret) {
        KEYS.put(SHARE_MEDIA.WEIXIN, new String[]{appId, appSecret});
    }

    public static void setQQZone(String appId, String appSecret) {
        KEYS.put(SHARE_MEDIA.QQ, new String[]{appId, appSecret});
    }

    /** The app id and secret set for a platform, or null. */
    public static String[] getKeys(SHARE_MEDIA platform) {
        return KEYS.get(platform);
    }
}
