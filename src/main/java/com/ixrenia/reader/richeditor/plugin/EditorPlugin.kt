package com.ixrenia.reader.richeditor.plugin

import android.app.Activity

import io.flutter.embedding.engine.plugins.FlutterPlugin

import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class EditorPlugin :FlutterPlugin, ActivityAware {

    private var activity: Activity? = null
    private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null
    
    private fun configChannel(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Needs onAttachedToEngine to have run first, or the !! on the engine binding throws. The
        // factory keeps this activity, and a reattach after a config change registers a new
        // factory under the same view type.
        flutterPluginBinding!!.platformViewRegistry.registerViewFactory("com.ixrenia.reader/editor", EditorFactory(flutterPluginBinding!!.binaryMessenger,activity!!,flutterPluginBinding!!.applicationContext))
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        configChannel(binding)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        flutterPluginBinding = binding
    }

    /**
     * Only the activity is dropped. The engine binding stays until onDetachedFromEngine.
     */
    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        flutterPluginBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        configChannel(binding)
    }

}
