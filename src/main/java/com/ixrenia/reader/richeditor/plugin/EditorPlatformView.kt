/*
 * Hosts a RichEditor web view as a Flutter platform view with its own channel, named from the
 * editor prefix plus the view id so each editor gets separate calls. Dart sends HTML to load or
 * asks for a screenshot. Page load, progress and the image come back as invokeMethod calls on that
 * channel. dispose clears the handler and destroys the editor.
 */
package com.ixrenia.reader.richeditor.plugin

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.annotation.NonNull
import com.ixrenia.reader.richeditor.editor.RichEditor
import com.ixrenia.reader.richeditor.editor.Utils
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

internal class EditorPlatformView(private val context: Context, activity: Activity, messenger: BinaryMessenger, viewId: Int): PlatformView, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    private val richEditor: RichEditor?

    init {
        channel = MethodChannel(messenger, "${EditorConfig.CHANNEL_ID}${viewId}")
        channel!!.setMethodCallHandler(this)
        // Called before the RichEditor is built, since it only takes effect before any WebView
        // exists; it lets a capture draw the whole page, not just the visible part.
        WebView.enableSlowWholeDocumentDraw()
        richEditor = RichEditor(activity)
        richEditor.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent))
    }

    private fun takePicture() {
        // Capture and Base64 encoding run off the main thread, and the result is posted back to
        // the view's thread for the channel call. A null bitmap sends nothing, so Dart gets no
        // takePictureResult.
        Thread {
            val bitmap: Bitmap? = Utils.viewShot(richEditor)
            if (bitmap != null) {
                val base64: String = Utils.toBase64(bitmap)
                try {
                    richEditor?.post(Runnable {
                        channel?.invokeMethod("takePictureResult", base64)
                    })
                } catch (_: Exception) {
                } finally {
                    // Recycling after the post is harmless because base64 is already a finished
                    // string.
                    bitmap.recycle()
                }
            }
        }.start()
    }

    override fun getView(): View? {
        return richEditor
    }

    override fun dispose() {
        channel?.setMethodCallHandler(null)
        richEditor?.destroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        if (call.method == "loadHtmlContent") {
            val html = call.argument<String>("content")!!

            // Each load replaces the earlier listener and chrome client, so only the newest page
            // reports onPageFinished and onProgress (0 to 100).
            richEditor?.setOnInitialLoadListener { isReady ->
                channel?.invokeMethod("onPageFinished", isReady)
            }

            richEditor?.setWebChromeClient(object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    channel?.invokeMethod("onProgress", newProgress)
                }
            })

            richEditor?.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            // This answers before the page loads; completion arrives through onPageFinished.
            result.success(null)
        } else if (call.method == "takePicture") {
            takePicture()
            result.success(null)
        } else {
            result.notImplemented()
        }
    }
}
