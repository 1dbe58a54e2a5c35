/*
 * Holds one shared MethodChannel in a lazy singleton; initMethodChannel must run before channel is
 * read, or the getter throws.
 */
package com.ixrenia.reader.reader

import io.flutter.plugin.common.MethodChannel

class ChannelManager {

    companion object {
        val instance: ChannelManager by lazy {
            ChannelManager()
        }
    }

    private var channelField: MethodChannel? = null

    val channel: MethodChannel
        get() = channelField!!

    fun initMethodChannel(channel: MethodChannel) {
        channelField = channel
    }
}
