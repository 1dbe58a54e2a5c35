/*
 * Loads a full-screen splash ad through the ad SDK, sized to the activity's screen. ensureSdkReady
 * only forwards to PangleSdkManager, so callers should wait for onReady before calling
 * loadSplashAd.
 */
package com.ixrenia.reader.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk

/**
 * 穿山甲开屏广告 SDK 初始化与加载
 */
object CsjSplashManager {

    fun ensureSdkReady(
        context: Context,
        onReady: () -> Unit,
        onFailed: (code: Int, message: String) -> Unit,
    ) {
        PangleSdkManager.ensureSdkReady(
            context = context,
            onReady = onReady,
            onFailed = onFailed,
        )
    }

    fun loadSplashAd(activity: Activity, listener: TTAdNative.CSJSplashAdListener) {
        val displayMetrics = activity.resources.displayMetrics
        val widthPx = displayMetrics.widthPixels
        val heightPx = displayMetrics.heightPixels
        val density = displayMetrics.density
        // The express size is given in dp, so pixels are divided by density; a 1080 x 2400 px
        // screen at density 3.0 requests 360 x 800 dp.
        val widthDp = widthPx / density
        val heightDp = heightPx / density
        Log.d(TAG, "loadSplashAd size widthPx=$widthPx heightPx=$heightPx widthDp=$widthDp heightDp=$heightDp")

        val ttAdNative = TTAdSdk.getAdManager().createAdNative(activity)

        ttAdNative.loadSplashAd(
            AdSlot.Builder()
                .setCodeId(AdConstants.CSJ_SPLASH_SLOT_ID)
                .setExpressViewAcceptedSize(widthDp, heightDp)
                .build(),
            listener,
            AdConstants.SPLASH_TIMEOUT_MS.toInt(),
        )
    }

    private const val TAG = "CsjSplashManager"
}
