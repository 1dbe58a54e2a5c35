/*
 * Starts Umeng shares of a web link to QQ or WeChat from a Flutter method channel named
 * SharePlugin. Each call reads title, content and url arguments and wraps them in a UMWeb card.
 * The card is handed to a ShareAction built on the activity, which the lifecycle callbacks replace
 * on reattach and clear on detach. Method names other than shareQQ and shareWechat get
 * notImplemented.
 */
package com.ixrenia.reader.third.share

import android.app.Activity
import android.util.Log
import com.ixrenia.reader.R
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SharePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private var channel: MethodChannel? = null
    /**
     * Replaced after a configuration-change reattach and nulled on detach. It serves as the share
     * host and as the context for loading the thumbnail image.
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

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "SharePlugin")
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    /**
     * The call is answered once the share is started; its outcome is never sent back to Dart.
     * Listener outcomes stay on the native side.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "shareQQ" -> {
                // All three arguments are forced with !!, so a call missing title, content or url
                // throws a NullPointerException before any share starts.
                val title = call.argument<String>("title")!!
                val content = call.argument<String>("content")!!
                val shareUrl: String = call.argument<String>("url")!!
                val web = UMWeb(shareUrl)
                web.setTitle(title)//标题
                // The thumbnail is the app's launcher icon, and only the QQ card sets one.
                web.setThumb(UMImage(activity, R.mipmap.ic_launcher))//缩略图
                web.setDescription(content)//描述
                //选择所需要的平台调用
                ShareAction(activity).setPlatform(SHARE_MEDIA.QQ).withMedia(web).setCallback(object : UMShareListener {
                    override fun onStart(share_media: SHARE_MEDIA) {}
                    // Only a successful QQ share leaves a trace, as a debug log line; start, error
                    // and cancel are ignored.
                    override fun onResult(share_media: SHARE_MEDIA) {
                        Log.d("100000", "内容为：" + share_media)
                    }

                    override fun onError(platform: SHARE_MEDIA, t: Throwable) {}
                    override fun onCancel(share_media: SHARE_MEDIA) {}
                }).share()
                result.success(null)
            }
            "shareWechat" -> {
                val title = call.argument<String>("title")!!
                val content = call.argument<String>("content")!!
                val shareUrl: String = call.argument<String>("url")!!
                // The WeChat branch registers no listener and sets no thumbnail. content is sent
                // twice, as the action's text and as the card description.
                val web = UMWeb(shareUrl)
                web.setTitle(title)//标题
                web.setDescription(content)//描述
                //选择所需要的平台调用
                ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN)
                        .withText(content).withMedia(web)
                        .share()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
