/*
 * Four background choices, BG_0 to BG_3.
 */
package com.ixrenia.reader.reader.config;

public enum PageType {
    BG_0,BG_1,BG_2,BG_3
}
