/*
 * Carries one mutable flag for a chapter-list request, saying whether a callback is wanted; it is
 * set in the constructor and can be changed later.
 */
package com.ixrenia.reader.reader.bean;

public class RequestChapterListConfig {
    private boolean isNeedCallback;

    public RequestChapterListConfig(boolean isNeedCallback) {
        this.isNeedCallback = isNeedCallback;
    }

    public boolean isNeedCallback() {
        return isNeedCallback;
    }

    public void setNeedCallback(boolean needCallback) {
        isNeedCallback = needCallback;
    }
}
