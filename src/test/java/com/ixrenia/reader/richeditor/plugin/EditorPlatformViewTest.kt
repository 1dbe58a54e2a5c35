/*
 * Checks the editor platform view through its method channel. The view is made from the engine's
 * platform view registry with view id 1, and the channel the tests call ends in that same id. Each
 * test drives the WebView by channel calls, then reads back what it loaded or captured and what
 * was reported to Dart.
 */
package com.ixrenia.reader.richeditor.plugin

import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.WebView
import com.ixrenia.reader.ChannelTestBase
import io.flutter.embedding.engine.dart.DartExecutor.Reply
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorPlatformViewTest : ChannelTestBase() {
    private val channel = "com.ixrenia.reader/editor_1"

    /**
     * The view must exist before any call on the channel. The cast assumes the factory builds a
     * WebView; any other view type fails here with ClassCastException.
     */
    private fun editor() = activity.flutterEngine.platformViewRegistry.createView("com.ixrenia.reader/editor", 1, null).view as WebView

    @Test
    fun loadHtmlContentForwardsTheLoad() {
        val view = editor()
        // Robolectric's WebView renders nothing; this makes its loads call back as a finished page.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks()
        assertEquals(Reply.SUCCESS, call(channel, "loadHtmlContent", mapOf("content" to "<h1>第一章</h1>")).status)
        // Pins that undo gets NOT_IMPLEMENTED rather than an error or a success.
        assertEquals(Reply.NOT_IMPLEMENTED, call(channel, "undo").status)
        assertEquals("<h1>第一章</h1>", shadowOf(view).lastLoadDataWithBaseURL.data)
        // Only the last progress report is checked: once the load has finished it must be 100.
        assertEquals(100, sentToDart(channel, "onProgress").last())
        assertEquals(listOf(true), sentToDart(channel, "onPageFinished"))
    }

    @Test
    fun takePictureAnswersTheViewAsABase64Png() {
        val view = editor()
        // Robolectric's WebView keeps no frame from layout (its provider ignores it): give it the screen's.
        view.right = view.rootView.width
        view.bottom = view.rootView.height
        assertEquals(Reply.SUCCESS, call(channel, "takePicture").status)
        val png = Base64.decode(awaitSent(channel, "takePictureResult") as String, Base64.DEFAULT)
        val picture = BitmapFactory.decodeByteArray(png, 0, png.size)
        // The decoded PNG must match the view's size, here the screen's width and height set
        // above, so the picture covers the whole view.
        assertEquals(listOf(view.width, view.height), listOf(picture.width, picture.height))
    }
}
