/*
 * Runs on ChannelTestBase's launched MainActivity and checks two host changes. After a detach for
 * a configuration change and an attach to a fresh Activity, the views, status bar, market link and
 * permission request all act on the new activity. Disposing every platform view destroys the
 * editor's WebView and leaves the per-view channels with no handler.
 */
package com.ixrenia.reader

import android.app.Activity
import android.view.WindowManager.LayoutParams
import android.webkit.WebView
import io.flutter.embedding.engine.dart.DartExecutor.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the plugins do when the host changes around them: a new activity, views taken away. */
class HostLifecycleTest : ChannelTestBase() {
    private val registry get() = activity.flutterEngine.platformViewRegistry

    @Test
    fun afterAConfigurationChangeThePluginsWorkOnTheNewActivity() {
        val next = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Detach then attach, in this order, as the engine does across a configuration change.
        activity.flutterEngine.plugins.detachFromActivityForConfigChanges()
        activity.flutterEngine.plugins.attachToActivity(next)

        assertSame(next, registry.createView("com.ixrenia.reader/reader", 1, mapOf("bgColor" to "#FFFFFF")).view!!.context)
        assertSame(next, registry.createView("com.ixrenia.reader/editor", 2, null).view!!.context)
        call("StatusPlugin", "hideStatusBar")
        assertTrue(next.window.attributes.flags and LayoutParams.FLAG_FULLSCREEN != 0)
        call("ApkInfoPlugin", "goToMarket", mapOf("package" to "com.ixrenia.reader"))
        // The market intent was started from next, so next's shadow records it, not
        // MainActivity's.
        assertEquals("market://details?id=com.ixrenia.reader", shadowOf(next).nextStartedActivity.dataString)
        call("PermissionPlugin", "request", mapOf("type" to "readAndWrite"))
        assertNotNull(shadowOf(next).lastRequestedPermission)
    }

    @Test
    fun aDisposedViewLetsGoOfItsChannelAndEditor() {
        registry.createView("com.ixrenia.reader/reader", 1, mapOf("bgColor" to "#FFFFFF"))
        val editor = registry.createView("com.ixrenia.reader/editor", 2, null).view as WebView
        registry.disposeAll()
        assertTrue(shadowOf(editor).wasDestroyCalled())
        // Each view's channel is its type plus an underscore and its id: view 1 gives reader_1 and
        // view 2 gives editor_2.
        assertEquals(Reply.MISSING_PLUGIN, call("com.ixrenia.reader/reader_1", "closeBook").status)
        assertEquals(Reply.MISSING_PLUGIN, call("com.ixrenia.reader/editor_2", "takePicture").status)
    }
}
