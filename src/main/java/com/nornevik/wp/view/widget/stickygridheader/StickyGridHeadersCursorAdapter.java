/*
 * Feeds a sticky-header picture grid from a database cursor, turning each row into a FileInfo on
 * demand and tracking a multi-select edit mode. Rows are read by position through getFileItem,
 * which moves the cursor and copies the row's album-picture columns; getView, bindView and the
 * header methods all go through it. Selections live in a map keyed by the row's dbId. Toggling,
 * binding and the save/restore pair all use that map, so the checked state follows the database
 * row rather than the grid position. onSaveInstanceState and onRestoreInstanceState use the same
 * two Bundle keys, and setScreenRotateEditMode reapplies the mode without clearing a restored
 * selection.
 */
package com.nornevik.wp.view.widget.stickygridheader;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.util.Common;
import com.samsung.multidevicecloud.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 图片Adapter
 */
public class StickyGridHeadersCursorAdapter extends CursorAdapter implements StickyGridHeadersSimpleAdapter {
    private static final String TAG = "StickyGridHeadersSimpleArrayAdapter";
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; renaming one stops
     * selections saved under the old key from being restored.
     */
    private static final String KEY_IS_EDITMODE = "is_editmode";
    private static final String KEY_SELECTED_ITEMS = "selecteditems";
    private LayoutInflater mInflater;
    private int mHeaderResId;
    private int mItemResId;
    /**
     * Cell side in dip; newView converts it to pixels and uses it for both width and height, so
     * every cell is square.
     */
    private int mColumnWidth;
    private Context mContext;
    private FileIconHelper mFileIconHelper;
    private boolean mIsEditMode; // 如果为true，表示可以进行多选编辑状态
    // 记录所有选中的ItemID
    private HashMap<Long, FileInfo> mSelectionFiles = new HashMap<Long, FileInfo>();

    /**
     * Only checked for null in newView and used for the dip conversion; while it is unset,
     * inflated cells keep their layout's own size.
     */
    private Activity mActivity;

    /**
     * Constructor
     *
     * @param context
     * @param width
     * @param headerResId
     * @param itemResId
     * @param columnWidth
     */
    public StickyGridHeadersCursorAdapter(Context context, int width, int headerResId, int itemResId, int columnWidth) {
        // Starts with no cursor and without the auto-requery flag; rows arrive later through
        // changeCursor, and until then the count is zero and getItem yields null.
        super(context, null, false);
        init(context, width, headerResId, itemResId, columnWidth);
    }

    // 屏幕旋转
    public boolean onRestoreInstanceState(Bundle savedInstanceState) {
        Log.debug(TAG, "onrestore=" + savedInstanceState.getBoolean(KEY_IS_EDITMODE));
        Log.debug(TAG, "onrestore=" + ((HashMap<Long, FileInfo>) savedInstanceState.getSerializable(KEY_SELECTED_ITEMS)).size());
        // The restored map replaces the current one rather than merging with it, so any selection
        // made before this call is dropped.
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

    // 屏幕旋转
    public HashMap<Long, FileInfo> getSelectionMap() {
        return mSelectionFiles;
    }

    // 屏幕旋转
    public void setSelectionMap(HashMap<Long, FileInfo> mSelectionFiles) {
        // Swaps in the given map by reference; later toggles and clears act on that same object.
        this.mSelectionFiles = mSelectionFiles;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setEditMode(boolean editMode) {
        // No-op when the mode is unchanged; a real switch in either direction clears the selection
        // and redraws the grid so checkboxes show or hide.
        if (mIsEditMode != editMode) {
            mSelectionFiles.clear();
            mIsEditMode = editMode;
            this.notifyDataSetChanged();
        }
    }

    // 屏幕旋转
    public void setScreenRotateEditMode(boolean editMode) {
        // Same switch as setEditMode but keeps mSelectionFiles, so a selection restored after
        // rotation survives the mode being reapplied.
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
        // One path per selected dbId, returned in HashMap order rather than grid order.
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
        FileInfo sFileInfo = (FileInfo) getFileItem(pos);
        if (sFileInfo == null) {
            return;
        }
        // Toggle keyed by dbId: a second call on the same row unselects it. Only the passed view's
        // checkbox is updated and there is no notifyDataSetChanged, so itemView must be the cell
        // currently showing pos.
        if (mSelectionFiles.containsKey(sFileInfo.dbId)) {
            mSelectionFiles.remove(sFileInfo.dbId);
            sViewHolder.checkBox.setChecked(false);
        } else {
            sViewHolder.checkBox.setChecked(true);
            mSelectionFiles.put(sFileInfo.dbId, sFileInfo);
        }
    }

    public void clearSelection() {
        mSelectionFiles.clear();
    }

    public int getSelectedCount() {
        int sflag = mSelectionFiles.size();
        return sflag;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent, so the item layout's root layout params are not applied; when
        // an activity is set, the square AbsListView params below take their place.
        View sView = mInflater.inflate(mItemResId, null);

        ViewHolder sViewHolder = new ViewHolder();
        sViewHolder.imageView = (ImageView) sView.findViewById(R.id.icon1);
        sViewHolder.checkBox = (CheckBox) sView.findViewById(R.id.checkbox);

        if (mActivity != null) {
            sView.setLayoutParams(new AbsListView.LayoutParams(Common.dipTopx(mActivity, mColumnWidth), Common.dipTopx(mActivity, mColumnWidth)));
        }
        sView.setTag(sViewHolder);
        return sView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Replaces CursorAdapter's own getView: instead of positioning the cursor and calling the
        // cursor bindView, it reuses convertView when given and binds by position. The cursor
        // overload of bindView is therefore left empty.
        if (convertView == null) {
            convertView = newView(mContext, this.getCursor(), parent);
        }
        bindView(convertView, mContext, position);
        return convertView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

    }

    /**
     * getFileItem never returns null, so with no cursor row this binds a default FileInfo.
     * Checkbox visibility follows edit mode, and the checked state is re-derived from the
     * selection map on every bind because a recycled view still holds the previous row's state.
     */
    public void bindView(View view, Context context, int position) {
        ViewHolder sViewHolder = (ViewHolder) view.getTag();
        FileInfo sFileInfo = (FileInfo) getFileItem(position);
        if (sFileInfo != null) {
            if (mIsEditMode) {
                UiUtilities.setVisibilitySafe(sViewHolder.checkBox, View.VISIBLE);
            } else {
                UiUtilities.setVisibilitySafe(sViewHolder.checkBox, View.GONE);
            }

            if (mSelectionFiles.containsKey(sFileInfo.dbId)) {
                sViewHolder.checkBox.setChecked(true);
            } else {
                sViewHolder.checkBox.setChecked(false);
            }

            mFileIconHelper.setIcon(sFileInfo, sViewHolder.imageView, null);
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Only delegates; swapping cursors leaves mSelectionFiles untouched, so selected dbIds
        // persist across a new cursor.
        super.changeCursor(cursor);
    }

    private void init(Context context, int width, int headerResId, int itemResId, int columnWidth) {
        mHeaderResId = headerResId;
        mItemResId = itemResId;
        mColumnWidth = columnWidth;
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mFileIconHelper = FileIconHelper.getInstance();
    }

    @Override
    public long getHeaderId(int position) {
        // Every position reports header id 0; rows differ only through getStringHeaderId.
        return 0;
    }

    @Override
    public String getStringHeaderId(int position) {
        // The row's displayTime serves as the string header key.
        FileInfo sFileInfo = (FileInfo) getFileItem(position);
        return sFileInfo != null ? sFileInfo.displayTime : "";
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // 第一个IteM数据
        FileInfo sFileInfo = (FileInfo) getFileItem(position);
        if (sFileInfo == null) {
            return null;
        }

        HeaderViewHolder holder;
        // A recycled header already carries its HeaderViewHolder tag, so only a new header is
        // inflated and tagged.
        if (convertView == null) {
            convertView = mInflater.inflate(mHeaderResId, parent, false);
            holder = new HeaderViewHolder();
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // The header shows displayTime as stored, with no formatting.
        String sDisplayString = sFileInfo.displayTime;
        // 设置文件分组
        holder.textView.setText(sDisplayString);
        return convertView;
    }

    /**
     * getItem moves the shared cursor to position, and the cursor stays there after the call. Each
     * call builds a new FileInfo, so rows must be matched by dbId, not by object identity. The
     * first object is returned unchanged when getItem gives no cursor.
     */
    public FileInfo getFileItem(int position) {
        com.nornevik.wp.view.widget.stickygridheader.StickyGridHeadersCursorAdapter.FileInfo sFileInfo = new com.nornevik.wp.view.widget.stickygridheader.StickyGridHeadersCursorAdapter.FileInfo();
        Cursor sCursor = (Cursor) getItem(position);
        if (sCursor != null) {
            sFileInfo = sFileInfo.conversionsToFileInfo(sCursor);
        }
        return sFileInfo;
    }

    protected class HeaderViewHolder {
        public TextView textView;
    }

    protected class ViewHolder {
        public ImageView imageView;
        public CheckBox checkBox;
    }

    /**
     * Row snapshot that can go into the saved-state Bundle; its constructor sets the inherited
     * type field to 3 for every instance.
     */
    public static class FileInfo extends LoadIconFileInfo implements Serializable {
        public String displayTime;

        public FileInfo() {
            super();
            type = 3;
        }

        public FileInfo conversionsToFileInfo(Cursor cursor) {
            // 将Cursor当前行转换成FileInfo
            FileInfo fileInfo = new FileInfo();
            if (cursor != null) {
                NornevikContent.AlbumsPic sDbAlbumsPic = new NornevikContent.AlbumsPic();
                sDbAlbumsPic.restore(cursor);
                if (sDbAlbumsPic != null) {
                    // The copy maps picSize to fileSize, path to filePath and albumsName to
                    // fileName.
                    fileInfo.gcid = sDbAlbumsPic.gcid;
                    fileInfo.djangoId = sDbAlbumsPic.djangoId;
                    fileInfo.dbId = sDbAlbumsPic.mId;
                    fileInfo.displayTime = sDbAlbumsPic.displayTime;
                    fileInfo.filePath = sDbAlbumsPic.path;
                    fileInfo.fileSize = sDbAlbumsPic.picSize;
                    fileInfo.fileName = sDbAlbumsPic.albumsName;
                    fileInfo.hostId = sDbAlbumsPic.hostId;
                }
            }
            return fileInfo;
        }
    }

}
