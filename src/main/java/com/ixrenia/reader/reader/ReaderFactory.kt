/*
 * Builds a ReaderPlatformView each time Flutter creates this platform view type. It casts the
 * creation arguments to a map and passes along the messenger, activity and context held by the
 * factory.
 */
package com.ixrenia.reader.reader

import android.app.Activity
import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec

import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ReaderFactory(
    private var messenger: BinaryMessenger,
    var activity: Activity,
    private val mContext: Context
) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * The context Flutter passes in is not used; the view gets the context given to the factory.
     */
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // The unchecked cast means Dart must send creation params as a map through the
        // StandardMessageCodec given to super.
        val creationParams = args as Map<*, *>
        return ReaderPlatformView(
            mContext,
            activity,
            messenger,
            viewId,
            creationParams
        )
    }
}
