/*
 * Tags a chapter as content, first, last or VIP.
 */
package com.ixrenia.reader.reader.config;

public enum ChapterType {
    CONTENT, FIRST, LAST, VIP
}
