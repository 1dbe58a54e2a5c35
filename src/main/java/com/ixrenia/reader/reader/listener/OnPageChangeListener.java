/*
 * Callbacks for chapter and page changes, requests for chapters to cache, the first loaded
 * catalogue, and changes in page count.
 */
package com.ixrenia.reader.reader.listener;

import com.ixrenia.reader.reader.bean.BookChapter;

import java.util.List;

public interface OnPageChangeListener {
    //章节切换的回调
    void onChapterChange(int chapterIndex);

    //请求本地缓存章节
    void requestChapters(List<BookChapter> requestChapters);

    //页面切换的回调
    void onPageChange(int pos);

    //初次目录加载的回调
    void onCategoryFinish(List<BookChapter> chapters);

    //页面的数量发生改变
    void onPageCountChange(int count);

}
