/*
 * Tests drive the plugin only through channel calls. They then watch what it sends to Dart on
 * CHANNEL and the WAV file it writes under azure_tts, named by the SHA-256 hex of the cache key.
 * Synthesis runs on other threads, while playback follows the main looper's clock, which only
 * moves when idleFor advances it. So every wait both sleeps real time and advances that clock.
 */
package com.ixrenia.reader.tts

import android.os.Looper
import com.ixrenia.reader.ChannelTestBase
import com.ixrenia.server.TtsServiceStandIn
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest
import java.time.Duration

/**
 * Read aloud on "reader/azure_tts": pages synthesized by the real Speech SDK against the service's
 * stand-in, cached as WAV files and played by MediaPlayer, with the events sent to Dart.
 */
class AzureTtsPluginTest : ChannelTestBase() {
    /**
     * A getter, so it follows the current test's activity cache folder.
     */
    private val cacheDir get() = File(activity.cacheDir, "azure_tts")

    @Before
    fun pointAtTheStandIn() {
        // Set before each test because
        // anEmptyCacheFileIsSynthesizedAgainAndAFullOnePlaysWithoutTheService overwrites it with
        // an address that has no service.
        System.setProperty(HOST, host)
        giveWavLengths(cacheDir)
    }

    /**
     * Fixes the channel and keeps only the reply's value; tests that need the reply's status use
     * the base call.
     */
    private fun call(method: String, args: Any? = null): Any? = call(CHANNEL, method, args).value

    private fun auth() = call("initAuth", mapOf("credential" to "k1", "region" to "eastasia", "authType" to "key"))

    // The rate goes as a Long, as the start reads it from JSON; the codec gives a small one as an Int.
    private fun speak(method: String = "speakPage", voice: String = VOICE, text: String = TEXT, key: String = "b1-c1-0") =
        call(method, mapOf("text" to text, "voice" to voice, "rate" to 0L, "cacheKey" to key))

    /**
     * Keeps only this channel's calls, so events from other plugins don't count.
     */
    private fun sent(method: String) = dart.callsToDart.filter { it.channel == CHANNEL && it.method == method }

    /** Lets background work and the main looper's clock run until Dart has [count] calls of [method]. */
    private fun await(method: String, count: Int = 1): DartExecutor.DartCall {
        // Gives 30 s of wall time, since synthesis is real network work; on timeout the failure
        // lists every method sent so far.
        val end = System.currentTimeMillis() + 30_000
        while (sent(method).size < count) {
            if (System.currentTimeMillis() > end) fail("no $method; sent: ${dart.callsToDart.map { it.method }}")
            // Each round sleeps 20 ms so the background threads can progress, then moves the
            // looper clock 100 ms so playback advances too.
            Thread.sleep(20)
            passTime(100)
        }
        // count is 1-based: await(method, 2) returns the second such call.
        return sent(method)[count - 1]
    }

    private fun passTime(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The file the plugin is expected to write for key b1-c1-0, the key every default speak uses.
     */
    private val cached get() = File(cacheDir, sha256("b1-c1-0") + ".wav")

    @Test
    fun initAuthAnswersWhetherCredentialAndRegionAreSet() {
        assertEquals(true, call("initAuth", mapOf("token" to "t1", "region" to "eastasia")))
        assertEquals(false, call("initAuth", mapOf("credential" to "k1", "region" to "")))
    }

    @Test
    fun speakPageSynthesizesIntoTheCacheThenPlaysItThrough() {
        call("initAuth", mapOf("credential" to "t1", "region" to "eastasia"))
        speak()
        // 150 ms a character from the stand-in.
        assertEquals(mapOf("durationMs" to TEXT.length * 150), await("onStarted").arguments)
        // 44 bytes is a bare WAV header, so a longer file holds audio.
        assertTrue(cached.length() > 44)
        await("onCompleted")
    }

    @Test
    fun prefetchPageFillsTheCacheSilently() {
        auth()
        speak("prefetchPage")
        val end = System.currentTimeMillis() + 30_000
        // First waits for the file to get bytes. The extra 200 ms of real time and 2 s of looper
        // time give any late event a chance to reach Dart before the silence is checked.
        while (cached.length() == 0L && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(200)
        passTime(2000)
        assertTrue(cached.length() > 44)
        assertEquals(emptyList<Any>(), dart.callsToDart.filter { it.channel == CHANNEL })
    }

    @Test
    fun pauseHoldsPlaybackAndResumeGoesOn() {
        auth()
        speak()
        await("onStarted")
        call("pause")
        // 5 s of looper time is far past the 1350 ms page, so onCompleted would have come if pause
        // had not held playback.
        passTime(5000)
        assertEquals(0, sent("onCompleted").size)
        call("resume")
        await("onCompleted")
    }

    @Test
    fun aNewPageWhileTheLastIsStillSynthesizingIsTheOnlyOneToPlay() {
        auth()
        speak(text = TEXT.repeat(8))
        speak(key = "b1-c1-1")
        await("onCompleted")
        passTime(5000)
        // The first page is 8 times as long (10800 ms), so a single onStarted of 1350 ms shows
        // that only the second page played.
        assertEquals(listOf(mapOf("durationMs" to TEXT.length * 150)), sent("onStarted").map { it.arguments })
    }

    @Test
    fun aPageBeingPrefetchedIsNotSpokenFromItsUnfinishedFile() {
        auth()
        speak("prefetchPage", text = TEXT.repeat(40))
        val end = System.currentTimeMillis() + 30_000
        // Spins until the prefetch has written its first bytes, so speakPage asks for the page
        // while its file is still partial. The expected 9 × 40 × 150 = 54000 ms shows that the
        // full page played, not the part written so far.
        while (cached.length() == 0L && System.currentTimeMillis() < end) Thread.yield()
        speak(text = TEXT.repeat(40))
        assertEquals(mapOf("durationMs" to TEXT.length * 40 * 150), await("onStarted").arguments)
    }

    @Test
    fun stopEndsPlaybackWithOnStopped() {
        auth()
        speak()
        await("onStarted")
        call("stop")
        await("onStopped")
        // Another 5 s on the clock after stopping must still give no onCompleted.
        passTime(5000)
        assertEquals(0, sent("onCompleted").size)
    }

    @Test
    fun disposeReleasesThePlayerSilently() {
        auth()
        speak()
        await("onStarted")
        call("dispose")
        passTime(5000)
        // Only onStarted reaches Dart: dispose sends neither onStopped nor onCompleted.
        assertEquals(listOf("onStarted"), dart.callsToDart.filter { it.channel == CHANNEL }.map { it.method })
    }

    @Test
    fun anEmptyCacheFileIsSynthesizedAgainAndAFullOnePlaysWithoutTheService() {
        auth()
        cached.parentFile!!.mkdirs()
        // An empty file under the page's name, which must not count as a cached page.
        cached.createNewFile()
        speak()
        await("onCompleted")
        assertTrue(cached.length() > 44)
        // The service is gone: only the cache can give the page now.
        System.setProperty(HOST, "ws://127.0.0.1:1")
        speak()
        // Count 2, because the first playback's onStarted is already in the list.
        assertEquals(mapOf("durationMs" to TEXT.length * 150), await("onStarted", 2).arguments)
        await("onCompleted", 2)
    }

    @Test
    fun speakPageReportsMissingAuthAndBlankText() {
        // No initAuth has been sent yet, so this call gives the first onError; the two errors are
        // read in call order.
        speak()
        auth()
        speak(text = " ")
        assertEquals(
            listOf("Azure TTS auth is empty", "TTS text or voice is empty"),
            (1..2).map { (await("onError", it).arguments as Map<*, *>)["message"] }
        )
    }

    @Test
    fun aFailedSynthesisReportsAnErrorAndLeavesNoCacheFile() {
        auth()
        // The service refuses a voice it doesn't know.
        speak(voice = "nobody")
        await("onError")
        // The failed synthesis must leave no file under the page's name, so a later speak cannot
        // take it for a cached page.
        assertFalse(cached.exists())
        assertEquals(0, sent("onStarted").size)
    }

    /**
     * Lower-case hex, two digits for each byte, matching the cache file names the tests look for.
     */
    private fun sha256(value: String) =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        const val CHANNEL = "reader/azure_tts"
        const val HOST = "reader.azureTtsHost"
        const val VOICE = "zh-CN-XiaoxiaoNeural"
        const val TEXT = "清晨的雾还没有散。"
        /**
         * Lazy, so the service starts at first use and every test in the class shares its host.
         */
        private val host by lazy { TtsServiceStandIn.launch().host }
    }
}
