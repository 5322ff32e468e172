package com.nornevik.wp.view.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.samsung.multidevicecloud.R;

/**
 * The chat list: loads more at its end like {@link SmsListView}, and also refreshes when pulled down
 * at its top. That pull calls {@link SmsChatterListViewListener#onRefresh()} once and shows a
 * progress header above the first row until {@link #stopRefresh()}. The header is row 0 of the list.
 */
public class SmsChatterListView extends SmsListView {

    public interface SmsChatterListViewListener extends SmsListViewListener {
        void onRefresh();
    }

    private SmsChatterListViewListener mListener;
    private final View mHeaderContent;
    private boolean mEnablePullRefresh;
    private boolean mPullRefreshing;
    private float mPulledDown;

    public SmsChatterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View header = LayoutInflater.from(context).inflate(R.layout.kb_sms_chatter_listview_header, this, false);
        mHeaderContent = header.findViewById(R.id.kb_sms_chatter_listview_header_content);
        mHeaderContent.setVisibility(View.GONE);
        addHeaderView(header, null, false);
    }

    public void setXListViewListener(SmsChatterListViewListener listener) {
        mListener = listener;
        setSmsListViewListener(listener);
    }

    /**
     * Turns refreshing by a pull at the top on or off; a refresh already running goes on.
     */
    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
    }

    /**
     * Ends the refresh: hides the header, and the next pull refreshes again.
     */
    public void stopRefresh() {
        mPullRefreshing = false;
        mHeaderContent.setVisibility(View.GONE);
    }

    @Override
    protected void onPull(float deltaY) {
        super.onPull(deltaY);
        if (!mEnablePullRefresh || mPullRefreshing || canScrollVertically(-1)) {
            mPulledDown = 0;
            return;
        }
        mPulledDown = Math.max(0, mPulledDown + deltaY);
        if (mPulledDown >= mPullDistance) {
            mPulledDown = 0;
            mPullRefreshing = true;
            mHeaderContent.setVisibility(View.VISIBLE);
            if (mListener != null) {
                mListener.onRefresh();
            }
        }
    }

    @Override
    protected void resetPull() {
        super.resetPull();
        mPulledDown = 0;
    }
}
