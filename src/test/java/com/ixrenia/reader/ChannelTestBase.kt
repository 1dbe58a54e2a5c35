package com.ixrenia.reader

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Launches MainActivity and plays the Dart side on its channels, as the start does. */
@RunWith(RobolectricTestRunner::class)
abstract class ChannelTestBase {
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()
    protected val dart: DartExecutor get() = activity.flutterEngine.dartExecutor

    @Before
    fun launch() {
        // setup() runs create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun finish() {
        // Teardown is skipped when the test has already destroyed the activity.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun call(channel: String, method: String, args: Any? = null): DartExecutor.Reply {
        val reply = dart.invokeMethod(channel, method, args)
        idle()
        return reply
    }

    /** The arguments of each call native code made to Dart as [method] on [channel]. */
    protected fun sentToDart(channel: String, method: String) =
        dart.callsToDart.filter { it.channel == channel && it.method == method }.map { it.arguments }

    /** Waits for work on other threads: idles the main looper until [done] holds. */
    protected fun await(done: () -> Boolean) {
        // 400 tries × 25 ms gives about 10 s before the test fails.
        repeat(400) {
            if (done()) return
            Thread.sleep(25)
            idle()
        }
        fail("timed out")
    }

    /** The arguments of the first call to Dart as [method], once one came from other threads. */
    protected fun awaitSent(channel: String, method: String): Any? {
        await { sentToDart(channel, method).isNotEmpty() }
        // Returns the earliest matching call, not the latest.
        return sentToDart(channel, method).first()
    }
}
