package com.nornevik.wp.view.widget.stickygridheader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid that shows a {@link StickyGridHeadersSimpleAdapter}'s groups under full-width headers, with
 * the header of the group at the top kept pinned there until the next group's header pushes it
 * away. Like a list, it can show header views of its own above the groups.
 * <p>
 * The item click listener gets positions of the adapter that was set, not grid positions; headers
 * and the empty cells that end a group's last row are not clickable. Rows use the column count
 * given to {@link #setNumColumns(int)}.
 */
public class StickyGridHeadersGridView extends GridView {

    private final List<View> mHeaderViews = new ArrayList<View>();
    // Set from the super constructor through setNumColumns, so it has no initializer.
    private int mNumColumns;
    private StickyGridHeadersSimpleAdapterWrapper mWrapper;
    private OnItemClickListener mOnItemClickListener;
    private boolean mStickyHeaderIsTranscluent;
    private View mStickyHeader;

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With true the items scrolling under the pinned header stay drawn there, showing through it
     * where it is transparent; with false they are cut off at its bottom.
     */
    public void setStickyHeaderIsTranscluent(boolean isTranscluent) {
        mStickyHeaderIsTranscluent = isTranscluent;
        invalidate();
    }

    /**
     * Shows the view in a row of its own above the groups; adding a view already shown does
     * nothing.
     */
    public void addHeaderView(View view) {
        if (!mHeaderViews.contains(view)) {
            mHeaderViews.add(view);
            if (mWrapper != null) {
                mWrapper.onListHeadersChanged();
            }
        }
    }

    public void removeHeaderView(View view) {
        if (mHeaderViews.remove(view) && mWrapper != null) {
            mWrapper.onListHeadersChanged();
        }
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        mNumColumns = Math.max(1, numColumns);
        if (mWrapper != null) {
            mWrapper.setNumColumns(mNumColumns);
        }
    }

    /**
     * @param adapter a {@link StickyGridHeadersSimpleAdapter}
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        mWrapper = adapter == null ? null
                : new StickyGridHeadersSimpleAdapterWrapper((StickyGridHeadersSimpleAdapter) adapter, mHeaderViews, mNumColumns);
        mStickyHeader = null;
        super.setAdapter(mWrapper);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int adapterPosition = mWrapper.translatePosition(position);
                if (adapterPosition >= 0) {
                    mOnItemClickListener.onItemClick(parent, view, adapterPosition, id);
                }
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int group = getPinnedGroup();
        if (group < 0) {
            super.dispatchDraw(canvas);
            return;
        }
        int first = getFirstVisiblePosition();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mStickyHeader = mWrapper.getHeaderView(group, mStickyHeader, this);
        mStickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = mStickyHeader.getMeasuredHeight();
        mStickyHeader.layout(0, 0, width, height);

        // The next group's header pushes the pinned one up as it reaches it.
        int top = getPaddingTop();
        int next = mWrapper.getHeaderPosition(group + 1);
        if (next >= 0 && next <= getLastVisiblePosition()) {
            int nextTop = getChildAt(next - first).getTop();
            if (nextTop < top + height) {
                top = nextTop - height;
            }
        }

        if (mStickyHeaderIsTranscluent) {
            super.dispatchDraw(canvas);
        } else {
            int save = canvas.save();
            canvas.clipRect(0, top + height, getWidth(), getHeight());
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }
        int save = canvas.save();
        canvas.translate(getPaddingLeft(), top);
        canvas.clipRect(0, 0, width, height);
        mStickyHeader.draw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * The group whose header is pinned: the one at the top, unless its own header row is fully in
     * view there or the top shows the grid's own header views (-1).
     */
    private int getPinnedGroup() {
        if (mWrapper == null || getChildCount() == 0) {
            return -1;
        }
        int first = getFirstVisiblePosition();
        int group = mWrapper.getGroup(first);
        if (group >= 0 && mWrapper.getHeaderPosition(group) == first && getChildAt(0).getTop() >= getPaddingTop()) {
            return -1;
        }
        return group;
    }
}
