/*
 * Backs a list of cloud files and folders read from a database cursor, with an optional extra
 * "back" row for the parent folder at position 0, so every adapter position is one greater than
 * its cursor row while a parent is set. Rows are turned into FileInfo objects once per cursor and
 * cached by position; getView binds them into recycled rows through a ViewHolder. In edit mode,
 * selection is tracked as database ids whose meaning flips with a select-all flag. Favorite,
 * download and upload state come from a shared favorites map, progress pushed in through
 * refreshProgress, and the hosting MainActivity's task map and upload progress.
 */
package com.nornevik.wp.activity.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.downloadtask.NornevikDownload;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.uploadtask.UploadTask;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.util.Common;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Replaces CursorAdapter's cursor-driven binding with position-driven binding so the synthetic
 * parent row can sit ahead of the cursor rows; clicks on a row's option icon are forwarded to the
 * CallBack with the row's position.
 */
public class NornevikListAdapter extends CursorAdapter implements
		View.OnClickListener {
	private static final String KEY_IS_SELECTALL = "is_selectall";
	private static final String KEY_IS_EDITMODE = "is_editmode";
	private static final String KEY_SELECTED_ITEMS = "selecteditems";
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private FileIconHelper mFileIconHelper;
	/**
	 * Cache of converted rows keyed by adapter position, not cursor row; changeCursor empties it
	 * so positions never map to rows of an old cursor.
	 */
	private HashMap<Integer, FileInfo> mFileList = new HashMap<Integer, FileInfo>();
	/**
	 * When true, mSelectedItems lists the ids left out of the selection rather than those in it.
	 */
	private boolean mIsSelectAll;
	private boolean mIsEditMode;
	/**
	 * Database ids of rows toggled in edit mode; whether they count as selected or excluded
	 * depends on mIsSelectAll.
	 */
	private ArrayList<Long> mSelectedItems = new ArrayList<Long>();
	private UserInfoPreference mUserInfoPref;
	/**
	 * Progress and speed of the current favorite download, set by refreshProgress and read by
	 * bindView for any favorite file.
	 */
	private long mProgress;
	private NornevikContent.Favorites mCurDownloadFavorites;
	private int mDownloadSpeed;
	/**
	 * Static so the nested FileInfo can test whether a file exists locally; rewritten by each
	 * adapter constructor from the current user's directory.
	 */
	private static String localDataPath;
	/**
	 * When non-null, adds one row at position 0 and shifts every cursor row down by one.
	 */
	private FileInfo parentFile;
	private float mY;

	/**
	 * Adapter position whose background bindView leaves alone outside edit mode; -1 matches no
	 * row.
	 */
	private int selectItem = -1;

	/**
	 * Starts with no cursor; rows appear only after changeCursor supplies one.
	 */
	public NornevikListAdapter(Context context, CallBack listener) {
		super(context, null, false);
		mContext = context;
		mListener = listener;
		mLayoutInflater = LayoutInflater.from(mContext);
		mFileIconHelper = FileIconHelper.getInstance();
		mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();

		localDataPath = Const.PATH_DIR_ROOT + "/"
				+ mUserInfoPref.getUserInfo().getUserDir();
	}

	/**
	 * Restores what onSaveInstanceState wrote, appending the saved ids to whatever mSelectedItems
	 * already holds.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		mIsSelectAll = savedInstanceState.getBoolean(KEY_IS_SELECTALL);
		mIsEditMode = savedInstanceState.getBoolean(KEY_IS_EDITMODE);

		long[] sSelectedItems = savedInstanceState
				.getLongArray(KEY_SELECTED_ITEMS);
		for (long sItemId : sSelectedItems) {
			mSelectedItems.add(sItemId);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_IS_SELECTALL, mIsSelectAll);
		outState.putBoolean(KEY_IS_EDITMODE, mIsEditMode);
		outState.putLongArray(KEY_SELECTED_ITEMS,
				AndroidUtils.toPrimitiveLongArray(mSelectedItems));
	}

	/**
	 * Only stores values; rows show them when they are next bound, so the caller must refresh the
	 * list to display them.
	 */
	public synchronized void refreshProgress(NornevikContent.Favorites curFav,
			long progress, int downloadSpeed) {
		this.mProgress = progress;
		mCurDownloadFavorites = curFav;
		mDownloadSpeed = downloadSpeed;
	}

	/**
	 * Switching mode in either direction drops the current selection before redrawing; calling it
	 * with the current mode does nothing.
	 */
	public void setEditMode(boolean editMode) {
		if (mIsEditMode != editMode) {
			clearSelect();
			mIsEditMode = editMode;
			notifyDataSetChanged();
		}
	}

	public void addParent(FileInfo parnet) {
		parentFile = parnet;
	}

	/**
	 * Checks for a database id, not a list position.
	 */
	private boolean isSelected(long position) {
		return mSelectedItems.contains(position);
	}

	public void addSelectItem(long dbId) {
		mSelectedItems.add(dbId);
	}

	/**
	 * The long is boxed, so this removes the first matching id value rather than an element at an
	 * index.
	 */
	private void removeSelectItem(long dbId) {
		mSelectedItems.remove(dbId);
	}

	public void clearSelect() {
		mIsSelectAll = false;
		mSelectedItems.clear();
	}

	/**
	 * Empties the list because under select-all it holds exclusions, and a fresh select-all
	 * excludes nothing.
	 */
	public void selectAll() {
		mIsSelectAll = true;
		mSelectedItems.clear();
	}

	public boolean isSelectAll() {
		return mIsSelectAll;
	}

	/**
	 * Under select-all the count is rows minus exclusions: 10 cursor rows with 2 ids toggled off
	 * gives 8; otherwise it is just the number of toggled ids.
	 */
	public int getSelectedCount() {
		int sSelectAllCount = getCursor() == null ? 0 : getCursor().getCount();
		return mIsSelectAll ? sSelectAllCount - mSelectedItems.size()
				: mSelectedItems.size();
	}

	/**
	 * Starts at 1 when a parent row exists, so the back entry is never returned; missing positions
	 * are converted and cached by getFileItem.
	 */
	public ArrayList<FileInfo> getAllItems() {
		ArrayList<FileInfo> allFiles = new ArrayList<FileInfo>();
		for (int i = parentFile == null ? 0 : 1; i < getCount(); i++) {
			FileInfo sFileInfo;
			if (mFileList.containsKey(i)) {
				sFileInfo = mFileList.get(i);
				allFiles.add(sFileInfo);
			} else {
				allFiles.add(getFileItem(i));
			}
		}
		return allFiles;
	}

	/**
	 * Walks cursor rows, reading column 0 as the database id, and applies the select-all
	 * inversion; when position 0 is a DIR_BACK entry, cursor row i is read from adapter position i
	 * + 1. Favorite files are never included.
	 */
	public ArrayList<FileInfo> getSelectedFiles() {
		ArrayList<FileInfo> files = new ArrayList<FileInfo>();

		for (int i = 0; i < getCursor().getCount(); i++) {
			getCursor().moveToPosition(i);
			long sDbId = getCursor().getLong(0);
			if (mIsSelectAll) {
				if (!mSelectedItems.contains(sDbId)) {
					if (getFileItem(0).fileType == FileInfo.DIR_BACK) {
						if (!getFileItem(i + 1).favorite) {
							files.add(getFileItem(i + 1));
						}
					} else {
						if (!getFileItem(i).favorite) {
							files.add(getFileItem(i));
						}
					}
				}
			} else {
				if (mSelectedItems.contains(sDbId)) {
					if (getFileItem(0).fileType == FileInfo.DIR_BACK) {
						if (!getFileItem(i + 1).favorite) {
							files.add(getFileItem(i + 1));
						}
					} else {
						if (!getFileItem(i).favorite) {
							files.add(getFileItem(i));
						}
					}
				}
			}
		}

		return files;
	}

	/**
	 * Static, so every adapter instance and every FileInfo conversion sees the map most recently
	 * set through setFavoritesMap.
	 */
	private static HashMap<String, Integer> mFavoritesMap;

	/**
	 * Toggles the row's id and sets the checkbox directly, avoiding a full redraw; under
	 * select-all, adding an id unchecks the box because the list then holds exclusions. Back
	 * entries cannot be toggled.
	 */
	public void onItemClickInEditMode(View view, int position) {
		FileInfo sFileInfo = getFileItem(position);
		if (sFileInfo.fileType != FileInfo.DIR_BACK) {
			CheckBox sCheckBox = (CheckBox) UiUtilities.getView(view,
					R.id.cb_file_select);
			if (isSelected(sFileInfo.dbId)) {
				removeSelectItem(sFileInfo.dbId);
				sCheckBox.setChecked(mIsSelectAll);
			} else {
				addSelectItem(sFileInfo.dbId);
				sCheckBox.setChecked(!mIsSelectAll);
			}
		}
	}

	/**
	 * Returns database ids in cursor order; under select-all, rows whose file path has a task in
	 * MainActivity's task map are left out, matching the unchecked boxes bindView shows for them.
	 */
	public ArrayList<Long> getSelectedItems() {
		ArrayList<Long> sSelectedItems = new ArrayList<Long>();

		for (int i = 0; i < getCursor().getCount(); i++) {
			getCursor().moveToPosition(i);
			long sDbId = getCursor().getLong(0);
			if (mIsSelectAll) {
				if (!mSelectedItems.contains(sDbId)
						&& !((MainActivity) mContext).getTaskMap().containsKey(
								getFileItem(parentFile == null ? i : i + 1).filePath)) {
					sSelectedItems.add(sDbId);
				}
			} else {
				if (mSelectedItems.contains(sDbId)) {
					sSelectedItems.add(sDbId);
				}
			}
		}

		return sSelectedItems;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		mFileList.clear();
		super.changeCursor(cursor);
	}

	@Override
	public int getCount() {
		// One extra row for the parent entry; no cursor means an empty list.
		return getCursor() != null ? (parentFile == null ? getCursor()
				.getCount() : getCursor().getCount() + 1) : 0;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		if (getCursor() != null) {
			if (parentFile == null) {
				getCursor().moveToPosition(position);
				item = getCursor();
			} else {
				if (position != 0) {
					getCursor().moveToPosition(position - 1);
					item = getCursor();
				} else {
					item = null;
				}
			}
		} else {
			item = null;
		}
		return item;
	}

	/**
	 * Cached entries have their favorite flag re-read from the current favorites map on every
	 * call, so a new map takes effect without rebuilding the cache; a null cursor from getItem
	 * means position 0 with a parent, which returns parentFile uncached.
	 */
	public FileInfo getFileItem(int position) {
		FileInfo sFileInfo = null;
		if (mFileList.containsKey(position)) {
			sFileInfo = mFileList.get(position);
			if (sFileInfo.fileType == FileInfo.FILE
					&& mFavoritesMap != null) {
				sFileInfo.favorite = mFavoritesMap
						.containsKey(sFileInfo.nodeId) ? true : false;

			}
		} else {
			Cursor sCursor = (Cursor) getItem(position);
			if (sCursor == null) {
				sFileInfo = parentFile;
			} else {
				sFileInfo = new FileInfo();
				sFileInfo.conversionsToFileInfo(sCursor);
				mFileList.put(position, sFileInfo);
			}
		}
		return sFileInfo;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = newView(mContext, getCursor(), parent);
		}
		bindView(view, mContext, position);
		return view;
	}

	/**
	 * Left empty because all binding goes through the position-based overload.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}

	/**
	 * In edit mode a box is checked when the id's presence in mSelectedItems differs from
	 * mIsSelectAll, except that under select-all a row with a pending task shows unchecked; such
	 * rows also have their box disabled.
	 */
	public void bindView(View view, Context context, int position) {
		ViewHolder sViewHolder = (ViewHolder) view.getTag();
		FileInfo sFileInfo = this.getFileItem(position);
		if (sFileInfo != null) {
			if (mIsEditMode) {
				if (mSelectedItems.contains(sFileInfo.dbId)) {
					if (mIsSelectAll) {
						sViewHolder.cbFileSelect.setChecked(false);
					} else {
						sViewHolder.cbFileSelect.setChecked(true);
					}
				} else {
					if (mIsSelectAll) {
						if (((MainActivity)mContext).getTaskMap().containsKey(sFileInfo.filePath)) {
							sViewHolder.cbFileSelect.setChecked(false);
						} else {
							sViewHolder.cbFileSelect.setChecked(true);
						}
					} else {
						sViewHolder.cbFileSelect.setChecked(false);
					}
				}

				sViewHolder.sfl_operation.setVisibility(View.GONE);
				sViewHolder.cbFileSelect.setVisibility(View.VISIBLE);

				if (((MainActivity) mContext).getTaskMap().containsKey(
						sFileInfo.filePath)) {
					sViewHolder.cbFileSelect.setEnabled(false);
				} else {
					sViewHolder.cbFileSelect.setEnabled(true);
				}

			} else {
				// Recycled views may carry a highlight from another row, so every row except the
				// selected one is reset.
				if (position != selectItem) {
					view.setBackgroundColor(Color.TRANSPARENT);
				}

				sViewHolder.ivFileOperation.setOnClickListener(this);
				sViewHolder.ivFileOperation.setVisibility(View.VISIBLE);
				sViewHolder.sfl_operation.setVisibility(View.VISIBLE);
				sViewHolder.cbFileSelect.setVisibility(View.GONE);
			}

			// bind view with data
			if (sFileInfo.fileType == FileInfo.FILE) {
				bindFileView(sFileInfo, sViewHolder);
			} else if (sFileInfo.fileType == FileInfo.DIR
					|| sFileInfo.fileType == FileInfo.DIR_BACK) {
				bindDirView(sFileInfo, sViewHolder);
			}

			// onClick reads this tag back to learn which row's option icon was tapped.
			sViewHolder.ivFileOperation.setTag(position);

			if (sFileInfo.isDownloaded) {
				UiUtilities.setVisibilitySafe(sViewHolder.kb_favorite,
						View.VISIBLE);
				sViewHolder.kb_favorite
						.setImageResource(R.drawable.kb_ic_download_sign);
			} else if (sFileInfo.favorite) {
				// Percentage is current bytes times 100 over total with integer division: 512 of
				// 2048 gives "25%"; both must be non-zero or the plain size and date are shown
				// instead.
				long sCurrentSize = mProgress;
				long sTotalSize = sFileInfo.fileSize;

				if (sCurrentSize != 0 && sTotalSize != 0) {
					NornevikContent.Favorites sFavorite = NornevikContent.Favorites
							.checkFavoritesFile(sFileInfo.nodeId);
					if (sFavorite != null) {
						// Status 1 is the only value that switches the row to the ongoing-download
						// text.
						if (sFavorite.status == 1) {
							sViewHolder.tvFileModifyTime
									.setText(R.string.status_favorites_download_ongoing);
							sViewHolder.tvFileSize.setText(sCurrentSize * 100
									/ sTotalSize + "%    " + mDownloadSpeed
									+ "KB/s");
						} else {
							sViewHolder.tvFileSize
									.setText(Common
											.parseFileSizeWithDecimal(sFileInfo.fileSize));
							sViewHolder.tvFileModifyTime
									.setText(Common
											.formatDate(
													sFileInfo.modifiedDate * 1000,
													"yyyy-MM-dd HH:mm:ss"));
						}
					} else {
						sViewHolder.tvFileSize
								.setText(Common
										.parseFileSizeWithDecimal(sFileInfo.fileSize));
						sViewHolder.tvFileModifyTime.setText(Common.formatDate(
								sFileInfo.modifiedDate * 1000,
								"yyyy-MM-dd HH:mm:ss"));
					}
				} else {
					sViewHolder.tvFileSize.setText(Common
							.parseFileSizeWithDecimal(sFileInfo.fileSize));
					sViewHolder.tvFileModifyTime.setText(Common.formatDate(
							sFileInfo.modifiedDate * 1000, "yyyy-MM-dd HH:mm:ss"));
				}

				UiUtilities.setVisibilitySafe(sViewHolder.kb_favorite,
						View.VISIBLE);
				sViewHolder.kb_favorite
						.setImageResource(R.drawable.kb_ic_favourited_star);
			} else {
				UiUtilities.setVisibilitySafe(sViewHolder.kb_favorite,
						View.GONE);
			}
		}
	}

	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	/**
	 * Hides the size, date, progress and frame views that a recycled file row may have left
	 * visible; back entries also lose the option icon and checkbox, even in edit mode.
	 */
	private void bindDirView(FileInfo fileInfo, ViewHolder holder) {
		holder.sfile_progress.setVisibility(View.GONE);
		holder.tvFileSize.setVisibility(View.GONE);
		holder.tvFileModifyTime.setVisibility(View.GONE);
		holder.ivFileFrame.setVisibility(View.GONE);

		holder.tvFileName.setText(fileInfo.fileName);

		if (fileInfo.fileType == FileInfo.DIR_BACK) {
			holder.ivFileOperation.setVisibility(View.GONE);
			holder.cbFileSelect.setVisibility(View.GONE);
		}

		mFileIconHelper.setIcon(fileInfo, holder.ivFileType, holder.ivFileFrame);
	}

	/**
	 * Files whose path is a key in MainActivity's task map show upload state in place of size and
	 * date; only the task whose server path matches UploadTask's current task shows live progress,
	 * others show a text for their queued state.
	 */
	private void bindFileView(FileInfo fileInfo, ViewHolder holder) {
		holder.tvFileName.setText(fileInfo.fileName);
		mFileIconHelper.setIcon(fileInfo, holder.ivFileType, holder.ivFileFrame);

		if (((MainActivity) mContext).getTaskMap().containsKey(fileInfo.filePath)) {
			NornevikContent.Task task = (NornevikContent.Task) ((MainActivity) mContext)
					.getTaskMap().get(fileInfo.filePath);
			NornevikContent.Task curTask = UploadTask.getInstance()
					.getCurrentTask();

			UiUtilities.setVisibilitySafe(holder.sfile_detail, View.GONE);
			UiUtilities.setVisibilitySafe(holder.sfile_progress, View.VISIBLE);

			if (task != null && curTask != null
					&& task.serverPath.equals(curTask.serverPath)) {
				long sUploadProgress = ((MainActivity) mContext).mUploadProgress
						.getProgress();
				long sUploadTotalSize = ((MainActivity) mContext).mUploadProgress
						.getTotalSize();
				int sUploadStatus = ((MainActivity) mContext).mUploadProgress
						.getStatus();

				// 3: uploading
				if (sUploadStatus == 3) {
					int mProgress = 0;
					// Guards the division: 300 of 1200 bytes gives 25, and a zero total shows 0.
					if (sUploadTotalSize == 0) {
						mProgress = 0;
					} else {
						mProgress = (int) (sUploadProgress * 100 / sUploadTotalSize);
					}

					holder.supload_progress.setProgress(mProgress);

					UiUtilities
							.setVisibilitySafe(holder.sprogress_status,
									View.GONE);
					UiUtilities.setVisibilitySafe(holder.supload_progress,
							View.VISIBLE);
				} else {
					UiUtilities.setVisibilitySafe(holder.sprogress_status,
							View.VISIBLE);
					UiUtilities.setVisibilitySafe(holder.supload_progress,
							View.GONE);
					switch (sUploadStatus) {
					case 1:
						holder.sprogress_status
								.setText(R.string.progress_upload_prepare);
						break;
					case 2:
						holder.sprogress_status
								.setText(R.string.progress_upload_end);
						break;
					}
				}
			} else {
				UiUtilities.setVisibilitySafe(holder.sprogress_status,
						View.VISIBLE);
				UiUtilities
						.setVisibilitySafe(holder.supload_progress, View.GONE);

				if (task != null) {
					// States outside 1 to 4 leave the status text unchanged from whatever the
					// recycled view last showed.
					switch (task.state) {
					case 1:
						holder.sprogress_status
								.setText(R.string.progress_wait);
						break;

					case 2:
						holder.sprogress_status
								.setText(R.string.progress_retry);
						break;

					case 3:
						holder.sprogress_status
								.setText(R.string.task_pause);
						break;

					case 4:
						holder.sprogress_status
								.setText(R.string.progress_upload_fail);
						break;

					default:
						break;
					}
				}
			}
		} else {
			// Restores the detail views that a recycled upload or folder row may have hidden.
			UiUtilities.setVisibilitySafe(holder.sfile_detail, View.VISIBLE);
			UiUtilities.setVisibilitySafe(holder.sfile_progress, View.GONE);

			holder.tvFileSize.setVisibility(View.VISIBLE);
			holder.tvFileModifyTime.setVisibility(View.VISIBLE);
			holder.tvFileSize.setText(Common
					.parseFileSizeWithDecimal(fileInfo.fileSize));
			holder.tvFileModifyTime.setText(Common.formatDate(
					fileInfo.modifiedDate * 1000, "yyyy-MM-dd HH:mm:ss"));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View sView = mLayoutInflater.inflate(R.layout.kb_kanboxlist_item, null);
		ViewHolder sViewHolder = new ViewHolder();
		try {
			sViewHolder.ivFileType = (ImageView) UiUtilities.getView(sView, R.id.iv_file_type);
			sViewHolder.ivFileFrame = (ImageView) UiUtilities.getView(sView, R.id.iv_file_frame);
			sViewHolder.tvFileName = (TextView) UiUtilities.getView(sView, R.id.tv_file_name);
			sViewHolder.tvFileSize = (TextView) UiUtilities.getView(sView, R.id.tv_file_size);
			sViewHolder.tvFileModifyTime = (TextView) UiUtilities.getView(sView,
					 R.id.tv_file_modifytime);
			sViewHolder.ivFileOperation = (ImageView) UiUtilities.getView(sView,
					 R.id.iv_file_option);
			sViewHolder.cbFileSelect = (CheckBox) UiUtilities.getView(sView,
					 R.id.cb_file_select);
			sViewHolder.kb_favorite = (ImageView) UiUtilities.getView(sView,
					 R.id.kb_favorite);
			sViewHolder.sprogress_status = (TextView) UiUtilities.getView(sView,
					 R.id.progress_status);
			sViewHolder.sfile_progress = UiUtilities.getView(sView, R.id.file_progress);
			sViewHolder.sfile_detail = UiUtilities.getView(sView, R.id.file_detail);
			sViewHolder.tv_cut_line = (TextView) UiUtilities.getView(sView, R.id.cut_line);
			sViewHolder.sfl_operation = UiUtilities.getView(sView, R.id.fl_operation);
			sViewHolder.supload_progress = (ProgressBar) UiUtilities.getView(sView,
					 R.id.upload_progress);
			
			sView.setTag(sViewHolder);
		} catch (Throwable e) {
			System.gc();
		}
		
		return sView;
	}

	/**
	 * Screen Y of the most recently tapped option icon, recorded by onClick before the callback
	 * runs.
	 */
	public float getY() {
		return mY;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_file_option:
			int sLocation[] = new int[2];
			v.getLocationOnScreen(sLocation);
			mY = sLocation[1];
			if (null != v) {
				int position = (Integer) v.getTag();
				if (null != mListener) {
					mListener.onViewClick(v, position);
				}
			}
			break;

		default:
			break;
		}
	}

	private CallBack mListener;

	/**
	 * Receives option-icon taps with the adapter position, which includes the parent-row offset.
	 */
	public static interface CallBack {
		public void onViewClick(View v, int position);
	}

	public void setFavoritesMap(HashMap<String, Integer> sMap) {
		mFavoritesMap = sMap;
	}

	/**
	 * List entry carrying database, server and display fields; DIR_BACK marks the synthetic parent
	 * entry.
	 */
	public static class FileInfo extends LoadIconFileInfo implements Parcelable {
		public static final int FILE = 0;
		public static final int DIR = 1;
		public static final int DIR_BACK = 2012;

		public int fileType;
		public String shareId;
		public String nodeId;
		public String parentNodeId;
		public boolean favorite;
		public boolean isDownloaded;

		/**
		 * Sets the inherited type to DIR; fileType is set separately by the conversions.
		 */
		public FileInfo() {
			type = DIR;
		}

		/**
		 * Fills this instance from the current cursor row and returns it, or null for a null
		 * cursor; files get favorite and downloaded flags, folders count as shared (dirType 1)
		 * when shareId is present and not "0".
		 */
		public FileInfo conversionsToFileInfo(Cursor cursor) {
			FileInfo fileInfo = null;
			if (cursor == null) {
				fileInfo = null;
			} else {
				fileInfo = this;
				NornevikContent.File sFile = new NornevikContent.File();
				sFile.restore(cursor);

				fileInfo.dbId = sFile.mId;
				fileInfo.fileType = sFile.fileType;
				fileInfo.fileName = sFile.fileName;
				fileInfo.filePath = Common.getFileFullPath(sFile.filePath,
						sFile.fileName);
				fileInfo.djangoId = sFile.djangoId;
				fileInfo.gcid = sFile.gcid;
				fileInfo.fileSize = sFile.fileLength;
				fileInfo.modifiedDate = sFile.lastModifyDate;
				fileInfo.shareId = sFile.shareId;
				fileInfo.hostId = sFile.hostId;
				fileInfo.nodeId = sFile.nodeID;
				fileInfo.parentNodeId = sFile.parentNodeID;

				if (fileInfo.fileType == FileInfo.FILE) {
					if (mFavoritesMap != null) {
						fileInfo.favorite = mFavoritesMap
								.containsKey(fileInfo.nodeId) ? true : false;
					}

					// Checked against the static localDataPath joined with the server path, so a
					// constructed adapter must exist first.
					fileInfo.isDownloaded = Common.fileIsDownloaded(
							localDataPath + fileInfo.filePath, fileInfo.fileSize);

				} else {
					fileInfo.IsDir = true;
					// 1: shared directory, 0: normal directory
					if (fileInfo.shareId != null && !fileInfo.shareId.equals("0")) {
						fileInfo.dirType = 1;
					} else {
						fileInfo.dirType = 0;
					}
				}
			}

			return fileInfo;
		}

		/**
		 * Always marks the result as a folder with dirType 2, whatever the file's own fileType.
		 */
		public static FileInfo conversionsToFileInfo(NornevikContent.File file) {
			FileInfo fileInfo = null;
			if (file == null) {
				fileInfo = null;
			} else {
				fileInfo = new FileInfo();
				fileInfo.dbId = file.mId;
				fileInfo.fileType = file.fileType;
				fileInfo.fileName = file.fileName;
				fileInfo.filePath = Common.getFileFullPath(file.filePath,
						file.fileName);
				fileInfo.djangoId = file.djangoId;
				fileInfo.gcid = file.gcid;
				fileInfo.fileSize = file.fileLength;
				fileInfo.modifiedDate = file.lastModifyDate;
				fileInfo.shareId = file.shareId;
				fileInfo.hostId = file.hostId;
				fileInfo.nodeId = file.nodeID;
				fileInfo.parentNodeId = file.parentNodeID;

				fileInfo.IsDir = true;
				fileInfo.dirType = 2;
			}

			return fileInfo;
		}

		/**
		 * The task's filePath is the parent folder, while serverPath keeps the full path of the
		 * file itself.
		 */
		public NornevikDownload.DownloadTaskInfo conversionsToTaskInfo() {
			NornevikDownload.DownloadTaskInfo taskInfo = new NornevikDownload.DownloadTaskInfo();
			taskInfo.fileName = fileName;
			taskInfo.filePath = Common.getParentPathFromPath(filePath);
			taskInfo.fileLength = fileSize;
			taskInfo.serverPath = filePath;
			taskInfo.djangoId = djangoId;
			taskInfo.gcid = gcid;
			taskInfo.hostId = hostId;
			taskInfo.lastModifyDate = modifiedDate;
			taskInfo.shareId = shareId;
			return taskInfo;
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them; favorite, isDownloaded,
		 * IsDir and dirType are not parceled and keep their defaults.
		 */
		private FileInfo(Parcel in) {
			dbId = in.readLong();
			type = in.readInt();
			fileName = in.readString();
			filePath = in.readString();
			djangoId = in.readString();
			gcid = in.readString();
			fileSize = in.readLong();
			modifiedDate = in.readLong();
			fileType = in.readInt();
			shareId = in.readString();
			hostId = in.readInt();
			nodeId = in.readString();
			parentNodeId = in.readString();

		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Any field added here must be read at the same point in the Parcel constructor, or later
		 * reads shift.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(dbId);
			dest.writeInt(type);
			dest.writeString(fileName);
			dest.writeString(filePath);
			dest.writeString(djangoId);
			dest.writeString(gcid);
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
	}

	/**
	 * Child views looked up once in newView and reused whenever a row view is recycled.
	 */
	static class ViewHolder {
		ImageView ivFileType;
		ImageView ivFileTypeFrame;
		ImageView ivFileFrame;
		TextView tv_cut_line;
		TextView tvFileName;
		TextView tvFileSize;
		TextView tvFileModifyTime;
		ImageView ivFileOperation;
		CheckBox cbFileSelect;
		ImageView kb_favorite;
		TextView sprogress_status;
		View sfile_progress;
		View sfile_detail;
		View sfl_operation;
		ProgressBar supload_progress;
	}
}
