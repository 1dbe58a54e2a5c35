/*
 * Bridges a Flutter method channel named RewardAdPlugin to RewardAdManager and sends ad events
 * back over the same channel as rewardAdEvent calls. Attaching to the engine creates the channel
 * and routes RewardAdEventDispatcher payloads into it, while the activity callbacks keep the
 * current Activity that prepare and show need. Method results only acknowledge that a request was
 * accepted, and load and playback outcomes arrive later as events.
 */
package com.ixrenia.reader.ads

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class RewardAdPlugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    ActivityAware {
    /**
     * This is null before engine attach and after detach, and events emitted then are dropped.
     */
    private var channel: MethodChannel? = null
    /**
     * This is cleared on every activity detach, including config changes, so calls made in between
     * get false.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "RewardAdPlugin").also {
            it.setMethodCallHandler(this)
        }
        // Payloads given to RewardAdEventDispatcher are forwarded on this channel until the engine
        // detaches.
        RewardAdEventDispatcher.listener = { payload -> emitEvent(payload) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        RewardAdEventDispatcher.listener = null
        channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Unknown method names answer notImplemented.
        when (call.method) {
            "prepareRewardAd" -> prepareRewardAd(call, result)
            "showRewardAd" -> showRewardAd(call, result)
            "clearRewardAd" -> {
                RewardAdManager.clear()
                result.success(null)
            }
            "getRewardAdStatus" -> result.success(RewardAdManager.status())
            else -> result.notImplemented()
        }
    }

    private fun prepareRewardAd(call: MethodCall, result: MethodChannel.Result) {
        val currentActivity = activity
        val requestId = call.argument<String>("requestId")
        // With a missing activity or a blank requestId, this replies false and also emits
        // loadFailed, so event listeners see the outcome too. A null requestId is sent as an empty
        // string.
        if (currentActivity == null || requestId.isNullOrBlank()) {
            result.success(false)
            emitEvent(requestId.orEmpty(), "loadFailed", "activity_unavailable", "Activity or requestId unavailable")
            return
        }
        RewardAdManager.preload(
            activity = currentActivity,
            requestId = requestId,
            scene = call.argument<String>("scene"),
            bookId = call.argument<String>("bookId"),
            onEvent = { payload -> emitEvent(payload) },
        )
        // True only means that preload started. The real result comes later as a loaded or
        // loadFailed event.
        result.success(true)
    }

    private fun showRewardAd(call: MethodCall, result: MethodChannel.Result) {
        val currentActivity = activity
        val requestId = call.argument<String>("requestId")
        if (currentActivity == null || requestId.isNullOrBlank()) {
            result.success(false)
            emitEvent(requestId.orEmpty(), "error", "activity_unavailable", "Activity or requestId unavailable")
            return
        }

        // Showing is handed to RewardAdActivity with only the request id, and this method does not
        // call RewardAdManager.show itself.
        val intent = Intent(currentActivity, RewardAdActivity::class.java).apply {
            putExtra(RewardAdActivity.EXTRA_REQUEST_ID, requestId)
        }
        currentActivity.startActivity(intent)
        // Passing zero for both animations turns off the transition, so the ad screen appears
        // without one.
        currentActivity.overridePendingTransition(0, 0)
        result.success(true)
    }

    /**
     * This builds the same six-key payload as RewardAdManager's events, with no trace id, for
     * failures found here before the manager is involved.
     */
    private fun emitEvent(
        requestId: String,
        event: String,
        code: String? = null,
        message: String? = null,
    ) {
        emitEvent(
            mapOf(
                "requestId" to requestId,
                "event" to event,
                "code" to code,
                "message" to message,
                "rewardVerified" to false,
                "adTraceId" to null,
            ),
        )
    }

    private fun emitEvent(payload: Map<String, Any?>) {
        channel?.invokeMethod("rewardAdEvent", payload)
    }
}
