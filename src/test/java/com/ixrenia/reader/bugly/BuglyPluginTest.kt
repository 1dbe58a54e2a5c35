/*
 * Checks that BuglyPlugin refuses reports until initBugly has run, and that it then keeps
 * CrashReport's user id current. BuglyManager's initialized flag is reset by reflection before
 * each test, so test order does not matter.
 */
package com.ixrenia.reader.bugly

import com.ixrenia.reader.ChannelTestBase
import com.tencent.bugly.crashreport.CrashReport
import io.flutter.embedding.engine.dart.DartExecutor.Reply
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class BuglyPluginTest : ChannelTestBase() {
    private val dartError = mapOf("errorType" to "StateError", "errorMessage" to "bad state", "stack" to "#0 main", "fatal" to false)

    /** BuglyManager lives as long as the test JVM: start each test before its init. */
    @Before
    fun notStarted() = BuglyManager::class.java.getDeclaredField("initialized").run {
        isAccessible = true
        setBoolean(null, false)
    }

    @Test
    fun reportsGoOutOnlyOnceInitBuglyRan() {
        // Before init, both reports answer false rather than an error.
        assertEquals(false, call("BuglyPlugin", "postNativeTestException", mapOf("userId" to "u1")).value)
        assertEquals(false, call("BuglyPlugin", "postDartException", dartError).value)
        assertEquals(Reply.SUCCESS, call("BuglyPlugin", "initBugly", mapOf("userId" to "u1")).status)
        assertEquals("u1", CrashReport.getUserId())
        call("BuglyPlugin", "setUserId", mapOf("userId" to "u2"))
        assertEquals("u2", CrashReport.getUserId())
        // A native test report also replaces the user id with the one it carries.
        assertEquals(true, call("BuglyPlugin", "postNativeTestException", mapOf("userId" to "u3")).value)
        assertEquals("u3", CrashReport.getUserId())
        assertEquals(true, call("BuglyPlugin", "postDartException", dartError).value)
    }

    @Test
    fun aCallAfterDetachGetsNoContext() {
        val plugin = activity.flutterEngine.plugins.get(BuglyPlugin::class.java)
        // Destroying the activity detaches the plugin, so the instance fetched beforehand is
        // called directly with a fresh Reply.
        controller.pause().stop().destroy()
        val reply = Reply()
        plugin.onMethodCall(MethodCall("initBugly", null), reply)
        assertEquals("NO_CONTEXT", reply.errorCode)
    }
}
