package com.nornevik.wp.view.widget.stickygridheader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.List;

/**
 * An adapter whose items fall into groups, each shown under a header in a
 * {@link StickyGridHeadersGridView}. Items of one group sit next to each other; a group is the run
 * of items with the same {@link #getStringHeaderId(int)}.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

    long getHeaderId(int position);

    /**
     * The group key of the item; neighbouring items with equal keys share one header.
     */
    String getStringHeaderId(int position);

    /**
     * The header of the group that holds the item at position.
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);

    /**
     * The groups already worked out for the current data, so the grid need not read every item's
     * key again; null (the default) has the grid work them out from {@link #getStringHeaderId(int)}.
     */
    default List<StickyGridHeadersSimpleAdapterWrapper.HeaderData> getHeaderData() {
        return null;
    }
}
