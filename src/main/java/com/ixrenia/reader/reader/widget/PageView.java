package com.ixrenia.reader.reader.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Scroller;

import com.ixrenia.reader.reader.bean.BookInfo;
import com.ixrenia.reader.reader.canvas.CanvasRect;
import com.ixrenia.reader.reader.canvas.CanvasRectClick;
import com.ixrenia.reader.reader.config.BookLocal;
import com.ixrenia.reader.reader.config.LocalConfig;
import com.ixrenia.reader.reader.config.PageMode;
import com.ixrenia.reader.reader.loader.NetPageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读页面的绘制控件.
 * <p>
 * The page is shown as two layers: a background layer (colour, chapter title, page number) and
 * the page content on top. The loader paints both; this view shows them and animates page turns
 * between a snapshot of the outgoing page and the newly painted one.
 */
public class PageView extends View {

    private static final int DIR_NONE = 0;
    private static final int DIR_NEXT = 1;
    private static final int DIR_PRE = 2;

    // Duration of a turn across one page width
    private static final int ANIM_DURATION = 350;
    private static final int ANIM_MIN_DURATION = 120;
    private static final int ANIM_MAX_DURATION = 500;

    private static final int SHADOW_COLOR = 0x55000000;
    private static final int CREASE_COLOR = 0x33000000;

    private int mViewWidth = 0;
    private int mViewHeight = 0;
    private boolean mIsPrepare = false;

    private NetPageLoader mPageLoader;
    private TouchListener mTouchListener;
    private PageMode mPageMode;
    private int mBgColor = Color.WHITE;

    // 背景层(颜色, 标题, 页码)
    private Bitmap mBgBitmap;
    // 当前页内容, always the bitmap on screen (the loader may keep drawing on it later)
    private Bitmap mCurBitmap;
    // Composited snapshot of the outgoing page during a turn
    private Bitmap mPrevBitmap;
    // Throw-away target for drawing calls made before the view has a size
    private Bitmap mScratchBitmap;

    // Tap areas of the views drawn on the page
    private final List<CanvasRect> mCanvasRects = new ArrayList<>();

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final float mShadowWidth;

    // Turn being shown
    private boolean mInTurn = false;
    private boolean mIsCancel = false;
    private int mTurnDirection = DIR_NONE;
    // Corner the turn starts from, and where it has moved to (the animated point)
    private float mCornerX, mCornerY;
    private float mTouchX, mTouchY;
    // Extra lift of the corner during a tapped curl, so the fold runs diagonally
    private float mArcLift = 0;

    // Turn asked for by this view, read by drawNextPage while next()/prev() runs
    private int mPendingDirection = DIR_NONE;
    private boolean mPendingByDrag = false;

    // Gesture state
    private boolean mCanTouch = true;
    private float mDownX, mDownY;
    private float mLastX;
    private float mLastMoveDx = 0;
    private boolean mIsMove = false;
    private boolean mDragDecided = false;
    private boolean mDragTurning = false;
    private int mDragDirection = DIR_NONE;

    private final Paint mShadowPaint = new Paint();
    private final Paint mFlapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Path mCornerSide = new Path();
    private final Path mTouchSide = new Path();
    private final Matrix mFoldMatrix = new Matrix();
    private final float[] mFoldValues = new float[9];

    public PageView(Context context) {
        super(context);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mShadowWidth = 24 * context.getResources().getDisplayMetrics().density;

        // The back of the folded page: washed out, like print showing through paper
        ColorMatrix cm = new ColorMatrix(new float[]{
                0.55f, 0, 0, 0, 80f,
                0, 0.55f, 0, 0, 80f,
                0, 0, 0.55f, 0, 80f,
                0, 0, 0, 1f, 0
        });
        mFlapPaint.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    /**
     * Creates the loader on first call; later calls return the same one.
     */
    public NetPageLoader getPageLoader(BookInfo bookInfo, LocalConfig config, BookLocal bookLocal, String cacheUserId) {
        if (mPageLoader != null) {
            return mPageLoader;
        }
        // The constructor calls back into this view while mPageLoader is still null
        mPageLoader = new NetPageLoader(this, bookInfo, config, bookLocal, cacheUserId);
        if (mIsPrepare) {
            mPageLoader.prepareDisplay(mViewWidth, mViewHeight);
        }
        return mPageLoader;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        stopTurn();
        mViewWidth = w;
        mViewHeight = h;
        // Old bitmaps are not recycled: the loader may still hold a canvas on them
        mBgBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCurBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mPrevBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mIsPrepare = true;
        if (mPageLoader != null) {
            mPageLoader.prepareDisplay(w, h);
        }
    }

    public boolean isPrepare() {
        return mIsPrepare;
    }

    public void setTouchListener(TouchListener touchListener) {
        mTouchListener = touchListener;
    }

    public void setBgColor(int color) {
        mBgColor = color;
        invalidate();
    }

    /**
     * NONE, null and modes without an animation here (SLIDE, SCROLL) turn at once.
     */
    public void setPageMode(PageMode mode) {
        if (mode != mPageMode) {
            mPageMode = mode;
            abortAnimation();
        }
    }

    public Bitmap getBgBitmap() {
        if (!mIsPrepare) {
            return getScratchBitmap();
        }
        return mBgBitmap;
    }

    /**
     * Cleared bitmap that the loader paints the page content on.
     */
    public Bitmap getNextBitmap() {
        if (!mIsPrepare) {
            return getScratchBitmap();
        }
        mCurBitmap.eraseColor(Color.TRANSPARENT);
        return mCurBitmap;
    }

    /**
     * Clears the page and returns the bitmap for a blank or error page.
     */
    public Bitmap getResetBitmap() {
        if (!mIsPrepare) {
            return getScratchBitmap();
        }
        mBgBitmap.eraseColor(Color.TRANSPARENT);
        mCurBitmap.eraseColor(Color.TRANSPARENT);
        return mCurBitmap;
    }

    /**
     * Repaints the current page in place.
     *
     * @param isUpdate not used; every repaint draws the whole page
     */
    public void drawCurPage(boolean isUpdate) {
        if (!mIsPrepare || mPageLoader == null) {
            return;
        }
        mPageLoader.drawPage(getNextBitmap());
    }

    /**
     * Called by the loader once it has moved to another page: keeps the outgoing image, paints
     * the new page and shows the turn between them.
     */
    public void drawNextPage() {
        if (!mIsPrepare || mPageLoader == null) {
            return;
        }
        // While a cancel animation runs the screen shows the restored page from the snapshot,
        // so the snapshot is already the outgoing image.
        boolean keepPrev = mInTurn && mIsCancel;
        stopTurn();

        // A turn started elsewhere (e.g. by TTS calling next()) is shown as a forward tap
        int direction = mPendingDirection == DIR_NONE ? DIR_NEXT : mPendingDirection;
        boolean byDrag = mPendingDirection != DIR_NONE && mPendingByDrag;
        mPendingDirection = DIR_NONE;

        if (!keepPrev) {
            snapshotCurrentPage();
        }
        mPageLoader.drawPage(getNextBitmap());

        if (!hasAnimation()) {
            invalidate();
            return;
        }
        mTurnDirection = direction;
        mCornerX = direction == DIR_NEXT ? mViewWidth : 0;
        // Drags curl the corner nearest the finger, taps the bottom one
        mCornerY = byDrag && mDownY < mViewHeight / 2f ? 0 : mViewHeight;
        mTouchX = mCornerX;
        mTouchY = mCornerY;
        mInTurn = true;
        if (byDrag) {
            // From here on the turn follows the finger
            mArcLift = 0;
            invalidate();
        } else {
            mArcLift = mPageMode == PageMode.SIMULATION
                    ? (mCornerY > 0 ? -1 : 1) * mViewWidth * 0.3f : 0;
            startAnimation(false);
        }
    }

    public boolean autoNextPage() {
        return startTurn(DIR_NEXT, false);
    }

    public boolean autoPrevPage() {
        return startTurn(DIR_PRE, false);
    }

    /**
     * Registers a tap area for a view of the layout drawn on the page.
     */
    public void setCanvasListener(View view, CanvasRectClick click) {
        if (view == null || click == null) {
            return;
        }
        // The layout is measured and laid out but never attached, so walk up the parents
        int left = 0;
        int top = 0;
        View v = view;
        while (true) {
            left += v.getLeft();
            top += v.getTop();
            ViewParent parent = v.getParent();
            if (!(parent instanceof View)) {
                break;
            }
            v = (View) parent;
            left -= v.getScrollX();
            top -= v.getScrollY();
        }
        Rect rect = new Rect(left, top, left + view.getWidth(), top + view.getHeight());
        mCanvasRects.add(new CanvasRect(click, rect));
    }

    public void clearCanvasRect() {
        mCanvasRects.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Once prepared, each way of drawing below fills the colour itself
        if (!mIsPrepare) {
            canvas.drawColor(mBgColor);
            return;
        }
        if (mInTurn && mPageMode == PageMode.COVER) {
            drawCoverTurn(canvas);
        } else if (mInTurn && mPageMode == PageMode.SIMULATION) {
            drawSimulationTurn(canvas);
        } else {
            drawPageLayers(canvas);
        }
    }

    @Override
    public void computeScroll() {
        if (!mScroller.computeScrollOffset()) {
            return;
        }
        mTouchX = mScroller.getCurrX();
        mTouchY = mScroller.getCurrY();
        int range = mScroller.getFinalX() - mScroller.getStartX();
        if (mArcLift != 0 && range != 0) {
            float t = (mTouchX - mScroller.getStartX()) / range;
            mTouchY += mArcLift * (float) Math.sin(Math.PI * t);
        }
        if (mScroller.isFinished()) {
            finishTurn();
        } else {
            postInvalidateOnAnimation();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mCanTouch = mTouchListener == null || mTouchListener.onTouch();
        }
        if (!mCanTouch || !mIsPrepare || mPageLoader == null) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch ends any running animation
                abortAnimation();
                mDownX = x;
                mDownY = y;
                mLastX = x;
                mLastMoveDx = 0;
                mIsMove = false;
                mDragDecided = false;
                mDragTurning = false;
                mDragDirection = DIR_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsMove && (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop)) {
                    mIsMove = true;
                }
                // The direction is fixed by the first horizontal move
                if (mIsMove && !mDragDecided && Math.abs(x - mDownX) > mTouchSlop) {
                    mDragDecided = true;
                    mDragDirection = x < mDownX ? DIR_NEXT : DIR_PRE;
                    notifyTurn(mDragDirection);
                    mDragTurning = startTurn(mDragDirection, true);
                }
                trackMove(x);
                if (mDragTurning && mInTurn) {
                    mTouchX = mCornerX + (x - mDownX);
                    mTouchY = mCornerY + (y - mDownY);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                trackMove(x);
                if (!mIsMove) {
                    handleTap(x, y);
                } else if (mDragTurning) {
                    releaseDrag(x, false);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragTurning) {
                    releaseDrag(x, true);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void trackMove(float x) {
        float delta = x - mLastX;
        // Sub-pixel jitter does not count as a change of direction
        if (Math.abs(delta) >= 1f) {
            mLastMoveDx = delta;
        }
        mLastX = x;
    }

    private void handleTap(float x, float y) {
        CanvasRectClick click = findCanvasClick((int) x, (int) y);
        if (click != null) {
            click.onClick();
            return;
        }
        if (x < mViewWidth / 3f) {
            notifyTurn(DIR_PRE);
            startTurn(DIR_PRE, false);
        } else if (x > mViewWidth * 2f / 3f) {
            notifyTurn(DIR_NEXT);
            startTurn(DIR_NEXT, false);
        } else if (mTouchListener != null) {
            mTouchListener.center();
        }
    }

    private CanvasRectClick findCanvasClick(int x, int y) {
        // Later registrations are on top
        for (int i = mCanvasRects.size() - 1; i >= 0; i--) {
            CanvasRect canvasRect = mCanvasRects.get(i);
            if (canvasRect.getRect() != null && canvasRect.getRect().contains(x, y)) {
                return canvasRect.getListener();
            }
        }
        return null;
    }

    private void notifyTurn(int direction) {
        if (mTouchListener == null) {
            return;
        }
        if (direction == DIR_NEXT) {
            mTouchListener.nextPage();
        } else {
            mTouchListener.prePage();
        }
    }

    /**
     * Asks the loader to turn. The loader calls drawNextPage synchronously, so the direction is
     * set before the call.
     */
    private boolean startTurn(int direction, boolean byDrag) {
        // Without a catalog (not loaded yet, or closed) the loader cannot turn
        if (!mIsPrepare || mPageLoader == null || mPageLoader.getChapterCategory() == null) {
            return false;
        }
        abortAnimation();
        mPendingDirection = direction;
        mPendingByDrag = byDrag;
        try {
            return direction == DIR_NEXT ? mPageLoader.next() : mPageLoader.prev();
        } finally {
            mPendingDirection = DIR_NONE;
        }
    }

    /**
     * Finger let go during a drag turn. Ending with a move back toward the start (or on the
     * wrong side of it) cancels the turn.
     */
    private void releaseDrag(float x, boolean forceCancel) {
        mDragTurning = false;
        boolean cancel;
        if (mDragDirection == DIR_NEXT) {
            cancel = mLastMoveDx > 0 || x > mDownX;
        } else {
            cancel = mLastMoveDx < 0 || x < mDownX;
        }
        cancel = cancel || forceCancel;

        boolean animate = mInTurn && hasAnimation();
        if (cancel) {
            if (mTouchListener != null) {
                mTouchListener.cancel();
            }
            mPageLoader.pageCancel();
            if (animate) {
                startAnimation(true);
            } else {
                drawCurPage(false);
            }
        } else if (animate) {
            startAnimation(false);
        } else {
            invalidate();
        }
    }

    private boolean hasAnimation() {
        return mPageMode == PageMode.COVER || mPageMode == PageMode.SIMULATION;
    }

    /**
     * Moves the turn point to its end: back to the corner on cancel, off the page otherwise.
     */
    private void startAnimation(boolean cancel) {
        mIsCancel = cancel;
        int sign = mTurnDirection == DIR_NEXT ? -1 : 1;
        float targetX;
        float targetY;
        if (cancel) {
            targetX = mCornerX;
            targetY = mCornerY;
        } else if (mPageMode == PageMode.COVER) {
            targetX = mCornerX + sign * mViewWidth;
            targetY = mTouchY;
        } else {
            // The fold reaches the far edge when the corner is two widths away
            targetX = mCornerX + sign * 2 * mViewWidth;
            targetY = mCornerY;
        }
        if (mPageMode == PageMode.COVER) {
            mTouchX = mCornerX + clampCoverOffset(mTouchX - mCornerX);
        }
        int startX = Math.round(mTouchX);
        int startY = Math.round(mTouchY);
        int dx = Math.round(targetX) - startX;
        int dy = Math.round(targetY) - startY;
        if (dx == 0 && dy == 0) {
            finishTurn();
            return;
        }
        int duration = ANIM_DURATION * Math.max(Math.abs(dx), Math.abs(dy)) / Math.max(mViewWidth, 1);
        duration = Math.max(ANIM_MIN_DURATION, Math.min(ANIM_MAX_DURATION, duration));
        mScroller.startScroll(startX, startY, dx, dy, duration);
        invalidate();
    }

    /**
     * Ends the shown turn. After a cancel the restored page is painted again.
     */
    private void finishTurn() {
        if (!mInTurn) {
            return;
        }
        boolean cancel = mIsCancel;
        stopTurn();
        if (cancel) {
            drawCurPage(false);
        } else {
            invalidate();
        }
    }

    private void abortAnimation() {
        finishTurn();
    }

    /**
     * Drops the turn state without painting anything.
     */
    private void stopTurn() {
        mScroller.forceFinished(true);
        mInTurn = false;
        mIsCancel = false;
        mDragTurning = false;
        mArcLift = 0;
    }

    /**
     * Copies what is on screen (colour, background layer, content) into the previous bitmap.
     */
    private void snapshotCurrentPage() {
        mPrevBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(mPrevBitmap);
        drawPageLayers(canvas);
    }

    private void drawPageLayers(Canvas canvas) {
        canvas.drawColor(mBgColor);
        canvas.drawBitmap(mBgBitmap, 0, 0, null);
        canvas.drawBitmap(mCurBitmap, 0, 0, null);
    }

    private float clampCoverOffset(float offset) {
        if (mTurnDirection == DIR_NEXT) {
            return Math.max(-mViewWidth, Math.min(0, offset));
        }
        return Math.max(0, Math.min(mViewWidth, offset));
    }

    /**
     * 覆盖翻页: the old page slides off over the new one.
     */
    private void drawCoverTurn(Canvas canvas) {
        float offset = clampCoverOffset(mTouchX - mCornerX);
        drawPageLayers(canvas);

        // Shadow the sliding page casts at its trailing edge
        float edge = mTurnDirection == DIR_NEXT ? mViewWidth + offset : offset;
        float end = mTurnDirection == DIR_NEXT ? edge + mShadowWidth : edge - mShadowWidth;
        mShadowPaint.setShader(new LinearGradient(edge, 0, end, 0,
                SHADOW_COLOR, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawRect(Math.min(edge, end), 0, Math.max(edge, end), mViewHeight, mShadowPaint);

        canvas.save();
        canvas.translate(offset, 0);
        canvas.drawBitmap(mPrevBitmap, 0, 0, null);
        canvas.restore();
    }

    /**
     * 仿真翻页: the corner of the old page is lifted to the turn point. The fold is the
     * perpendicular bisector of corner and turn point; the corner side is folded over onto the
     * page, uncovering the new page.
     */
    private void drawSimulationTurn(Canvas canvas) {
        float cx = mCornerX;
        float cy = mCornerY;
        float px = mTouchX;
        float py = mTouchY;

        // Paper does not stretch: the corner stays within one page width of the spine corner
        float sx = cx > 0 ? 0 : mViewWidth;
        float sdx = px - sx;
        float sdy = py - cy;
        float sd = (float) Math.hypot(sdx, sdy);
        if (sd > mViewWidth) {
            px = sx + sdx * mViewWidth / sd;
            py = cy + sdy * mViewWidth / sd;
        }

        float dx = cx - px;
        float dy = cy - py;
        float dist = (float) Math.hypot(dx, dy);
        if (dist < 1f) {
            canvas.drawBitmap(mPrevBitmap, 0, 0, null);
            return;
        }
        // Unit normal of the fold, pointing to the corner
        float nx = dx / dist;
        float ny = dy / dist;
        float mx = (cx + px) / 2f;
        float my = (cy + py) / 2f;
        buildHalfPlane(mCornerSide, mx, my, nx, ny);
        buildHalfPlane(mTouchSide, mx, my, -nx, -ny);
        float shadow = Math.min(mShadowWidth, dist / 2f);

        // New page, with the shadow the flap casts along the fold
        drawPageLayers(canvas);
        canvas.save();
        canvas.clipPath(mCornerSide);
        mShadowPaint.setShader(new LinearGradient(mx, my, mx + nx * shadow, my + ny * shadow,
                SHADOW_COLOR, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawPaint(mShadowPaint);
        canvas.restore();

        // Part of the old page still lying flat
        canvas.save();
        canvas.clipPath(mTouchSide);
        canvas.drawBitmap(mPrevBitmap, 0, 0, null);
        canvas.restore();

        // The folded flap: the corner side of the old page mirrored across the fold
        float d2 = 2f * (mx * nx + my * ny);
        mFoldValues[0] = 1f - 2f * nx * nx;
        mFoldValues[1] = -2f * nx * ny;
        mFoldValues[2] = d2 * nx;
        mFoldValues[3] = -2f * nx * ny;
        mFoldValues[4] = 1f - 2f * ny * ny;
        mFoldValues[5] = d2 * ny;
        mFoldValues[6] = 0;
        mFoldValues[7] = 0;
        mFoldValues[8] = 1f;
        mFoldMatrix.setValues(mFoldValues);

        canvas.save();
        canvas.concat(mFoldMatrix);
        // Clips below are in page coordinates, i.e. mirrored on screen
        canvas.clipRect(0, 0, mViewWidth, mViewHeight);
        canvas.clipPath(mCornerSide);
        canvas.drawBitmap(mPrevBitmap, 0, 0, mFlapPaint);
        // Crease shading next to the fold
        mShadowPaint.setShader(new LinearGradient(mx, my, mx + nx * shadow, my + ny * shadow,
                CREASE_COLOR, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawPaint(mShadowPaint);
        canvas.restore();
    }

    /**
     * Fills path with a quad large enough to cover the page on the side of the fold line (through
     * mx, my) that the unit normal nx, ny points to.
     */
    private void buildHalfPlane(Path path, float mx, float my, float nx, float ny) {
        float len = (mViewWidth + mViewHeight) * 2f;
        // Direction along the fold
        float ux = -ny;
        float uy = nx;
        path.reset();
        path.moveTo(mx + ux * len, my + uy * len);
        path.lineTo(mx - ux * len, my - uy * len);
        path.lineTo(mx - ux * len + nx * len, my - uy * len + ny * len);
        path.lineTo(mx + ux * len + nx * len, my + uy * len + ny * len);
        path.close();
    }

    private Bitmap getScratchBitmap() {
        if (mScratchBitmap == null) {
            mScratchBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return mScratchBitmap;
    }

    public interface TouchListener {
        boolean onTouch();

        void center();

        void prePage();

        void nextPage();

        void cancel();
    }
}
