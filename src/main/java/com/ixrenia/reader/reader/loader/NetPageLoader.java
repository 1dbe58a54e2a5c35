/*
 * Extends PageLoader to read chapters from per-user cache files and to ask for nearby chapters
 * after each parse. Chapter files live at the storage dir, then book, cacheUserId and bookId,
 * named bookId_chapterId.data; getChapterReader and hasChapterData build this path the same way.
 * Each parse override calls the superclass first. It then uses isCheckVip and mStatus to pick a
 * start and end around mCurChapterPos and passes them to requestChapters with false.
 */
package com.ixrenia.reader.reader.loader;

import android.util.Log;

import com.ixrenia.reader.fileManager.FileUtils;
import com.ixrenia.reader.reader.bean.BookChapter;
import com.ixrenia.reader.reader.bean.BookInfo;
import com.ixrenia.reader.reader.config.BookLocal;
import com.ixrenia.reader.reader.config.LocalConfig;
import com.ixrenia.reader.reader.config.PageLoaderStatus;
import com.ixrenia.reader.reader.widget.PageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class NetPageLoader extends PageLoader {

    public NetPageLoader(PageView pageView,BookInfo bookInfo, LocalConfig localConfig, BookLocal bookLocal,String cacheUserId) {
        super(pageView,bookInfo,localConfig,bookLocal,cacheUserId);
    }

    /**
     * 查找章节的缓存文件
     * @param path
     * @return
     */
    public static boolean isChapterCached(String path) {
        // File.exists is also true for a directory, so any entry at the path counts as cached.
        return new File(path).exists();
    }

    // 读取章节的缓存文件, 不存在时返回 null
    @Override
    public BufferedReader getChapterReader(BookChapter chapter) throws Exception {
        // This path must match the one in hasChapterData; if only one changes, a chapter can be
        // reported as cached yet open as null.
        String chapterFilePath = FileUtils.getStorageDir(mContext)+"/book/"+cacheUserId+"/"+chapter.getBookId()+"/"
                +chapter.getBookId()+"_"+chapter.getChapterId()+".data";
        File file = new File(chapterFilePath);
        if(!file.exists()){
            return null;
        } else{
            // The caller owns the returned reader and must close it. A missing file gives null,
            // but a failure while opening the file is thrown.
            return new BufferedReader(new FileReader(file));
        }
    }

    //判断章节是否已经缓存
    @Override
    public boolean hasChapterData(BookChapter chapter) {
        String chapterFile = FileUtils.getStorageDir(mContext)+"/book/"+cacheUserId+"/"+chapter.getBookId()+"/"
                +chapter.getBookId()+"_"+chapter.getChapterId()+".data";
        return isChapterCached(chapterFile);
    }

    // 网络的本地缓存加载(当前章节)
    public void loadCurrentChapter(boolean isRefresh) {
        // Chooses the previous, current and next chapter. With 10 chapters and position 9, end
        // becomes 10 and is clamped to 9, and start is 8; at position 0, start stays 0 and end is
        // 1.
        int start = mCurChapterPos;
        int end = mCurChapterPos;
        if (mCurChapterPos < mChapterList.size()) {
            end = mCurChapterPos + 1;
            if(end>=mChapterList.size()){
                end = mChapterList.size()-1;
            }
        }
        if(mCurChapterPos!=0) {
            start = mCurChapterPos - 1;
            if(start<0){
                start = 0;
            }
        }

        // If isRefresh is false, the window is computed but nothing is requested.
        if (isRefresh) {
            //上下章请求
            requestChapters(start,end,false);
        }
    }

    // 网络的本地缓存加载(下一章)
    private void loadNextChapter() {
        // Requests the next two chapters. At the last chapter start equals size, so nothing is
        // requested.
        int start = mCurChapterPos+1;
        int end = start + 1;

        if (start >= mChapterList.size()) {
            return;
        }
        // Only clamps when end is past size. With size 5 and position 3, end stays 5, one
        // past the last index.
        if(end>mChapterList.size()){
            end = mChapterList.size()-1;
        }
        //下章请求
        requestChapters(start,end,false);

    }

    // 网络的本地缓存加载(上一章)
    private void loadPrevChapter() {
        // Covers up to two chapters before the current one. Position 5 passes start 3 and end 5;
        // position 1 is clamped to start 0 and end 1.
        int end = mCurChapterPos;
        int start = end - 2;
        if (start <0) {
            start = 0;
        }
        //上章请求
        requestChapters(start,end,false);
    }

    //网络本地缓存
    @Override
    public boolean parseCurChapter(boolean isFirstOpen, boolean showError) {
        //解析当前章节
        boolean flag = super.parseCurChapter(isFirstOpen,showError);
        // isFirstOpen doubles as the refresh flag, so nearby chapters are requested here only on
        // first open.
        loadCurrentChapter(isFirstOpen);
        return flag;
    }

    //网络本地缓存
    @Override
    public boolean parseNextChapter() {
        boolean flag = super.parseNextChapter();

        // If the superclass fails while a chapter turn is pending, this returns early and requests
        // no chapters.
        if(!flag){
            if(isChapterTurnPending()){
                return false;
            }
        }
        // A VIP chapter or an error status requests the window around the current chapter. A
        // finished load only fetches ahead, and STATUS_LOADING requests nothing.
        if(isCheckVip(mCurChapterPos)){
            //上下章请求
            loadCurrentChapter(true);
        } else {
            if (mStatus == PageLoaderStatus.STATUS_FINISH) {
                //下章请求
                loadNextChapter();
            } else if (mStatus == PageLoaderStatus.STATUS_ERROR) {
                //上下章请求
                loadCurrentChapter(true);
            }
        }

        // The result is always the superclass's, whichever request was made.
        return flag;
    }

    @Override
    public boolean parsePrevChapter() {
        Log.d("1000000","加载内容为：1111");
        boolean flag = super.parsePrevChapter();
        // Same branching as parseNextChapter, except a finished load fetches backward. There is no
        // early return here, so chapters are requested even when the superclass returns false.
        if(isCheckVip(mCurChapterPos) ){
            Log.d("1000000","加载内容为：222222");
            loadCurrentChapter(true);
        } else {
            if (mStatus == PageLoaderStatus.STATUS_FINISH) {
                Log.d("1000000","加载内容为：33333333:"+mCurChapterPos);
                loadPrevChapter();
            } else if (mStatus == PageLoaderStatus.STATUS_ERROR) {
                Log.d("1000000","加载内容为：4444");
                loadCurrentChapter(true);
            }
        }
        return flag;
    }
}
