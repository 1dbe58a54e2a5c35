/*
 * Passes each payload to the single current listener, and with no listener set the event is
 * dropped.
 */
package com.ixrenia.reader.ads

/**
 * 激励广告事件分发：emit 的事件直接回调给已注册的 listener。
 */
object RewardAdEventDispatcher {
    var listener: ((Map<String, Any?>) -> Unit)? = null

    fun emit(payload: Map<String, Any?>) {
        listener?.invoke(payload)
    }
}
