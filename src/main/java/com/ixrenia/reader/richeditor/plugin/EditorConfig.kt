/*
 * Editor view type, plus the channel prefix that each view's id completes.
 */
package com.ixrenia.reader.richeditor.plugin

object EditorConfig {
    const val VIEW_TYPE = "com.ixrenia.reader/editor"
    const val CHANNEL_ID = "com.ixrenia.reader/editor_"
}
