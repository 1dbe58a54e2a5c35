/*
 * Hosts a reward ad on a black, full-screen page that lives only while the ad plays. onCreate
 * reads the request id from the intent and hands this activity to RewardAdManager.show. It then
 * forwards every event payload to RewardAdEventDispatcher and finishes on the closed or error
 * event. Immersive mode is applied on create and again whenever focus returns, because swiped-in
 * system bars or dialogs can leave the bars showing.
 */
package com.ixrenia.reader.ads

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * 激励广告独立页面。
 *
 * 缺少 requestId 或广告关闭/出错时无动画直接返回。
 */
class RewardAdActivity : Activity() {
    /**
     * Guards finishWithoutAnimation so that finish runs only once, even when closed follows error
     * or an event repeats.
     */
    private var hasFinished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyImmersiveMode()
        setContentView(android.widget.FrameLayout(this).apply {
            // Opaque black background so the page is never see-through.
            setBackgroundColor(Color.BLACK)
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            )
        })

        val requestId = intent.getStringExtra(EXTRA_REQUEST_ID)
        if (requestId.isNullOrBlank()) {
            finishWithoutAnimation()
            return
        }

        // Every event reaches the dispatcher before the finish check, so listeners also see closed
        // and error; any other event leaves the page open.
        RewardAdManager.show(this, requestId) { payload ->
            RewardAdEventDispatcher.emit(payload)
            when (payload["event"]?.toString()) {
                "closed", "error" -> finishWithoutAnimation()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            applyImmersiveMode()
        }
    }

    /**
     * 全屏沉浸：内容延伸到刘海区域，并通过 [WindowInsetsControllerCompat]
     * 隐藏状态栏和导航栏（滑动时临时显示）。
     */
    private fun applyImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        WindowInsetsControllerCompat(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun finishWithoutAnimation() {
        if (hasFinished) return
        hasFinished = true
        finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        const val EXTRA_REQUEST_ID = "requestId"
    }
}
