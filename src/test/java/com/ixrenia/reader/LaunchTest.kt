/*
 * Each test points the app at a fresh AdStatServer through a system property, seeds the Flutter
 * preferences with a user id and an optional consent flag, and launches MainActivity. It then
 * checks Bugly's user id, how many views sit over the content, and which reports reached the
 * server.
 */
package com.ixrenia.reader

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.ixrenia.reader.ads.AdConstants
import com.ixrenia.server.AdStatServer
import com.tencent.bugly.crashreport.CrashReport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The launch: with the user's consent MainActivity starts Bugly and shows the splash ad over the
 * screen, each outcome reported to the ad stats server; without it, neither.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private lateinit var stats: AdStatServer

    @Before
    fun startStats() {
        stats = AdStatServer.start()
        // Set before each launch and cleared after it, so a test's reports reach only that test's
        // server.
        System.setProperty("reader.adStatBaseUrl", stats.baseUrl)
    }

    @After
    fun stopStats() {
        System.clearProperty("reader.adStatBaseUrl")
        stats.stop()
    }

    /** The screen under Flutter's content: Flutter's own, then whatever is over it. */
    private fun launch(privacyAccepted: Boolean?, userId: String): ViewGroup {
        // Keys carry the "flutter." prefix of the Flutter side's preferences. A null consent
        // leaves the key absent rather than writing false.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.currentUserId", userId)
            .apply { if (privacyAccepted != null) putBoolean("flutter.privacyAccepted", privacyAccepted) }
            .commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById(android.R.id.content)
    }

    /** Reports are posted on threads of their own: waits up to 10 s for them. */
    private fun awaitRecords(count: Int): List<Map<String, String>> {
        // Polls up to 500 times at 20 ms, about 10 s at most. It returns whatever has arrived even
        // if that is fewer than count, leaving the asserts to fail.
        repeat(500) { if (stats.records.size < count) Thread.sleep(20) }
        return stats.records
    }

    @Test
    fun withConsentBuglyStartsAndTheSplashAdShowsUntilItClosesEachOutcomeReported() {
        val content = launch(true, "u7")
        assertEquals("u7", CrashReport.getUserId())
        // Two children: Flutter's view plus the splash ad over it.
        assertEquals(2, content.childCount)
        // Moving the main looper's clock on by the ad's countdown ends the splash, and its view is
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CSJSplashAd.COUNTDOWN_MS))
        assertEquals(1, content.childCount)

        val records = awaitRecords(3)
        assertEquals(setOf("loaded", "shown", "closed"), records.map { it["eventType"] }.toSet())
        assertNotNull(records.single { it["eventType"] == "loaded" }["durationMs"])
        // The three outcomes share one request id, but each has its own event id.
        assertEquals(1, records.map { it["requestId"] }.toSet().size)
        assertEquals(3, records.map { it["eventId"] }.toSet().size)
        records.forEach {
            assertEquals(
                listOf("splash", AdConstants.CSJ_SPLASH_SLOT_ID, "u7", "official", "1"),
                listOf(it["adType"], it["slotId"], it["userId"], it["channel"], it["versionCode"]),
            )
        }
    }

    @Test
    fun withoutConsentNeitherStarts() {
        val content = launch(null, "u8")
        assertNotEquals("u8", CrashReport.getUserId())
        // Only Flutter's view: no splash was added.
        assertEquals(1, content.childCount)
    }
}
