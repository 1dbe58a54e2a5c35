/*
 * Shared integer defaults for the extra title size, margin height and tip size.
 */
package com.ixrenia.reader.reader.config;

public class DefaultConfig {
    public static final int EXTRA_TITLE_SIZE = 4;
    public static final int DEFAULT_MARGIN_HEIGHT = 20;
    public static final int DEFAULT_TIP_SIZE = 12;
}
