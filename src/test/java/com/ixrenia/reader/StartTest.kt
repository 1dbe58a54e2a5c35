/*
 * Checks the app's start through the channel helpers the other tests inherit. Each plugin is
 * reached by a Dart-style call on its channel name. Its answer is read either from the call's
 * reply or from what the plugin sent back to Dart under an answer name. The second test creates
 * both platform view types through the engine's registry, then talks to each view on a channel
 * named after its type and its view id.
 */
package com.ixrenia.reader

import android.view.WindowManager
import android.webkit.WebView
import com.ixrenia.reader.reader.ReaderParentView
import com.umeng.socialize.ShareAction
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The start as the app runs it: MainActivity adds the twelve plugins, each answers its channel,
 * and each platform view type can be created on the screen.
 */
class StartTest : ChannelTestBase() {

    @Test
    fun eachChannelReachesItsPlugin() {
        // A fresh start holds no reward ad on screen, so the status map reports isShowing as
        // false.
        assertEquals(false, (call("RewardAdPlugin", "getRewardAdStatus").value as Map<*, *>)["isShowing"])
        call("ApkInfoPlugin", "getAppPackName")
        assertEquals("com.ixrenia.reader", sentToDart("ApkInfoPlugin", "appPackName").single())
        // An unknown method gets NOT_IMPLEMENTED rather than an error, which shows the channel is
        // bound even though that method is not.
        assertEquals(DartExecutor.Reply.NOT_IMPLEMENTED, call("BuglyPlugin", "unknown").status)
        call("PermissionPlugin", "getPermissionState", mapOf("type" to "readAndWrite"))
        assertEquals(1, sentToDart("PermissionPlugin", "onGrantedResult").size)
        call("StatusPlugin", "hideStatusBar")
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        call("LoginPlugin", "loginQQ")
        assertTrue(sentToDart("LoginPlugin", "loginQQResult").single().toString().contains("\"code\":1"))
        assertEquals(false, call("PayPlugin", "isWechatInstalled").value)
        // The share count is taken before the call and compared after it, so shares already queued
        // earlier in the process do not affect the check.
        val shares = ShareAction.getShares().size
        call("SharePlugin", "shareWechat", mapOf("title" to "t", "content" to "c", "url" to "https://example.com/b1"))
        assertEquals(shares + 1, ShareAction.getShares().size)
        assertEquals(true, call("reader/azure_tts", "initAuth", mapOf("credential" to "k", "region" to "r")).value)
        assertEquals(true, call("UmengPlugin", "onEvent", mapOf("eventName" to "open_book")).value)
    }

    @Test
    fun eachPlatformViewTypeIsCreatedOnItsOwnChannel() {
        val registry = activity.flutterEngine.platformViewRegistry
        val reader = registry.createView("com.ixrenia.reader/reader", 1, hashMapOf("bgColor" to "#F5EFDC"))
        val editor = registry.createView("com.ixrenia.reader/editor", 2, null)
        assertTrue(reader.view is ReaderParentView)
        assertNotNull((reader.view as ReaderParentView).parent)
        assertTrue(editor.view is WebView)
        assertNotNull(editor.view!!.parent)

        // The reader with id 1 answers on reader_1 and the editor with id 2 on editor_2; a fresh
        // reader has no chapter turn waiting.
        assertEquals(false, call("com.ixrenia.reader/reader_1", "hasPendingChapterTurn").value)
        call("com.ixrenia.reader/editor_2", "loadHtmlContent", mapOf("content" to "<p>hello</p>"))
        assertEquals("<p>hello</p>", shadowOf(editor.view as WebView).lastLoadDataWithBaseURL.data)
    }
}
