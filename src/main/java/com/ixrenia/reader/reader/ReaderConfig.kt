/*
 * String constants for the reader view, its channel, and stored book files.
 */
package com.ixrenia.reader.reader

object ReaderConfig {
    const val VIEW_TYPE = "com.ixrenia.reader/reader"
    const val CHANNEL_ID = "com.ixrenia.reader/reader_"
    const val BOOK_FOLDER = "book"
    const val FILE_SUFFIX = ".data"
}
