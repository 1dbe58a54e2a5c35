/*
 * Checks the StatusPlugin channel's hide and show calls by reading back the activity window's
 * flags, cutout mode, status bar colour and system UI visibility after each call.
 */
package com.ixrenia.reader.status

import android.graphics.Color
import android.view.View
import android.view.WindowManager.LayoutParams
import com.ixrenia.reader.ChannelTestBase
import io.flutter.embedding.engine.dart.DartExecutor.Reply
import org.junit.Assert.assertEquals
import org.junit.Test

class StatusPluginTest : ChannelTestBase() {
    /**
     * Infix and binds tighter than !=, so this tests the masked bit and is true only while
     * FLAG_FULLSCREEN is set.
     */
    private fun fullScreen() = activity.window.attributes.flags and LayoutParams.FLAG_FULLSCREEN != 0

    @Test
    fun hideStatusBarGoesFullScreenIntoTheCutout() {
        assertEquals(Reply.SUCCESS, call("StatusPlugin", "hideStatusBar").status)
        assertEquals(true, fullScreen())
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.window.attributes.layoutInDisplayCutoutMode)
    }

    @Test
    fun showStatusBarUndoesItWithTheTransparentDarkIconStyle() {
        // Hiding first means showStatusBar has to undo a real full-screen state, not the window's
        // starting one.
        call("StatusPlugin", "hideStatusBar")
        call("StatusPlugin", "showStatusBar")
        assertEquals(false, fullScreen())
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, activity.window.decorView.systemUiVisibility)
    }
}
