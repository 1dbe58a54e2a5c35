/*
 * Drives the reward ad the way Dart does. Every call goes through the RewardAdPlugin channel, and
 * every outcome is read back as rewardAdEvent calls to Dart, each a map holding an event name and,
 * for failures, a code. Showing takes two steps: the plugin starts a screen, and the test builds
 * that screen from the started intent. TTRewardVideoAd.playCourse decides whether a shown ad runs
 * through to its close by itself. Tests that turn it off drive the ad's listener by hand, and the
 * After method turns it back on.
 */
package com.ixrenia.reader.ads

import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.ixrenia.reader.ChannelTestBase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The reward ad as Dart drives it: prepared through RewardAdPlugin, shown by RewardAdActivity, its
 * events back on the channel; then RewardAdManager's rules.
 */
class RewardAdTest : ChannelTestBase() {

    @Before
    fun emptySlot() {
        // The manager is one per process; start each test from an empty slot.
        call("clearRewardAd")
    }

    @After
    fun playCourseAgain() {
        TTRewardVideoAd.playCourse = true
    }

    /**
     * Fixes the channel and returns only the reply's value; the wider base call is still reached
     * through its three-argument form.
     */
    private fun call(method: String, args: Any? = null): Any? = call("RewardAdPlugin", method, args).value

    private fun prepare(requestId: String) = call("prepareRewardAd", mapOf("requestId" to requestId, "scene" to "unlock", "bookId" to "b1"))

    private fun status(key: String) = (call("getRewardAdStatus") as Map<*, *>)[key]

    /** Shows through the plugin and opens the screen it started, as the system would. */
    private fun show(requestId: String): RewardAdActivity {
        assertEquals(true, call("showRewardAd", mapOf("requestId" to requestId)))
        val intent = shadowOf(activity).nextStartedActivity
        // Robolectric records started activities but does not open them, so the screen is built
        // from the recorded intent and then idled so its posted work runs.
        return Robolectric.buildActivity(RewardAdActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun events() = dart.callsToDart.filter { it.method == "rewardAdEvent" }.map { it.arguments as Map<*, *> }

    private fun names() = events().map { it["event"] }

    private fun last() = events().last()

    private fun listener() = TTRewardVideoAd.getLastShown().rewardAdInteractionListener

    @Test
    fun aRewardIsPreparedThenShownOnItsScreen() {
        assertEquals(true, prepare("r1"))
        assertEquals(listOf("loaded", "cached"), names())
        val screen = show("r1")
        assertEquals(listOf("loaded", "cached", "shown", "videoComplete", "rewardVerified", "closed"), names())
        assertEquals(true, last()["rewardVerified"])
        assertTrue(screen.isFinishing)
        assertEquals(false, status("isReady"))
    }

    @Test
    fun prepareRepeatsTheHeldAdAndRefusesWhileALoadRunsOrAnAdShows() {
        // A blank request id is refused with the activity_unavailable code.
        assertEquals(false, prepare(" "))
        assertEquals("activity_unavailable", last()["code"])

        // r1 goes straight to dart and r2 through the helper, which leaves the events in this
        // order: the first loadFailed is the blank id, the second is r2 refused with code loading,
        // and loaded and cached belong to r1.
        dart.invokeMethod("RewardAdPlugin", "prepareRewardAd", mapOf("requestId" to "r1"))
        assertEquals(true, prepare("r2"))
        assertEquals(listOf("loadFailed", "loadFailed", "loaded", "cached"), names())
        assertEquals("loading", events()[1]["code"])

        // Preparing the id already held adds one more loaded with the same adTraceId and no new
        // cached, so the held ad is reused.
        prepare("r1")
        assertEquals(listOf("loaded", "cached", "loaded"), names().drop(2))
        assertEquals(events()[2]["adTraceId"], last()["adTraceId"])

        // With playCourse off, the ad stays on screen after show, so preparing r3 meets an ad that
        // is showing.
        TTRewardVideoAd.playCourse = false
        show("r1")
        prepare("r3")
        assertEquals("showing", last()["code"])
    }

    @Test
    fun oneVerifiedRewardCountsPerShow() {
        TTRewardVideoAd.playCourse = false
        prepare("r1")
        show("r1")
        // The second verify on the same show must not add a second rewardVerified event.
        listener().onRewardVerify(true, 1, "收益", 0, null)
        listener().onRewardVerify(true, 1, "收益", 0, null)
        listener().onAdClose()
        assertEquals(1, names().count { it == "rewardVerified" })
        assertEquals(true, last()["rewardVerified"])

        // The next show starts unverified, so closing it without a verify reports rewardVerified
        // false.
        prepare("r2")
        show("r2")
        listener().onAdClose()
        assertEquals("closed", last()["event"])
        assertEquals(false, last()["rewardVerified"])
    }

    @Test
    fun showRefusesABlankUnknownOrExpiredIdAndAVideoErrorKeepsTheAd() {
        assertEquals(false, call("showRewardAd", mapOf("requestId" to "")))
        assertEquals(listOf("error", "activity_unavailable"), listOf(last()["event"], last()["code"]))
        // An unknown id still opens the screen, which finishes at once with not_ready.
        assertTrue(show("nope").isFinishing)
        assertEquals("not_ready", last()["code"])

        TTRewardVideoAd.playCourse = false
        prepare("r1")
        val screen = show("r1")
        // A video error ends the screen but keeps the ad: isReady stays true and isShowing goes
        // back to false.
        listener().onVideoError()
        idle()
        assertEquals("video_error", last()["code"])
        assertTrue(screen.isFinishing)
        assertEquals(true, status("isReady"))
        assertEquals(false, status("isShowing"))

        // An expiration timestamp of 1 lies long before now, so the next show of r1 is refused as
        // not_ready.
        TTRewardVideoAd.getLastShown().expirationTimestamp = 1L
        show("r1")
        assertEquals("not_ready", last()["code"])
    }

    @Test
    fun aFailedLoadDropsTheHeldAd() {
        prepare("r1")
        dart.invokeMethod("RewardAdPlugin", "prepareRewardAd", mapOf("requestId" to "r2"))
        // The SDK stops before the load answers, so the load fails.
        ReflectionHelpers.setStaticField(TTAdSdk::class.java, "ready", false)
        // The flag is restored in finally, so a failure while idling cannot leave the SDK stopped
        // for the tests that follow.
        try {
            idle()
        } finally {
            ReflectionHelpers.setStaticField(TTAdSdk::class.java, "ready", true)
        }
        // A failed load clears the whole slot, the held request id included.
        assertEquals("loadFailed", last()["event"])
        assertEquals(false, status("isReady"))
        assertEquals(null, status("requestId"))
    }
}
