package com.ixrenia.reader.ads

import com.bytedance.sdk.openadsdk.TTRewardVideoAd

/**
 * One loaded reward ad held by RewardAdManager, keyed by the Dart side's requestId.
 */
internal data class RewardAdSession(
    val requestId: String,
    val adTraceId: String,
    val loadedAt: Long,
    val rewardAd: TTRewardVideoAd,
)
