/*
 * Loads, caches and shows a single rewarded video ad per request id, and reports each step to the
 * caller as a flat event map. preload checks the slot, reuses a fresh session for the same request
 * id, and refuses while another load or show is running. Otherwise it waits for the SDK to be
 * ready, and then loadRewardAd stores a RewardAdSession on success. show attaches a new
 * interaction listener to that session's ad and plays it, and the listener clears isShowing and
 * the session when the ad closes. The flags and currentSession are shared state in a singleton, so
 * at most one ad is held at a time.
 */
package com.ixrenia.reader.ads

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import org.json.JSONObject
import java.util.UUID

internal object RewardAdManager {
    private const val TAG = "RewardAdManager"
    /**
     * The one loaded ad. It is replaced on each successful load and cleared on close, on load
     * failure, by clear(), or by a show() that finds it missing, foreign or expired.
     */
    private var currentSession: RewardAdSession? = null
    /**
     * True from the start of preload until the load callback or the SDK-ready failure resolves it.
     * While it is true, any other preload fails.
     */
    private var isLoading = false
    /**
     * Set by show and reset on close or video error. While it is true, both preload and a second
     * show are refused.
     */
    private var isShowing = false
    /**
     * Whether a positive reward verification arrived during the current showing. It is reset at
     * each show and reported with the close event.
     */
    private var hasRewardVerified = false

    fun preload(
        activity: Activity,
        requestId: String,
        scene: String?,
        bookId: String?,
        onEvent: (Map<String, Any?>) -> Unit,
    ) {
        val codeId = AdConstants.CSJ_REWARD_SLOT_ID
        // A blank slot id ends the request at once with no adTraceId, since no load was attempted.
        if (codeId.isBlank()) {
            onEvent(event(requestId, "loadFailed", "debug_slot_missing", "Debug reward slot is empty", false, null))
            return
        }

        val session = currentSession
        // With the same request id and a fresh session, this answers loaded with the existing
        // trace id instead of loading again. A different request id falls through, and a
        // successful load then replaces this session.
        if (session?.requestId == requestId && !isExpired(session)) {
            onEvent(event(requestId, "loaded", null, null, false, session.adTraceId))
            return
        }

        // Only one load runs at a time. A second preload, even for another request id, fails with
        // code loading instead of waiting.
        if (isLoading) {
            onEvent(event(requestId, "loadFailed", "loading", "Reward ad is loading", false, null))
            return
        }
        if (isShowing) {
            onEvent(event(requestId, "loadFailed", "showing", "Reward ad is showing", false, null))
            return
        }

        // The flag is set before the async SDK readiness check, so calls arriving meanwhile see
        // the load in progress. Every exit path of the load resets it.
        isLoading = true
        // Each load attempt gets a new trace id, carried in the media extra and in every event of
        // this load and its later showing.
        val adTraceId = UUID.randomUUID().toString()
        PangleSdkManager.ensureSdkReady(
            context = activity,
            onReady = {
                activity.runOnUiThread {
                    // Both readiness callbacks move to the UI thread, so the ad is requested and
                    // the flags are changed there.
                    loadRewardAd(activity, codeId, requestId, scene, bookId, adTraceId, onEvent)
                }
            },
            onFailed = { code, message ->
                activity.runOnUiThread {
                    // SDK setup failed, so the loading flag must be released here, or every later
                    // preload would fail with loading.
                    isLoading = false
                    onEvent(event(requestId, "loadFailed", code.toString(), message, false, adTraceId))
                }
            },
        )
    }

    fun show(
        activity: Activity,
        requestId: String,
        onEvent: (Map<String, Any?>) -> Unit,
    ) {
        val session = currentSession
        // Showing needs a session loaded for this exact request id that has not expired. Otherwise
        // the held session is dropped and the caller must preload again.
        if (session == null || session.requestId != requestId || isExpired(session)) {
            onEvent(event(requestId, "error", "not_ready", "Reward ad is not ready", false, null))
            currentSession = null
            return
        }
        // A second show during playback reports an error with the current trace id but keeps the
        // session.
        if (isShowing) {
            onEvent(event(requestId, "error", "showing", "Reward ad is showing", false, session.adTraceId))
            return
        }

        // This is reset before showing, so a verification left from an earlier playback cannot
        // mark this one rewarded.
        hasRewardVerified = false
        isShowing = true
        // The listener is installed per show and captures this session and this call's onEvent, so
        // playback events go to whoever asked to show.
        session.rewardAd.setRewardAdInteractionListener(createInteractionListener(session, onEvent))
        session.rewardAd.showRewardVideoAd(
            activity,
            TTAdConstant.RitScenes.CUSTOMIZE_SCENES,
            "reader_reward",
        )
    }

    /**
     * isReady only checks that a fresh session exists and ignores request ids. Compare the
     * returned requestId to know whose ad is ready.
     */
    fun status(): Map<String, Any?> {
        val session = currentSession
        return mapOf(
            "isLoading" to isLoading,
            "isShowing" to isShowing,
            "isReady" to (session != null && !isExpired(session)),
            "requestId" to session?.requestId,
            "adTraceId" to session?.adTraceId,
        )
    }

    /**
     * This drops the session and resets every flag without any SDK call. Callbacks of a load or
     * showing already in progress still run afterwards and can store a new session.
     */
    fun clear() {
        currentSession = null
        isLoading = false
        isShowing = false
        hasRewardVerified = false
    }

    private fun loadRewardAd(
        activity: Activity,
        codeId: String,
        requestId: String,
        scene: String?,
        bookId: String?,
        adTraceId: String,
        onEvent: (Map<String, Any?>) -> Unit,
    ) {
        // The request context is sent to the SDK as a JSON string. A missing scene or bookId
        // becomes an empty string, so all four keys are present.
        val mediaExtra = JSONObject()
            .put("scene", scene ?: "")
            .put("bookId", bookId ?: "")
            .put("requestId", requestId)
            .put("adTraceId", adTraceId)
            .toString()
        // This requests one vertical ad with reward amount 1, loaded with the LOAD type.
        val adSlot = AdSlot.Builder()
            .setCodeId(codeId)
            .setAdCount(1)
            .setOrientation(TTAdConstant.VERTICAL)
            .setRewardName("收益")
            .setRewardAmount(1)
            .setMediaExtra(mediaExtra)
            .setAdLoadType(TTAdLoadType.LOAD)
            .build()

        Log.d(TAG, "loadRewardAd slotId=$codeId requestId=$requestId")
        TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(
            adSlot,
            object : TTAdNative.RewardVideoAdListener {
                override fun onError(code: Int, message: String?) {
                    // Each failure path clears the loading flag and the session so the next
                    // preload can start fresh.
                    isLoading = false
                    currentSession = null
                    Log.e(TAG, "Reward ad load failed: $code $message")
                    onEvent(event(requestId, "loadFailed", code.toString(), message, false, adTraceId))
                }

                override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                    // A null ad is treated as a load failure with code empty_ad.
                    if (ad == null) {
                        isLoading = false
                        currentSession = null
                        onEvent(
                            event(
                                requestId,
                                "loadFailed",
                                "empty_ad",
                                "Reward ad is empty",
                                false,
                                adTraceId,
                            ),
                        )
                        return
                    }

                    // loadedAt starts the cache window that isExpired checks.
                    isLoading = false
                    currentSession = RewardAdSession(
                        requestId = requestId,
                        adTraceId = adTraceId,
                        loadedAt = System.currentTimeMillis(),
                        rewardAd = ad,
                    )
                    onEvent(event(requestId, "loaded", null, null, false, adTraceId))
                }

                // Both cached overloads emit the same cached event and change no state.
                override fun onRewardVideoCached() {
                    onEvent(event(requestId, "cached", null, null, false, adTraceId))
                }

                override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
                    onEvent(event(requestId, "cached", null, null, false, adTraceId))
                }
            },
        )
    }

    private fun createInteractionListener(
        session: RewardAdSession,
        onEvent: (Map<String, Any?>) -> Unit,
    ): TTRewardVideoAd.RewardAdInteractionListener {
        return object : TTRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow() {
                onEvent(event(session.requestId, "shown", null, null, false, session.adTraceId))
            }

            override fun onAdVideoBarClick() {
                onEvent(event(session.requestId, "clicked", null, null, false, session.adTraceId))
            }

            /**
             * Close ends the showing. It clears isShowing, reports whether a reward was verified
             * during it, and then drops the session, because a shown ad is not reused.
             */
            override fun onAdClose() {
                isShowing = false
                onEvent(
                    event(
                        session.requestId,
                        "closed",
                        null,
                        null,
                        hasRewardVerified,
                        session.adTraceId,
                    ),
                )
                currentSession = null
            }

            override fun onVideoComplete() {
                onEvent(event(session.requestId, "videoComplete", null, null, false, session.adTraceId))
            }

            /**
             * A video error frees isShowing but keeps currentSession. show can therefore be called
             * again with the same request id while the session is fresh.
             */
            override fun onVideoError() {
                isShowing = false
                onEvent(
                    event(
                        session.requestId,
                        "error",
                        "video_error",
                        "Reward video error",
                        false,
                        session.adTraceId,
                    ),
                )
            }

            override fun onRewardVerify(
                rewardVerify: Boolean,
                rewardAmount: Int,
                rewardName: String?,
                errorCode: Int,
                errorMsg: String?,
            ) {
                // The first positive verification in a showing emits rewardVerified once, and
                // repeats are ignored. A negative result is forwarded as an error with the SDK's
                // code and message, and it does not undo an earlier verification.
                if (rewardVerify && !hasRewardVerified) {
                    hasRewardVerified = true
                    onEvent(
                        event(
                            session.requestId,
                            "rewardVerified",
                            null,
                            null,
                            true,
                            session.adTraceId,
                        ),
                    )
                } else if (!rewardVerify) {
                    onEvent(
                        event(
                            session.requestId,
                            "error",
                            errorCode.toString(),
                            errorMsg,
                            false,
                            session.adTraceId,
                        ),
                    )
                }
            }

            override fun onSkippedVideo() {
                onEvent(event(session.requestId, "skipped", null, null, false, session.adTraceId))
            }

            override fun onRewardArrived(
                isRewardValid: Boolean,
                rewardType: Int,
                extraInfo: Bundle?,
            ) {
                // The reward outcome is reported through onRewardVerify.
            }
        }
    }

    /**
     * Every event from this object has these six keys. rewardVerified is true only on the
     * rewardVerified event and on a close that follows one.
     */
    private fun event(
        requestId: String,
        event: String,
        code: String?,
        message: String?,
        rewardVerified: Boolean,
        adTraceId: String?,
    ): Map<String, Any?> {
        return mapOf(
            "requestId" to requestId,
            "event" to event,
            "code" to code,
            "message" to message,
            "rewardVerified" to rewardVerified,
            "adTraceId" to adTraceId,
        )
    }

    /**
     * A session has expired when it is older than the local cache window or past the SDK's own
     * expiration time, and an expiration of 0 or less counts as none. Example: a session loaded at
     * 1000 with SDK expiry 0 and checked at 6000 has age 5000, which is compared only against
     * REWARD_AD_CACHE_MS.
     */
    private fun isExpired(session: RewardAdSession): Boolean {
        val expireTimestamp = session.rewardAd.expirationTimestamp
        val now = System.currentTimeMillis()
        return now - session.loadedAt > AdConstants.REWARD_AD_CACHE_MS ||
            (expireTimestamp > 0L && now > expireTimestamp)
    }
}
