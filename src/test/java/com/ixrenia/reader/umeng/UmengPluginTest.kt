/*
 * Checks the UmengPlugin channel. After initUmeng, the test reads the SDK's own state back: init
 * status, app key, the sign-in setting and each platform's keys from Config. The event and page
 * calls answer true when given their names and an error when a required name is missing.
 */
package com.ixrenia.reader.umeng

import com.ixrenia.reader.ChannelTestBase
import com.ixrenia.reader.config.Config
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import io.flutter.embedding.engine.dart.DartExecutor.Reply
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UmengPluginTest : ChannelTestBase() {
    @Test
    fun initUmengStartsAnalyticsAndSetsUpSignIn() {
        assertEquals(true, call("UmengPlugin", "initUmeng").value)
        assertTrue(UMConfigure.getInitStatus())
        assertEquals(Config.UMENG_APP_KEY, UMConfigure.sAppkey)
        assertTrue(UMShareAPI.get(activity).shareConfig.isNeedAuthOnGetUserInfo)
        // Each platform's keys are checked as an id and secret pair, in that order.
        assertArrayEquals(arrayOf(Config.WX_APP_ID, Config.WX_APP_SECRET), PlatformConfig.getKeys(SHARE_MEDIA.WEIXIN))
        assertArrayEquals(arrayOf(Config.QQ_APP_ID, Config.QQ_APP_SECRET), PlatformConfig.getKeys(SHARE_MEDIA.QQ))
    }

    @Test
    fun eventsAndPages() {
        // Calls initUmeng first so the later calls run against an initialized SDK.
        call("UmengPlugin", "initUmeng")
        assertEquals(true, call("UmengPlugin", "onEvent", mapOf("eventName" to "read", "attributes" to mapOf("bookId" to "b1"))).value)
        // Attributes alone are not enough: without eventName the call is an error.
        assertEquals(Reply.ERROR, call("UmengPlugin", "onEvent", mapOf("attributes" to mapOf("bookId" to "b1"))).status)
        assertEquals(true, call("UmengPlugin", "onPageStart", mapOf("pageName" to "reader")).value)
        assertEquals(true, call("UmengPlugin", "onPageEnd", mapOf("pageName" to "reader")).value)
        // onPageStart with no arguments at all is an error too.
        assertEquals(Reply.ERROR, call("UmengPlugin", "onPageStart").status)
    }
}
