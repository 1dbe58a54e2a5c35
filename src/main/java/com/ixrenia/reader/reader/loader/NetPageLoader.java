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

/**
 * Page loader that reads chapters from files cached on local storage and asks for nearby chapters
 * as the reader moves.
 */
public class NetPageLoader extends PageLoader {

    public NetPageLoader(PageView pageView,BookInfo mInfo, LocalConfig localConfig, BookLocal bookLocal,String cacheUserId) {
        super(pageView,mInfo,localConfig,bookLocal,cacheUserId);
    }

    /**
     * 查找章节的缓存文件
     * @param path
     * @return
     */
    public static boolean isChapterCached(String path) {
        // Only existence is checked; an empty or partly written file still counts as cached.
        File file = new File(path);
        if(file.exists()){
            return true;
        } else {
            return false;
        }
    }

    // 读取章节的缓存文件, 不存在时返回 null
    @Override
    public BufferedReader getChapterReader(BookChapter chapter) throws Exception {
        // Path layout is storage/book/<user>/<book>/<book>_<chapter>.data. It must match
        // hasChapterData exactly, or a chapter reported as cached would still fail to open.
        String chapterFilePath = FileUtils.getStorageDir(mContext)+"/book/"+cacheUserId+"/"+chapter.getBookId()+"/"
                +chapter.getBookId()+"_"+chapter.getChapterId()+".data";
        File file = new File(chapterFilePath);
        if(!file.exists()){
            return null;
        } else{
            // The reader returned here is owned by the caller, who must close it.
            FileReader fileInputStream = new FileReader(file);
            BufferedReader reader = new BufferedReader(fileInputStream);
            return reader;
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
        // Widens the current chapter to one neighbour on each side, clamped to the list. With 10
        // chapters and position 9 this gives 8..9; at position 0 it gives 0..1.
        int index1 = mCurChapterPos;
        int index2 = mCurChapterPos;
        if (mCurChapterPos < mChapterList.size()) {
            index2 = mCurChapterPos + 1;
            if(index2>=mChapterList.size()){
                index2 = mChapterList.size()-1;
            }
        }
        if(mCurChapterPos!=0) {
            index1 = mCurChapterPos - 1;
            if(index1<0){
                index1 = 0;
            }
        }

        // Without a refresh the range is computed but nothing is requested.
        if (isRefresh) {
            //上下章请求
            requestChapters(index1,index2,false);
        }
    }

    // 网络的本地缓存加载(下一章)
    private void loadNextChapter() {
        // Requests the next two chapters. At the last chapter index1 equals size, so nothing is
        // requested.
        int index1 = mCurChapterPos+1;
        int index2 = index1 + 1;

        if (index1 >= mChapterList.size()) {
            return;
        }
        // Only clamps when index2 is past size. With size 5 and position 3, index2 stays 5, one
        // past the last index.
        if(index2>mChapterList.size()){
            index2 = mChapterList.size()-1;
        }
        //下章请求
        requestChapters(index1,index2,false);

    }

    // 网络的本地缓存加载(上一章)
    private void loadPrevChapter() {
        // Requests the current chapter and the two before it, floored at 0. Position 1 gives 0..1.
        int index2 = mCurChapterPos;
        int index1 = index2 - 2;
        if (index1 <0) {
            index1 = 0;
        }
        //上章请求
        requestChapters(index1,index2,false);
    }

    //网络本地缓存
    @Override
    public boolean parseCurChapter(boolean isPrefresh, boolean isSave) {
        //解析当前章节
        boolean flag = super.parseCurChapter(isPrefresh,isSave);
        // Runs after the parse so neighbours are requested for the chapter position the parse
        // settled on.
        loadCurrentChapter(isPrefresh);
        return flag;
    }

    //网络本地缓存
    @Override
    public boolean parseNextChapter() {
        boolean flag = super.parseNextChapter();

        // A failed parse stops here only when a chapter turn is still pending. Otherwise the
        // neighbour request below still runs.
        if(!flag){
            if(isChapterTurnPending()){
                return false;
            }
        }
        // VIP chapters always refresh both neighbours, whatever the status. Other chapters
        // prefetch ahead on success and refresh both neighbours after an error.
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

        return flag;
    }

    @Override
    public boolean parsePrevChapter() {
        Log.d("1000000","加载内容为：1111");
        boolean flag = super.parsePrevChapter();
        if(isCheckVip(mCurChapterPos) ){
            Log.d("1000000","加载内容为：222222");
            loadCurrentChapter(true);
        } else {
            // On success, prefetches backwards, which matches the direction the reader is moving.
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
