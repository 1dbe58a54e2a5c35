package com.ixrenia.reader.reader

import android.app.Activity

import io.flutter.embedding.engine.plugins.FlutterPlugin

import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class ReaderPlugin:FlutterPlugin, ActivityAware {

    private var activity: Activity? = null
    private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null
    private var factory: ReaderFactory? = null

    private fun configChannel(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Needs onAttachedToEngine to have run first, or the !! on the engine binding throws. The
        // registry keeps the first factory for a view type, so a reattach after a config change
        // hands the new activity to that factory.
        factory?.let { it.activity = activity!!; return }
        factory = ReaderFactory(flutterPluginBinding!!.binaryMessenger,activity!!,flutterPluginBinding!!.applicationContext)
        flutterPluginBinding!!.platformViewRegistry.registerViewFactory(ReaderConfig.VIEW_TYPE, factory!!)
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
        factory = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        configChannel(binding)
    }
}
