/*
 * Bundles the chapter to request with two flags: whether a callback is wanted and whether the
 * chapter must be bought.
 */
package com.ixrenia.reader.reader.bean;

public class RequestChapters {
    public BookChapter chapter;   //请求章节
    public boolean isNeedCallback;
    public boolean isNeedBuy;
    public RequestChapters(BookChapter chapter,boolean callback,boolean isBuy){
        this.chapter = chapter;
        this.isNeedCallback = callback;
        this.isNeedBuy = isBuy;
    }
}
