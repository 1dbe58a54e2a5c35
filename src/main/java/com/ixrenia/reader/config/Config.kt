package com.ixrenia.reader.config

/**
 * Keys of the sign-in, share and pay platforms. Replace the placeholders with the real keys of the
 * release build.
 */
object Config {
    const val WX_APP_ID = "YOUR_WX_APP_ID"
    const val WX_APP_SECRET = "YOUR_WX_APP_SECRET"
    const val QQ_APP_ID = "YOUR_QQ_APP_ID"
    const val QQ_APP_SECRET = "YOUR_QQ_APP_SECRET"
    const val UMENG_APP_KEY = "YOUR_UMENG_APP_KEY"
}
