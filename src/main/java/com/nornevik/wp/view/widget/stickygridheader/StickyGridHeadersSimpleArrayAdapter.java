/*
 * Feeds a sticky-header picture grid from an in-memory list of FileInfo objects and tracks a
 * multi-select edit mode over it. getView inflates or recycles a cell, shows the checkbox only in
 * edit mode, and checks it when the item's dbId is in the selection map. The header methods read
 * the item's displayTime, and getHeaderView formats it into the header text. addSelectionItem,
 * getView and the save/restore pair all use the selection map, which is keyed by dbId, so
 * selection follows the item rather than its position. setScreenRotateEditMode reapplies a
 * restored mode without clearing the selection.
 */
package com.nornevik.wp.view.widget.stickygridheader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.samsung.multidevicecloud.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A very simple implementation of a {@link StickyGridHeadersSimpleAdapter}, which is backed by a {@link List} of
 * {@link FileInfo} objects. By overriding {@link #getHeaderView(int, android.view.View, android.view.ViewGroup)},
 * {@link #getHeaderId(int)}, {@link #getItem(int)}, {@link #getItemId(int)}, one can easily change the result of the
 * getView methods.
 *
 * 对于cursor请类似的类，可以参考这个类。
 * 图片Adapter
 */
public class StickyGridHeadersSimpleArrayAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    private static final String TAG = "StickyGridHeadersSimpleArrayAdapter";
    private static final String KEY_IS_EDITMODE = "is_editmode";
    private static final String KEY_SELECTED_ITEMS = "selecteditems";
    /**
     * The caller's list itself, not a copy; getCount and getItem index into it directly, and
     * changes to it show in the grid after notifyDataSetChanged.
     */
    private List<FileInfo> mItems;
    private LayoutInflater mInflater;
    private int mHeaderResId;
    private int mItemResId;
    /**
     * Cell side used for both width and height in getView, applied as given with no dip
     * conversion.
     */
    private int mColumnWidth;
    private Context mContext;
    private FileIconHelper mFileIconHelper;
    private boolean mIsEditMode; // 如果为true，表示可以进行多选编辑状态
    // 记录所有选中的ItemID
    private HashMap<Long, FileInfo> mSelectionFiles = new HashMap<Long, FileInfo>();

    /**
     * Only checked for null in getView; while it is unset, cells keep the inflated layout's size.
     */
    private Activity mActivity;

    /**
     * @param context
     * @param mPictures
     * @param width
     * @param headerResId
     * @param itemResId
     * @param columnWidth
     */
    public StickyGridHeadersSimpleArrayAdapter(Context context, ArrayList<FileInfo> mPictures, int width, int headerResId, int itemResId, int columnWidth) {
        init(context, mPictures, width, headerResId, itemResId, columnWidth);
    }

    // 屏幕旋转
    public HashMap<Long, FileInfo> getSelectionMap() {
        return mSelectionFiles;
    }

    // 屏幕旋转
    public void setSelectionMap(HashMap<Long, FileInfo> mSelectionFiles) {
        // Swaps in the given map by reference, for example the one read back from a Bundle.
        this.mSelectionFiles = mSelectionFiles;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Tells the grid not to assume every position is enabled, so it asks isEnabled per
        // position; BaseAdapter's default isEnabled still returns true.
        return false;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public long getHeaderId(int position) {
        // Every position reports header id 0; positions differ only through getStringHeaderId.
        return 0;
    }

    @Override
    public String getStringHeaderId(int position) {
        // getItem returns null for a valid index only if the list holds a null entry, so the
        // empty-string fallback covers only that case.
        FileInfo sFileInfo = this.getItem(position);
        return sFileInfo != null ? sFileInfo.displayTime : "";
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // 第一个IteM数据
        FileInfo sFileInfo = this.getItem(position);
        if (sFileInfo == null) {
            return null;
        }

        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mHeaderResId, parent, false);
            holder = new HeaderViewHolder();
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // 将显示时间转换成分组标题
        boolean isYestoday = true;
        // isToday starts true, so only the first branch runs. The header shows displayTime passed
        // through Common.formatStringDate, except when displayTime equals sOldDisplayTime, where
        // the fixed today label is used instead.
        boolean isToday = true;
        String sOldDisplayTime = "";
        String date;
        if (isToday) {
            String value = sFileInfo.displayTime;
            if (sOldDisplayTime.equals(value)) {
                date = "今天";
            } else {
                date = Common.formatStringDate(value);
                if (!"今天".equals(date)) {
                }
            }
        } else if (isYestoday) {
            String value = sFileInfo.displayTime;
            if (sOldDisplayTime.equals(value)) {
                date = "昨天";
            } else {
                date = Common.formatStringDate(value);
                if (!"昨天".equals(date)) {
                }
            }
        } else {
            date = sFileInfo.displayTime;
        }

        // 设置文件分组
        holder.textView.setText(date);

        return convertView;
    }

    @Override
    public FileInfo getItem(int position) {
        // List.get throws IndexOutOfBoundsException for any position outside 0 to getCount() minus
        // 1.
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids shift when items move; selection uses dbId
        // instead, which does not shift.
        return position;
    }

    // 屏幕旋转
    public boolean onRestoreInstanceState(Bundle savedInstanceState) {
        // Replaces both mode and selection map from the Bundle without redrawing; the map is the
        // object onSaveInstanceState stored under the same key.
        mIsEditMode = (savedInstanceState.getBoolean(KEY_IS_EDITMODE));
        this.setSelectionMap(((HashMap<Long, FileInfo>) savedInstanceState.getSerializable(KEY_SELECTED_ITEMS)));
        return savedInstanceState.getBoolean(KEY_IS_EDITMODE);
    }

    // 屏幕旋转
    public void onSaveInstanceState(Bundle outState) {
        Log.debug(TAG, "onsave=" + isEditMode());
        Log.debug(TAG, "onsave=" + this.getSelectionMap().size());
        outState.putBoolean(KEY_IS_EDITMODE, isEditMode());
        // The live map object is stored, so its FileInfo values are serialized with it; FileInfo
        // implements Serializable to allow that.
        outState.putSerializable(KEY_SELECTED_ITEMS, this.getSelectionMap());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item is read by position on every call, so a recycled cell is fully rebound below.
        LoadIconFileInfo fileInfo = mItems.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mItemResId, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.icon1);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            if (mActivity != null) {
                // Square cell, for example 120 gives 120 by 120 pixels. It is set only when the
                // cell is first inflated, and a recycled cell keeps these params.
                convertView.setLayoutParams(new AbsListView.LayoutParams(mColumnWidth, mColumnWidth));
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Visibility and checked state are reset on every bind because a recycled cell still shows
        // the previous item's state.
        if (mIsEditMode) {
            UiUtilities.setVisibilitySafe(holder.checkBox, View.VISIBLE);
        } else {
            UiUtilities.setVisibilitySafe(holder.checkBox, View.GONE);
        }

        if (mSelectionFiles.containsKey(fileInfo.dbId)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        mFileIconHelper.setIcon(fileInfo, holder.imageView, null);

        return convertView;
    }

    private void init(Context context, List<FileInfo> items, int width, int headerResId, int itemResId, int columnWidth) {
        mItems = items;
        mHeaderResId = headerResId;
        mItemResId = itemResId;
        mColumnWidth = columnWidth;
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mFileIconHelper = FileIconHelper.getInstance();
    }

    public void setEditMode(boolean editMode) {
        // No-op when the mode is unchanged; a real switch in either direction clears the selection
        // and redraws the grid.
        if (mIsEditMode != editMode) {
            mSelectionFiles.clear();
            mIsEditMode = editMode;
            this.notifyDataSetChanged();
        }
    }

    // 屏幕旋转
    public void setScreenRotateEditMode(boolean editMode) {
        // Keeps mSelectionFiles, so a selection restored after rotation is not lost when the mode
        // is reapplied.
        if (mIsEditMode != editMode) {
            mIsEditMode = editMode;
            this.notifyDataSetChanged();
        }
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    public ArrayList<String> getSelectedFiles() {
        ArrayList<String> slist = new ArrayList<String>();
        // One path per selected dbId, in HashMap order rather than list order.
        Iterator<FileInfo> iterator = mSelectionFiles.values().iterator();
        while (iterator.hasNext()) {
            slist.add(iterator.next().filePath);
        }
        return slist;
    }

    public void addSelectionItem(int pos, View itemView) {
        if (itemView == null || itemView.getTag() == null) {
            return;
        }
        final ViewHolder sViewHolder = (ViewHolder) itemView.getTag();
        FileInfo sFileInfo = this.getItem(pos);
        if (sFileInfo == null) {
            return;
        }
        // Toggles by dbId and updates only the passed view's checkbox without a redraw, so
        // itemView must be the cell currently bound to pos; two items with the same dbId toggle
        // together.
        if (mSelectionFiles.containsKey(sFileInfo.dbId)) {
            mSelectionFiles.remove(sFileInfo.dbId);
            sViewHolder.checkBox.setChecked(false);
        } else {
            sViewHolder.checkBox.setChecked(true);
            mSelectionFiles.put(sFileInfo.dbId, sFileInfo);
        }
    }

    public void clearSelection() {
        // Does not redraw; visible checkboxes stay checked until the grid rebinds them, for
        // example after notifyDataSetChanged.
        mSelectionFiles.clear();
    }

    public int getSelectedCount() {
        int sflag = mSelectionFiles.size();
        return sflag;
    }

    protected class HeaderViewHolder {
        public TextView textView;
    }

    protected class ViewHolder {
        public ImageView imageView;
        public CheckBox checkBox;
    }

    /**
     * Serializable so the selection map can be put into a Bundle; every instance gets type 3 from
     * this constructor.
     */
    public static class FileInfo extends LoadIconFileInfo implements Serializable {
        public String displayTime;

        public FileInfo() {
            super();
            type = 3;
        }
    }

}
