/*
 * Page modes the reader can use: simulation, cover, slide, none or scroll.
 */
package com.ixrenia.reader.reader.config;

public enum PageMode {
    SIMULATION, COVER, SLIDE, NONE,SCROLL;
}
