/*
 * Splits a book's chapters into screen-sized pages and draws the current page onto bitmaps that a
 * PageView supplies. It tracks the current chapter and page, and keeps page lists for the chapters
 * on either side. Subclasses provide chapter text through getChapterReader and hasChapterData, and
 * loadPages wraps that text into lines with the configured paints. Chapters that must be bought
 * appear as VIP pages. Missing text, purchases and progress go to the host through
 * ChannelManager's method channel, and the host's replies come back through public methods such as
 * updateChapterList and completeChapterTurnLoad. A generation counter and pending-turn fields make
 * late preloads and replies be ignored once the position or catalog changes, and text-to-speech
 * windows are built from runs of consecutive content pages.
 */
package com.ixrenia.reader.reader.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixrenia.reader.R;
import com.ixrenia.reader.fileManager.FileUtils;
import com.ixrenia.reader.reader.ChannelManager;
import com.ixrenia.reader.reader.bean.BookChapter;
import com.ixrenia.reader.reader.bean.BookInfo;
import com.ixrenia.reader.reader.bean.ChapterInfo;
import com.ixrenia.reader.reader.bean.RequestChapterListConfig;
import com.ixrenia.reader.reader.bean.RequestChapters;
import com.ixrenia.reader.reader.canvas.CanvasRectClick;
import com.ixrenia.reader.reader.config.BookLocal;
import com.ixrenia.reader.reader.config.ChapterType;
import com.ixrenia.reader.reader.config.DefaultConfig;
import com.ixrenia.reader.reader.config.LoadingErrorCode;
import com.ixrenia.reader.reader.config.LocalConfig;
import com.ixrenia.reader.reader.config.PageLoaderStatus;
import com.ixrenia.reader.reader.config.PageMode;
import com.ixrenia.reader.reader.config.PageType;
import com.ixrenia.reader.reader.listener.OnPageChangeListener;
import com.ixrenia.reader.reader.utils.IOUtils;
import com.ixrenia.reader.reader.utils.RxUtils;
import com.ixrenia.reader.reader.utils.StringUtils;
import com.ixrenia.reader.reader.widget.PageView;
import com.ixrenia.reader.status.DisplayUtils;
import com.ixrenia.reader.utils.GsonUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

import io.reactivex.disposables.Disposable;

import com.bumptech.glide.request.target.SimpleTarget;

import com.bumptech.glide.request.transition.Transition;

/**
 * Abstract base whose subclasses decide where chapter text is stored. Every draw goes through the
 * PageView passed to the constructor. Nothing can be laid out until prepareDisplay has supplied
 * the display size.
 */
public abstract class PageLoader {

    /**
     * Taken from the PageView in the constructor and used for inflating layouts, converting units
     * and building the cache path.
     */
    public Context mContext;
    private PageView mPageView;
    /**
     * Chapter catalog, where a chapter's list index is its position in every other field and
     * method. It is filled from the cached catalog file in prepareBook or by updateChapterList.
     */
    public List<BookChapter> mChapterList;
    // 绘制页眉页脚提示的画笔
    private Paint mTipPaint;
    // 绘制标题的画笔
    private Paint mTitlePaint;
    // 绘制小说内容的画笔
    private TextPaint mTextPaint;
    // 绘制背景的画笔
    private Paint mBgPaint;
    /**
     * Optional listener that receives page index and chapter changes. Every call site checks it
     * for null first.
     */
    public OnPageChangeListener mPageChangeListener;
    /**
     * ERROR stops page turns in canTurnPage and makes drawContent show the error page. Only FINISH
     * allows turning inside the current chapter.
     */
    public PageLoaderStatus mStatus = PageLoaderStatus.STATUS_FINISH;
    // 当前章节的页面列表
    private List<ChapterInfo> mCurPageList;
    // 上一章的页面列表缓存
    private List<ChapterInfo> mPrePageList;
    // 下一章的页面列表缓存
    private List<ChapterInfo> mNextPageList;
    // 当前章节
    public int mCurChapterPos = 0;
    /**
     * Chapter position before the most recent chapter change. pageCancel compares it with
     * mCurChapterPos to tell whether a cancelled turn crossed forward or backward.
     */
    private int mLastChapterPos = 0;

    // 书本及配置
    public BookInfo bookInfo;
    /**
     * Reader settings for fonts, spacing, colors and page mode. The setters below replace it and
     * then recompute the values that depend on it.
     */
    public LocalConfig localConfig;
    /**
     * Saved reading progress (chapter id and page index). updateLocalConfig writes it and
     * initChapterConfig reads it.
     */
    public BookLocal bookLocal;
    /**
     * Subfolder name for the catalog cache. A null or empty id becomes "guest".
     */
    public String cacheUserId;
    // 预加载下一章的订阅
    private Disposable mPreLoadDisp;
    // 当前显示的页
    private ChapterInfo mCurPage;
    /**
     * Page shown before the latest turn started. pageCancel restores it when an animated turn is
     * abandoned.
     */
    private ChapterInfo mCancelPage;

    /**
     * Parsed from localConfig in updatePageStyle. Every full-page layout fills the canvas with it
     * before drawing.
     */
    private int mBgColor;
    //上部分边界
    public int topHeight = 0;
    //字的颜色
    private int mTextColor;
    // 标题的大小
    private int mTitleSize;
    // 字体的大小
    private int mTextSize;
    // 字体间距
    private int mTextInterval;
    // 标题的行间距
    private int mTitleInterval;
    // 标题到内容的间距
    private int mTitlePara;
    // 页面的翻页效果模式
    private PageMode mPageMode;
    /**
     * Chooses what the error page's retry tap does: CHAPTER_ERROR reopens the chapter and
     * CHAPTER_LIST_ERROR runs prepareBook again.
     */
    public LoadingErrorCode loadingErrorCode = LoadingErrorCode.CHAPTER_ERROR;
    /**
     * Horizontal and vertical page margin in pixels. It is subtracted twice from each dimension in
     * initWidth.
     */
    private int mMargin;
    // 一页的显示大小
    private int mDisplayWidth, mDisplayHeight;
    // 可显示的页面区域大小
    private int mVisibleWidth, mVisibleHeight;
    /**
     * Last "type_chapterId_index" string reported as currentPageChanged. Resetting it to empty
     * makes the next draw report again, even for the same page.
     */
    private String lastPageChangedSignature = "";
    /**
     * Set by the host while speech is playing. Manual prev and next are refused while it is true.
     */
    private boolean isTtsPageTurnLocked = false;
    /**
     * True only while turnToNextPageForTts runs next(), so that turn gets past the lock.
     */
    private boolean isTtsAutoTurningPage = false;
    /**
     * Time of the last ttsPageTurnBlocked notice, used to throttle repeats to one per 1200 ms.
     */
    private long lastTtsPageTurnBlockedToastAt = 0L;
    /**
     * Purchase offer shown on VIP pages, replaced by updatePurchaseOffer and read by drawVip.
     * Starting as OFFER_LOADING makes the VIP page show its loading state until an offer arrives.
     */
    private String purchaseMode = "OFFER_LOADING";
    private String wholeBookDisplayPrice = "";
    private boolean wholeBookAlreadyEntitled = false;
    private boolean wholeBookCanPurchase = false;
    private long purchasePolicyVersion = 0L;
    /**
     * Identity of the one host fetch started by requestChapterForTurn. completeChapterTurnLoad
     * accepts a reply only when the reply matches these fields and the reader has not moved.
     */
    private String pendingTurnRequestId = "";
    private String pendingTurnChapterId = "";
    private int pendingTurnChapterPosition = -1;
    private String pendingTurnOriginChapterId = "";
    /**
     * While true, parseNextChapter refuses further forward turns, so a second fetch for the same
     * turn is never started.
     */
    private boolean pendingTurnInProgress = false;
    /**
     * Increased whenever the next-chapter cache or a pending turn becomes invalid. Async preload
     * results carrying an older value are dropped.
     */
    private long pageCacheGeneration = 0L;
    /**
     * Position and chapter id that mNextPageList was built for. The cache is reused only when both
     * still match the catalog.
     */
    private String nextPageListChapterId = "";
    private int nextPageListChapterPosition = -1;

    /**
     * Page index that openChapter shows after paginating. It is clamped there if the chapter now
     * has fewer pages.
     */
    private int position = 0;
    /**
     * Set by skipToChapter when it opens the readable chapter before a paid one. fixVipChapter
     * then jumps to the appended VIP page and clears it.
     */
    private boolean isSkipVipPage;

    /**
     * The order of the setup calls matters. initData computes the text sizes that initPaint
     * applies, and initPaint's updatePageStyle sets mBgColor before initPageView passes it to the
     * view. The resetData reached through initData returns early because mChapterList is still
     * null, and prepareBook runs last because it may need the catalog and reading position.
     */
    public PageLoader(PageView pageView, BookInfo bookInfo, LocalConfig localConfig, BookLocal bookLocal, String cacheUserId) {
        this.bookInfo = bookInfo;
        this.mPageView = pageView;
        this.localConfig = localConfig;
        this.bookLocal = bookLocal;
        this.cacheUserId = cacheUserId == null || cacheUserId.isEmpty() ? "guest" : cacheUserId;
        this.mContext = pageView.getContext();
        initData();
        initPaint();
        initPageView();
        prepareBook();
    }

    /**
     * Returns a reader over a chapter's stored text. loadPages closes it in every path.
     */
    public abstract BufferedReader getChapterReader(BookChapter chapter) throws Exception;

    /**
     * Tells whether a chapter's text is available locally. A false result makes loadPageList
     * return null and leads to a host request or a VIP page.
     */
    public abstract boolean hasChapterData(BookChapter chapter);

    /**
     * 跳转到指定章节
     */
    public void skipToChapter(int pos) {
        // Invalidating first stops a preload or turn reply for the old position from landing after
        // the jump.
        invalidateTurnAndPageCache();
        this.mCurChapterPos = pos;
        this.position = 0;
        // 目标章需要购买且上一章可读时，先打开上一章
        if (isCheckVip(pos) && mCurChapterPos - 1 >= 0 && !isCheckVip(mCurChapterPos - 1)) {
            this.mCurChapterPos--;
            isSkipVipPage = true;
        }

        // The previous-chapter cache belongs to the old position, and clearing currentChapterType
        // lets a VIP page at the target request chapters again.
        this.mPrePageList = null;
        this.currentChapterType = null;
        // 打开指定章节
        openChapter(true, false);
    }

    /**
     * 翻页
     */
    public boolean skipToPrePage() {
        // Delegates to the view's animated turn rather than changing pages directly.
        return mPageView.autoPrevPage();
    }

    public boolean skipToNextPage() {
        return mPageView.autoNextPage();
    }

    /**
     * 跳转到上一章
     */
    public boolean skipPreChapter() {
        // Works without animation: parsePrevChapter moves to the previous chapter, and drawCurPage
        // then repaints its first page.
        if (!hasPrevChapter()) {
            return false;
        }

        // 加载上一章数据
        if (parsePrevChapter()) {
            // Lands on page 0 of the previous chapter, unlike prev(), which lands on that
            // chapter's last page.
            mCurPage = getCurPage(0);
        } else {
            // An empty ChapterInfo has no type, so drawContent marks the status ERROR and shows
            // the error page.
            mCurPage = new ChapterInfo();
        }

        mPageView.drawCurPage(false);
        return true;
    }

    /**
     * 跳转到下一章
     */
    public boolean skipNextChapter() {
        // When parseNextChapter cannot build the chapter now, it may have asked the host for the
        // text. The method then returns false without redrawing.
        if (!hasNextChapter()) {
            return false;
        }

        // 加载下一章数据
        if (parseNextChapter()) {
            mCurPage = getCurPage(0);
        } else {
            return false;
        }

        mPageView.drawCurPage(false);
        return true;
    }

    /**
     * Both accessors expose the same flag, which is set while a host fetch for the next chapter is
     * outstanding.
     */
    public boolean hasPendingChapterTurn() {
        return pendingTurnInProgress;
    }

    public boolean isChapterTurnPending() {
        return pendingTurnInProgress;
    }

    /**
     * The cache is valid only when every record agrees: the list's first page, the stored position
     * and the stored id must all point to this catalog entry. A catalog swap that moves chapters
     * therefore invalidates it.
     */
    private boolean isNextPageCacheFor(int chapterPos) {
        return mChapterList != null
                && chapterPos >= 0
                && chapterPos < mChapterList.size()
                && isUsablePageList(mNextPageList, chapterPos)
                && nextPageListChapterPosition == chapterPos
                && Objects.equals(nextPageListChapterId, mChapterList.get(chapterPos).getChapterId());
    }

    /**
     * 跳转到指定位置
     */
    public boolean skipToPage(int pos) {
        // pos must be a valid index into the current chapter's page list, because getCurPage does
        // not range-check it.
        mCurPage = getCurPage(pos);
        mPageView.drawCurPage(false);
        return true;
    }


    /**
     * Paginates mCurChapterPos and draws the page at position. When the chapter cannot be built,
     * the error page is drawn instead.
     */
    public void openChapter(boolean isFirstOpen, boolean showError) {
        // Before the view has a size, only the background is painted. prepareDisplay calls this
        // method again once the dimensions are known.
        if (!mPageView.isPrepare()) {
            drawBackground(mPageView.getResetBitmap());
            return;
        }

        if (mChapterList == null || mChapterList.isEmpty()) {
            drawBackground(mPageView.getResetBitmap());
            return;
        }

        // Clamps a position left over from a longer catalog and reports the new chapter id to the
        // host.
        if (mCurChapterPos >= mChapterList.size()) {
            mCurChapterPos = mChapterList.size() - 1;
            updateChapterId();
        }

        if (parseCurChapter(isFirstOpen, showError)) {
            // For example, a saved index of 12 after a font change that leaves 10 pages shows page
            // 9.
            if (position >= mCurPageList.size()) {
                position = mCurPageList.size() - 1;
            }
            mCurPage = getCurPage(position);

            // Keeps the opened page as the cancel target, so pageCancel right after opening
            // returns to it.
            mCancelPage = mCurPage;
        } else {
            mCurPage = new ChapterInfo();
        }

        drawPage(mPageView.getNextBitmap());

        // Tells the host to hide its loading indicator one second after drawing.
        mPageView.postDelayed(() -> ChannelManager.Companion.getInstance().getChannel().invokeMethod("showLoading", false), 1000);
    }

    /**
     * 获取当前页的状态
     */
    public PageLoaderStatus getPageStatus() {
        return mStatus;
    }

    /**
     * 获取章节的目录
     */
    public List<BookChapter> getChapterCategory() {
        return mChapterList;
    }

    /**
     * 获取当前的章节的
     */
    public int getChapterPos() {
        return mCurChapterPos;
    }

    /**
     * 获取当前页的下标
     */
    public int getPagePos() {
        // Requires a current page. Before the first openChapter, or after closeBook, mCurPage is
        // null.
        return mCurPage.position;
    }

    private boolean canTurnPage() {
        return mStatus != PageLoaderStatus.STATUS_ERROR;
    }

    /**
     * 翻阅上一页
     */
    public boolean prev() {
        // Checked before anything else, so a locked manual turn changes no state.
        if (shouldBlockManualPageTurnForTts()) {
            return false;
        }

        // 以下情况禁止滑动
        if (!canTurnPage()) {
            return false;
        }
        // Backward turns are refused when the current chapter and the one before it both need
        // buying, provided that previous chapter is at position 1 or later.
        if (isCheckVip(mCurChapterPos) && mCurChapterPos - 1 > 0&&isCheckVip(mCurChapterPos - 1)) {
            return false;
        }
        // 是否当前章节剩余页数为上一页
        if (mStatus == PageLoaderStatus.STATUS_FINISH) {
            // getPrevPage also reports the new page index to the listener.
            ChapterInfo page = getPrevPage();
            if (page != null) {
                mCancelPage = mCurPage;
                mCurPage = page;
                mPageView.drawNextPage();
                return true;
            }
        }

        // 加载上一章的数据
        if (!hasPrevChapter()) {
            // Reaching here means the reader is already on chapter 0, so the position is reset and
            // the turn is refused.
            mLastChapterPos = mCurChapterPos;
            mCurChapterPos = 0;
            return false;
        }

        // Saved before parsePrevChapter replaces the page lists, so a cancelled turn can return
        // here.
        mCancelPage = mCurPage;
        if (parsePrevChapter()) {
            // Backward turns land on the last page of the previous chapter.
            mCurPage = getPrevLastPage();
        } else {
            mCurPage = new ChapterInfo();
        }

        mPageView.drawNextPage();
        return true;
    }

    /**
     * 翻阅下一页
     */
    public boolean next() {
        if (shouldBlockManualPageTurnForTts()) {
            return false;
        }

        if (!canTurnPage()) {
            return false;
        }

        // Stops a forward turn from a VIP page when the next chapter also needs buying. Any
        // exception raised by this check, such as a null page or catalog, is swallowed and the
        // turn continues.
        try {
            if (mCurPage.type == ChapterType.VIP && mCurChapterPos + 1 < mChapterList.size() && isCheckVip(mCurChapterPos + 1)) {
                return false;
            }
        } catch (Exception e) {

        }
        // 是否当前章节剩余页数为下一页
        if (mStatus == PageLoaderStatus.STATUS_FINISH) {
            ChapterInfo page = getNextPage();
            if (page != null) {
                // 滑动的动画
                mCancelPage = mCurPage;
                mCurPage = page;
                mPageView.drawNextPage();
                return true;
            }
        }

        // 加载下一章的数据
        if (!hasNextChapter()) {
            mLastChapterPos = mCurChapterPos;
            mCurChapterPos = mChapterList.size() - 1;
            return false;
        }

        mCancelPage = mCurPage;
        // parseNextChapter may return false after starting a host fetch. The page then stays put
        // and no turn animation runs.
        if (parseNextChapter()) {
            mCurPage = mCurPageList.get(0);
        } else {
            return false;
        }

        mPageView.drawNextPage();

        return true;
    }

    /**
     * 取消翻页
     */
    public void pageCancel() {
        // A turn that crossed forward leaves the reader on page 0 of a chapter later than
        // mLastChapterPos. A turn within one chapter just restores mCancelPage. Any other case is
        // a backward crossing, undone by restoring the following chapter.
        if (mCurPage.position == 0 && mCurChapterPos > mLastChapterPos) { // 变成上一章
            // 判断是否是预加载
            if (mPrePageList != null) {
                // mPrePageList still holds the chapter that was left, so cancelNextChapter swaps
                // it back without reading the file.
                cancelNextChapter();
            } else {
                if (parsePrevChapter()) {
                    mCurPage = getPrevLastPage();
                } else {
                    mCurPage = mCancelPage;
                }
            }
        } else if (mCurPageList != null && (mCurPage.position != mCurPageList.size() - 1 || mCurChapterPos >= mLastChapterPos)) { //加载失败时点击会导致数组越界，所以添加判空
            mCurPage = mCancelPage;
        } else { // 变成下一章
            // 判断是否是预加载
            if (mNextPageList != null) {
                cancelPreChapter();
            } else {
                if (parseNextChapter()) {
                    mCurPage = mCurPageList.get(0);
                } else {
                    mCurPage = mCancelPage;
                }
            }
        }
    }

    /**
     * 绘制背景
     */
    private void drawBackground(Bitmap bitmap) {
        // Paints the page color and the header and footer on the given bitmap. It also leaves
        // topVertical at the baseline where drawContent starts the body text.
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(mBgColor);
        topVertical = topHeight;
        if (mChapterList != null && !mChapterList.isEmpty() && mCurPage != null) {
            // The cover, end and VIP pages draw full-screen layouts of their own, so they get no
            // chapter title or page counter.
            if (mCurPage.type != ChapterType.LAST && mCurPage.type != ChapterType.FIRST && mCurPage.type != ChapterType.VIP) {
                /*********绘制页眉**********/
                boolean isBg3Style = Objects.equals(localConfig.getPageStyle(), PageType.BG_3.name());
                if (isBg3Style) {
                    mTipPaint.setColor(Color.parseColor("#B7C0CB"));
                } else {
                    mTipPaint.setColor(Color.parseColor("#86816E"));
                }

                String title = mCurPage.title;
                if (mStatus == PageLoaderStatus.STATUS_FINISH && title != null) {
                    canvas.drawText(title, DisplayUtils.Companion.dpToPx(mContext, 20), topVertical, mTipPaint);
                }

                /******绘制页码******/

                // 底部的字显示的位置Y
                float y = mDisplayHeight - topHeight + topHeight / 2 + mTipPaint.getTextSize() / 2;
                if (mStatus == PageLoaderStatus.STATUS_FINISH && mCurPageList != null && !mCurPageList.isEmpty()) {
                    // Page counter such as "3/12" for position 2 in a 12-page chapter. This count
                    // includes any cover, VIP or end pages in the list.
                    String pageStr = (mCurPage.position + 1) + "/" + mCurPageList.size();
                    canvas.drawText(pageStr, mDisplayWidth - mTipPaint.measureText(pageStr) - DisplayUtils.Companion.dpToPx(mContext, 20), y, mTipPaint);
                }
            }
        }
        // Runs even when the header was skipped, so topVertical always includes this half-tip-size
        // offset before drawContent uses it.
        topVertical = topVertical + (int) mTipPaint.getTextSize() / 2;
    }

    /**
     * Shared between the two draw steps: drawBackground sets it and drawContent reads it.
     * drawBackground must therefore run first.
     */
    private int topVertical = 0;

    /**
     * 绘制页面
     *
     * @param bitmap
     */
    public void drawPage(Bitmap bitmap) {
        // The background goes onto the view's separate background bitmap and the content onto the
        // given bitmap, after which the view is invalidated once.
        drawBackground(mPageView.getBgBitmap());
        drawContent(bitmap);
        mPageView.invalidate();
    }

    /**
     * Line spacing computed for the last justified page. The chapter's final page reuses it, so a
     * short last page keeps the same spacing instead of stretching.
     */
    private float mLastSpace = 0;
    /**
     * Type of the page drawn last. drawContent requests chapters only when it switches to VIP, and
     * other code sets it to null to force that request again.
     */
    private ChapterType currentChapterType;


    /**
     * 绘制封面
     */
    @SuppressLint("CheckResult")
    private void drawBookCover(Canvas canvas) {
        // Draws the layout at once without the cover image. Glide then loads the image
        // asynchronously and redraws onto the same canvas.
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.layout_cover, null);
        TextView title1 = view.findViewById(R.id.title1);
        title1.setText(bookInfo.getBookName());
        boolean isBg3Style = Objects.equals(localConfig.getPageStyle(), PageType.BG_3.name());
        if (isBg3Style) {
            title1.setTextColor(Color.parseColor("#ffffff"));
        } else {
            title1.setTextColor(Color.parseColor("#542D1D"));
        }
        ImageView iv = view.findViewById(R.id.iv);

        // The callback keeps the canvas of the original draw. It paints only if the current page
        // is still the cover, so an image arriving after the reader turned away is not painted.
        Glide.with(mContext)
                .asBitmap()
                .load(bookInfo.getPic())
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        if (mCurPage == null || mCurPage.type != ChapterType.FIRST) {
                            return;
                        }
                        // 在这里处理加载完成的Bitmap
                        canvas.drawColor(mBgColor);
                        iv.setImageBitmap(resource); // 同时也更新ImageView的显示状态
                        title1.setText(bookInfo.getBookName());
                        canvas.save();
                        canvas.translate(0, 0);
                        view.draw(canvas);
                        canvas.restore();
                        if (mPageView != null) {
                            mPageView.invalidate();
                        }
                    }
                });


        // 按页面大小测量并布局
        view.measure(View.MeasureSpec.makeMeasureSpec(mPageView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mPageView.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        canvas.save();
        canvas.translate(0, 0);
        view.draw(canvas);
        canvas.restore();
        mPageView.invalidate();
    }

    private void drawContent(Bitmap bitmap) {
        // Removes tap regions registered by the previous page. The error, end and VIP drawers add
        // their own.
        mPageView.clearCanvasRect();
        Canvas canvas = new Canvas(bitmap);
        // A missing page or one without a type is shown as a chapter error, and retrying reopens
        // the chapter.
        if (mCurPage == null || mCurPage.type == null) {
            mStatus = PageLoaderStatus.STATUS_ERROR;
            loadingErrorCode = LoadingErrorCode.CHAPTER_ERROR;
            drawErrorPage(canvas);
            return;
        }


        if (mStatus == PageLoaderStatus.STATUS_ERROR) {
            drawErrorPage(canvas);
        } else {
            // Pages carry their own chapter index. Drawing a page therefore moves mCurChapterPos
            // to match and saves the reading progress to the host.
            if (mCurPage.chapterId != null&&!Objects.equals(mCurPage.chapterId,"")) {
                mCurChapterPos =  mCurPage.chapterIndex;
                updateLocalConfig();
            }

            // 正常绘制
            if (mCurPage.type == ChapterType.CONTENT) {
                float y;

                // 起始绘制的位置
                //上下滚动
                if (mPageMode == PageMode.SCROLL) {
                    // Text is drawn at its baseline. Subtracting the negative fontMetrics.top
                    // moves the first baseline down so the top of the glyphs sits at the starting
                    // point.
                    y = topVertical - mTextPaint.getFontMetrics().top;
                } else {
                    y = mMargin + topVertical - mTextPaint.getFontMetrics().top;
                }

                // 需要注意的是:绘制text的y指的是baseline的位置
                // 内容字体的高度
                int textHeight = (int) mTextPaint.getTextSize();
                // 标题的高度
                int titleHeight = (int) mTitlePaint.getTextSize();
                // 非首行距离顶部的高度
                int subTitleHeight = titleHeight + mTitleInterval;
                // 首行距离顶部的高度
                int titleTopMargin = titleHeight + mTitlePara;
                String str;
                // 绘制标题
                for (int i = 0; i < mCurPage.titleLines; ++i) {
                    str = mCurPage.lines.get(i);

                    // 设置顶部间距
                    if (i == 0) {
                        y += mTitlePara;
                    }

                    // 计算文字显示的起始点,标题居中
                    int start = (int) (mDisplayWidth - mTitlePaint.measureText(str)) / 2;
                    // 进行绘制
                    canvas.drawText(str, start, y, mTitlePaint);
                    // 设置尾部间距
                    if (i == mCurPage.titleLines - 1) {
                        y += titleTopMargin;
                    } else {
                        y += subTitleHeight;
                    }
                }
                //设置行间距（边界对齐
                float space = mLastSpace;
                // 如果不是最后一页，则两边对齐
                if (!mCurPage.isLastContentPage) {
                    // 让间距填充屏幕
                    int all = mCurPage.lines.size() - mCurPage.titleLines;
                    space = (mDisplayHeight- y - textHeight * all - (topHeight)) / (all - 1);
                    mLastSpace = space;
                }

                // Until any page has been justified, the configured interval is used instead of a
                // zero gap.
                if (mLastSpace == 0) {
                    space = mTextInterval;
                }

                // 绘制内容
                for (int i = mCurPage.titleLines; i < mCurPage.lines.size(); ++i) {

                    str = mCurPage.lines.get(i);
                    // Shifts every line by extraMargin to center the text block, except on a page
                    // that holds a single line.
                    canvas.drawText(str, (mCurPage.lines.size() == 1) ? mMargin : mMargin + mCurPage.extraMargin, y, mTextPaint);
                    y += textHeight + space;
                }
                currentChapterType = ChapterType.CONTENT;
            } else if (mCurPage.type == ChapterType.LAST) {
                currentChapterType = ChapterType.LAST;
                drawLastPage(canvas); // 最后一页

            } else if (mCurPage.type == ChapterType.FIRST) {
                currentChapterType = ChapterType.FIRST;
                drawBookCover(canvas);
            } else if (mCurPage.type == ChapterType.VIP) {
                // A repeated redraw of the same VIP page does not send another request. Only a
                // switch into VIP asks the host for the chapter, with auto-buy allowed.
                if (currentChapterType != ChapterType.VIP) {
                    requestChapters(mCurChapterPos, mCurChapterPos, true);
                }
                currentChapterType = ChapterType.VIP;
                drawVip(canvas); // 会员


            }
            notifyCurrentPageChanged();
        }


    }

    /**
     * Draws the error layout and registers a retry tap on it. The retry action depends on
     * loadingErrorCode at tap time.
     */
    @SuppressLint("CheckResult")
    private void drawErrorPage(Canvas canvas) {
        // 首先填充背景
        canvas.drawColor(mBgColor);
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.layout_reading_error, null);
        View loadTv = view.findViewById(R.id.loadTv);
        // 按页面大小测量并布局
        view.measure(View.MeasureSpec.makeMeasureSpec(mPageView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mPageView.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        CanvasRectClick canvasRectClick = new CanvasRectClick() {
            @Override
            public void onClick() {
                // Leaving ERROR first lets the reopened chapter set its own status.
                mStatus = PageLoaderStatus.STATUS_LOADING;
                if (loadingErrorCode == LoadingErrorCode.CHAPTER_ERROR) {
                    openChapter(true, false);
                } else if (loadingErrorCode == LoadingErrorCode.CHAPTER_LIST_ERROR) {
                    prepareBook();
                }
            }
        };
        mPageView.setCanvasListener(loadTv, canvasRectClick);

        canvas.save();
        canvas.translate(0, 0);
        view.draw(canvas);
        canvas.restore();

        mPageView.invalidate();
    }

    /**
     * Draws the end-of-book layout. Its button asks the host to go back through backToReading.
     */
    @SuppressLint("CheckResult")
    private void drawLastPage(Canvas canvas) {

        // 首先填充背景
        canvas.drawColor(mBgColor);
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.layout_reading_end, null);
        View backTv = view.findViewById(R.id.backTv);
        TextView tipTv = view.findViewById(R.id.tipTv);
        boolean isBg3Style = Objects.equals(localConfig.getPageStyle(), PageType.BG_3.name());
        if (isBg3Style) {
            tipTv.setTextColor(Color.parseColor("#ffffff"));
        } else {
            tipTv.setTextColor(Color.parseColor("#542D1D"));
        }
        // 按页面大小测量并布局
        view.measure(View.MeasureSpec.makeMeasureSpec(mPageView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mPageView.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        CanvasRectClick canvasRectClick = new CanvasRectClick() {
            @Override
            public void onClick() {
                ChannelManager.Companion.getInstance().getChannel().invokeMethod("backToReading", null);
            }
        };
        mPageView.setCanvasListener(backTv, canvasRectClick);

        canvas.save();
        canvas.translate(0, 0);
        view.draw(canvas);
        canvas.restore();

        mPageView.invalidate();
    }


    /**
     * Only fills the reset bitmap with the page color and invalidates the view. No text is drawn.
     */
    private void drawLoading() {
        Bitmap bitmap = mPageView.getResetBitmap();

        Canvas canvas = new Canvas(bitmap);
        // 首先填充背景
        canvas.drawColor(mBgColor);
        mPageView.invalidate();
    }

    /**
     * 装载当前章内容。
     */
    public boolean parseCurChapter(boolean isFirstOpen, boolean showError) {
        dealLoadPageList(mCurChapterPos, showError);

        return mCurPageList != null;
    }

    /**
     * 将下一章的内容置换为当前章
     */
    private void cancelPreChapter() {
        // Undoes a backward crossing. parsePrevChapter had moved the left chapter into
        // mNextPageList, and this puts it back as current. The reader lands on its first page, and
        // the chapter before becomes mPrePageList again.
        int lastPos = mLastChapterPos;
        mLastChapterPos = mCurChapterPos;
        mCurChapterPos = lastPos;
        mPrePageList = mCurPageList;
        mCurPageList = mNextPageList;
        clearNextPageCache();

        // 回调
        chapterChangeCallback();

        // Clearing the cancel target means a second cancel does not reuse a page from the undone
        // chapter.
        mCurPage = getCurPage(0);
        mCancelPage = null;
    }

    /**
     * 将上一章的内容置换为当前章
     */
    private void cancelNextChapter() {
        // Undoes a forward crossing. The chapter that was entered goes into the next-chapter
        // cache, stamped with its position and id, so turning forward again reuses it through
        // takeNextPageCache.
        int lastPos = mCurChapterPos;
        String lastChapterId = currentChapterId();
        int prevPos = mLastChapterPos;
        mLastChapterPos = mCurChapterPos;
        mCurChapterPos = prevPos;
        mNextPageList = mCurPageList;
        nextPageListChapterPosition = lastPos;
        nextPageListChapterId = lastChapterId;
        mCurPageList = mPrePageList;
        mPrePageList = null;

        // 回调
        chapterChangeCallback();

        mCurPage = getPrevLastPage();
        mCancelPage = null;
    }

    /**
     * Reports the new chapter and its page count, including cover, VIP and end pages.
     */
    private void chapterChangeCallback() {
        if (mPageChangeListener != null) {
            mPageChangeListener.onChapterChange(mCurChapterPos);
            mPageChangeListener.onPageCountChange(mCurPageList != null ? mCurPageList.size() : 0);
        }
    }

    /**
     * 解析下一章数据
     *
     * @return
     */
    public boolean parseNextChapter() {
        // Moves forward one chapter from a valid preload cache, a synchronous read or a VIP page.
        // Free chapters without local text start a host fetch and return false.
        int nextChapter = mCurChapterPos + 1;
        if (nextChapter < 0 || mChapterList == null || nextChapter >= mChapterList.size()) {
            return false;
        }
        if (pendingTurnInProgress) {
            return false;
        }

        // takeNextPageCache discards a cache built for a different chapter, so a stale list is
        // never shown.
        List<ChapterInfo> pageList = takeNextPageCache(nextChapter);
        if (pageList == null) {
            try {
                // A read failure leaves pageList null and is handled like missing text below.
                pageList = loadPageList(nextChapter);
            } catch (Exception e) {

            }
        }

        // A paid chapter without text shows a single purchase page. A free chapter is fetched by
        // the host, and completeChapterTurnLoad finishes the turn later.
        if (pageList == null || pageList.isEmpty()) {
            if (!isCheckVip(nextChapter)) {
                requestChapterForTurn(nextChapter);
                return false;
            }
            pageList = createVipPageList(nextChapter);
        }

        if (!isUsablePageList(pageList, nextChapter)) {
            requestChapterForTurn(nextChapter);
            return false;
        }
        // Commits before preloading, so the preload looks one chapter further ahead.
        commitNextChapter(nextChapter, pageList);
        preLoadNextChapter();
        return true;
    }

    /**
     * 解析上一章数据
     *
     * @return
     */
    public boolean parsePrevChapter() {
        // The chapter being left moves into the next-chapter cache, stamped with its position and
        // id, so a forward turn or cancel can reuse it. The position is decremented even when
        // loading the previous chapter fails.
        int lastPos = mCurChapterPos;
        String lastChapterId = currentChapterId();
        mLastChapterPos = mCurChapterPos;
        mCurChapterPos--;
        mNextPageList = mCurPageList;
        nextPageListChapterPosition = lastPos;
        nextPageListChapterId = lastChapterId;

        // mPrePageList is the list that commitNextChapter saved when the reader last moved forward
        // from that chapter.
        if (mPrePageList != null) {
            mCurPageList = mPrePageList;
            mPrePageList = null;

            mStatus = PageLoaderStatus.STATUS_FINISH;
        } else {
            // Without a cached list the chapter is read again, which may append VIP pages or set
            // the error status.
            dealLoadPageList(mCurChapterPos,false);
        }

        return mCurPageList != null;
    }

    /**
     * 跳转上一页
     *
     * @return
     */
    private ChapterInfo getPrevPage() {

        // Returns null on page 0 so the caller crosses to the previous chapter. Otherwise it
        // reports the new index before returning the page.
        int pos = mCurPage.position - 1;
        if (pos < 0) {
            return null;
        }
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageChange(pos);
        }
        return mCurPageList.get(pos);
    }

    /**
     * 跳转下一页
     *
     * @return
     */
    private ChapterInfo getNextPage() {
        // Returns null past the last page so the caller crosses to the next chapter.
        if (mCurPageList == null) {
            return null;
        }
        int pos = mCurPage.position + 1;
        if (pos >= mCurPageList.size()) {
            return null;
        }
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageChange(pos);
        }
        return mCurPageList.get(pos);
    }


    /**
     * 将页的指针指向当前页的最后一页
     *
     * @return
     */
    private ChapterInfo getPrevLastPage() {
        // Assumes a non-empty list. Every caller first checks for a list, and dealLoadPageList's
        // non-null results hold at least one page.
        int pos = mCurPageList.size() - 1;
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageChange(pos);
        }
        return mCurPageList.get(pos);
    }

    private ChapterInfo getCurPage(int pos) {
        return mCurPageList.get(pos);
    }

    /**
     * 是否存在上一章
     *
     * @return
     */
    private boolean hasPrevChapter() {
        // Free and paid chapters are treated alike here. The purchase checks happen in prev() and
        // in dealLoadPageList.
        return mCurChapterPos - 1 >= 0;
    }

    /**
     * 是否存在下一章
     *
     * @return
     */
    private boolean hasNextChapter() {
        return mCurChapterPos + 1 < mChapterList.size();
    }

    /**
     * Returns null when the subclass has no text for the chapter, which callers treat differently
     * from a chapter that paginates to no pages.
     */
    private List<ChapterInfo> loadPageList(int chapterPos) throws Exception {
        // 获取章节
        BookChapter chapter = mChapterList.get(chapterPos);
        // 判断章节是否存在
        if (!hasChapterData(chapter)) {
            return null;
        }
        // 从文件中获取章节的内容
        BufferedReader reader = getChapterReader(chapter);
        return loadPages(chapter, chapterPos, reader);
    }

    /**
     * Fills pages from top to bottom, tracking the remaining height in rHeight. The first pass
     * lays out the chapter title and later passes lay out one line of the reader each. A page is
     * closed as soon as the next line would not fit.
     */
    private List<ChapterInfo> loadPages(BookChapter chapter, int chapterPos, BufferedReader reader) {
        List<ChapterInfo> pages = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        int rHeight = mVisibleHeight;
        int titleLinesCount = 0;
        boolean isTitle = true;
        String paragraph = chapter.getTitle();
        int contentWidth = 0;

        // The chapter numbered 1 gets a cover page at position 0, so its text starts at page 1.
        if (chapter.getChapterNo() == 1) {
            ChapterInfo page = new ChapterInfo();
            page.position = 0;
            page.gold = chapter.getGold();
            page.chapterId = chapter.getChapterId();
            page.type = ChapterType.FIRST;
            page.chapterIndex = chapterPos;
            pages.add(page);
        }

        try {
            while (true) {
                if (!isTitle) {
                    paragraph = reader.readLine();
                    if (paragraph == null) {
                        break;
                    }
                }
                int lineGap = 0;
                boolean shouldLineBreak;
                if (!isTitle) {
                    // Removes every whitespace character, including spaces inside the paragraph,
                    // before the indentation is added.
                    paragraph = paragraph.replaceAll("\\s", "");
                    if (paragraph.isEmpty()) {
                        continue;
                    }
                    // 段前补全两个字符
                    paragraph = StringUtils.halfToFull("  " + paragraph);
                    shouldLineBreak = true;
                } else {
                    // 标题需要处理段间距
                    lineGap = mTitlePara;
                    shouldLineBreak = false;
                }
                // Each round either subtracts the gap before a line or lays out one line. The
                // first title line pays mTitlePara and later lines pay mTextInterval. For example,
                // a title costs mTitlePara plus the title size.
                while (true) {
                    if (!shouldLineBreak) {
                        // 减去上一行与本行的间距
                        rHeight -= lineGap;
                        shouldLineBreak = true;
                        continue;
                    }
                    // The paragraph is used up. A body paragraph on a page that already has lines
                    // also pays one extra mTextInterval as the paragraph gap.
                    if (paragraph.isEmpty()) {
                        if (!isTitle && !lines.isEmpty()) {
                            rHeight -= mTextInterval;
                        }
                        break;
                    }

                    // 减去行高
                    rHeight -= (int) (isTitle ? mTitlePaint.getTextSize() : mTextPaint.getTextSize());
                    // The line does not fit. The page is closed and the same text is retried on a
                    // fresh page, where no gap is charged because shouldLineBreak is still true.
                    if (rHeight <= 0) {
                        // 创建Page
                        ChapterInfo page = new ChapterInfo();
                        page.position = pages.size();
                        page.chapterId = chapter.getChapterId();
                        page.title = chapter.getTitle();
                        page.gold = chapter.getGold();
                        page.lines = new ArrayList<>(lines);
                        page.type = ChapterType.CONTENT;
                        // Centers the block using the widest line. For example, a visible width of
                        // 1000 and a widest line of 960 give 20px on each side. Widths are
                        // measured with the body paint, even for title lines.
                        page.extraMargin = (mVisibleWidth - contentWidth) / 2;
                        page.chapterIndex = chapterPos;
                        page.titleLines = titleLinesCount;
                        pages.add(page);
                        // 重置Lines
                        lines.clear();
                        rHeight = mVisibleHeight;
                        titleLinesCount = 0;
                        contentWidth = 0;
                        continue;
                    }

                    // 截取剩余的内容
                    int breakChars = isTitle ? mTitlePaint.breakText(paragraph, true, mVisibleWidth, null) : mTextPaint.breakText(paragraph, true, mVisibleWidth, null);
                    String line = paragraph.substring(0, breakChars);
                    int lineWidth = (int) mTextPaint.measureText(line);
                    if (lineWidth > contentWidth) {
                        contentWidth = lineWidth;
                    }
                    paragraph = paragraph.substring(breakChars);

                    // 增加行到Lines
                    if (line.equals("\n")) {
                        continue;
                    }

                    lines.add(line);

                    if (isTitle) {
                        titleLinesCount += 1;
                    }

                    // Every later line in this paragraph is preceded by the normal line gap.
                    lineGap = mTextInterval;

                    shouldLineBreak = false;
                }

                // After the first pass the paragraph source switches from the chapter title to the
                // reader.
                isTitle = false;
            }

            // Flushes the lines left over after the reader is exhausted into a final page.
            if (!lines.isEmpty()) {
                ChapterInfo page = new ChapterInfo();
                page.position = pages.size();
                page.chapterId = chapter.getChapterId();
                page.title = chapter.getTitle();
                page.gold = chapter.getGold();
                page.lines = new ArrayList<>(lines);
                page.type = ChapterType.CONTENT;
                page.extraMargin = (mVisibleWidth - contentWidth) / 2;
                page.chapterIndex = chapterPos;
                page.titleLines = titleLinesCount;
                pages.add(page);
                lines.clear();
            }


            // Marks whichever page is currently last, so drawContent does not stretch its lines
            // and reuses mLastSpace.
            if (!pages.isEmpty()) {
                pages.get(pages.size() - 1).isLastContentPage = true;
            }

            // 最后一章末尾添加结束页
            if (chapter.getChapterNo() == mChapterList.size()) {
                ChapterInfo page = new ChapterInfo();
                page.position = pages.size();
                page.chapterId = chapter.getChapterId();
                page.gold = chapter.getGold();
                page.chapterIndex = chapterPos;
                page.type = ChapterType.LAST;
                pages.add(page);
            }

            return pages;
        } catch (IOException e) {
            // A chapter cut short by a read error is not returned as complete.
            throw new UncheckedIOException(e);
        } finally {
            // Runs on success and on failure, so the subclass's reader is always closed here.
            IOUtils.close(reader);
        }
    }
    /**
     * Any value other than "startup", null included, becomes "normal".
     */
    private String normalizeTtsWindowMode(String mode) {
        return "startup".equals(mode) ? "startup" : "normal";
    }

    /**
     * A page reads the chapter title only when the title starts on that page and is not blank
     * after trimming.
     */
    private boolean shouldReadChapterTitle(ChapterInfo page) {
        return page != null
                && page.titleLines > 0
                && page.title != null
                && trimTtsLine(page.title).length() > 0;
    }

    /**
     * Looks at the first non-blank body line. This tells the window builder whether the page
     * starts a new paragraph or continues one from the previous page.
     */
    private boolean isTtsPageParagraphStart(ChapterInfo page) {
        if (page == null || page.lines == null) {
            return false;
        }
        for (int i = Math.max(0, Math.min(page.titleLines, page.lines.size())); i < page.lines.size(); i++) {
            String line = page.lines.get(i);
            if (line == null || trimTtsLine(line).length() == 0) {
                continue;
            }
            return isTtsParagraphStart(line);
        }
        return false;
    }

    private boolean isTtsParagraphStart(String line) {
        // Accepts both the full-width indent and a two-space indent.
        return line.startsWith("　　") || line.startsWith("  ");
    }

    /**
     * Walks back over whitespace and closing quotes or brackets, then tests the last real
     * character. For example, text ending in '。' followed by '”' counts as a sentence end.
     */
    private boolean isTtsSentenceEnd(StringBuilder text) {
        int length = text.length();
        for (int i = length - 1; i >= 0; i--) {
            char ch = text.charAt(i);
            if (isTtsWhitespace(ch) || isTtsClosingPunctuation(ch)) {
                continue;
            }
            return ch == '。'
                    || ch == '！'
                    || ch == '？'
                    || ch == '!'
                    || ch == '?'
                    || ch == '；'
                    || ch == ';'
                    || ch == '…';
        }
        return false;
    }

    private boolean isTtsWhitespace(char ch) {
        // Also counts the ideographic space, which Character.isWhitespace does not match.
        return Character.isWhitespace(ch) || ch == '　';
    }

    private boolean isTtsClosingPunctuation(char ch) {
        return ch == '"'
                || ch == '\''
                || ch == '”'
                || ch == '’'
                || ch == ')'
                || ch == '）'
                || ch == ']'
                || ch == '】'
                || ch == '》'
                || ch == '」'
                || ch == '』';
    }

    /**
     * Trims only characters that isTtsWhitespace accepts, so ideographic spaces are removed from
     * both ends as well.
     */
    private String trimTtsLine(String line) {
        int start = 0;
        int end = line.length();
        while (start < end && isTtsWhitespace(line.charAt(start))) {
            start++;
        }
        while (end > start && isTtsWhitespace(line.charAt(end - 1))) {
            end--;
        }
        return line.substring(start, end);
    }

    /**
     * Keeps at most one blank line between paragraphs: when the text already ends in two newlines,
     * nothing is added.
     */
    private void appendTtsParagraphBreak(StringBuilder text) {
        int length = text.length();
        if (length >= 2 && text.charAt(length - 1) == '\n' && text.charAt(length - 2) == '\n') {
            return;
        }
        text.append("\n\n");
    }

    /**
     * 把一页的正文行拼成朗读文本，空行和段首缩进处插入段落分隔
     */
    private String buildNaturalTtsText(List<String> lines, int startIndex) {
        StringBuilder text = new StringBuilder();
        boolean pendingBreak = false;
        for (int i = Math.max(0, Math.min(startIndex, lines.size())); i < lines.size(); i++) {
            String line = lines.get(i);
            if (line == null) {
                continue;
            }
            String trimmed = trimTtsLine(line);
            if (trimmed.length() == 0) {
                pendingBreak = true;
                continue;
            }
            if (text.length() > 0 && (pendingBreak || isTtsParagraphStart(line))) {
                appendTtsParagraphBreak(text);
            }
            text.append(trimmed);
            pendingBreak = false;
        }
        return text.toString();
    }

    /**
     * A null or typeless page still yields every key with empty values, so the host always
     * receives the same shape. Only content pages carry text.
     */
    private HashMap<String, Object> buildPageTtsInfo(ChapterInfo page) {
        HashMap<String, Object> info = new HashMap<>();
        if (page == null || page.type == null) {
            info.put("pageType", "");
            info.put("chapterId", "");
            info.put("pageIndex", 0);
            info.put("pageCount", 0);
            info.put("text", "");
            return info;
        }
        info.put("pageType", page.type.name());
        info.put("chapterId", page.chapterId == null ? "" : page.chapterId);
        info.put("pageIndex", page.position);
        info.put("pageCount", mCurPageList != null ? mCurPageList.size() : 0);
        String text = "";
        if (page.type == ChapterType.CONTENT && page.lines != null) {
            text = buildNaturalTtsText(page.lines, page.titleLines);
        }
        info.put("text", text);
        return info;
    }

    /**
     * 从指定页开始拼接若干页正文作为一次朗读的窗口
     */
    private HashMap<String, Object> buildTtsWindowInfoFromPages(List<ChapterInfo> pages, int startIndex, String mode) {
        if (pages == null) {
            return buildPageTtsInfo(null);
        }
        int start = Math.max(0, startIndex);
        if (start >= pages.size()) {
            return buildPageTtsInfo(null);
        }
        ChapterInfo firstPage = pages.get(start);
        // A non-content start page, such as a cover or VIP page, produces single-page info with no
        // window keys.
        if (firstPage == null || firstPage.type != ChapterType.CONTENT) {
            return buildPageTtsInfo(firstPage);
        }
        StringBuilder text = new StringBuilder();
        List<Integer> pageIndexes = new ArrayList<>();
        List<Integer> pageEndOffsets = new ArrayList<>();
        String windowMode = normalizeTtsWindowMode(mode);
        boolean isStartup = windowMode.equals("startup");
        // Startup windows take one page of up to 700 characters. Normal windows take two to three
        // pages, stopping at 1200 characters.
        int minPages = isStartup ? 1 : 2;
        int maxPages = isStartup ? 1 : 3;
        int maxChars = isStartup ? 700 : 1200;
        int endIndex = start;
        for (int i = start; i < pages.size() && pageIndexes.size() < maxPages; i++) {
            ChapterInfo page = pages.get(i);
            // The window stops at the first non-content page, so a VIP or end page is never read
            // aloud.
            if (page == null || page.type != ChapterType.CONTENT || page.lines == null) {
                break;
            }
            String pageText = buildNaturalTtsText(page.lines, page.titleLines);
            if (pageText.length() == 0 && !shouldReadChapterTitle(page)) {
                continue;
            }
            if (text.length() > 0 && isTtsPageParagraphStart(page)) {
                appendTtsParagraphBreak(text);
            }
            // The chapter title is spoken only at the start of a window, and only when the window
            // begins on the title page.
            if (pageIndexes.isEmpty() && shouldReadChapterTitle(page)) {
                text.append(trimTtsLine(page.title));
                appendTtsParagraphBreak(text);
            }
            text.append(pageText);
            pageIndexes.add(page.position);
            // Cumulative text length after each page. For example, pages of 500 and 450 characters
            // with a paragraph break between give [500, 952].
            pageEndOffsets.add(text.length());
            endIndex = page.position;
            // && binds tighter than ||. The loop stops once the minimum page count is reached and
            // the text ends a sentence, or as soon as maxChars is reached. maxPages ends it in any
            // case.
            if (pageIndexes.size() >= minPages && isTtsSentenceEnd(text) || text.length() >= maxChars) {
                break;
            }
        }
        // Starts from the first page's info, then replaces the text with the whole window.
        // pageCount is replaced with the size of the list given, which may be the next chapter's
        // cache.
        HashMap<String, Object> info = buildPageTtsInfo(firstPage);
        info.put("text", text.toString());
        info.put("windowStartPageIndex", start);
        info.put("windowEndPageIndex", endIndex);
        info.put("windowPageIndexes", pageIndexes);
        info.put("windowPageEndOffsets", pageEndOffsets);
        info.put("chapterTitle", firstPage.title == null ? "" : firstPage.title);
        info.put("windowMode", windowMode);
        info.put("pageCount", pages.size());
        return info;
    }

    private HashMap<String, Object> buildTtsWindowInfoFromPosition(int pageIndex) {
        return buildTtsWindowInfoFromPosition(pageIndex, "normal");
    }

    private HashMap<String, Object> buildTtsWindowInfoFromPosition(int pageIndex, String windowType) {
        return buildTtsWindowInfoFromPages(mCurPageList, pageIndex, windowType);
    }

    /**
     * Releases the lists and the view and resets the position fields. The cleared lists are
     * emptied in place before being dropped.
     */
    public void closeBook() {
        invalidateTurnAndPageCache();
        clearList(mChapterList);
        clearList(mCurPageList);
        clearList(mNextPageList);
        mChapterList = null;
        mCurPageList = null;
        mNextPageList = null;
        mPageView = null;
        mCurPage = null;
        mCurChapterPos = 0;
        position = 0;
        currentChapterType = null;
        lastPageChangedSignature = "";
        isSkipVipPage = false;
    }

    /**
     * Sets mCurPageList and mStatus for one chapter. Paid chapters become VIP pages, either
     * appended to readable text or standing alone. Read failures on free chapters set a
     * CHAPTER_ERROR status.
     */
    private void dealLoadPageList(int chapterPos, boolean showError) {
        try {
            mCurPageList = loadPageList(chapterPos);
            if (mCurPageList != null) {
                if (mCurPageList.isEmpty()) {
                    if (isCheckVip(chapterPos)) {
                        fixVipChapter(chapterPos, null);
                    } else {
                        mStatus = PageLoaderStatus.STATUS_ERROR;
                        loadingErrorCode = LoadingErrorCode.CHAPTER_ERROR;
                    }
                } else {
                    // When the next chapter needs buying, its VIP page is appended after this
                    // chapter's text. For example, 10 content pages become 11, and the last one
                    // carries the next chapter's index.
                    if (isCheckVip(chapterPos + 1)) {
                        fixVipChapter(chapterPos + 1, mCurPageList);
                    } else {
                        mStatus = PageLoaderStatus.STATUS_FINISH;
                    }
                }
                // 如果章节目录没有对应的章节文件
            } else {
                // 判断本章是否需要购买
                if (isCheckVip(chapterPos)) {
                    // A paid chapter with no text, whose previous chapter is readable, shows the
                    // previous chapter's pages followed by the VIP page and opens on that VIP
                    // page.
                    if (chapterPos - 1 >= 0) {
                        if (isCheckVip(chapterPos - 1)) {
                            fixVipChapter(chapterPos, null);
                        } else {
                            fixVipChapter(chapterPos, loadPageList(chapterPos - 1));

                            position = mCurPageList.size() - 1;
                        }
                    } else {
                        fixVipChapter(chapterPos, null);
                    }
                } else if (showError) {
                    mStatus = PageLoaderStatus.STATUS_ERROR;
                    loadingErrorCode = LoadingErrorCode.CHAPTER_ERROR;
                }
            }
        } catch (Exception e) {
            if (isCheckVip(chapterPos)) {
                fixVipChapter(chapterPos, null);
            } else {
                mStatus = PageLoaderStatus.STATUS_ERROR;
                loadingErrorCode = LoadingErrorCode.CHAPTER_ERROR;
            }
        }
    }

    /**
     * Builds a one-page list whose only page is the purchase prompt for the chapter, at position
     * 0.
     */
    private List<ChapterInfo> createVipPageList(int chapterPos) {
        List<ChapterInfo> pageList = new ArrayList<>();
        ChapterInfo chapterInfo = new ChapterInfo();
        chapterInfo.position = 0;
        chapterInfo.chapterIndex = chapterPos;
        chapterInfo.title = mChapterList.get(chapterPos).getTitle();
        chapterInfo.type = ChapterType.VIP;
        chapterInfo.chapterId = mChapterList.get(chapterPos).getChapterId();
        chapterInfo.gold = mChapterList.get(chapterPos).getGold();
        pageList.add(chapterInfo);
        return pageList;
    }

    /**
     * Bumping the generation makes any running preload discard its result. The old current list
     * becomes mPrePageList so a cancel or backward turn can restore it.
     */
    private void commitNextChapter(int chapterPos, List<ChapterInfo> pageList) {
        pageCacheGeneration++;
        if (mPreLoadDisp != null) {
            mPreLoadDisp.dispose();
            mPreLoadDisp = null;
        }
        clearNextPageCache();

        mLastChapterPos = mCurChapterPos;
        mCurChapterPos = chapterPos;
        mPrePageList = mCurPageList;
        mCurPageList = pageList;
        mCurPage = pageList.get(0);
        position = 0;
        mStatus = PageLoaderStatus.STATUS_FINISH;
        currentChapterType = mCurPage.type;
        chapterChangeCallback();
    }

    /**
     * Loads the following chapter asynchronously into mNextPageList. It does nothing when a valid
     * cache already exists, a preload is running, there is no next chapter, or its text is absent.
     */
    private void preLoadNextChapter() {
        int nextChapter = mCurChapterPos + 1;
        // Captured before the async load so the result can be checked against later invalidations.
        long expectedGeneration = pageCacheGeneration;
        if (isNextPageCacheFor(nextChapter)) {
            return;
        }
        if (mPreLoadDisp != null && !mPreLoadDisp.isDisposed()) {
            return;
        }
        clearNextPageCache();
        if (!hasNextChapter() || !hasChapterData(mChapterList.get(nextChapter))) {
            return;
        }

        // loadPageList runs inside a Single composed through RxUtils.toSimpleSingle. A thrown
        // exception arrives in onError and only clears the subscription.
        Single.<List<ChapterInfo>>create(emitter -> emitter.onSuccess(loadPageList(nextChapter))).compose(RxUtils::toSimpleSingle)
                .subscribe(new SingleObserver<List<ChapterInfo>>() {
                    @Override
                    public void onError(Throwable e) {
                        mPreLoadDisp = null;
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        mPreLoadDisp = d;
                    }

                    @Override
                    public void onSuccess(List<ChapterInfo> pageList) {
                        mPreLoadDisp = null;
                        // The result is dropped if the cache was invalidated or the reader moved
                        // to another chapter while it loaded.
                        if (expectedGeneration != pageCacheGeneration || nextChapter != mCurChapterPos + 1) {
                            return;
                        }
                        mNextPageList = pageList;
                        if (mNextPageList == null || mNextPageList.isEmpty()) {
                            // A paid chapter with no pages is cached as its VIP page.
                            if (isCheckVip(nextChapter)) {
                                mNextPageList = createVipPageList(nextChapter);
                            }
                        }
                        // Only a list matching the catalog entry is stamped with its position and
                        // id. Any other list is discarded.
                        if (isUsablePageList(mNextPageList, nextChapter)) {
                            nextPageListChapterPosition = nextChapter;
                            nextPageListChapterId = mChapterList.get(nextChapter).getChapterId();
                        } else {
                            clearNextPageCache();
                        }
                    }
                });
    }

    /**
     * A list is usable only when it is non-empty and its first page names the same catalog index
     * and chapter id. A list built before a catalog change therefore fails.
     */
    private boolean isUsablePageList(List<ChapterInfo> pageList, int expectedChapterPos) {
        if (mChapterList == null
                || expectedChapterPos < 0
                || expectedChapterPos >= mChapterList.size()
                || pageList == null
                || pageList.isEmpty()) {
            return false;
        }
        ChapterInfo firstPage = pageList.get(0);
        return firstPage != null
                && firstPage.type != null
                && firstPage.chapterIndex == expectedChapterPos
                && Objects.equals(firstPage.chapterId, mChapterList.get(expectedChapterPos).getChapterId());
    }

    /**
     * Asks the host for the text of chapterPos and records the request, so only the matching reply
     * completes the turn. At most one request is outstanding at a time.
     */
    private void requestChapterForTurn(int chapterPos) {
        if (pendingTurnInProgress) {
            return;
        }
        if (mChapterList == null || chapterPos < 0 || chapterPos >= mChapterList.size()) {
            return;
        }

        BookChapter chapter = mChapterList.get(chapterPos);
        // Joins the generation, the chapter position and a nanosecond timestamp, so each request
        // id is distinct, even when the same chapter is requested twice.
        pendingTurnRequestId = "TURN_" + pageCacheGeneration + "_" + chapterPos + "_" + System.nanoTime();
        pendingTurnChapterId = (chapter.getChapterId() == null ? "" : chapter.getChapterId());
        // A chapter without an id cannot be matched against a reply, so no request is sent.
        if (pendingTurnChapterId.isEmpty()) {
            clearPendingTurn();
            return;
        }
        pendingTurnChapterPosition = chapterPos;
        // Records the chapter the reader was on, so a reply arriving after the reader moved is
        // rejected.
        pendingTurnOriginChapterId = currentChapterId();
        pendingTurnInProgress = true;

        HashMap<String, Object> payload = new HashMap<>();
        payload.put("requestId", pendingTurnRequestId);
        payload.put("bookId", bookInfo == null ? "" : bookInfo.getBookId());
        payload.put("chapterId", pendingTurnChapterId);
        payload.put("chapterPosition", pendingTurnChapterPosition);
        ChannelManager.Companion.getInstance().getChannel().invokeMethod("requestChapterForTurn", payload);
    }

    /**
     * Finishes a turn started by requestChapterForTurn once the host has stored the chapter. It
     * returns true only when this reply matches the pending request, the reader is still on the
     * origin chapter and the loaded chapter begins with a content page.
     */
    public boolean completeChapterTurnLoad(String requestId, String chapterId, boolean success) {
        if (!pendingTurnInProgress
                || !Objects.equals(requestId, pendingTurnRequestId)
                || !Objects.equals(chapterId, pendingTurnChapterId)
                || pendingTurnChapterPosition != mCurChapterPos + 1
                || !Objects.equals(pendingTurnOriginChapterId, currentChapterId())) {
            return false;
        }

        int chapterPos = pendingTurnChapterPosition;
        // Every failure after a match clears the pending state, so the next forward turn can
        // request again.
        if (!success || chapterPos < 0 || chapterPos >= mChapterList.size()) {
            clearPendingTurn();
            return false;
        }
        BookChapter chapter = mChapterList.get(chapterPos);
        if (!hasChapterData(chapter)) {
            clearPendingTurn();
            return false;
        }

        List<ChapterInfo> pageList = null;
        try {
            pageList = loadPageList(chapterPos);
        } catch (Exception e) {

        }
        // Only a content first page is accepted, so a result that would open on a cover or VIP
        // page is refused.
        if (!isUsablePageList(pageList, chapterPos) || pageList.get(0).type != ChapterType.CONTENT) {
            clearPendingTurn();
            return false;
        }

        clearPendingTurn();
        commitNextChapter(chapterPos, pageList);
        mCancelPage = mCurPage;
        // Cleared so the newly drawn page is reported to the host even if its signature matches an
        // earlier one.
        lastPageChangedSignature = "";
        mPageView.drawCurPage(false);
        preLoadNextChapter();
        return true;
    }

    /**
     * Consumes the cache: a matching list is handed over exactly once, and a mismatched one is
     * discarded.
     */
    private List<ChapterInfo> takeNextPageCache(int expectedChapterPos) {
        if (!isNextPageCacheFor(expectedChapterPos)) {
            clearNextPageCache();
            return null;
        }
        List<ChapterInfo> pageList = mNextPageList;
        clearNextPageCache();
        return pageList;
    }

    private void clearNextPageCache() {
        mNextPageList = null;
        nextPageListChapterId = "";
        nextPageListChapterPosition = -1;
    }

    private void clearPendingTurn() {
        pendingTurnRequestId = "";
        pendingTurnChapterId = "";
        pendingTurnChapterPosition = -1;
        pendingTurnOriginChapterId = "";
        pendingTurnInProgress = false;
    }

    /**
     * Used before any jump, catalog swap or relayout: it cancels the running preload and pending
     * turn and empties the next-chapter cache.
     */
    private void invalidateTurnAndPageCache() {
        pageCacheGeneration++;
        clearPendingTurn();
        if (mPreLoadDisp != null) {
            mPreLoadDisp.dispose();
            mPreLoadDisp = null;
        }
        clearNextPageCache();
    }

    /**
     * Prefers the displayed page's chapter id and falls back to the catalog entry at the current
     * position. It returns an empty string when neither is available.
     */
    private String currentChapterId() {
        if (mCurPage != null && mCurPage.chapterId != null && !mCurPage.chapterId.isEmpty()) {
            return mCurPage.chapterId;
        }
        if (mChapterList != null && mCurChapterPos >= 0 && mCurChapterPos < mChapterList.size()) {
            String chapterId = mChapterList.get(mCurChapterPos).getChapterId();
            return chapterId == null ? "" : chapterId;
        }
        return "";
    }

    /**
     * 预加载下一章，供朗读翻章使用
     */
    public boolean preloadNextChapterForTts() {
        if (!hasNextChapter()) {
            return false;
        }
        preLoadNextChapter();
        return true;
    }

    /**
     * Preloads only when the host's chapter id matches the catalog's next entry and its text is
     * stored. This keeps the wrong chapter from being cached when the two disagree.
     */
    public boolean prepareNextChapterCache(String chapterId) {
        if (chapterId == null || chapterId.isEmpty()
                || mChapterList == null
                || mChapterList.isEmpty()
                || mCurChapterPos + 1 >= mChapterList.size()) {
            return false;
        }
        if (!chapterId.equals(mChapterList.get(mCurChapterPos + 1).getChapterId())) {
            return false;
        }
        if (!hasChapterData(mChapterList.get(mCurChapterPos + 1))) {
            return false;
        }
        preLoadNextChapter();
        return true;
    }

    public HashMap<String, Object> getCurrentPageTtsInfo() {
        return buildPageTtsInfo(mCurPage);
    }

    /**
     * Looks only within the current chapter. Past the last page it returns the empty placeholder.
     */
    public HashMap<String, Object> getNextPageTtsInfo() {
        if (mCurPage != null && mCurPageList != null) {
            int nextIndex = mCurPage.position + 1;
            if (nextIndex >= 0 && nextIndex < mCurPageList.size()) {
                return buildPageTtsInfo(mCurPageList.get(nextIndex));
            }
        }
        return buildPageTtsInfo(null);
    }

    public HashMap<String, Object> getCurrentTtsWindowInfo() {
        return getCurrentTtsWindowInfo("normal");
    }

    /**
     * Non-content pages return single-page info instead of a window.
     */
    public HashMap<String, Object> getCurrentTtsWindowInfo(String windowType) {
        if (mCurPage != null && mCurPageList != null && mCurPage.type == ChapterType.CONTENT) {
            return buildTtsWindowInfoFromPosition(mCurPage.position, windowType);
        }
        return buildPageTtsInfo(mCurPage);
    }

    public HashMap<String, Object> getTtsWindowInfoFromPosition(int pageIndex) {
        return getTtsWindowInfoFromPosition(pageIndex, "normal");
    }

    public HashMap<String, Object> getTtsWindowInfoFromPosition(int pageIndex, String windowType) {
        return buildTtsWindowInfoFromPages(mCurPageList, pageIndex, windowType);
    }

    /**
     * Returns a startup window for the next chapter's first pages from the cache. Without a valid
     * cache it starts a preload and returns a PREPARING placeholder carrying the chapter id, so
     * the host can ask again.
     */
    public HashMap<String, Object> getNextChapterFirstTtsWindowInfo() {
        if (!hasNextChapter()) {
            return buildPageTtsInfo(null);
        }
        int nextChapter = mCurChapterPos + 1;
        if (!isNextPageCacheFor(nextChapter)) {
            preLoadNextChapter();
            HashMap<String, Object> info = buildPageTtsInfo(null);
            info.put("pageType", "PREPARING");
            info.put("chapterId", mChapterList.get(nextChapter).getChapterId() == null ? "" : mChapterList.get(nextChapter).getChapterId());
            return info;
        }
        return buildTtsWindowInfoFromPages(mNextPageList, 0, "startup");
    }

    /**
     * The flag lets this call through the speech lock. finally clears it even if next() throws.
     */
    public boolean turnToNextPageForTts() {
        isTtsAutoTurningPage = true;
        try {
            return next();
        } finally {
            isTtsAutoTurningPage = false;
        }
    }

    public void setTtsPageTurnLocked(boolean ttsPageTurnLocked) {
        isTtsPageTurnLocked = ttsPageTurnLocked;
    }

    /**
     * Sets the page size, recomputes the visible area and reopens the current chapter. This is the
     * call that makes layout possible.
     */
    public void prepareDisplay(int displayWidth, int displayHeight) {
        this.mDisplayWidth = displayWidth;
        this.mDisplayHeight = displayHeight;
        initWidth();
        mPageView.setPageMode(mPageMode);
        openChapter(true, false);
    }

    private void initData() {
        initPageMode();
        mMargin = localConfig.getMargin();
        setUpTextParams(localConfig.getFontSize());
    }

    /**
     * 字体设置
     *
     * @param textSize
     */
    private void setUpTextParams(int textSize) {
        // The title size is the body size plus a fixed extra size, both converted from sp to
        // pixels.
        mTextSize = DisplayUtils.Companion.spToPx(mContext, textSize);

        // 标题的大小
        mTitleSize = mTextSize + DisplayUtils.Companion.spToPx(mContext, DefaultConfig.EXTRA_TITLE_SIZE);
        // setTextSpace also derives the title spacing from mTitleSize and repaginates through
        // resetData, so it must follow the size computation.
        setTextSpace(localConfig);
    }

    /**
     * Sends at most one ttsPageTurnBlocked notice per 1200 ms, however often turns are attempted.
     */
    private void notifyTtsPageTurnBlocked() {
        long now = System.currentTimeMillis();
        if (now - lastTtsPageTurnBlockedToastAt < 1200L) {
            return;
        }
        lastTtsPageTurnBlockedToastAt = now;
        ChannelManager.Companion.getInstance().getChannel().invokeMethod("ttsPageTurnBlocked", null);
    }

    private boolean shouldBlockManualPageTurnForTts() {
        if (isTtsPageTurnLocked && !isTtsAutoTurningPage) {
            notifyTtsPageTurnBlocked();
            return true;
        }
        return false;
    }

    /**
     * Reports each distinct page once. Redrawing the same page with the same type, chapter and
     * index sends nothing.
     */
    private void notifyCurrentPageChanged() {
        if (mCurPage == null || mCurPage.type == null) {
            return;
        }
        String pageType = mCurPage.type.name();
        String chapterId = mCurPage.chapterId == null ? "" : mCurPage.chapterId;
        int pageIndex = mCurPage.position;
        String signature = pageType + "_" + chapterId + "_" + pageIndex;
        if (Objects.equals(lastPageChangedSignature, signature)) {
            return;
        }
        lastPageChangedSignature = signature;
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("pageType", pageType);
        payload.put("chapterId", chapterId);
        payload.put("pageIndex", pageIndex);
        ChannelManager.Companion.getInstance().getChannel().invokeMethod("currentPageChanged", payload);
    }

    private void clearList(List list) {
        if (list != null) {
            list.clear();
        }
    }

    /**
     * 初始化paint
     */
    private void initPaint() {
        mTipPaint = new Paint();
        mTipPaint.setTextAlign(Paint.Align.LEFT);
        mTipPaint.setTextSize(DisplayUtils.Companion.spToPx(mContext, DefaultConfig.DEFAULT_TIP_SIZE));
        mTipPaint.setAntiAlias(true);
        mTipPaint.setSubpixelText(true);

        mTextPaint = new TextPaint();
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setAntiAlias(true);

        mTitlePaint = new TextPaint();
        mTitlePaint.setColor(mTextColor);
        mTitlePaint.setTextSize(mTitleSize);
        mTitlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTitlePaint.setAntiAlias(true);

        mBgPaint = new Paint();
        mBgPaint.setColor(mBgColor);

        updatePageStyle();
    }

    private void initPageView() {
        mPageView.setPageMode(mPageMode);
        mPageView.setBgColor(mBgColor);
    }

    /**
     * Loads the catalog from the per-user cache file if it has content, and positions the reader
     * from it. Either way the host receives a requestChapterList call telling it whether the list
     * still has to be fetched.
     */
    private void prepareBook() {
        boolean isCallChapterList = true;

        // 获取文件夹中是否存在指定文件
        // 缓存文件夹
        String bookCachePath = FileUtils.getStorageDir(mContext) + "/book/" + cacheUserId +"/"+ bookInfo.getBookId() + "/";
        // 目录缓存文件
        File file = new File(bookCachePath + bookInfo.getBookId() + ".data");
        if (file.exists()) {
            String catalogContent = FileUtils.getFileContent(file);
            if (!catalogContent.isEmpty()) {
                mChapterList = GsonUtils.INSTANCE.getGson().fromJson(catalogContent, new TypeToken<List<BookChapter>>() {
                }.getType());
                isCallChapterList = false;
                initChapterConfig();
            }
        }

        RequestChapterListConfig config = new RequestChapterListConfig(isCallChapterList);
        String jsonString = GsonUtils.INSTANCE.getGson().toJson(config);
        ChannelManager.Companion.getInstance().getChannel()
                .invokeMethod("requestChapterList", jsonString);
    }

    /**
     * Later cache paths use the new id, and preloads or turns that belong to the previous user are
     * cancelled.
     */
    public void updateCacheUserId(String cacheUserId) {
        invalidateTurnAndPageCache();
        this.cacheUserId = cacheUserId == null || cacheUserId.isEmpty() ? "guest" : cacheUserId;
    }

    /**
     * Picks the chapter to open: the local reading record wins over the book's reading chapter id,
     * and with neither the first chapter is used. An id not found in the catalog also gives
     * position 0.
     */
    private void initChapterConfig() {
        if (mChapterList == null || mChapterList.size() == 0) {
            return;
        }

        String chapterId = bookInfo.getReadingChapterId();
        // 看看阅读本地记录有没有这本书
        if (!Objects.equals(bookLocal.getChapterId(), "")) {
            chapterId = bookLocal.getChapterId();
        }
        // 没有阅读记录时从第一章开始
        if (Objects.equals(chapterId, "")) {
            chapterId = mChapterList.get(0).getChapterId();
        }
        int chapterPos = 0;
        for (int i = 0; i < mChapterList.size(); i++) {
            if (Objects.equals(mChapterList.get(i).getChapterId(), chapterId)) {
                chapterPos = i;
                break;
            }
        }

        if (localConfig != null) {
            // The saved page index is restored from bookLocal and later clamped by openChapter.
            position = bookLocal.getPageIndex();
        }
        mCurChapterPos = chapterPos;
        mLastChapterPos = chapterPos;
    }



    /**
     * Installs a catalog from the host and decides whether the open chapter must be rebuilt. Newly
     * added chapters change whether the end page applies, and a newly readable chapter removes its
     * VIP page.
     */
    public void updateChapterList(List<BookChapter> chapterList, boolean isCallChapterList) {
        invalidateTurnAndPageCache();
        this.mChapterList = chapterList;
        // An empty catalog shows the list error page, whose retry runs prepareBook again.
        if (mChapterList == null || mChapterList.isEmpty()) {
            mStatus = PageLoaderStatus.STATUS_ERROR;
            loadingErrorCode = LoadingErrorCode.CHAPTER_LIST_ERROR;
            drawErrorPage(new Canvas(mPageView.getResetBitmap()));
            mPageView.postDelayed(() -> ChannelManager.Companion.getInstance().getChannel().invokeMethod("showLoading", false), 1000);
            return;
        }

        if (mCurChapterPos + 1 < mChapterList.size()) {
            if (mCurPageList != null) {
                // 判断是否为最后一页
                ChapterInfo page = mCurPageList.get(mCurPageList.size() - 1);
                // The chapter still ends with an end page although more chapters now exist, so it
                // is repaginated without it.
                if (page.type == ChapterType.LAST && currentChapterType != ChapterType.LAST) {
                    openChapter(true, false);
                }
            }
            // A reader sitting on the end page moves into the first new chapter.
            if (currentChapterType == ChapterType.LAST) {
                position = 0;
                mCurChapterPos++;
                openChapter(true, false);
            }
        } else if (currentChapterType == ChapterType.VIP) {
            // The last chapter was showing a purchase page and is now readable, so the VIP page is
            // removed and the chapter is reopened.
            if (!isCheckVip(mCurChapterPos)) {
                if (mCurPageList != null && mCurPageList.get(mCurPageList.size() - 1).type == ChapterType.VIP) {
                    // 将最后一页删除
                    mCurPageList.remove(mCurPageList.size() - 1);
                }
                // 在解锁后需要重新加载数据
                position = 0;
                openChapter(true, false);
            }
        }

        if (mCurChapterPos >= mChapterList.size()) {
            position = 0;
            openChapter(true, false);
        } else {
            // On the last chapter, the chapter is reopened when its pages lack the end page.
            if (mCurChapterPos == mChapterList.size() - 1) {
                if (mCurPageList == null || mCurPageList.get(mCurPageList.size() - 1).type != ChapterType.LAST) {
                    openChapter(true, false);
                }
            }
        }


        // The host sent the list because no cached catalog existed, so the reading position is
        // initialized and the chapter opened here.
        if (isCallChapterList) {
            initChapterConfig();
            openChapter(true, false);
        }
    }

    public boolean updateChapterListForUnlock(List<BookChapter> chapterList) {
        if (chapterList == null || chapterList.isEmpty()) {
            return false;
        }

        // Swap the chapter catalog without rebuilding the current page or pagination.
        invalidateTurnAndPageCache();
        mChapterList = chapterList;
        return true;
    }

    /**
     * Marks the first catalog entry with this id as purchased and verified in this session, so
     * isCheckVip reports it as readable from then on.
     */
    public void verifyChapterAccess(String chapterId) {
        if (chapterId == null || mChapterList == null) {
            return;
        }

        for (BookChapter chapter : mChapterList) {
            if (chapterId.equals(chapter.getChapterId())) {
                chapter.setAccessGranted(true);
                chapter.setAccessVerifiedInCurrentSession(true);
                chapter.setPurchased(1);
                return;
            }
        }
    }

    /**
     * Reopens an unlocked chapter from its first page, with error display on. It returns true only
     * when the result is a content page, and it starts a preload in that case.
     */
    public boolean reloadUnlockedChapter(String chapterId) {
        if (chapterId == null || chapterId.isEmpty()
                || mChapterList == null
                || mChapterList.isEmpty()
                || mPageView == null) {
            return false;
        }

        int targetChapterPos = -1;
        for (int index = 0; index < mChapterList.size(); index++) {
            if (chapterId.equals(mChapterList.get(index).getChapterId())) {
                targetChapterPos = index;
                break;
            }
        }
        // Refuses when the chapter is not in the catalog, still needs buying or has no local text.
        if (targetChapterPos < 0
                || isCheckVip(mChapterList.get(targetChapterPos))
                || !hasChapterData(mChapterList.get(targetChapterPos))) {
            return false;
        }

        invalidateTurnAndPageCache();
        mPrePageList = null;
        mCurPageList = null;
        mCurPage = null;
        mCancelPage = null;
        mCurChapterPos = targetChapterPos;
        mLastChapterPos = targetChapterPos;
        position = 0;
        currentChapterType = null;
        lastPageChangedSignature = "";
        isSkipVipPage = false;
        mStatus = PageLoaderStatus.STATUS_FINISH;
        mPageView.clearCanvasRect();

        openChapter(false, true);
        if (mCurPage != null && mCurPage.type == ChapterType.CONTENT) {
            preLoadNextChapter();
        }
        return mCurPage != null && mCurPage.type == ChapterType.CONTENT;
    }

    /**
     * Stores the offer from the host. A null mode falls back to CHAPTER_COIN, and a VIP page that
     * is showing is redrawn with the new offer.
     */
    public void updatePurchaseOffer(
            String mode,
            String wholeBookPrice,
            boolean wholeBookAlreadyEntitled,
            boolean wholeBookCanPurchase,
            long policyVersion
    ) {
        purchaseMode = mode == null ? "CHAPTER_COIN" : mode;
        wholeBookDisplayPrice = wholeBookPrice == null ? "" : wholeBookPrice;
        this.wholeBookAlreadyEntitled = wholeBookAlreadyEntitled;
        this.wholeBookCanPurchase = wholeBookCanPurchase;
        purchasePolicyVersion = policyVersion;
        if (mCurPage != null && mCurPage.type == ChapterType.VIP) {
            mPageView.clearCanvasRect();
            mPageView.drawCurPage(false);
        }
    }

    /*
     * VIP章节提示
     */
    @SuppressLint("SetTextI18n")
    public void drawVip(Canvas canvas) {
        canvas.drawColor(mBgColor);
        mPageView.clearCanvasRect();

        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.layout_need_buy_tip, null);
        TextView title = view.findViewById(R.id.title);
        TextView tipTv = view.findViewById(R.id.tipTv);
        TextView purchaseTitleTv = view.findViewById(R.id.purchaseTitle);
        TextView goldCount = view.findViewById(R.id.goldCount);
        TextView buyBtn = view.findViewById(R.id.buyBtn);

        title.setText(mCurPage.title);
        boolean isWholeBookCash = Objects.equals(purchaseMode, "WHOLE_BOOK_CASH");
        boolean isOfferLoading = Objects.equals(purchaseMode, "OFFER_LOADING");
        boolean isOfferError = Objects.equals(purchaseMode, "OFFER_ERROR");
        if (Objects.equals(purchaseMode, "NOVEL_UNAVAILABLE")) {
            purchaseTitleTv.setText("当前小说暂不可访问");
            goldCount.setText("请稍后再试");
            buyBtn.setText("暂不可用");
        } else if (isOfferLoading) {
            purchaseTitleTv.setText("正在加载购买信息");
            goldCount.setText("请稍候");
            buyBtn.setText("加载中");
        } else if (isOfferError) {
            purchaseTitleTv.setText("购买信息加载失败");
            goldCount.setText("请检查网络后重试");
            buyBtn.setText("重新加载");
        } else if (isWholeBookCash) {
            String priceText = wholeBookDisplayPrice.isEmpty()
                    ? "" : wholeBookDisplayPrice + " ";
            purchaseTitleTv.setText(priceText + "永久解锁整本书");
            goldCount.setText("包含当前及以后新增章节");
            buyBtn.setText(wholeBookAlreadyEntitled ? "正在刷新" : "购买整本书");
        } else {
            purchaseTitleTv.setText("购买即可阅读");
            goldCount.setText("购买之后会从账户扣除" + mCurPage.gold + "金币");
            buyBtn.setText("购买");
        }
        boolean isBg3Style = Objects.equals(localConfig.getPageStyle(), PageType.BG_3.name());
        if (isBg3Style) {
            title.setTextColor(Color.parseColor("#ffffff"));
            tipTv.setTextColor(Color.parseColor("#ffffff"));
        } else {
            title.setTextColor(Color.parseColor("#542D1D"));
        }


        // 按页面大小测量并布局
        view.measure(View.MeasureSpec.makeMeasureSpec(mPageView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mPageView.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        View buyNextSelect = view.findViewById(R.id.buyNextSelect);
        ImageView selectIv = view.findViewById(R.id.selectIv);
        // Only coin purchase shows the auto-buy toggle and a buy button that sends the matching
        // catalog entry.
        boolean isChapterCoin = Objects.equals(purchaseMode, "CHAPTER_COIN");
        buyNextSelect.setVisibility(isChapterCoin ? View.VISIBLE : View.GONE);
        boolean isNext = localConfig.getIsAutoBuyNext();
        selectIv.setSelected(isNext);
        selectIv.setImageResource(isNext ? R.mipmap.icon_select : R.mipmap.icon_circle_normal);
        if (isChapterCoin) {
            // Toggling redraws the same view onto the captured canvas and then saves and reports
            // the new auto-buy choice.
            mPageView.setCanvasListener(buyNextSelect, () -> {
                boolean isSelected = !selectIv.isSelected();
                selectIv.setSelected(isSelected);
                selectIv.setImageResource(isSelected ? R.mipmap.icon_select : R.mipmap.icon_circle_normal);
                canvas.drawColor(mBgColor);
                canvas.save();
                canvas.translate(0, 0);
                view.draw(canvas);
                canvas.restore();
                mPageView.invalidate();
                localConfig.setIsAutoBuyNext(isSelected);
                ChannelManager.Companion.getInstance().getChannel().invokeMethod("autoBuyNext", isSelected);
            });
            mPageView.setCanvasListener(buyBtn, () -> {
                for (int i = 0; i < mChapterList.size(); i++) {
                    if (Objects.equals(mCurPage.chapterId, mChapterList.get(i).getChapterId())) {
                        ChannelManager.Companion.getInstance().getChannel().invokeMethod("buyNext", GsonUtils.INSTANCE.getGson().toJson(mChapterList.get(i)));
                        break;
                    }
                }
            });
        } else if (isWholeBookCash && wholeBookCanPurchase && !wholeBookAlreadyEntitled) {
            mPageView.setCanvasListener(buyBtn, () -> {
                HashMap<String, Object> payload = new HashMap<>();
                payload.put("bookId", bookInfo.getBookId());
                payload.put("chapterId", mCurPage.chapterId == null ? "" : mCurPage.chapterId);
                ChannelManager.Companion.getInstance().getChannel().invokeMethod("buyWholeBook", payload);
            });
        } else if (isOfferError) {
            mPageView.setCanvasListener(buyBtn, () -> {
                HashMap<String, Object> payload = new HashMap<>();
                payload.put("bookId", bookInfo.getBookId());
                payload.put("chapterId", mCurPage.chapterId == null ? "" : mCurPage.chapterId);
                ChannelManager.Companion.getInstance().getChannel().invokeMethod("retryPurchaseOffer", payload);
            });
        }
        canvas.save();
        canvas.translate(0, 0);
        view.draw(canvas);
        canvas.restore();
        mPageView.invalidate();
    }

    /**
     * 设置页面的样式
     *
     * @param localConfig 配置信息
     */
    public void setPageMode(LocalConfig localConfig) {
        this.localConfig = localConfig;
        initPageMode();
        mPageView.setPageMode(mPageMode);
        mPageView.drawCurPage(false);
    }

    /**
     * 设置内容的字体大小
     *
     * @param localConfig 配置信息
     */
    public void setTextSize(LocalConfig localConfig) {
        this.localConfig = localConfig;
        // 设置textSize
        setUpTextParams(localConfig.getFontSize());
        mTextPaint.setTextSize(mTextSize);
        // 设置标题大小
        mTitlePaint.setTextSize(mTitleSize);
        resetData();
    }

    /**
     * 设置页面间距
     *
     * @param localConfig 配置信息
     */
    public void setMargin(LocalConfig localConfig) {
        this.localConfig = localConfig;
        mMargin = localConfig.getMargin();
        initWidth();
        resetData();

    }

    /**
     * Repaginates the current chapter after a layout change. It reloads the chapter only when a
     * finished page is showing, and redraws in every case where a catalog exists.
     */
    private void resetData() {

        if (mChapterList == null) {
            return;
        }
        invalidateTurnAndPageCache();

        mPrePageList = null;

        // 如果当前已经显示数据
        if (mStatus == PageLoaderStatus.STATUS_FINISH) {
            dealLoadPageList(mCurChapterPos, true);

            // 重新设置文章指针的位置
            // Skipped when the reload failed (the error page is drawn) or no page was opened yet.
            if (mStatus == PageLoaderStatus.STATUS_FINISH && mCurPage != null) {
                // Clamps the old index to the new page count. For example, a reader on page 11
                // with only 9 pages left stays on page 8.
                if (mCurPage.position >= mCurPageList.size()) {
                    mCurPage.position = mCurPageList.size() - 1;
                }
                mCurPage = mCurPageList.get(mCurPage.position);
            }
        }

        mPageView.drawCurPage(false);
    }

    /**
     * 设置文字的显示间距
     *
     * @param localConfig 配置信息
     */
    public void setTextSpace(LocalConfig localConfig) {
        this.localConfig = localConfig;

        mTextInterval = localConfig.getSpace();

        mTitleInterval = mTitleSize / 2;
        mTitlePara = mTitleSize;
        resetData();
    }

    /**
     * 设置页面颜色
     *
     * @param localConfig 配置信息
     */

    public void setBgColor(LocalConfig localConfig) {
        this.localConfig = localConfig;
        updatePageStyle();
    }

    /**
     * Only stores the config. Nothing is recomputed or redrawn.
     */
    public void updateConfig(LocalConfig config) {
        this.localConfig = config;
    }
    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    public void updatePageStyle() {
        // 获取颜色
        mTextColor = Color.parseColor(localConfig.getFontColor());
        mBgColor = Color.parseColor(localConfig.getBgColor());

        // 设置画笔颜色
        mTitlePaint.setColor(mTextColor);
        mTextPaint.setColor(mTextColor);
        mBgPaint.setColor(mBgColor);

        mPageView.drawCurPage(false);
    }

    /**
     * 初始化PageMode
     */
    private void initPageMode() {
        if (Objects.equals(localConfig.getPageMode(), PageMode.SIMULATION.name())) {
            mPageMode = PageMode.SIMULATION;
        } else if (Objects.equals(localConfig.getPageMode(), PageMode.NONE.name())) {
            mPageMode = PageMode.NONE;
        } else if (Objects.equals(localConfig.getPageMode(), PageMode.COVER.name())) {
            mPageMode = PageMode.COVER;
        }
    }

    /**
     * 初始化宽高
     */
    private void initWidth() {
        topHeight = DisplayUtils.Companion.getStatusBarHeight(mContext) * 2;
        // 可以显示的宽高
        mVisibleWidth = mDisplayWidth - mMargin * 2;
        mVisibleHeight = mDisplayHeight - mMargin * 2 - topHeight * 2;

    }

    /**
     * 返回章节是否需要购买
     */
    public boolean isCheckVip(int chapterPos) {
        if (chapterPos < mChapterList.size()) {
            BookChapter chapter = mChapterList.get(chapterPos);
            if (chapter.getGold() == 0) {
                return false;
            }

            boolean isBuy = Boolean.TRUE.equals(chapter.getAccessGranted()) || chapter.isPurchased() == 1;
            return !chapter.isAccessVerifiedInCurrentSession() || !isBuy;
        }
        return false;
    }

    /**
     * 检查VIP
     */
    public boolean isCheckVip(BookChapter chapter) {
        if (chapter.getGold() == 0) {
            return false;
        }
        boolean isBuy = Boolean.TRUE.equals(chapter.getAccessGranted()) || chapter.isPurchased() == 1;
        return !chapter.isAccessVerifiedInCurrentSession() || !isBuy;
    }

    /**
     * Appends a VIP page for chapterPos to the given list, or to a new list, and makes it the
     * current chapter's page list with FINISH status.
     */
    private void fixVipChapter(int chapterPos, List<ChapterInfo> chapterInfos) {
        // 在末尾追加VIP页
        if (chapterInfos == null) {
            chapterInfos = new ArrayList<>();
        }
        ChapterInfo chapterInfo = new ChapterInfo();
        chapterInfo.position = chapterInfos.size();
        chapterInfo.chapterIndex = chapterPos;
        chapterInfo.title = mChapterList.get(chapterPos).getTitle();
        chapterInfo.type = ChapterType.VIP;
        chapterInfo.chapterId = mChapterList.get(chapterPos).getChapterId();
        chapterInfo.gold = mChapterList.get(chapterPos).getGold();
        chapterInfos.add(chapterInfo);
        mStatus = PageLoaderStatus.STATUS_FINISH;
        mCurPageList = chapterInfos;


        if (isSkipVipPage) {
            // 跳转到VIP章时直接显示最后的VIP页
            position = mCurPageList.size() - 1;
            isSkipVipPage = false;

        }
    }


    /**
     * Asks the host for stored text of chapters start through target, clamped to the catalog.
     * Missing free chapters are requested. A missing paid chapter is requested only when it is the
     * current chapter and auto-buy is on, and the scan stops there.
     */
    public void requestChapters(int start, int target, boolean allowAutoBuy) {
        if (start < 0) {
            start = 0;
        }
        if (target >= mChapterList.size()) {
            target = mChapterList.size() - 1;
        }
        List<RequestChapters> requestList = new ArrayList<>();

        while (start <= target) {
            BookChapter chapter = mChapterList.get(start);
            if (!hasChapterData(chapter)) {
                // Only the current chapter's request asks the host for a callback.
                boolean isNeedCallback = start == mCurChapterPos;
                if (isCheckVip(chapter)) {
                    if (localConfig.getIsAutoBuyNext() && allowAutoBuy && start == mCurChapterPos) {
                        requestList.add(new RequestChapters(chapter, isNeedCallback, true));
                        break;
                    }
                } else {
                    requestList.add(new RequestChapters(chapter, isNeedCallback, false));
                }
            } else {
                resetCheckChapter(chapter.getChapterId());
            }
            start++;
        }
        if (requestList.size() > 0) {
            String jsonString = GsonUtils.INSTANCE.getGson().toJson(requestList);
            ChannelManager.Companion.getInstance().getChannel()
                    .invokeMethod("requestChapters", jsonString);
        }
    }

    /**
     * When the current or previous page list ends with a VIP page for this chapter, the position
     * is moved to page 0 of that chapter, so the next open shows its text.
     */
    public void resetCheckChapter(String chapterId) {
        List<ChapterInfo> pageList = mCurPageList;
        if (pageList != null && !pageList.isEmpty()) {
            String lastChapterId = pageList.get(pageList.size() - 1).chapterId;
            if (Objects.equals(lastChapterId, chapterId)) {
                if (pageList.get(pageList.size() - 1).type == ChapterType.VIP) {
                    position = 0;
                    mCurChapterPos = pageList.get(pageList.size() - 1).chapterIndex;
                }
            }
        }
        pageList = mPrePageList;
        if (pageList != null && !pageList.isEmpty()) {
            String lastChapterId = pageList.get(pageList.size() - 1).chapterId;
            if (Objects.equals(lastChapterId, chapterId)) {
                if (pageList.get(pageList.size() - 1).type == ChapterType.VIP) {
                    position = 0;
                    mCurChapterPos = pageList.get(pageList.size() - 1).chapterIndex;
                }
            }
        }
    }

    /**
     * Tells the host the chapter id at the current position after it was clamped.
     */
    private void updateChapterId() {
        String chapterId = mChapterList.get(mCurChapterPos).getChapterId();
        ChannelManager.Companion.getInstance().getChannel().invokeMethod("newChapterId", chapterId);
    }

    /**
     * Saves the displayed page index and chapter id into bookLocal and sends it to the host as
     * JSON.
     */
    private void updateLocalConfig() {
        if (bookLocal != null) {
            bookLocal.setPageIndex(mCurPage.position);
            bookLocal.setChapterId(mChapterList.get(mCurChapterPos).getChapterId());
            ChannelManager.Companion.getInstance().getChannel()
                    .invokeMethod("updateBookLocalConfig", GsonUtils.INSTANCE.getGson().toJson(bookLocal));
        }
    }
}
