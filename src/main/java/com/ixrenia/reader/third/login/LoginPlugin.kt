/*
 * Bridges a Flutter method channel named LoginPlugin to Umeng social authorization for WeChat and
 * QQ. Dart calls loginWeChat or loginQQ, and the handler asks UMShareAPI for that platform's user
 * info using the activity captured at attachment. The outcome is not returned through the call's
 * result. The auth listener's callbacks later push it back to Dart by invoking loginWeChatResult
 * or loginQQResult on the same channel. Each message is a LoginResult encoded as a JSON string.
 */
package com.ixrenia.reader.third.login

import android.app.Activity
import android.util.Log
import com.ixrenia.reader.utils.GsonUtils
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Login through WeChat or QQ; results go back as JSON on the channel (code 0 success, 1 error, 2 cancel).
 */
class LoginPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Created in onAttachedToEngine and used both to receive calls and, from inside the auth
     * listeners, to send outcomes back to Dart after the call itself has returned.
     */
    private var channel: MethodChannel? = null
    /**
     * Set only in onAttachedToActivity, so a login depends on that callback having run. It is
     * passed to UMShareAPI as both the context and the host activity for the authorization screen.
     */
    private var activity: Activity? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "LoginPlugin")
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loginWeChat" -> {
                // If the API instance is null, no login starts and no result message is ever sent
                // for this call.
                val umShareAPI: UMShareAPI? = UMShareAPI.get(activity)
                if (umShareAPI != null) {
                    umShareAPI.getPlatformInfo(activity, SHARE_MEDIA.WEIXIN, object : UMAuthListener {
                        override fun onStart(platform: SHARE_MEDIA?) {
                            Log.e("UserInfo", "onStart: ")
                        }

                        override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: Map<String?, String?>?) {
                            Log.e("UserInfo", "onComplete: ")
                            // The platform's user-info map is encoded to JSON first, then the
                            // whole LoginResult is encoded again. Dart therefore receives
                            // something like {"code":0,"result":"{...}"} and must decode result a
                            // second time.
                            val loginResult: LoginResult = LoginResult(0, GsonUtils.gson.toJson(data))
                            channel?.invokeMethod("loginWeChatResult", GsonUtils.gson.toJson(loginResult))

                        }

                        override fun onError(platform: SHARE_MEDIA?, action: Int, throwable: Throwable?) {
                            Log.e("UserInfo", "onComplete: " + throwable?.message)
                            // throwable may be null or have no message, in which case the error
                            // reply carries code 1 with a null result.
                            val loginResult: LoginResult = LoginResult(1, throwable?.message)
                            channel?.invokeMethod("loginWeChatResult", GsonUtils.gson.toJson(loginResult))
                        }

                        override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
                            // Cancel always carries the fixed text onCancel, so Dart should tell
                            // it apart by code 2, not by the text.
                            val loginResult: LoginResult = LoginResult(2, "onCancel")
                            channel?.invokeMethod("loginWeChatResult", GsonUtils.gson.toJson(loginResult))
                        }
                    })
                }
            }
            "loginQQ" -> {
                // Same flow as the WeChat branch, but replies go out under loginQQResult, so Dart
                // has to listen for both method names.
                val umShareAPI: UMShareAPI? = UMShareAPI.get(activity)
                if (umShareAPI != null) {
                    umShareAPI.getPlatformInfo(activity, SHARE_MEDIA.QQ, object : UMAuthListener {
                        override fun onStart(platform: SHARE_MEDIA?) {
                            Log.e("UserInfo", "onStart: ")
                        }

                        override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: Map<String?, String?>?) {
                            // QQ completion uses the same double JSON encoding as WeChat: a JSON
                            // string of the user map nested inside the LoginResult JSON.
                            val loginResult: LoginResult = LoginResult(0, GsonUtils.gson.toJson(data))
                            channel?.invokeMethod("loginQQResult", GsonUtils.gson.toJson(loginResult))
                        }

                        override fun onError(platform: SHARE_MEDIA?, action: Int, throwable: Throwable?) {
                            Log.e("UserInfo", "onError: ")
                            val loginResult: LoginResult = LoginResult(1, throwable?.message)
                            channel?.invokeMethod("loginQQResult", GsonUtils.gson.toJson(loginResult))
                        }

                        override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
                            Log.e("UserInfo", "onCancel: ")
                            val loginResult: LoginResult = LoginResult(2, "onCancel")
                            channel?.invokeMethod("loginQQResult", GsonUtils.gson.toJson(loginResult))
                        }
                    })
                }
            }
        }
    }
}
