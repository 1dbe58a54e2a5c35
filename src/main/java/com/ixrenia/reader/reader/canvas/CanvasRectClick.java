/*
 * Callback with no arguments and no result, paired with a Rect by CanvasRect.
 */
package com.ixrenia.reader.reader.canvas;

public interface CanvasRectClick {
    void onClick();
}
