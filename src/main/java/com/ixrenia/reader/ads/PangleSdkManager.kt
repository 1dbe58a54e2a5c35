/*
 * Runs the ad SDK's one-time init and its start step, then reports the outcome through callbacks.
 * If the SDK is already ready, onReady runs at once on the calling thread. Otherwise init runs at
 * most once, under a lock guarded by initStarted, while start is called on every such call, each
 * with its own callback.
 */
package com.ixrenia.reader.ads

import android.content.Context
import android.util.Log
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk

/**
 * 穿山甲 SDK 初始化管理类。
 *
 * Splash/Reward 共用这里的初始化逻辑，避免同一 appId 被重复 init。
 */
object PangleSdkManager {
    /**
     * Volatile only for visibility, since both the check and the update happen inside
     * synchronized(this).
     */
    @Volatile
    private var initStarted = false

    private const val TAG = "PangleSdkManager"

    private fun createConfig(context: Context): TTAdConfig {
        return TTAdConfig.Builder()
            .appId(AdConstants.CSJ_APP_ID)
            .appName(context.applicationInfo.loadLabel(context.packageManager).toString())
            .debug(false)
            .useMediation(false)
            .supportMultiProcess(false)
            .allowShowNotify(true)
            .build()
    }

    /**
     * 确保穿山甲 SDK 已初始化并启动。
     */
    fun ensureSdkReady(
        context: Context,
        onReady: () -> Unit,
        onFailed: (code: Int, message: String) -> Unit,
    ) {
        if (TTAdSdk.isSdkReady()) {
            onReady()
            return
        }

        synchronized(this) {
            if (!initStarted) {
                val appContext = context.applicationContext
                Log.d(TAG, "TTAdSdk init start, appId=${AdConstants.CSJ_APP_ID}")
                // initStarted is set only after init returns, so if init throws, a later call
                // tries again.
                TTAdSdk.init(appContext, createConfig(appContext))
                initStarted = true
            }
        }

        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() {
                Log.d(TAG, "TTAdSdk started")
                onReady()
            }

            override fun fail(code: Int, msg: String?) {
                Log.e(TAG, "TTAdSdk start failed: $code $msg")
                // A null message from the SDK becomes unknown, so onFailed always gets a non-null
                // string.
                onFailed(code, msg ?: "unknown")
            }
        })
    }
}
