package com.ixrenia.reader.richeditor.plugin

import android.app.Activity
import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec

import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class EditorFactory(messenger: BinaryMessenger, activity: Activity, mContext: Context):PlatformViewFactory(
    StandardMessageCodec.INSTANCE) {

    private var messenger:BinaryMessenger
    var activity: Activity
    private val mContext: Context

    init {
        this.messenger = messenger
        this.activity = activity
        this.mContext = mContext
    }

    /**
     * The context and args passed in are ignored. Every view gets the application context and the
     * activity the plugin was last attached to, and only viewId tells instances apart.
     */
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        return EditorPlatformView(mContext, activity, messenger, viewId)
    }

}
