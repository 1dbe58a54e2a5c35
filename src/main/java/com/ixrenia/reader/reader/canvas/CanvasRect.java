/*
 * Pairs an android.graphics.Rect with a CanvasRectClick callback to form a clickable area. Both
 * are held by reference, can be replaced through setters, and are never checked for null.
 */
package com.ixrenia.reader.reader.canvas;

import android.graphics.Rect;

public class CanvasRect {
    private CanvasRectClick listener;
    private Rect rect;
    public CanvasRect(CanvasRectClick listener,Rect rect){
        this.listener = listener;
        this.rect = rect;
    }

    public CanvasRectClick getListener() {
        return listener;
    }

    public Rect getRect() {
        return rect;
    }

    public void setListener(CanvasRectClick listener) {
        this.listener = listener;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }
}
