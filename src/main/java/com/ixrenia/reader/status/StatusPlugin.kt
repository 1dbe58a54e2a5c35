/*
 * Lets the Flutter side hide or show the status bar over a method channel, passing each call to
 * DisplayUtils with the activity attached at that moment. The activity is tracked through the
 * ActivityAware callbacks. When none is attached, the DisplayUtils calls go through their
 * null-safe paths, change nothing and the call is still answered with success.
 */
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
        // The Dart side has to use this same channel name to reach this handler.
        channel = MethodChannel(binding.binaryMessenger, "StatusPlugin")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    /**
     * Only these two method names do anything; other names are answered as not implemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Both branches reply with null after applying the change, so the caller gets no result
        // value.
        if (call.method == "hideStatusBar") {
            DisplayUtils.hideStatusBar(activity);
            result.success(null)
        } else if (call.method == "showStatusBar") {
            DisplayUtils.showStatusBar(activity);
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // A config-change reattach replaces the activity, and detach drops it.
        activity = binding.activity;
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }
}
