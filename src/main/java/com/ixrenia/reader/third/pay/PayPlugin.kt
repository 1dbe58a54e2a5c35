/*
 * Connects a Flutter method channel named "PayPlugin" to the WeChat and Alipay payment SDKs. Dart
 * calls in to register the WeChat API, check whether WeChat is installed, or start a payment.
 * Results come back through two outbound calls. WeChat results arrive as a "PAY_BY_WX_ACTION"
 * broadcast, which the nested receiver forwards as "wxPayResult". Alipay results are sent as
 * "aliPayResult" from the UI thread. The WeChat API object must first be created by
 * "wxRegisterApi" or "isWechatInstalled", otherwise "wxPay" sends nothing.
 */
package com.ixrenia.reader.third.pay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.alipay.sdk.app.PayTask
import com.ixrenia.reader.config.Config
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PayPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    /**
     * Used both to receive Dart calls and to send the two payment results back.
     */
    private var channel: MethodChannel? = null
    private var activity: Activity? = null
    private var wxapi: IWXAPI? = null

    private var payResultReceiver: PayResultReceiver? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "PayPlugin")
        channel?.setMethodCallHandler(this)
    }

    /**
     * The lint warning concerns the pre-Android 13 branch below, which registers without an export
     * flag.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // The receiver keeps the channel reference it has now, so it only forwards results if
        // onAttachedToEngine has already set the channel.
        payResultReceiver = PayResultReceiver(channel)
        val filter = IntentFilter("PAY_BY_WX_ACTION")
        // The three-argument overload with RECEIVER_NOT_EXPORTED exists only from Android 13. It
        // keeps broadcasts from other apps out of this receiver.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            activity?.registerReceiver(payResultReceiver, filter)
        } else {
            activity?.registerReceiver(payResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

    /**
     * Pairs with the registration in onAttachedToActivity.
     */
    override fun onDetachedFromActivity() {
        activity?.unregisterReceiver(payResultReceiver)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if ("wxRegisterApi" == call.method) {
            // Each "wxRegisterApi" call builds a new API object, whereas "isWechatInstalled"
            // builds one only when none exists.
            wxapi = WXAPIFactory.createWXAPI(activity, null)
            wxapi?.registerApp(Config.WX_APP_ID)
        } else if ("isWechatInstalled" == call.method) {
            if (this.wxapi == null) {
                this.wxapi = WXAPIFactory.createWXAPI(this.activity, null)
                this.wxapi?.registerApp(Config.WX_APP_ID)
            }
            // Comparing with true turns a missing API object into false rather than null.
            result.success(this.wxapi?.isWXAppInstalled == true)
        } else if ("wxPay" == call.method) {
            // All six arguments are required; a missing one throws NullPointerException before any
            // request is built.
            val partnerId = call.argument<String>("partnerId")!!
            val prepayId = call.argument<String>("prepayId")!!
            val nonceStr = call.argument<String>("nonceStr")!!
            val timeStamp = call.argument<String>("timeStamp")!!
            val sign = call.argument<String>("sign")!!
            val packageValue = call.argument<String>("packageValue")!!
            val runnable = Runnable {
                val req = PayReq()
                req.appId = Config.WX_APP_ID
                req.partnerId = partnerId
                req.prepayId = prepayId
                req.packageValue = packageValue
                req.nonceStr = nonceStr
                req.timeStamp = timeStamp
                req.sign = sign
                // The payment outcome is not returned here; it arrives later through the
                // PAY_BY_WX_ACTION broadcast.
                wxapi?.sendReq(req)
            }
            Thread(runnable).start()
        } else if ("aliPay" == call.method) {
            val orderInfoString = call.argument<String>("orderInfoString")!!
            val runnable = Runnable {
                val payTask = PayTask(activity)
                // payV2 waits for the Alipay flow to end, which is why it runs on its own thread.
                // Only the "resultStatus" entry of its result map is passed to Dart.
                val payResult = payTask.payV2(orderInfoString, true)

                // Method channel calls must be made on the main thread.
                activity?.runOnUiThread {
                    channel?.invokeMethod("aliPayResult", payResult["resultStatus"])
                }
            }
            Thread(runnable).start()
        }
    }

    /**
     * As a nested rather than inner class, it holds the channel given at construction. If the
     * broadcast lacks "errCode", -1 is reported.
     */
    class PayResultReceiver(private var channel: MethodChannel?) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("PAY_BY_WX_ACTION" == intent.action) {
                val errCode = intent.getIntExtra("errCode", -1)
                channel?.invokeMethod("wxPayResult", errCode)
            }
        }
    }
}
