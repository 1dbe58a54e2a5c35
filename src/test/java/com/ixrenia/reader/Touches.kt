package com.ixrenia.reader

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

/** A finger taps the screen (pixels): down, then up 50 ms later. */
fun View.tap(x: Float, y: Float) {
    val downTime = SystemClock.uptimeMillis()
    touch(MotionEvent.ACTION_DOWN, downTime, downTime, x, y)
    touch(MotionEvent.ACTION_UP, downTime, downTime + 50, x, y)
}

/** A finger moves through each point [x1, y1, x2, y2, …] in turn, 10 moves 16 ms apart each, and lifts at the last. */
fun View.drag(points: List<Float>) {
    // Points come in x, y pairs, at least one pair; each pair after the first ends a segment.
    val downTime = SystemClock.uptimeMillis()
    val steps = 10
    var time = downTime
    touch(MotionEvent.ACTION_DOWN, downTime, downTime, points[0], points[1])
    for (p in 2 until points.size step 2) {
        // Four floats from p - 2: the segment's start (x1, y1) and end (x2, y2).
        val (x1, y1, x2, y2) = points.subList(p - 2, p + 2)
        for (i in 1..steps) {
            time += 16L
            // The last of the ten steps lands exactly on the segment's end; e.g. x 600 to 250
            // moves 35 px per step.
            touch(MotionEvent.ACTION_MOVE, downTime, time, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps)
        }
    }
    // The lift comes 16 ms after the last move; with a single point it comes 16 ms after the down.
    touch(MotionEvent.ACTION_UP, downTime, time + 16L, points[points.size - 2], points.last())
}

private fun View.touch(action: Int, downTime: Long, eventTime: Long, x: Float, y: Float) {
    val event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0)
    dispatchTouchEvent(event)
    // Events come from a pool, so return this one once the view has handled it.
    event.recycle()
}
