/*
 * Connects the Dart channel named BuglyPlugin to BuglyManager, passing the application context
 * captured in onAttachedToEngine. Each recognized method reads its arguments, calls the matching
 * BuglyManager function and completes the result. The post methods report false when Bugly is not
 * initialized, and unknown methods get notImplemented. After onDetachedFromEngine clears the
 * context, any further call is answered with a NO_CONTEXT error.
 */
package com.ixrenia.reader.bugly

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class BuglyPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var context: Context? = null
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "BuglyPlugin").also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        // Clearing both fields lets onMethodCall detect the detached state through the null
        // context.
        channel = null
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val appContext = context ?: run {
            result.error("NO_CONTEXT", "Application context is unavailable", null)
            return
        }

        when (call.method) {
            "initBugly" -> {
                // A missing userId arrives as an explicit null, so init receives null and does not
                // use its default that reads the cached id.
                BuglyManager.init(
                    appContext,
                    call.argument<String>("userId"),
                )
                result.success(null)
            }

            "setUserId" -> {
                BuglyManager.setUserId(
                    appContext,
                    call.argument<String>("userId"),
                )
                result.success(null)
            }

            "postNativeTestException" -> {
                result.success(
                    BuglyManager.postNativeTestException(
                        appContext,
                        call.argument<String>("userId"),
                    ),
                )
            }

            "postDartException" -> {
                // Missing strings become empty, and fatal is true only when the argument is
                // exactly true, so a missing or null fatal is reported as false.
                result.success(
                    BuglyManager.postDartException(
                        appContext,
                        call.argument<String>("errorType").orEmpty(),
                        call.argument<String>("errorMessage").orEmpty(),
                        call.argument<String>("stack").orEmpty(),
                        call.argument<Boolean>("fatal") == true,
                        call.argument<String>("userId"),
                    ),
                )
            }

            else -> result.notImplemented()
        }
    }
}
