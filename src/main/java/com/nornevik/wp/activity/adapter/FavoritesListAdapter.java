/*
 * Binds favourite file rows from a database cursor into list item views, and tracks edit-mode
 * selection and the progress of the current download. Each row is converted once into a
 * FavoritesInfo and cached by list position; changeCursor empties that cache so entries from an
 * old cursor are never reused. Selection is kept as a list of database ids whose meaning flips
 * with the select-all flag: it holds the chosen rows normally, and the excluded rows after
 * selectAll. Download progress is pushed in through the synchronized refreshProgress methods and
 * only drawn on the next bind, which refreshDataSetChanged triggers through a single handler
 * message. When addParent has set a parent entry, list position 0 is that parent and cursor row n
 * sits at list position n + 1.
 */
package com.nornevik.wp.activity.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoritesListAdapter extends CursorAdapter implements Handler.Callback, View.OnClickListener {

    private static final String TAG = FavoritesListAdapter.class.getSimpleName();

    /**
     * If any change to this adapter will caused the list view update. Must call
     * this method.
     */
    public void refreshDataSetChanged() {
        // Dropping any pending refresh before sending a new one folds a burst of calls into one
        // notifyDataSetChanged, run on the looper of the thread that built the adapter.
        mHandler.removeMessages(MSG_REFRESH);
        mHandler.sendEmptyMessage(MSG_REFRESH);
    }

    /**
     * The only message code handleMessage acts on; other codes are ignored.
     */
    private static final int MSG_REFRESH = 10001;

    /**
     * When true, rows show a selection checkbox instead of the operation button.
     */
    private boolean mIsEditMode;

    /**
     * Bundle keys used by onSaveInstanceState and read back by onRestoreInstanceState.
     */
    private static final String KEY_SELECTED_ITEMS = "selecteditems";

    private static final String KEY_IS_SELECTALL = "is_selectall";

    private static final String KEY_IS_EDITMODE = "is_editmode";

    /**
     * When true, every row counts as selected except those whose ids are in mSelectedItems.
     */
    private boolean mIsSelectAll;

    private Context mContext;

    /**
     * Optional parent entry set by addParent; when non-null, list positions are shifted by one
     * relative to cursor rows.
     */
    private FavoritesInfo parentFile;

    private LayoutInflater mLayoutInflater;

    private FileIconHelper mFileIconHelper;

    /**
     * Cache of converted rows keyed by list position (parent offset included), filled by
     * getFavoriteItem and emptied in changeCursor.
     */
    private HashMap<Integer, FavoritesInfo> mFavoriteList = new HashMap<Integer, FavoritesInfo>();

    /**
     * Database ids of rows that are selected, or that are excluded when mIsSelectAll is true.
     */
    private ArrayList<Long> mSelectedItems = new ArrayList<Long>();

    private HashMap<Integer, FavoritesInfo> mFileList = new HashMap<Integer, FavoritesInfo>();

    /**
     * Created with this adapter as its callback, so MSG_REFRESH ends in handleMessage on the
     * constructing thread's looper.
     */
    Handler mHandler = new Handler(this);

    private CallBack mListener;

    /**
     * Written by refreshProgress and read in bindFileView, both while holding this adapter's lock,
     * so the row id and mProgress are seen together.
     */
    private NornevikContent.Favorites mCurDownloadFavorites;

    private long mProgress;

    private int mDownloadSpeed;

    /**
     * While true, rows in status 3 are drawn as waiting rather than changed.
     */
    private boolean mFavoritesDownlaods = false;

    /**
     * Static, so every instance shares the one root folder set by the most recently built adapter.
     */
    private static String localDataPath;

    /**
     * Receives clicks on a row's operation button, along with the cursor position stored in the
     * button's tag.
     */
    public interface CallBack {
        void onViewClick(View view, int pos);
    }

    /**
     * One favourite file as shown in a row; built from a cursor row or rebuilt from a Parcel.
     */
    public static class FavoritesInfo extends LoadIconFileInfo implements Parcelable {

        public String nodeId;

        public int status;

        public long fileSize;

        public boolean isUploaded;

        public boolean isUploading;

        public boolean isUploaded() {
            return isUploaded;
        }

        public void setUploaded(boolean isUploaded) {
            this.isUploaded = isUploaded;
        }

        public boolean isUploading() {
            return isUploading;
        }

        public void setUploading(boolean isUploading) {
            this.isUploading = isUploading;
        }

        public String parentPath;

        public FavoritesInfo() {
            type = 1;
        }

        /**
         * Reads the cursor's current row through NornevikContent.Favorites and returns null when
         * that read yields null, so callers must handle a null result.
         */
        public static FavoritesInfo conversionsToFavoritesInfo(Cursor cursor) {
            NornevikContent.Favorites sfavorites = NornevikContent.Favorites.getContent(cursor,
                    NornevikContent.Favorites.class);
            FavoritesInfo sFavoritesInfo;
            if (null == sfavorites) {
                sFavoritesInfo = null;
            } else {
                sFavoritesInfo = new FavoritesInfo();
                sFavoritesInfo.dbId = sfavorites.mId;
                sFavoritesInfo.gcid = sfavorites.gcid;
                sFavoritesInfo.djangoId = sfavorites.djangoid;
                sFavoritesInfo.parentPath = sfavorites.parentPath;
                sFavoritesInfo.fileName = sfavorites.fileName;
                sFavoritesInfo.modifiedDate = sfavorites.dateTime;
                sFavoritesInfo.fileSize = sfavorites.fileSize;
                sFavoritesInfo.status = sfavorites.status;
                sFavoritesInfo.nodeId = sfavorites.nodeId;
                sFavoritesInfo.hostId = sfavorites.hostId;
                // The full path is parentPath joined with fileName; bindFileView later prefixes it
                // with localDataPath to look for a local copy.
                sFavoritesInfo.filePath = AndroidUtils.makePath(sFavoritesInfo.parentPath,
                        sFavoritesInfo.fileName);
            }
            return sFavoritesInfo;
        }

        /**
         * Fields must be read in exactly the order writeToParcel writes them; isUploaded and
         * isUploading are not in the parcel, so they come back false.
         */
        private FavoritesInfo(Parcel in) {
            dbId = in.readLong();
            gcid = in.readString();
            djangoId = in.readString();
            parentPath = in.readString();
            fileName = in.readString();
            modifiedDate = in.readLong();
            fileSize = in.readLong();
            status = in.readInt();
            nodeId = in.readString();
            hostId = in.readInt();
            filePath = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Any change to this order must be mirrored in the Parcel constructor above.
            dest.writeLong(dbId);
            dest.writeString(gcid);
            dest.writeString(djangoId);
            dest.writeString(parentPath);
            dest.writeString(fileName);
            dest.writeLong(modifiedDate);
            dest.writeLong(fileSize);
            dest.writeInt(status);
            dest.writeString(nodeId);
            dest.writeInt(hostId);
            dest.writeString(filePath);
        }

        /**
         * Lets Android rebuild FavoritesInfo objects and arrays from a Parcel.
         */
        public static final Parcelable.Creator<FavoritesInfo> CREATOR = new Parcelable.Creator<FavoritesInfo>() {
            @Override
            public FavoritesInfo createFromParcel(Parcel source) {
                return new FavoritesInfo(source);
            }

            @Override
            public FavoritesInfo[] newArray(int size) {
                return new FavoritesInfo[size];
            }
        };
    }

    public FavoritesListAdapter(Context context, CallBack listener) {
        // Starts with no cursor and no auto-requery; rows only appear once changeCursor supplies a
        // cursor.
        super(context, null, false);
        mContext = context;
        mListener = listener;
        mLayoutInflater = LayoutInflater.from(mContext);
        mFileIconHelper = FileIconHelper.getInstance();
        UserInfoPreference mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
        // The shared root becomes the common root directory plus the logged-in user's folder.
        localDataPath = Const.PATH_DIR_ROOT + "/"
                + mUserInfoPref.getUserInfo().getUserDir();

    }

    /**
     * Only changes how status 3 rows are drawn; no redraw happens until the list is refreshed.
     */
    public void setFavoritesDownloads(boolean start) {
        mFavoritesDownlaods = start;
    }

    /**
     * Expects a bundle written by onSaveInstanceState; the saved ids are appended to whatever
     * mSelectedItems already holds.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mIsSelectAll = savedInstanceState.getBoolean(KEY_IS_SELECTALL);
        mIsEditMode = savedInstanceState.getBoolean(KEY_IS_EDITMODE);
        long[] items = savedInstanceState.getLongArray(KEY_SELECTED_ITEMS);
        for (long item : items) {
            mSelectedItems.add(item);
        }
    }

    /**
     * Saves both flags and the id list, so a select-all state with exceptions survives recreation
     * intact.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_IS_SELECTALL, mIsSelectAll);
        outState.putBoolean(KEY_IS_EDITMODE, mIsEditMode);
        outState.putLongArray(KEY_SELECTED_ITEMS,
                AndroidUtils.toPrimitiveLongArray(mSelectedItems));
    }

    /**
     * Only records the values; callers need refreshDataSetChanged afterwards for the row to
     * redraw.
     */
    public synchronized void refreshProgress(NornevikContent.Favorites favorites, long progress) {
        mProgress = progress;
        mCurDownloadFavorites = favorites;
    }

    /**
     * Like the two-argument form, but also records the speed shown beside the percentage.
     */
    public synchronized void refreshProgress(NornevikContent.Favorites favorites, long progress, int downloadSpeed) {
        mProgress = progress;
        mCurDownloadFavorites = favorites;
        mDownloadSpeed = downloadSpeed;
    }

    /**
     * Walks cursor positions 0 to count - 1, using a cached entry where one exists and converting
     * otherwise; rows that convert to null are left out of the result.
     */
    public ArrayList<FavoritesInfo> getAllItems() {
        ArrayList<FavoritesInfo> allFiles = new ArrayList<FavoritesInfo>();
        int count = getCursor().getCount();
        for (int i = 0; i < count; i++) {
            if (mFavoriteList.containsKey(i)) {
                allFiles.add(mFavoriteList.get(i));
            } else {
                FavoritesInfo sfinfo = getFavoriteItem(i);
                if (sfinfo != null) {
                    allFiles.add(sfinfo);
                }
            }
        }
        return allFiles;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // when change cursor , empty the info list.
        mFavoriteList.clear();
        // Cached FavoritesInfo entries are keyed by position and would point at rows of the old
        // cursor, so the cache is cleared before the new one is installed.
        super.changeCursor(cursor);
    }

    @Override
    public int getCount() {
        // The count is just the cursor's row count, and 0 while no cursor is set.
        return (null != getCursor()) ? getCursor().getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (null == getCursor()) {
            return null;
        }
        if (null == parentFile) {
            // No parent entry: the position maps directly to the cursor row.
            getCursor().moveToPosition(position);
            return getCursor();
        } else {
            // With a parent entry, the first position (index 0) in the list is the parent.
            if (0 == position) {
                // The parent slot has no cursor row behind it, so null is returned for it.
                return null;
            } else {
                getCursor().moveToPosition(position - 1);
                return getCursor();
            }
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // This is the cursor row index; the list position is one higher when a parent entry
        // exists.
        final int position = cursor.getPosition();
        ViewHolder sViewHolder = (ViewHolder) view.getTag();

        // With a parent set, cursor row 2 is read as list position 3, which getItem maps back to
        // row 2.
        final FavoritesInfo sFavoriteInfo = getFavoriteItem(null == parentFile ? position : position + 1);

        if (null != sFavoriteInfo) {
            if (mIsEditMode) {
                // In edit mode the operation button is hidden and its listener dropped, so taps go
                // to the row instead.
                sViewHolder.ivFileOperation.setOnClickListener(null);
                // The checkbox is ticked when membership in mSelectedItems and mIsSelectAll
                // differ: for example, under select-all a listed id is an exclusion and is shown
                // unticked.
                if (mSelectedItems.contains(sFavoriteInfo.dbId)) {
                    sViewHolder.cbFileSelect.setChecked(mIsSelectAll ? false : true);
                } else {
                    sViewHolder.cbFileSelect.setChecked(mIsSelectAll ? true : false);
                }
                sViewHolder.sfl_operation.setVisibility(View.GONE);
                sViewHolder.cbFileSelect.setVisibility(View.VISIBLE);
            } else {
                sViewHolder.ivFileOperation.setOnClickListener(this);
                sViewHolder.sfl_operation.setVisibility(View.VISIBLE);
                sViewHolder.cbFileSelect.setVisibility(View.GONE);
            }
            // The tag holds the cursor position, which onClick passes on to the listener.
            sViewHolder.ivFileOperation.setTag(position);
            bindFileView(sFavoriteInfo, sViewHolder);
        }

    }

    /**
     * Fills the text and icons from favoriteInfo, then lets the status override the size and time
     * fields and choose the star or download icon.
     */
    private void bindFileView(FavoritesInfo favoriteInfo, final ViewHolder holder) {
        holder.tvFileName.setText(favoriteInfo.fileName);
        holder.tvFileSize.setText(Common.parseFileSizeWithDecimal(favoriteInfo.fileSize));
        // The stored date is multiplied by 1000L before formatting; statuses 1 to 4 later replace
        // this text with a status string.
        holder.tvFileModifyTime.setText(Common.formatDate(
                favoriteInfo.modifiedDate * 1000L,
                "yyyy-MM-dd HH:mm:ss"));

        mFileIconHelper.setIcon(favoriteInfo, holder.ivFileType, holder.ivFileFrame);

        int status = favoriteInfo.status;
        Log.debug(TAG, "status" + status);
        switch (status) {
            case 1:
                Log.debug(TAG, "Favorites.STATE_ONGOING =1");
                holder.tvFileModifyTime.setText(R.string.status_favorites_download_ongoing);
                long totalSize = favoriteInfo.fileSize;
                // mProgress only describes the download in mCurDownloadFavorites. Any other row
                // takes 0, so it shows no percentage.
                long progress;
                synchronized (this) {
                    // Only the row whose database id matches the current download gets mProgress;
                    // every other row gets 0.
                    progress = (null == mCurDownloadFavorites
                            || ((NornevikContent.Favorites) mCurDownloadFavorites).mId != favoriteInfo.dbId) ? 0 : mProgress;
                }

                // A zero total also avoids dividing by zero in the percentage below.
                if (0 == progress || 0 == totalSize) {
                    holder.tvFileSize.setText("");
                } else {
                    // Integer arithmetic: progress 500 of fileSize 2000 gives 500 * 100 / 2000 =
                    // 25, shown as "25%" followed by the speed in KB/s.
                    holder.tvFileSize.setText(progress * 100 / totalSize + "%    " + mDownloadSpeed+ "KB/s");
                }
                holder.tvFileSize.setVisibility(View.VISIBLE);
                holder.ivFavoriteIco.setImageResource(R.drawable.kb_ic_favorite_star);
                break;
            case 2:
                Log.debug(TAG, "Favorites.STATE_WAIT =2");
                holder.tvFileModifyTime.setText(R.string.status_favorites_download_wait);
                holder.tvFileSize.setVisibility(View.GONE);
                holder.ivFavoriteIco.setImageResource(R.drawable.kb_ic_favorite_star);
                break;
            case 3:
                Log.debug(TAG, "Favorites.STATE_CHANGE =3");
                holder.tvFileSize.setVisibility(View.GONE);
                // While the favourites download run is active, a changed row is shown as waiting
                // with the normal star icon.
                if(mFavoritesDownlaods){
                    holder.tvFileModifyTime.setText(R.string.status_favorites_download_wait);
                    holder.ivFavoriteIco.setImageResource(R.drawable.kb_ic_favorite_star);
                }else{
                    holder.tvFileModifyTime.setText(R.string.status_favorites_download_change);
                    holder.ivFavoriteIco.setImageResource(R.drawable.kb_ic_favorite_change);
                }
                break;
            case 4:
                Log.debug(TAG, "Favorites.STATE_CANCEL =4");
                holder.tvFileModifyTime.setText(R.string.status_favorites_download_cancel);
                holder.tvFileSize.setVisibility(View.GONE);
                holder.ivFavoriteIco.setImageResource(R.drawable.kb_ic_favorite_star);
                break;
            default:
                Log.debug(TAG, "default =" + status);
                holder.tvFileSize.setText(Common.parseFileSizeWithDecimal(favoriteInfo.fileSize));
                holder.tvFileModifyTime.setText(Common.formatDate(
                        favoriteInfo.modifiedDate * 1000L,
                        "yyyy-MM-dd HH:mm:ss"));
                holder.tvFileSize.setVisibility(View.VISIBLE);
                // The download sign replaces the star only when Common.fileIsDownloaded accepts
                // the local copy under localDataPath with the expected size.
                if (Common.fileIsDownloaded(localDataPath + favoriteInfo.filePath,
                        favoriteInfo.fileSize)) {
                    holder.ivFavoriteIco.setImageResource(R.drawable.kb_ic_download_sign);
                } else {
                    holder.ivFavoriteIco.setImageResource(R.drawable.kb_ic_favorite_star);
                }
                break;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with no parent, so the row's own root layout parameters are not applied from a
        // container.
        View sView = mLayoutInflater.inflate(R.layout.kb_favoriteslist_item, null);
        ViewHolder sViewHolder = new ViewHolder();

        sViewHolder.ivFileType = (ImageView) UiUtilities.getView(sView, R.id.iv_file_type);
        sViewHolder.ivFileFrame = (ImageView) UiUtilities.getView(sView, R.id.iv_file_frame);
        sViewHolder.tvFileName = (TextView) UiUtilities.getView(sView, R.id.tv_file_name);
        sViewHolder.tvFileSize = (TextView) UiUtilities.getView(sView, R.id.tv_file_size);
        sViewHolder.tvFileModifyTime = (TextView) UiUtilities.getView(sView, R.id.tv_file_modifytime);
        sViewHolder.ivFileOperation = (ImageView) UiUtilities.getView(sView,
                R.id.iv_file_option);
        sViewHolder.cbFileSelect = (CheckBox) UiUtilities.getView(sView,
                R.id.cb_file_select);
        sViewHolder.ivFavoriteIco = (ImageView) UiUtilities.getView(sView,R.id.iv_favorite_ico);
        sViewHolder.tvCutLine = (TextView) UiUtilities.getView(sView, R.id.cut_line);
        sViewHolder.sfl_operation = UiUtilities.getView(sView, R.id.fl_operation);
        // The holder rides on the view's tag so bindView can reuse the looked-up children without
        // searching again.
        sView.setTag(sViewHolder);
        return sView;
    }

    /**
     * Caches a row's child views.
     */
    static class ViewHolder {
        ImageView ivFileType;

        ImageView ivFileFrame;

        ImageView ivFavoriteIco;

        TextView tvFileName;

        TextView tvFileSize;

        TextView tvFileModifyTime;

        ImageView ivFileOperation;

        CheckBox cbFileSelect;

        TextView tvCutLine;

        ImageView ivFileTypeFrame;

        View sfl_operation;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_file_option:
                if (null != v) {
                    // Reads back the cursor position set in bindView.
                    int pos = (Integer) v.getTag();
                    if (null != mListener) {
                        mListener.onViewClick(v, pos);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REFRESH:
                notifyDataSetChanged();
                break;
            default:
                break;
        }
        // Returning false lets the Handler fall through to its own handleMessage, which does
        // nothing here.
        return false;
    }

    /**
     * When call this method , clear all data which is selected.
     */
    public void clearSelect() {
        // Resets to "nothing selected": select-all off and no ids listed.
        mIsSelectAll = false;
        mSelectedItems.clear();
    }

    /**
     * Switch edit mode and selection mode.
     * 
     * @param editMode if true, the list will change to edit mode, the checkbox
     *            of items will visible;
     */
    public void setEditMode(boolean editMode) {
        // Only a real change clears the selection and redraws right away, without going through
        // the handler.
        if (mIsEditMode != editMode) {
            clearSelect();
            mIsEditMode = editMode;
            notifyDataSetChanged();
        }
    }

    public void addParent(FavoritesInfo parnet) {
        // Must be set before rows are bound, since bindView, getItem and getSelectedItems all
        // shift positions on it.
        parentFile = parnet;
    }

    private boolean isSelected(long _id) {
        return mSelectedItems.contains(_id);
    }

    public void addSelectItem(long _id) {
        mSelectedItems.add(_id);
    }

    private void removeSelectItem(long _id) {
        // The long argument is boxed to Long, so this calls remove(Object) and drops the first
        // matching id rather than removing by index.
        mSelectedItems.remove(_id);
    }

    /**
     * @return The count of selected items;
     */
    public int getSelectedCount() {
        int count = null == getCursor() ? 0 : getCursor().getCount();
        // Under select-all the ids listed are exclusions: with 10 rows and 2 listed ids the count
        // is 8; otherwise it is the number of listed ids.
        return mIsSelectAll ? count - mSelectedItems.size() : mSelectedItems.size();
    }

    public boolean isSelectAll() {
        return mIsSelectAll;
    }

    public void selectAll() {
        mIsSelectAll = true;
        // Clearing the list is needed because, once select-all is on, listed ids would mean
        // exclusions.
        mSelectedItems.clear();
    }

    /**
     * Get all of the selected items.
     * 
     * @return the selected items
     */
    public ArrayList<FavoritesInfo> getSelectedItems() {
        // Applies the same flipped rule as getSelectedCount, returning full FavoritesInfo objects
        // in cursor order.
        ArrayList<FavoritesInfo> sSelectedItems = new ArrayList<FavoritesInfo>();
        int count = getCursor().getCount();
        for (int i = 0; i < count; i++) {
            getCursor().moveToPosition(i);
            // Cursor row i is fetched by list position, adding one when a parent entry exists.
            FavoritesInfo sFileInfo = getFavoriteItem(null == parentFile ? i : i + 1);
            if (mIsSelectAll) {
                if (!mSelectedItems.contains(sFileInfo.dbId)) {
                    sSelectedItems.add(sFileInfo);
                }
            } else {
                if (mSelectedItems.contains(sFileInfo.dbId)) {
                    sSelectedItems.add(sFileInfo);
                }
            }
        }
        return sSelectedItems;
    }

    public FavoritesInfo getFavoriteItem(int position) {
        FavoritesInfo sFavoriteInfo;
        // Only non-null conversions are cached, so a row that failed to convert is tried again on
        // the next call.
        if (mFavoriteList.containsKey(position)) {
            sFavoriteInfo = mFavoriteList.get(position);
        } else {
            Cursor sCursor = (Cursor) getItem(position);
            sFavoriteInfo = FavoritesInfo.conversionsToFavoritesInfo(sCursor);
            if (null != sFavoriteInfo) {
                mFavoriteList.put(position, sFavoriteInfo);
            }
        }
        return sFavoriteInfo;
    }

    public void onItemClickInEditMode(View view, int position) {

        // position here is the list position, so with a parent entry it already includes the
        // offset.
        FavoritesInfo sFileInfo = getFavoriteItem(position);
        CheckBox sCheckBox = (CheckBox) UiUtilities.getView(view, R.id.cb_file_select);
        if (isSelected(sFileInfo.dbId)) {
            removeSelectItem(sFileInfo.dbId);
            // After toggling, the checkbox again shows membership combined with select-all, so
            // removing an exclusion under select-all ticks the box.
            sCheckBox.setChecked(mIsSelectAll ? true : false);
        } else {
            addSelectItem(sFileInfo.dbId);
            sCheckBox.setChecked(mIsSelectAll ? false : true);
        }
    }
}
