/*
 * Stores a reading spot as a chapter id plus a page index. These are null and zero until they are
 * set.
 */
package com.ixrenia.reader.reader.config;

public class BookLocal {
    private String chapterId;
    private int pageIndex;

    public String getChapterId() {
        return chapterId;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
