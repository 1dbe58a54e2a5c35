/*
 * Holds the ad SDK app and slot ids and the timing values that the ad code reads, and each public
 * id getter returns its release constant.
 */
package com.ixrenia.reader.ads

object AdConstants {
    private const val CSJ_APP_ID_DEBUG = "YOUR_CSJ_APP_ID_DEBUG"
    private const val CSJ_APP_ID_RELEASE = "YOUR_CSJ_APP_ID_RELEASE"
    private const val CSJ_SPLASH_SLOT_ID_DEBUG = "YOUR_CSJ_SPLASH_SLOT_ID_DEBUG"
    private const val CSJ_SPLASH_SLOT_ID_RELEASE = "YOUR_CSJ_SPLASH_SLOT_ID_RELEASE"
    private const val CSJ_REWARD_SLOT_ID_DEBUG = "YOUR_CSJ_REWARD_SLOT_ID_DEBUG"
    private const val CSJ_REWARD_SLOT_ID_RELEASE = "YOUR_CSJ_REWARD_SLOT_ID_RELEASE"

    const val SPLASH_UI_WAIT_MS = 2500L
    const val SPLASH_TIMEOUT_MS = 5000L

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
     */
    const val REWARD_AD_CACHE_MS = 30 * 60 * 1000L

    val CSJ_APP_ID: String get() = CSJ_APP_ID_RELEASE
    val CSJ_SPLASH_SLOT_ID: String get() = CSJ_SPLASH_SLOT_ID_RELEASE
    val CSJ_REWARD_SLOT_ID: String get() = CSJ_REWARD_SLOT_ID_RELEASE
}
