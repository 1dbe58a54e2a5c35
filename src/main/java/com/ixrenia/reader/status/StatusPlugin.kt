package com.ixrenia.reader.status

import android.app.Activity

import io.flutter.embedding.engine.plugins.FlutterPlugin

import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class StatusPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private var channel: MethodChannel? = null
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name has to match the name the Dart side uses.
        channel = MethodChannel(binding.binaryMessenger, "StatusPlugin")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    /**
     * Only these two method names do anything, and neither branch replies through result. Other
     * names are ignored.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "hideStatusBar") {
            DisplayUtils.hideStatusBar(activity);
        } else if (call.method == "showStatusBar") {
            DisplayUtils.showStatusBar(activity);
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The activity is set only here. Detach and config-change reattach leave it as it was, so
        // later calls use this first activity.
        activity = binding.activity;
    }

    override fun onDetachedFromActivity() {

    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

    }
}
