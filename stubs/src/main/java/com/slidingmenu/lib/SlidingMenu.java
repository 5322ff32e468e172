// Stand-in for the SlidingMenu library (com.slidingmenu.lib), which no registry serves: a menu
// view behind the content that the content slides off to show. Only what the app calls.
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds two views: the menu behind and the content above. Opening the menu slides the content to
 * the right until only the behind offset of it is left on screen. The content is dragged open from
 * its left margin, and dragged or tapped closed while the menu shows.
 * <p>
 * The activity that hosts it gives it its views with {@link #setContent(View)} and
 * {@link #setMenu(View)}.
 */
public class SlidingMenu extends FrameLayout {

    /**
     * Touch mode of the content: a drag opens the menu only when it starts in the left margin.
     */
    public static final int TOUCHMODE_MARGIN = 0;

    /** Width of the left margin that starts an opening drag, in dp. */
    private static final int MARGIN_DP = 48;

    private static final int ANIMATION_MS = 250;

    /**
     * Draws the menu in a changed way while it opens, e.g. scaled.
     */
    public interface CanvasTransformer {
        /**
         * @param percentOpen 0 when closed, 1 when fully open
         */
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    /**
     * Told on every move of the content.
     */
    public interface OnScrolledListener {
        /**
         * @param position always 0, the menu
         * @param positionOffset how far the menu is open, 0 to 1
         * @param positionOffsetPixels how far the content has moved, in pixels
         */
        void onScroll(int position, float positionOffset, int positionOffsetPixels);
    }

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private View mMenu;

    private int mBehindOffset;
    private float mBehindScrollScale;
    private float mFadeDegree;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private CanvasTransformer mTransformer;
    private OnOpenedListener mOpenedListener;
    private OnClosedListener mClosedListener;
    private OnScrolledListener mScrolledListener;

    /** How far the content is moved to the right, 0 (closed) to the menu width (open). */
    private float mOffset;
    private ValueAnimator mAnimator;

    private final int mTouchSlop;
    private final int mMarginWidth;
    private float mDownX;
    private float mDownY;
    private float mDownOffset;
    private boolean mDragging;
    private boolean mTracking;
    private VelocityTracker mVelocityTracker;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBehind.setVisibility(View.INVISIBLE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMarginWidth = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    /**
     * Sets the view that the menu slides off.
     */
    public void setContent(View content) {
        mAbove.removeAllViews();
        mAbove.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the menu view behind the content.
     */
    public void setMenu(View menu) {
        mMenu = menu;
        mBehind.removeAllViews();
        mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getMenu() {
        return mMenu;
    }

    /**
     * The part of the content, in pixels, that stays on screen while the menu is open.
     */
    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
        lp.rightMargin = offset;
        mBehind.setLayoutParams(lp);
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset(getResources().getDimensionPixelSize(resId));
    }

    /**
     * How much the menu moves along with the content: 0 keeps it still, 1 moves it as far.
     */
    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
        applyOffset();
    }

    /**
     * How dark the menu is while closed: 0 not darkened, 1 black; it lightens as it opens.
     */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    /**
     * The shadow drawn along the content's left edge while the menu shows.
     */
    public void setShadowDrawable(int resId) {
        mShadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        mTransformer = transformer;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }

    public void setOnScrollListener(OnScrolledListener listener) {
        mScrolledListener = listener;
    }

    /**
     * True while the menu is open or opening: the content is moved past half the menu width.
     */
    public boolean isMenuShowing() {
        return mOffset > 0 && mOffset * 2 >= getMenuWidth();
    }

    public void showMenu() {
        animateTo(getMenuWidth());
    }

    public void showContent() {
        animateTo(0);
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    private int getMenuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private float getPercentOpen() {
        int width = getMenuWidth();
        return width == 0 ? 0 : mOffset / width;
    }

    private void animateTo(final float target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (getWidth() == 0) {
            // Not laid out yet: there is nothing to animate, and the open state follows the layout.
            post(new Runnable() {
                @Override
                public void run() {
                    animateTo(target == 0 ? 0 : getMenuWidth());
                }
            });
            return;
        }
        if (mOffset == target) {
            notifyEnd();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        mAnimator.setDuration(ANIMATION_MS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) {
                    mAnimator = null;
                    notifyEnd();
                }
            }
        });
        mAnimator.start();
    }

    private void notifyEnd() {
        if (mOffset == 0) {
            if (mClosedListener != null) {
                mClosedListener.onClosed();
            }
        } else if (mOpenedListener != null) {
            mOpenedListener.onOpened();
        }
    }

    private void setOffset(float offset) {
        mOffset = Math.max(0, Math.min(offset, getMenuWidth()));
        applyOffset();
        if (mScrolledListener != null) {
            mScrolledListener.onScroll(0, getPercentOpen(), (int) mOffset);
        }
    }

    private void applyOffset() {
        mAbove.setTranslationX(mOffset);
        mBehind.setTranslationX((mOffset - getMenuWidth()) * mBehindScrollScale);
        mBehind.setVisibility(mOffset > 0 ? View.VISIBLE : View.INVISIBLE);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // An open menu stays fully open at the new width.
        if (mOffset > 0 && mAnimator == null) {
            mOffset = getMenuWidth();
        }
        applyOffset();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child != mBehind) {
            return super.drawChild(canvas, child, drawingTime);
        }
        float percentOpen = getPercentOpen();
        int save = canvas.save();
        if (mTransformer != null) {
            mTransformer.transformCanvas(canvas, percentOpen);
        }
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(save);
        if (mFadeDegree > 0 && percentOpen < 1) {
            int alpha = (int) (mFadeDegree * 255 * (1 - percentOpen));
            canvas.save();
            canvas.clipRect(0, 0, mOffset, getHeight());
            canvas.drawColor(Color.argb(alpha, 0, 0, 0));
            canvas.restore();
        }
        return result;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mShadowDrawable != null && mShadowWidth > 0 && mOffset > 0) {
            int left = (int) mOffset - mShadowWidth;
            mShadowDrawable.setBounds(left, 0, (int) mOffset, getHeight());
            mShadowDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownOffset = mOffset;
                mDragging = false;
                // Closed: only the left margin starts a drag. Open: the content part left on
                // screen is taken at once, so that a tap on it closes the menu.
                if (mOffset > 0) {
                    mTracking = mDownX >= mOffset;
                    return mTracking;
                }
                mTracking = mTouchModeAbove == TOUCHMODE_MARGIN && mDownX <= mMarginWidth;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && isHorizontalDrag(ev)) {
                    startDrag(ev);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTracking) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && isHorizontalDrag(ev)) {
                    startDrag(ev);
                }
                if (mDragging) {
                    setOffset(mDownOffset + ev.getX() - mDownX);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    int minFling = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
                    boolean open = Math.abs(velocity) > minFling ? velocity > 0 : isMenuShowing();
                    animateTo(open ? getMenuWidth() : 0);
                } else {
                    // A tap on the content part left on screen closes the menu.
                    showContent();
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    animateTo(isMenuShowing() ? getMenuWidth() : 0);
                }
                endTouch();
                return true;
            default:
                return true;
        }
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        return dx > mTouchSlop && dx > dy;
    }

    /**
     * The drag moves the content from where it is now, so that it does not jump by the slop.
     */
    private void startDrag(MotionEvent ev) {
        mDragging = true;
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mDownX = ev.getX();
        mDownOffset = mOffset;
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void endTouch() {
        mTracking = false;
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
