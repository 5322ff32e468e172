/*
 * Turns a cursor over file records into a selectable list of files and folders, optionally led by
 * a parent row at position 0 that is set through addParent. While a parent is set, getCount and
 * getItem shift every cursor row by one position. getFileItem converts each row into a FileInfo
 * once and caches it in mFileList by adapter position until changeCursor clears the cache.
 * Selection lives in mSelectedItems and the isSelectedAll flag, which clicks, selectAll and
 * clearSelect update and which the instance-state methods save to and restore from a Bundle. Rows
 * are inflated by newView and filled by the position-based bindView.
 */
package com.nornevik.wp.activity.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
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
import com.nornevik.lib.downloadtask.NornevikDownload;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * 选择文件列表的适配器，parentFile不为空时列表首项为返回上级目录项
 * 
 */
public class SelectNornevikFileListAdapter extends CursorAdapter {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private CallBack mListener;
	/**
	 * Static, so every instance shares the path built by the most recent constructor; the cursor
	 * conversion in FileInfo reads it to test whether a file exists locally.
	 */
	private static String localDataPath;
	// 用作缩略图
	private FileIconHelper mFileIconHelper;
	private UserInfoPreference mUserInfoPref;
	private FileInfo parentFile;
	/**
	 * Keys are adapter positions, not cursor positions: with a parent set, key 1 holds cursor row
	 * 0.
	 */
	private HashMap<Integer,FileInfo> mFileList = new HashMap<Integer, SelectNornevikFileListAdapter.FileInfo>();
	private static final String KEY_SELECTED_ITEMS = "selecteditems";
	private static final String KEY_IS_SELECT_ALL = "select_all";
	/**
	 * Matched through FileInfo.equals, so a freshly converted copy of a row counts as selected if
	 * its identifying fields match.
	 */
	private ArrayList<FileInfo> mSelectedItems = new ArrayList<FileInfo>();
	// 是否全选
	private boolean isSelectedAll;
	/**
	 * bindFileView shows the selection checkbox only when this value is 6.
	 */
	private int mType;

	public SelectNornevikFileListAdapter(Context ctx, CallBack listener, int type) {
		// Starts with no cursor and without auto-requery, so the list stays empty until
		// changeCursor supplies rows.
		super(ctx, null, false);
		mType = type;
		mContext = ctx;
		mListener = listener;
		mLayoutInflater = LayoutInflater.from(mContext);
		mFileIconHelper = FileIconHelper.getInstance();
		mUserInfoPref = AppInitializer.getInstance()
				.getUserInfoPreference();
		// Requires the user info in preferences to be present, since its user directory is
		// appended to the root path.
		localDataPath = Const.PATH_DIR_ROOT + "/"
				+ mUserInfoPref.getUserInfo().getUserDir();
	}
	/**
	 * 恢复ListView的缓存状态
	 * @param savedInstanceState
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// If the bundle lacks the key, mSelectedItems becomes null, which getSelectedCount and
		// isSelectAll treat as empty.
		mSelectedItems = savedInstanceState
				.getParcelableArrayList(KEY_SELECTED_ITEMS);
		isSelectedAll = savedInstanceState.getBoolean(KEY_IS_SELECT_ALL);
	}

	public void onSaveInstanceState(Bundle outState) {
		// 保存listview中已选中的数据
		outState.putParcelableArrayList(KEY_SELECTED_ITEMS, mSelectedItems);
		outState.putBoolean(KEY_IS_SELECT_ALL, isSelectedAll);
	}
	public void addParent(FileInfo parnet){
		// A non-null parent makes position 0 resolve to this object in getFileItem and pushes
		// every cursor row down by one position.
		this.parentFile = parnet;
	}
	/**
	 * 判断是否已经选过，避免多次添加或删除
	 * 
	 * @param item
	 * @return
	 */
	private boolean isSelected(FileInfo item) {
		return mSelectedItems.contains(item);
	}

	/**
	 * 点击item，完成全选时，执行
	 * 
	 * @param fileInfo
	 */
	public void addSelectItem(FileInfo fileInfo) {
		// Guards against adding the same entry twice, since the list is an ArrayList that allows
		// duplicates.
		if (!isSelected(fileInfo)) {
			mSelectedItems.add(fileInfo);
			// Counts the rows that are not directories, shifting the key by one when the
			// parent row sits at position 0. Once the selection reaches that count, the adapter
			// switches to the select-all state.
			int size = getCursor().getCount();
			int count = size;
			for(int i=0;i<size;i++){
				int j = i;
				if(parentFile!=null){
					j = j+1;
				}
				if(getFileItem(j).IsDir)
					count-=1;
			}
			// With five cursor rows of which two are folders, count is 3, so selecting the third
			// file calls selectAll and sets the flag.
			if (getSelectedCount() == count) {
				selectAll();
			} else if (getSelectedCount() == 0) {
				clearSelect();
			}
		}
	}

	private void removeSelectItem(FileInfo file) {
		mSelectedItems.remove(file);
		// Any removal drops the flag, so isSelectAll then depends only on the selection size
		// matching getCount.
		isSelectedAll = false;
	}

	public void clearSelect() {
		isSelectedAll = false;
		mSelectedItems.clear();
	}

	public void selectAll() {
		// Only rows with fileType 0 that are not favourites are added, so folders and favourite
		// files stay unselected even though the flag is set.
		isSelectedAll = true;
		int count = getCount();
		for (int i = 0; i < count; i++) {
			
			FileInfo sFileInfo = getFileItem(i);
			if (sFileInfo.fileType==0&&!sFileInfo.favorite&&!isSelected(sFileInfo)) {
					mSelectedItems.add(sFileInfo);
			}
		}
	}

	public boolean isSelectAll() {
		boolean isSelectAll = false;
		// An empty or null selection is never reported as select-all, even when the flag is set.
		if (mSelectedItems == null || mSelectedItems.size() == 0)
			isSelectAll = false;
		else {
			if (mSelectedItems.size() == getCount() || isSelectedAll)
				isSelectAll = true;
		}

		return isSelectAll;
	}

	public int getSelectedCount() {
		return (mSelectedItems == null) ? 0 : mSelectedItems.size();
	}
	
	/**
	 * 获取当前Adapter中所有项
	 * @return
	 */
	public ArrayList<FileInfo> getAllItems(){
		ArrayList<FileInfo> allFiles = new ArrayList<SelectNornevikFileListAdapter.FileInfo>();
		// Starts at 1 when a parent is set so the parent row is left out; null conversions are
		// skipped.
		for ( int i = (parentFile == null) ? 0 : 1; i < getCount(); i++){
			if(mFileList.containsKey(i)){
				allFiles.add(mFileList.get(i));
			}else{
				FileInfo sfinfo = getFileItem(i);
				if(sfinfo!=null)
					allFiles.add(sfinfo);
			}
		}
		return allFiles;
	}

	/**
	 * 点击item，完成单个选中项的更新
	 * 
	 * @param view
	 * @param position
	 */
	public void onItemClickInEditMode(View view, int position) {
		FileInfo sFileInfo = getFileItem(position);
		// Rows whose fileType equals FileInfo.DIR_BACK ignore clicks and keep no checkbox state.
		if(sFileInfo.fileType==0x7DC){
			return;
		}

		// The view must come from newView so that it contains the cb_file_select checkbox.
		CheckBox sCheckBox = (CheckBox) UiUtilities.getView(view,
				R.id.cb_file_select);
		// Toggles the entry and keeps the visible checkbox in step without waiting for a rebind.
		if (isSelected(sFileInfo)) {
			removeSelectItem(sFileInfo);
			sCheckBox.setChecked(false);
		} else {
			addSelectItem(sFileInfo);
			sCheckBox.setChecked(true);
		}

	}

	/**
	 * 获取当前已选项
	 * 
	 * @return
	 */
	public ArrayList<FileInfo> getSelectedItems() {
		ArrayList<FileInfo> sSelectedItems = new ArrayList<FileInfo>();
		// Walks the rows in list order, so the result follows list order rather than click order;
		// selected entries that match no current row are left out.
		for (int i = 0; i < getCount(); i++) {
			getCursor().moveToPosition(i);
			FileInfo sFileInfo = getFileItem(i);
			if (mSelectedItems.contains(sFileInfo)) {
				sSelectedItems.add(sFileInfo);
			}
		}

		return sSelectedItems;
	}

	@Override
	public void changeCursor(android.database.Cursor cursor) {
		// Cached entries belong to rows of the old cursor, so they are dropped before the swap.
		mFileList.clear();
		super.changeCursor(cursor);
	}
	
	@Override
	public int getCount() {
		// Zero without a cursor; otherwise the cursor count plus one for the parent row.
		int count = 0;
		if (getCursor() != null){
			if(parentFile==null){
				count = getCursor().getCount();
			}else{
				count = getCursor().getCount()+1;
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns the shared cursor moved to the row, not a separate object; position 0 with a
		// parent yields null, which getFileItem maps to parentFile.
		Object sItem = null;
		if (getCursor() != null){
			if(parentFile==null){
				getCursor().moveToPosition(position);
				sItem = getCursor();
			}else if(position!=0) {
				getCursor().moveToPosition(position-1);
				sItem = getCursor();
			}
		}
		return sItem;
	}
	
	public FileInfo getFileItem(int position){
		FileInfo sFileInfo ;
		// With a parent set, getFileItem(3) reads cursor row 2 and caches it under key 3; the
		// parent row itself is never cached.
		if(mFileList.containsKey(position)){
			sFileInfo = mFileList.get(position);
		}else{
			Cursor sCursor = (Cursor) getItem(position);
			if(sCursor == null){
				sFileInfo = parentFile;	
			}else{
				sFileInfo = FileInfo.conversionsToFileInfo(sCursor);
				mFileList.put(position, sFileInfo);
			}
		}
		return sFileInfo;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View sView = convertView;
		// A recycled convertView must carry the ViewHolder tag set in newView.
		if (convertView == null) {
			sView = newView(mContext, getCursor(), parent);
		}

		// The cursor-based bindView overload is empty, so all binding goes through the position,
		// which also covers the parent row.
		bindView(sView, mContext, position);
		return sView;
	}

	@Override
	public void bindView(final View view, Context context, Cursor cursor) {
		
	}
	
	public void bindView(final View view, Context context, int position) {
		ViewHolder sViewHolder = (ViewHolder) view.getTag();
		FileInfo sFileInfo = getFileItem(position);
		// Nothing is bound when no row resolves, as when there is no cursor and no parent.
		if(sFileInfo!=null){
			if(sFileInfo.fileType == 0){
				bindFileView(sFileInfo,sViewHolder);
			}else{
				bindDirView(sFileInfo,sViewHolder);
			}
			// The downloaded mark takes precedence over the favourite star; with neither, the
			// badge is hidden.
			if(sFileInfo.isDownloaded){
				UiUtilities.setVisibilitySafe(sViewHolder.kb_favorite, View.VISIBLE);
				sViewHolder.kb_favorite.setImageResource(R.drawable.kb_ic_download_sign);
			}else if(sFileInfo.favorite){
				UiUtilities.setVisibilitySafe(sViewHolder.kb_favorite, View.VISIBLE);
				sViewHolder.kb_favorite.setImageResource(R.drawable.kb_ic_favorite_star);
			}else{
				UiUtilities.setVisibilitySafe(sViewHolder.kb_favorite, View.GONE);
			}
		}
		
	}

	private void bindDirView(FileInfo file, ViewHolder viewHolder) {
		// Folders and the parent row always hide size, date, frame and checkbox, whatever mType
		// is.
		viewHolder.tvFileSize.setVisibility(View.GONE);
		viewHolder.tvFileModifyTime.setVisibility(View.GONE);
		viewHolder.ivFileFrame.setVisibility(View.GONE);
		viewHolder.tvFileName.setText(file.fileName);
		viewHolder.cbFileSelect.setVisibility(View.GONE);
		if (file.fileType == FileInfo.DIR_BACK)
			viewHolder.cbFileSelect.setVisibility(View.GONE);
		mFileIconHelper.setIcon(file, viewHolder.ivFileType,
				viewHolder.ivFileFrame);
	}

	private void bindFileView(FileInfo file, ViewHolder viewHolder) {
		viewHolder.tvFileSize.setVisibility(View.VISIBLE);
		viewHolder.tvFileModifyTime.setVisibility(View.VISIBLE);
		viewHolder.tvFileName.setText(file.fileName);
		viewHolder.tvFileSize.setText(Common.parseFileSizeWithDecimal(file.fileSize));
		// modifiedDate holds seconds; multiplying by the long 1000L gives milliseconds without int
		// overflow.
		viewHolder.tvFileModifyTime.setText(Common.formatDate(
				file.modifiedDate * 1000L, "yyyy-MM-dd HH:mm:ss"));
		mFileIconHelper.setIcon(file, viewHolder.ivFileType,
				viewHolder.ivFileFrame);
		// 仅在此类型下显示选择框
		if(mType==6){
			// Checked state is reset from the selection on every bind, because recycled rows keep
			// whatever state they last showed.
			viewHolder.cbFileSelect.setChecked(isSelected(file));
			viewHolder.cbFileSelect.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View sView = mLayoutInflater.inflate(
				R.layout.kb_selectkanboxlist_item, null);

		ViewHolder sViewHolder = new ViewHolder();

		sViewHolder.ivFileType = (ImageView) UiUtilities.getView(sView,
				R.id.iv_file_type);
		sViewHolder.ivFileFrame = (ImageView) UiUtilities.getView(sView,
				R.id.iv_file_frame);
		sViewHolder.tvFileName = (TextView) UiUtilities.getView(sView,
				R.id.tv_file_name);
		sViewHolder.tvFileSize = (TextView) UiUtilities.getView(sView,
				R.id.tv_file_size);
		sViewHolder.tvFileModifyTime = (TextView) UiUtilities.getView(sView,
				R.id.tv_file_modifytime);
		sViewHolder.cbFileSelect = (CheckBox) UiUtilities.getView(sView,
				R.id.cb_file_select);
		sViewHolder.kb_favorite = (ImageView) UiUtilities.getView(sView, R.id.kb_favorite);
		// The holder is stored as the tag so that later binds reuse the looked-up views.
		sView.setTag(sViewHolder);

		return sView;
	}
	
	static class ViewHolder {
		ImageView ivFileType;
		ImageView ivFileFrame;
		ImageView ivFileTypeFrame;
		TextView tvFileName;
		TextView tvFileSize;
		TextView tvFileModifyTime;
		CheckBox cbFileSelect;
		ImageView kb_favorite;
	}

	public interface CallBack {
		void onViewClick(View view, int position);
	}
	
	/**
	 * Row data with parcel support for saving selections and conversion into a download task; only
	 * fileType 0 is treated as a plain file here.
	 */
	public static class FileInfo extends LoadIconFileInfo implements
			Parcelable {
		
		
		public static final int FILE = 0;
		public static final int DIR = 1;
		public static final int DIR_BACK = 0x7DC;
		
		public String shareId;
		public int fileType;
		public String nodeId;
		public String parentNodeId;
		public boolean favorite;
		public boolean isDownloaded;
		
		public FileInfo(){
			type = 1;
		}
		
		/**
		 * Reads the cursor's current row; the caller must position it first, as getItem does.
		 */
		public static FileInfo conversionsToFileInfo(Cursor cursor) {
			if (cursor == null) {
				return null;
			} else {
				NornevikContent.File sFile = new NornevikContent.File();
				sFile.restore(cursor);
				FileInfo sFileInfo = new FileInfo();
				sFileInfo.dbId = sFile.mId;
				sFileInfo.fileType = sFile.fileType;
				sFileInfo.fileName = sFile.fileName;
				sFileInfo.filePath = Common.getFileFullPath(sFile.filePath,
						sFile.fileName);
				sFileInfo.gcid = sFile.gcid;
				sFileInfo.djangoId = sFile.djangoId;
				sFileInfo.fileSize = sFile.fileLength;
				sFileInfo.modifiedDate = sFile.lastModifyDate;
				sFileInfo.shareId = sFile.shareId;
				sFileInfo.hostId = sFile.hostId;
				sFileInfo.nodeId = sFile.nodeID;
				sFileInfo.parentNodeId = sFile.parentNodeID;
				if (sFileInfo.fileType == 0){
					// Favourites are looked up by nodeId, and the local copy is checked at
					// localDataPath plus the full path, using the expected size.
					sFileInfo.favorite = NornevikContent.Favorites.checkFavoritesFile(sFileInfo.nodeId)==null?false:true;
					sFileInfo.isDownloaded = Common.fileIsDownloaded(localDataPath + sFileInfo.filePath, sFileInfo.fileSize);
				}else{
					sFileInfo.IsDir = true;
					// Folders get dirType 0 when shareId is null or "0", and 1 for any other
					// shareId.
					if (sFileInfo.shareId == null 
							|| sFileInfo.shareId.equals("0")) {
						sFileInfo.dirType = 0; // normal
					} else {
						sFileInfo.dirType = 1; // shared root
					}
				}
				return sFileInfo;
			}
		}
		/**
		 * Unlike the cursor variant, this always marks the entry as a folder with dirType 2
		 * whatever its fileType, and leaves favorite and isDownloaded false.
		 */
		public static FileInfo conversionsToFileInfo(NornevikContent.File file) {
			if (file == null) {
				return null;
			} else {
				FileInfo sFileInfo = new FileInfo();
				sFileInfo.dbId = file.mId;
				sFileInfo.fileType = file.fileType;
				sFileInfo.fileName = file.fileName;
				sFileInfo.filePath = Common.getFileFullPath(file.filePath,
						file.fileName);
				sFileInfo.gcid = file.gcid;
				sFileInfo.djangoId = file.djangoId;
				sFileInfo.fileSize = file.fileLength;
				sFileInfo.modifiedDate = file.lastModifyDate;
				sFileInfo.shareId = file.shareId;
				sFileInfo.hostId = file.hostId;
				sFileInfo.nodeId = file.nodeID;
				sFileInfo.parentNodeId = file.parentNodeID;
				sFileInfo.IsDir = true;
				sFileInfo.dirType = 2;
				return sFileInfo;
			}
		}
		
		
		public NornevikDownload.DownloadTaskInfo conversionsToTaskInfo(){
			NornevikDownload.DownloadTaskInfo sDownloadTaskInfo = new NornevikDownload.DownloadTaskInfo();
			
			sDownloadTaskInfo.fileName = this.fileName;
			// The task keeps the parent folder as filePath and the full path as serverPath.
			sDownloadTaskInfo.filePath = Common.getParentPathFromPath(this.filePath);
			sDownloadTaskInfo.fileLength = this.fileSize;
			sDownloadTaskInfo.serverPath = this.filePath;
			sDownloadTaskInfo.gcid = this.gcid;
			sDownloadTaskInfo.djangoId = this.djangoId;
			sDownloadTaskInfo.hostId = this.hostId;
			sDownloadTaskInfo.lastModifyDate = this.modifiedDate;
			sDownloadTaskInfo.shareId = this.shareId;
			return sDownloadTaskInfo;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order must match the read order in the private constructor; favorite and
			// isDownloaded are not written, so restored items have them false.
			dest.writeLong(dbId);
			dest.writeInt(type);
			dest.writeString(fileName);
			dest.writeString(filePath);
			dest.writeString(gcid);
			dest.writeString(djangoId);
			dest.writeLong(fileSize);
			dest.writeLong(modifiedDate);
			dest.writeInt(fileType);
			dest.writeString(shareId);
			dest.writeInt(hostId);
			dest.writeString(nodeId);
			dest.writeString(parentNodeId);
		}

		public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
			@Override
			public FileInfo createFromParcel(Parcel source) {
				return new FileInfo(source);
			}

			@Override
			public FileInfo[] newArray(int size) {
				return new FileInfo[size];
			}
		};

		private FileInfo(Parcel in) {
			dbId = in.readLong();
			// Reads type from the parcel, replacing the 1 that the public constructor would set.
			type = in.readInt();
			fileName = in.readString();
			filePath = in.readString();
			gcid = in.readString();
			djangoId = in.readString();
			fileSize = in.readLong();
			modifiedDate = in.readLong();
			fileType = in.readInt();
			shareId = in.readString();
			hostId = in.readInt();
			nodeId = in.readString();
			parentNodeId = in.readString();
		}

		@Override
		public boolean equals(Object obj) {
			// Equality uses the exact class, favorite, fileType, hostId and null-safe nodeId,
			// parentNodeId and shareId; name, path, size and dbId are ignored.
			if (this == obj){
				return true;
			}else if (obj == null){
				return false;
			}else if (FileInfo.class != obj.getClass()){
				return false;
			}else {
				FileInfo other = (FileInfo) obj;
				if (favorite != other.favorite){
					return false;
				}else if (fileType != other.fileType){
					return false;
				}else if (hostId != other.hostId){
					return false;
				}else if (nodeId == null) {
					if (other.nodeId != null){
						return false;
					}
				} else if (!nodeId.equals(other.nodeId)){
					return false;
				}
				if (parentNodeId == null) {
					if (other.parentNodeId != null){
						return false;
					}
				} else if (!parentNodeId.equals(other.parentNodeId)){
					return false;
				}
				if (shareId == null) {
					if (other.shareId != null){
						return false;
					}
				} else if (!shareId.equals(other.shareId)){
					return false;
				}
				return true;
			}
		}
	}
}
