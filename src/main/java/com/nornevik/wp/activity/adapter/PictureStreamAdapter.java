package com.nornevik.wp.activity.adapter;

import android.content.Context;
import android.database.Cursor;

import com.nornevik.wp.view.widget.stickygridheader.StickyGridHeadersCursorAdapter;
import com.nornevik.wp.view.widget.stickygridheader.StickyGridHeadersSimpleAdapterWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo stream grid's adapter: the sticky-header cursor adapter, with the stream's date groups
 * handed in by the loader (worked out off the UI thread) and its items read as {@link FileInfo}.
 */
public class PictureStreamAdapter extends StickyGridHeadersCursorAdapter {

    private ArrayList<StickyGridHeadersSimpleAdapterWrapper.HeaderData> mHeaderData;

    public PictureStreamAdapter(Context context, int width, int headerResId, int itemResId, int columnWidth) {
        super(context, width, headerResId, itemResId, columnWidth);
    }

    /**
     * The groups of the cursor passed next to {@link #changeCursor(Cursor)}; the grid reads them
     * when that change reaches it, so set them first.
     */
    public void setHeaderData(ArrayList<StickyGridHeadersSimpleAdapterWrapper.HeaderData> headerData) {
        mHeaderData = headerData;
    }

    @Override
    public List<StickyGridHeadersSimpleAdapterWrapper.HeaderData> getHeaderData() {
        return mHeaderData;
    }

    /**
     * The row at position as a new FileInfo; a default one when there is no cursor.
     */
    @Override
    public FileInfo getItem(int position) {
        FileInfo sFileInfo = new FileInfo();
        Cursor sCursor = (Cursor) super.getItem(position);
        if (sCursor != null) {
            sFileInfo = sFileInfo.conversionsToFileInfo(sCursor);
        }
        return sFileInfo;
    }

    /**
     * The base reads the cursor through getItem, which gives a FileInfo here.
     */
    @Override
    public FileInfo getFileItem(int position) {
        return getItem(position);
    }
}
