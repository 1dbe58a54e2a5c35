/*
 * Checks the two sign-in methods on the LoginPlugin channel. The sign-in outcome is set beforehand
 * through UMShareAPI.setAuthAnswer. Each call is answered on the matching "...Result" method,
 * whose JSON string is parsed into a LoginResult. The codes seen here are 1 for a failure with the
 * service's message, 0 with the user's fields as JSON, and 2 for a cancel.
 */
package com.ixrenia.reader.third.login

import com.google.gson.JsonParser
import com.ixrenia.reader.ChannelTestBase
import com.ixrenia.reader.utils.GsonUtils
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareAPI.AuthAnswer
import io.flutter.embedding.engine.FlutterEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginPluginTest : ChannelTestBase() {
    /**
     * Puts back the NOT_INSTALLED answer after each test so one test's answer does not carry into
     * the next; loginWeChatAnswersTheServicesError relies on that default.
     */
    @After
    fun resetAnswer() = UMShareAPI.setAuthAnswer(AuthAnswer.NOT_INSTALLED, null)

    private fun login(method: String): LoginResult {
        call("LoginPlugin", method)
        // Reads only the last result sent, so repeated logins in one test each check their own
        // answer.
        return GsonUtils.gson.fromJson(sentToDart("LoginPlugin", "${method}Result").last() as String, LoginResult::class.java)
    }

    @Test
    fun loginWeChatAnswersTheServicesError() {
        assertEquals(LoginResult(1, "WEIXIN app is not installed"), login("loginWeChat"))
    }

    @Test
    fun eachPlatformAnswersASignedInUserAndACancel() {
        UMShareAPI.setAuthAnswer(AuthAnswer.COMPLETE, mapOf("uid" to "u1", "name" to "读者"))
        for (method in listOf("loginWeChat", "loginQQ")) {
            val result = login(method)
            assertEquals(0, result.code)
            // Both sides go through JsonParser, so the check does not depend on key order or
            // spacing.
            assertEquals(JsonParser.parseString("""{"uid":"u1","name":"读者"}"""), JsonParser.parseString(result.result))
        }
        UMShareAPI.setAuthAnswer(AuthAnswer.CANCEL, null)
        assertEquals(LoginResult(2, "onCancel"), login("loginWeChat"))
        assertEquals(LoginResult(2, "onCancel"), login("loginQQ"))
    }

    @Test
    fun noAnswerWithoutAnActivity() {
        // This fresh engine never attaches to an activity: the plugin receives the call but must
        // send nothing back to Dart.
        val engine = FlutterEngine(activity.applicationContext)
        engine.plugins.add(LoginPlugin())
        engine.dartExecutor.invokeMethod("LoginPlugin", "loginWeChat", null)
        idle()
        assertTrue(engine.dartExecutor.callsToDart.isEmpty())
    }
}
