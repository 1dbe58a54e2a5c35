/*
 * Exposes Umeng SDK setup and analytics to Flutter over a channel named UmengPlugin. initUmeng
 * initializes the common SDK with the app key from Config, applies a share config and registers
 * the WeChat and QQ credentials. onEvent records a custom event with optional string attributes,
 * and onPageStart and onPageEnd mark page views by name. Successful calls reply true, and unknown
 * names get notImplemented.
 */
package com.ixrenia.reader.umeng

import android.app.Activity
import com.ixrenia.reader.config.Config
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class UmengPlugin: FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private var channel: MethodChannel? = null
    /**
     * Kept current across config-change reattachment and nulled on detach. It is the context for
     * SDK init and event recording.
     */
    private var activity: Activity? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "UmengPlugin")
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initUmeng" -> {
                UMConfigure.init(activity, Config.UMENG_APP_KEY, "umeng", UMConfigure.DEVICE_TYPE_PHONE, "")
                val config = UMShareConfig()
                // Set on the same UMShareAPI entry point that the login channel's getPlatformInfo
                // calls go through.
                config.isNeedAuthOnGetUserInfo = true
                UMShareAPI.get(activity).setShareConfig(config)
                // The WEIXIN and QQ login and share calls on the other channels rely on these
                // credentials, so initUmeng has to run before them.
                PlatformConfig.setWeixin(Config.WX_APP_ID, Config.WX_APP_SECRET) //微信APP ID和 AppSecret
                PlatformConfig.setQQZone(Config.QQ_APP_ID, Config.QQ_APP_SECRET) //QQ APP ID和 AppSecret
                result.success(true)
            }
            "onEvent" -> {
                // A missing eventName is answered as an error, and nothing is recorded.
                val eventName = call.argument<String>("eventName")
                    ?: return result.error("NO_EVENT_NAME", "eventName is missing", null)
                // Attributes default to an empty map, so an event sent without attributes is still
                // recorded under its name.
                val attributes = call.argument<Map<String, String>>("attributes") ?: mapOf()
                MobclickAgent.onEvent(activity, eventName, attributes)
                result.success(true)
            }
            "onPageStart" -> {
                // A missing pageName throws here via !!. Start and end must pass the same name for
                // Umeng to pair them into one page visit.
                MobclickAgent.onPageStart(call.argument<String>("pageName")!!)
                result.success(true)
            }
            "onPageEnd" -> {
                MobclickAgent.onPageEnd(call.argument<String>("pageName")!!)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }
}
