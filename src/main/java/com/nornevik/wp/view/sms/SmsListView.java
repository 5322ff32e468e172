package com.nornevik.wp.view.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A list that loads more rows when pulled up at its end: a pull of {@link #PULL_DISTANCE_DP} past
 * the last row calls {@link SmsListViewListener#onLoadMore()} once and shows the footer view until
 * {@link #stopLoadMore()}. The footer is a view of the screen's layout, not a row of the list.
 */
public class SmsListView extends ListView {

    /** How far to pull past the end, in dp. */
    static final int PULL_DISTANCE_DP = 50;

    public interface SmsListViewListener {
        void onLoadMore();
    }

    private SmsListViewListener mListener;
    private View mFooterView;
    private boolean mEnablePullLoad;
    private boolean mPullLoading;
    private float mPulledUp;
    private float mLastY = -1;
    /** The pull distance in pixels. */
    protected final float mPullDistance;

    public SmsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPullDistance = PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The view shown while more rows load; it is hidden otherwise.
     */
    public void setFooterView(LinearLayout footerView) {
        mFooterView = footerView;
        mFooterView.setVisibility(mPullLoading ? View.VISIBLE : View.GONE);
    }

    public void setSmsListViewListener(SmsListViewListener listener) {
        mListener = listener;
    }

    /**
     * Turns loading by a pull at the end on or off; a load already running goes on.
     */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
    }

    /**
     * Ends the load: hides the footer, and the next pull loads again.
     */
    public void stopLoadMore() {
        mPullLoading = false;
        if (mFooterView != null) {
            mFooterView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastY == -1) {
                    mLastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                onPull(deltaY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                resetPull();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A finger move while touching; deltaY is below 0 for an upward move.
     */
    protected void onPull(float deltaY) {
        if (!mEnablePullLoad || mPullLoading || canScrollVertically(1)) {
            mPulledUp = 0;
            return;
        }
        mPulledUp = Math.max(0, mPulledUp - deltaY);
        if (mPulledUp >= mPullDistance) {
            mPulledUp = 0;
            mPullLoading = true;
            if (mFooterView != null) {
                mFooterView.setVisibility(View.VISIBLE);
            }
            if (mListener != null) {
                mListener.onLoadMore();
            }
        }
    }

    /**
     * The finger is lifted: a pull not yet far enough is dropped.
     */
    protected void resetPull() {
        mPulledUp = 0;
    }
}
