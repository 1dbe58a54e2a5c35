/*
 * Reads whether the user accepted the privacy terms from the preferences the Flutter side writes;
 * a missing key counts as not accepted.
 */
package com.ixrenia.reader.ads

import android.content.Context

/**
 * 读取 Flutter 侧的隐私授权状态。
 */
object FlutterPrivacyStore {
    private const val SHARED_PREFERENCES_NAME = "FlutterSharedPreferences"
    private const val PRIVACY_KEY = "flutter.privacyAccepted"

    fun hasAcceptedPrivacy(context: Context): Boolean {
        return context.getSharedPreferences(
            SHARED_PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        ).getBoolean(PRIVACY_KEY, false)
    }
}
