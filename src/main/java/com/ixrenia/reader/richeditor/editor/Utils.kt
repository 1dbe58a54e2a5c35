package com.ixrenia.reader.richeditor.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.util.concurrent.FutureTask

object Utils {

    /**
     * Draws the view's whole content, for a WebView its whole document and not only the visible
     * part. Null for no view or no content. May be called off the main thread: a WebView's
     * content height is read on the main thread, where its methods must be called.
     */
    fun viewShot(view: View?): Bitmap? {
        if (view == null) return null
        // contentHeight is in CSS pixels, and the scale turns it into screen pixels: 1000 × 2.0
        // gives 2000 px. Other views get 0, so only their own height counts.
        val contentHeight = if (view is WebView) onMainThread { (view.contentHeight * view.scale).toInt() } else 0
        val width = view.width
        val height = maxOf(view.height, contentHeight)
        // createBitmap throws on a zero width or height, so a view that has not been laid out
        // yields null.
        if (width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    private fun <T> onMainThread(block: () -> T): T {
        // On the main thread the block runs directly. Posting it and waiting there would block
        // forever, because the looper cannot run the task while get() waits.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val task = FutureTask(block)
        Handler(Looper.getMainLooper()).post(task)
        // get() blocks until the main thread has run the block. A failure in the block comes back
        // wrapped in an ExecutionException.
        return task.get()
    }

    /**
     * The bitmap as a PNG, in base64 without line breaks.
     */
    fun toBase64(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
