package com.nornevik.wp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that can do without scrolling of its own: without a scroll bar it is as high as all its
 * rows, for use inside a scrolling parent.
 */
public class KbGridView extends GridView {

    private boolean mHasScrollBar = true;

    public KbGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * false makes the grid measure all its rows and leaves the scrolling to its parent.
     */
    public void setHasScrollBar(boolean hasScrollBar) {
        mHasScrollBar = hasScrollBar;
        setVerticalScrollBarEnabled(hasScrollBar);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!mHasScrollBar) {
            // At most the largest size a measure spec holds: the grid takes the height of all rows.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
