/*
 * Tells a failed chapter-list load apart from a failed single-chapter load.
 */
package com.ixrenia.reader.reader.config;

/**
 * 自定义加载状态码
 */
public enum LoadingErrorCode {
    CHAPTER_LIST_ERROR,
    CHAPTER_ERROR
}
