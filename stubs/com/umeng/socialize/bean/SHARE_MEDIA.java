// Stand-in for Umeng share, a sign-in and share service (com.umeng.socialize, not served by any
// registry): the platforms the app signs in and shares with.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, QQ
}
