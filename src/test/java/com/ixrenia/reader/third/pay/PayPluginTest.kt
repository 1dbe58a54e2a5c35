/*
 * Checks the PayPlugin channel's two payment paths and its result receiver. The WeChat path is
 * followed from the channel call, to the SDK's log, and back through WXPayEntryActivity. The
 * Alipay path is followed to the status the SDK answers. A missing order field must give an error
 * before anything reaches the SDK. After the activity is destroyed, a PAY_BY_WX_ACTION broadcast
 * must no longer reach Dart.
 */
package com.ixrenia.reader.third.pay

import android.content.Intent
import com.ixrenia.reader.ChannelTestBase
import com.ixrenia.reader.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

class PayPluginTest : ChannelTestBase() {
    /**
     * A complete order. wxPayWithAnArgumentMissingFailsBeforeSending removes sign from it.
     */
    private val order = mapOf("partnerId" to "1900000109", "prepayId" to "wx2014102720093955", "nonceStr" to "5K8264ILTKCH16CQ",
        "timeStamp" to "1412000000", "sign" to "C380BEC2BFD727A4", "packageValue" to "Sign=WXPay")

    /** The WeChat SDK logs each request it is handed (here refused: no WeChat app to send it to). */
    private fun requestReachedSdk() =
        ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq") }

    @Test
    fun wxPayIsSentAndWeChatsAnswerComesBackThroughTheEntryActivity() {
        assertEquals(false, call("PayPlugin", "isWechatInstalled").value)
        // Both wxPay tests register first, so in the missing-field test the refusal can only come
        // from the order check and not from an unregistered API.
        call("PayPlugin", "wxRegisterApi")
        call("PayPlugin", "wxPay", order)
        // The test polls the log with await instead of checking it once, so a request that reaches
        // the SDK after the call returns is still seen.
        await { requestReachedSdk() }

        // WeChat answers by opening the entry activity, whose SDK hands the PayResp to onResp.
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        entry.onResp(PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        idle()
        // The entry activity finishes itself after passing the answer on, and Dart gets the SDK's
        // errCode unchanged as the wxPayResult argument.
        assertTrue(entry.isFinishing)
        assertEquals(listOf(BaseResp.ErrCode.ERR_USER_CANCEL), sentToDart("PayPlugin", "wxPayResult"))
    }

    @Test
    fun wxPayWithAnArgumentMissingFailsBeforeSending() {
        call("PayPlugin", "wxRegisterApi")
        assertEquals(DartExecutor.Reply.ERROR, call("PayPlugin", "wxPay", order - "sign").status)
        assertFalse(requestReachedSdk())
    }

    @Test
    fun aliPayAnswersTheSdksResultStatus() {
        call("PayPlugin", "aliPay", mapOf("orderInfoString" to "app_id=2021000000000000&biz_content=%7B%7D&sign=x"))
        // 5000, "repeated request": the SDK's answer to a pay within 3 s of its clock's start.
        assertEquals("5000", awaitSent("PayPlugin", "aliPayResult"))
    }

    @Test
    fun theReceiverIsGoneOnceTheActivityDetaches() {
        // Destroying the activity detaches the plugin. setPackage aims the broadcast at this app,
        // so the only reason for no wxPayResult is that the receiver is gone.
        controller.pause().stop().destroy()
        activity.applicationContext.sendBroadcast(Intent("PAY_BY_WX_ACTION").putExtra("errCode", 0).setPackage(activity.packageName))
        idle()
        assertEquals(emptyList<Any?>(), sentToDart("PayPlugin", "wxPayResult"))
    }
}
