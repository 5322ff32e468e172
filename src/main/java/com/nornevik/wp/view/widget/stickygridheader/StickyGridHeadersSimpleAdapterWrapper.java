package com.nornevik.wp.view.widget.stickygridheader;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter a {@link StickyGridHeadersGridView} really shows: the grid's own header views, then
 * each group of the wrapped adapter as a header row followed by the group's items. Every header
 * takes a whole row, and a group's last row is filled up with empty cells, so each group starts on
 * a new row. Positions in this adapter are grid positions; {@link #translatePosition(int)} turns
 * them back into positions of the wrapped adapter.
 */
public class StickyGridHeadersSimpleAdapterWrapper extends BaseAdapter {

    private static final int KIND_LIST_HEADER = 0;
    private static final int KIND_HEADER = 1;
    private static final int KIND_ITEM = 2;
    private static final int KIND_FILLER = 3;

    /**
     * One group: the position of its first item in the wrapped adapter and its number of items.
     */
    public static class HeaderData {
        private final int mRefPosition;
        private int mCount;

        public HeaderData(int refPosition) {
            mRefPosition = refPosition;
        }

        public void incrementCount() {
            mCount++;
        }

        public int getRefPosition() {
            return mRefPosition;
        }

        public int getCount() {
            return mCount;
        }
    }

    private final StickyGridHeadersSimpleAdapter mDelegate;
    private final List<View> mListHeaders;
    private final Map<View, HeaderCell> mListHeaderCells = new HashMap<View, HeaderCell>();
    private int mNumColumns;
    private List<HeaderData> mHeaders = new ArrayList<HeaderData>();
    private int mObservers;

    // Per grid position: its kind, the wrapped position (items) or header view index (grid
    // headers), and its group (-1 for the grid's own header rows).
    private int[] mKinds = new int[0];
    private int[] mRefs = new int[0];
    private int[] mGroups = new int[0];
    // Grid position of each group's header.
    private int[] mHeaderPositions = new int[0];

    private final DataSetObserver mDelegateObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            rebuild();
            notifyDataSetInvalidated();
        }
    };

    /**
     * @param listHeaders the grid's own header views, shown first; kept by reference, so call
     *            {@link #onListHeadersChanged()} after changing the list
     */
    public StickyGridHeadersSimpleAdapterWrapper(StickyGridHeadersSimpleAdapter delegate, List<View> listHeaders,
            int numColumns) {
        mDelegate = delegate;
        mListHeaders = listHeaders;
        mNumColumns = numColumns;
        rebuild();
    }

    /**
     * Works the groups out from the item keys: a new group starts wherever the key differs from the
     * previous item's.
     */
    static List<HeaderData> generateHeaderList(StickyGridHeadersSimpleAdapter adapter) {
        List<HeaderData> headers = new ArrayList<HeaderData>();
        HeaderData current = null;
        String currentId = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            String id = adapter.getStringHeaderId(i);
            if (current == null || !(id == null ? currentId == null : id.equals(currentId))) {
                current = new HeaderData(i);
                currentId = id;
                headers.add(current);
            }
            current.incrementCount();
        }
        return headers;
    }

    public void setNumColumns(int numColumns) {
        if (mNumColumns != numColumns) {
            mNumColumns = numColumns;
            rebuild();
            notifyDataSetChanged();
        }
    }

    public void onListHeadersChanged() {
        rebuild();
        notifyDataSetChanged();
    }

    private void rebuild() {
        List<HeaderData> headers = mDelegate.getHeaderData();
        mHeaders = headers != null ? headers : generateHeaderList(mDelegate);
        int columns = mNumColumns;
        int count = mListHeaders.size() * columns;
        for (HeaderData header : mHeaders) {
            count += columns + (header.getCount() + columns - 1) / columns * columns;
        }
        mKinds = new int[count];
        mRefs = new int[count];
        mGroups = new int[count];
        mHeaderPositions = new int[mHeaders.size()];
        int position = 0;
        for (int i = 0; i < mListHeaders.size(); i++) {
            position = fillRow(position, KIND_LIST_HEADER, i, -1);
        }
        for (int group = 0; group < mHeaders.size(); group++) {
            HeaderData header = mHeaders.get(group);
            mHeaderPositions[group] = position;
            position = fillRow(position, KIND_HEADER, header.getRefPosition(), group);
            for (int i = 0; i < header.getCount(); i++) {
                mKinds[position] = KIND_ITEM;
                mRefs[position] = header.getRefPosition() + i;
                mGroups[position] = group;
                position++;
            }
            while (position % columns != 0) {
                mKinds[position] = KIND_FILLER;
                mGroups[position] = group;
                position++;
            }
        }
    }

    /**
     * A cell of the given kind followed by empty cells up to the end of the row.
     */
    private int fillRow(int position, int kind, int ref, int group) {
        mKinds[position] = kind;
        mRefs[position] = ref;
        mGroups[position] = group;
        for (int i = 1; i < mNumColumns; i++) {
            mKinds[position + i] = KIND_FILLER;
            mGroups[position + i] = group;
        }
        return position + mNumColumns;
    }

    /**
     * The wrapped adapter's position for a grid position, or -1 where the grid shows a header or an
     * empty cell.
     */
    public int translatePosition(int position) {
        return mKinds[position] == KIND_ITEM ? mRefs[position] : -1;
    }

    /**
     * The group shown at a grid position, or -1 in the rows of the grid's own header views.
     */
    public int getGroup(int position) {
        return mGroups[position];
    }

    /**
     * The grid position of a group's header, or -1 past the last group.
     */
    public int getHeaderPosition(int group) {
        return group < mHeaderPositions.length ? mHeaderPositions[group] : -1;
    }

    /**
     * The header view of a group, made by the wrapped adapter.
     */
    public View getHeaderView(int group, View convertView, ViewGroup parent) {
        return mDelegate.getHeaderView(mHeaders.get(group).getRefPosition(), convertView, parent);
    }

    @Override
    public int getCount() {
        return mKinds.length;
    }

    @Override
    public Object getItem(int position) {
        return mKinds[position] == KIND_ITEM ? mDelegate.getItem(mRefs[position]) : null;
    }

    @Override
    public long getItemId(int position) {
        // The grid asks for the id of the position it is told to select, also past the end.
        return position < mKinds.length && mKinds[position] == KIND_ITEM ? mDelegate.getItemId(mRefs[position]) : -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return mKinds[position] == KIND_ITEM && mDelegate.isEnabled(mRefs[position]);
    }

    @Override
    public int getViewTypeCount() {
        return mDelegate.getViewTypeCount() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        switch (mKinds[position]) {
            case KIND_ITEM:
                return mDelegate.getItemViewType(mRefs[position]);
            case KIND_HEADER:
                return mDelegate.getViewTypeCount();
            case KIND_FILLER:
                return mDelegate.getViewTypeCount() + 1;
            default:
                // The grid's own header views are single views; they are never recycled.
                return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (mKinds[position]) {
            case KIND_ITEM:
                return mDelegate.getView(mRefs[position], convertView, parent);
            case KIND_HEADER: {
                HeaderCell cell = convertView != null ? (HeaderCell) convertView : new HeaderCell(parent.getContext(), parent);
                View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
                cell.setHeader(mDelegate.getHeaderView(mRefs[position], old, cell));
                return cell;
            }
            case KIND_LIST_HEADER: {
                View header = mListHeaders.get(mRefs[position]);
                HeaderCell cell = mListHeaderCells.get(header);
                if (cell == null) {
                    cell = new HeaderCell(parent.getContext(), parent);
                    cell.setHeader(header);
                    mListHeaderCells.put(header, cell);
                }
                return cell;
            }
            default: {
                FillerView filler = convertView != null ? (FillerView) convertView : new FillerView(parent.getContext());
                filler.mColumn = position % mNumColumns;
                // Its height follows the first cell of its row, which may be another one now.
                filler.requestLayout();
                return filler;
            }
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * The wrapped adapter is watched only while the grid watches this one.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        if (mObservers++ == 0) {
            mDelegate.registerDataSetObserver(mDelegateObserver);
            rebuild();
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        if (--mObservers == 0) {
            mDelegate.unregisterDataSetObserver(mDelegateObserver);
        }
    }

    /**
     * Holds a header in the first cell of its row and measures it across the whole grid; the grid
     * lays a cell out at its measured width, so the header covers the row's empty cells.
     */
    static class HeaderCell extends FrameLayout {
        private final ViewGroup mGrid;

        HeaderCell(Context context, ViewGroup grid) {
            super(context);
            mGrid = grid;
        }

        void setHeader(View header) {
            if (getChildCount() > 0 && getChildAt(0) == header) {
                return;
            }
            removeAllViews();
            if (header.getParent() != null) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            addView(header);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = mGrid.getWidth() - mGrid.getPaddingLeft() - mGrid.getPaddingRight();
            if (width <= 0) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * An empty cell as high as the first cell of its row, so that the grid, which places the next
     * row below a row's last cell, keeps the rows apart.
     */
    static class FillerView extends View {
        int mColumn;

        FillerView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = 0;
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                int first = parent.indexOfChild(this) - mColumn;
                if (first >= 0) {
                    height = parent.getChildAt(first).getMeasuredHeight();
                }
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }
}
