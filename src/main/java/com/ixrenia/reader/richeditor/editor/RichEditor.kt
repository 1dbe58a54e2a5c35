/*
 * A WebView subclass that installs its own WebViewClient when built and passes each page-finished
 * callback on to one listener set from outside.
 */
package com.ixrenia.reader.richeditor.editor

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The editor's WebView. It tells its listener when a loaded page has finished.
 */
class RichEditor @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : WebView(context, attrs) {

    fun interface OnInitialLoadListener {
        fun onAfterInitialLoad(isReady: Boolean)
    }

    private var initialLoadListener: OnInitialLoadListener? = null

    init {
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // This fires on every finished page, not only the first, and always passes true.
                // With no listener set, the event is dropped.
                initialLoadListener?.onAfterInitialLoad(true)
            }
        }
    }

    fun setOnInitialLoadListener(listener: OnInitialLoadListener?) {
        initialLoadListener = listener
    }
}
