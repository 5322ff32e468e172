/*
 * Shows the images of one MediaStore bucket in a grid, lets the user tick some or all of them, and
 * hands the ticked file paths to an UploadController along with the server folder to upload into.
 * onCreate reads the bucket name and folder from the intent, then updateUI starts a LoadGridTask
 * whose cursor is swapped into PhotoGridCursorAdapter. The adapter owns the selection state, which
 * the title views, the saved-state bundle and the upload callback all read. Tapping the upload bar
 * starts the controller; its done callback returns the selected count as the result and finishes.
 * Media mount and unmount broadcasts re-run updateUI.
 */
package com.nornevik.wp.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.controller.UploadController;
import com.nornevik.wp.activity.fragment.dialog.ConfirmDialog;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileCategoryHelper;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.statistices.Statistices;
import com.samsung.multidevicecloud.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class UploadLocalPicture extends ActivityFragmentLoginBase implements AdapterView.OnItemClickListener,
		ConfirmDialog.Callback, PopupMenu.OnMenuItemClickListener, View.OnClickListener {
	private static final String TAG = UploadLocalPicture.class.getSimpleName();
	/**
	 * Key for the grid scroll state captured in onPause; onPostExecute restores it once after the
	 * next load and then drops it.
	 */
	private static final String BUNDLE_LIST_STATE = "com.nornevik.wp.activity.UploadLocalphoto.gridState";

	/**
	 * Result extra holding how many images were selected when the upload finished.
	 */
	public static final String RESULT_SELECTED_FILE_COUNT = "file_count";
	/**
	 * Intent extra naming the server folder; it is both the upload target and part of the title,
	 * and must be non-null because onCreate calls equals on it.
	 */
	public static final String CURRENT_FOLDER = "current_folder";

	/**
	 * The item width is the display width divided by the column count, e.g. 1080 px in portrait
	 * gives 360 px squares.
	 */
	private static final int NUM_COLUMN_PORT = 3;
	private static final int NUM_COLUMN_LAND = 4;

	private ImageView mEmpty_icon;
	private TextView mEmpty_hint;
	private View mEmpty_view;

	/**
	 * Replaced in onCreate by the CURRENT_FOLDER extra.
	 */
	private String mUploadPath = Const.ROOT_DIR;
	private FileCategoryHelper mFileCagetoryHelper;
	private GridView mGridView;
	private boolean mGridShown;
	private ProgressBar mProgressContainer;
	private LoadGridTask mLoadGridTask;
	private UploadController mUploadController;
	private UploadSelectedModeCallback mSelectionModeCallback;
	private UploadControllerCallback mUploadControllerCallback;
	private PhotoGridCursorAdapter mPhotoGridCursorAdapter;
	private ActionMode mSelectionMode;
	private RelativeLayout mRelativeLayout;
	private TextView mTvTitle;
	private TextView mTvUnTitle;
	private TextView mTvUpload;
	private int mGridItemWidth;
	private Parcelable mSavedGridState;
	private String mUserDir;
	private String mWhereClause;
	private AndroidUtils.SortMethod mSortMethod = AndroidUtils.SortMethod.date;
	/**
	 * Set when onStop cancels an unfinished load, so onResume knows the grid may be stale and
	 * loads again.
	 */
	private boolean needRefresh = false;

	/**
	 * The WhereClause extra is not SQL: LoadGridTask binds it as the bucket display name to match.
	 */
	public static Intent actionUploadLocalPicture(Context context,
			String WhereClause, String currentFolder) {
		Intent sIntent = new Intent(context, UploadLocalPicture.class);
		sIntent.putExtra("WhereClause", WhereClause);
		sIntent.putExtra(CURRENT_FOLDER, currentFolder);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return sIntent;
	}

	@Override
	protected boolean checkWrappingSliding() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kb_uploadlocalphoto);
		getActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setCustomView(
				R.layout.kb_upload_custom_actionbar_edit);

		IntentFilter sFilter = new IntentFilter();
		sFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sFilter.addDataScheme("file");
		// Registered here and unregistered in onDestroy, so the pair spans the whole activity
		// lifetime.
		registerReceiver(mReceiver, sFilter);
		mUploadControllerCallback = new UploadControllerCallback();
		mUserDir = mUserInfoPre.getUserInfo().getUserDir();
		mWhereClause = getIntent().getStringExtra("WhereClause");
		mUploadPath=getIntent().getStringExtra(CURRENT_FOLDER);
		mEmpty_view = UiUtilities.getView(this, R.id.empty_view);
		mEmpty_icon = (ImageView) UiUtilities.getView(this, R.id.empty_icon);
		mEmpty_hint = (TextView) UiUtilities.getView(this, R.id.empty_tips);
		mEmpty_hint.setVisibility(View.VISIBLE);
		// A root folder equal to the path separator shows only the default-folder label; any other
		// path is appended to it, e.g. the label followed by "/trip".
		String uploadpath=getResources().getString(R.string.kb_upload_route,mUploadPath.equals(File.separator)?
				getResources().getString(R.string.kb_view_default_folder):getResources().getString(R.string.kb_view_default_folder)+mUploadPath);
		UiUtilities.setText(this, R.id.tv_upload_title, uploadpath);
		
		mProgressContainer = (ProgressBar) UiUtilities.getView(this,
				R.id.kb_progress);
		mRelativeLayout = (RelativeLayout) UiUtilities.getView(this,
				R.id.rela_upload);
		mRelativeLayout.setOnClickListener(this);
		mTvTitle = (TextView) UiUtilities.getView(this,
				R.id.tv_title_selectedcount);
		mTvUnTitle = (TextView) UiUtilities
				.getView(this, R.id.tv_title_unselected);
		mTvTitle.setText(getString(R.string.kb_selection_default_image));
		mTvTitle.setOnClickListener(this);

		mFileCagetoryHelper = new FileCategoryHelper(this);
		mGridView = (GridView) UiUtilities.getView(this, R.id.photo_local_grid);
		mGridView.setEmptyView(mEmpty_view);
		mGridView.setOnItemClickListener(this);

		// init width of grid item
		boolean sPort = getScreenOrientation();
		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Must be computed before the adapter is built below, because the adapter constructor
		// reads mGridItemWidth for its item layout params.
		mGridItemWidth = sPort ? (displayWidth / NUM_COLUMN_PORT)
				: (displayWidth / NUM_COLUMN_LAND);
		mGridView.setNumColumns(sPort ? NUM_COLUMN_PORT : NUM_COLUMN_LAND);
		mGridView.setColumnWidth(mGridItemWidth);

		mPhotoGridCursorAdapter = new PhotoGridCursorAdapter(this, null);
		mGridView.setAdapter(mPhotoGridCursorAdapter);
		// Restoring here, before updateUI, means the first bind already sees the saved selection.
		// loadState clears the set first, so the framework calling onRestoreInstanceState again
		// gives the same state.
		if (savedInstanceState != null) {
			onRestoreInstanceState(savedInstanceState);
		}
		updateUI();
	}

	protected void onResume() {
		super.onResume();
		// onStop nulled the cancelled task, so updateUI can start a fresh load.
		if (needRefresh) {
			needRefresh = false;
			mPhotoGridCursorAdapter.notifyDataSetChanged();
			updateUI();
		}
	}

	protected void onRefreshFileList() {
		// A non-null task means a load is already in progress, so repeated refreshes are ignored
		// until onPostExecute or onStop clears the field.
		if (null == mLoadGridTask) {
			mEmpty_view.setVisibility(View.GONE);
			setGridShown(false, true);
			mLoadGridTask = new LoadGridTask();
			mLoadGridTask.execute(mWhereClause);
		}
	}

	private void onRefreshPhotoGrid() {
		if (null == mLoadGridTask) {
			mLoadGridTask = new LoadGridTask();
		}
		if (AsyncTask.Status.RUNNING != mLoadGridTask.getStatus()) {
			mLoadGridTask.execute(mWhereClause);
		}
	}

	/**
	 * With no SD card the grid and spinner are hidden and the unavailable icon shows through the
	 * empty view; otherwise the empty hint text is set and a load is started.
	 */
	private void updateUI() {
		boolean sdCardReady = AndroidUtils.isSDCardReady();
		mGridView.setVisibility(sdCardReady ? View.VISIBLE : View.GONE);
		if (sdCardReady) {
			mEmpty_hint.setText(getResources().getString(
					R.string.kb_kanboxlist_file_empty_tips));
			onRefreshFileList();
		} else {
			mProgressContainer.setVisibility(View.GONE);
            mEmpty_icon.setImageResource(R.drawable.kb_ic_sd_not_available);
		}
	}

	protected void onPause() {
		super.onPause();
		// Captured here rather than in onSaveInstanceState so the position survives a plain stop
		// and reload as well as recreation.
		mSavedGridState = mGridView.onSaveInstanceState();
	}

	protected void onStop() {
		super.onStop();
		if (mLoadGridTask != null) {
			// The task field is cleared so the next onRefreshFileList is not blocked by the
			// cancelled task.
			AndroidUtils.cancelTaskInterrupt(mLoadGridTask);
			mLoadGridTask = null;
			needRefresh = true;
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		if (null != mPhotoGridCursorAdapter) {
			mPhotoGridCursorAdapter.clearSelection();
			// changeCursor(null) lets CursorAdapter close the current cursor; clearing the
			// selection first also resets the title views.
			mPhotoGridCursorAdapter.changeCursor(null);
		}
		unregisterReceiver(mReceiver);
	}

	/**
	 * Swaps the spinner and the grid, optionally cross-fading them; it throws if the layout lacks
	 * the progress view.
	 */
	private void setGridShown(boolean shown, boolean animate) {
		if (null == mProgressContainer) {
			throw new IllegalStateException(
					"Can't be used with a custom content view");
		}
		if (shown) {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils
						.loadAnimation(this, android.R.anim.fade_out));
				mGridView.startAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));
			} else {
				mProgressContainer.clearAnimation();
				mGridView.clearAnimation();
			}
			mProgressContainer.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils
						.loadAnimation(this, android.R.anim.fade_in));
				mGridView.startAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out));
			} else {
				mProgressContainer.clearAnimation();
				mGridView.clearAnimation();
			}
			mProgressContainer.setVisibility(View.VISIBLE);
			mProgressContainer.setIndeterminate(true);
			mGridView.setVisibility(View.GONE);
		}
	}

	/**
	 * The popup offers select-all and unselect-all, which onMenuItemClick handles.
	 */
	private void showSelectedOptionPopupMenu(View v) {
		PopupMenu sMoreOption = new PopupMenu(this, v);
		sMoreOption.setOnMenuItemClickListener(this);
		MenuInflater sInflater = sMoreOption.getMenuInflater();
		sInflater.inflate(R.menu.kanboxlist_menu_selected_file,
				sMoreOption.getMenu());
		sMoreOption.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_selectedcount:
			showSelectedOptionPopupMenu(v);
			break;
		case R.id.rela_upload:
			Statistices.getInstance().nornevikUIActions("E2010",
					"P200", "V2015");
			addUpload();
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing with an empty selection. SetPhotoPathTask runs on its own, and nothing here
	 * waits for it. The upload button is disabled so a second tap cannot start another controller
	 * while this one runs.
	 */
	protected void addUpload() {
		if (mPhotoGridCursorAdapter.getSelectedCount() > 0) {
			showProgressDialog(R.string.progress_upload_prepare);
			SetPhotoPathTask setPhotoPathTask=new SetPhotoPathTask();
			setPhotoPathTask.execute();
			mUploadController = new UploadController(mUploadControllerCallback);
			UiUtilities.setEnable(this, R.id.but_upload, false);
			mUploadController.loadData();
		}
	}

	private void setResult() {
		// Reuses the launching intent, so the caller gets its own extras back plus the selected
		// count.
		Intent sIntent = getIntent();
		sIntent.putExtra(RESULT_SELECTED_FILE_COUNT,
				mPhotoGridCursorAdapter.getSelectedCount());
		setResult(RESULT_OK, sIntent);
		finish(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the selection through the adapter; the grid state saved here is whatever onPause
		// last captured.
		mPhotoGridCursorAdapter.onSaveInstanceState(outState);
		outState.putParcelable(BUNDLE_LIST_STATE, mSavedGridState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mPhotoGridCursorAdapter.loadState(savedInstanceState);
		mSavedGridState = savedInstanceState.getParcelable(BUNDLE_LIST_STATE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The tapped view is passed so its checkbox can flip at once without rebinding.
		mPhotoGridCursorAdapter.addSelectionItem(position, v);
	}

	/**
	 * Zero selected shows the default title and dims the upload label; otherwise the formatted
	 * count shows and the label turns white.
	 */
	private void updateSelectionModeView() {
		final int sSelectionCount = mPhotoGridCursorAdapter.getSelectedCount();
		if (sSelectionCount == 0) {
			((TextView)UiUtilities.getView(this, R.id.tv_upload)).setTextColor(getResources()
					.getColor(R.color.kb_color_pic_normal));
			mTvUnTitle.setVisibility(View.VISIBLE);
			mTvTitle.setVisibility(View.GONE);
			mTvUnTitle.setText(R.string.kb_selection_default_image);
		} else {
			((TextView)UiUtilities.getView(this, R.id.tv_upload)).setTextColor(getResources()
					.getColor(R.color.white));
			mTvUnTitle.setVisibility(View.GONE);
			mTvTitle.setVisibility(View.VISIBLE);
			mTvTitle.setText(String.format(
					getString(R.string.kb_selection_image), sSelectionCount));
		}
	}

	private void finishSelectionMode() {
		if (isInSelectionMode()) {
			mSelectionMode.finish();
		}
	}

	private boolean isInSelectionMode() {
		// mSelectionMode is only set in UploadSelectedModeCallback.onCreateActionMode and nulled
		// in onDestroyActionMode, so null means no action mode is showing.
		return mSelectionMode != null;
	}

	private void onDeselectAll() {
		mPhotoGridCursorAdapter.clearSelection();
		if (isInSelectionMode()) {
			finishSelectionMode();
		}
	}

	@Override
	public void onProgressDialogCancel() {
		super.onProgressDialogCancel();
		// Only a running upload has a controller; cancelling it also closes any selection action
		// mode.
		if (mUploadController != null) {
			mUploadController.cancel();
			mUploadController = null;
			finishSelectionMode();
		}
	}

	class UploadSelectedModeCallback implements ActionMode.Callback {
		/**
		 * Defaults to true, so ending the action mode also clears the selection unless a caller
		 * sets this to false first.
		 */
		public boolean mClosedByUser = true;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mSelectionMode = mode;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			final int sCheckedCount = mPhotoGridCursorAdapter
					.getSelectedCount();
			mSelectionMode.setTitle(String.format(
					getString(R.string.kb_selection_file), sCheckedCount));
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mSelectionMode = null;
			if (mClosedByUser) {
				onDeselectAll();
			}
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.info(TAG, "received broadcast:" + intent.toString());

			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
					|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				// The callback posts updateUI as a Runnable to the UI thread, where the grid and
				// progress views are updated.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateUI();
					}
				});
			}
		}
	};

	/**
	 * Adds nothing to LoadIconFileInfo; it gives the adapter and upload code a local type name.
	 */
	static class FileInfo extends LoadIconFileInfo {

	}

	/**
	 * Stored as each grid item's tag in newView and read back in bindView and addSelectionItem.
	 */
	public class ViewHolder {
		public ImageView imageView;
		public CheckBox checkBox;
	}

	/**
	 * The selection has two modes. With mSelectionAll false, mSelectionItems holds the ids that
	 * are ticked. With it true, the set holds the ids the user unticked. For example, with 10
	 * rows, select all and then tapping two images leaves 8 selected.
	 */
	class PhotoGridCursorAdapter extends CursorAdapter {
		/**
		 * Caches FileInfo by grid position; changeCursor clears it because positions refer to the
		 * old cursor.
		 */
		private HashMap<Integer, FileInfo> mFileNameList = new HashMap<Integer, FileInfo>();
		private HashSet<Long> mSelectionItems = new HashSet<Long>();
		private boolean mSelectionAll = false;
		private LayoutInflater mFactory;
		private FileIconHelper mFileIconHelper;
		private Context mContext;
		/**
		 * Row count of the current cursor, needed to count selections in select-all mode.
		 */
		private int mItemCount;
		private static final String STATE_CHECKED_ITEMS = "checkedItems";
		private static final String STATE_SELECTION_ALL = "selectionall";
		RelativeLayout.LayoutParams frameParams;
		RelativeLayout.LayoutParams photoParams;
		AbsListView.LayoutParams contentParams;

		private static final int IMAGE_PADDING_DIP = 2;

		public PhotoGridCursorAdapter(Context context, Cursor c) {
			super(context, c, false);
			mFactory = LayoutInflater.from(context);
			mFileIconHelper = FileIconHelper.getInstance();
			mContext = context;

			// The image fills the whole square cell.
			final int imgIconWidth = mGridItemWidth;

			frameParams = new RelativeLayout.LayoutParams(mGridItemWidth,
					mGridItemWidth);
			frameParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			photoParams = new RelativeLayout.LayoutParams(imgIconWidth,
					imgIconWidth);
			photoParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			contentParams = new AbsListView.LayoutParams(mGridItemWidth,
					mGridItemWidth);
		}

		public void onSaveInstanceState(Bundle outState) {
			outState.putLongArray(STATE_CHECKED_ITEMS,
					AndroidUtils.toPrimitiveLongArray(getSelectedSet()));
			outState.putBoolean(STATE_SELECTION_ALL, mSelectionAll);
		}

		public void loadState(Bundle savedInstanceState) {
			Set<Long> checkedset = getSelectedSet();
			checkedset.clear();
			// getLongArray returns null for a missing key, so the bundle must come from
			// onSaveInstanceState.
			for (long l : savedInstanceState.getLongArray(STATE_CHECKED_ITEMS)) {
				checkedset.add(l);
			}
			mSelectionAll = savedInstanceState.getBoolean(STATE_SELECTION_ALL);
			if (getSelectedCount() > 0) {
				UiUtilities.setEnable(UploadLocalPicture.this,
						R.id.but_upload, true);
			}
			notifyDataSetChanged();
		}

		private Set<Long> getSelectedSet() {
			return mSelectionItems;
		}

		public void setSelectedAll() {
			// Clearing the set while entering select-all mode means no exclusions, so every row
			// counts as selected.
			mSelectionItems.clear();
			mSelectionAll = true;
			updateSelectionModeView();
			notifyDataSetChanged();
		}

		public void clearSelection() {
			mSelectionItems.clear();
			mSelectionAll = false;
			updateSelectionModeView();
			notifyDataSetChanged();
		}

		/**
		 * Toggles the row's id in the set. The checkbox meaning depends on the mode: in select-all
		 * mode adding the id unticks the box and removing it ticks it again.
		 */
		public void addSelectionItem(int pos, View item) {
			if (item == null || item.getTag() == null) {
				return;
			}
			ViewHolder sViewHolder = (ViewHolder) item.getTag();
			FileInfo sFileInfo = getFileItem(pos);

			if (sFileInfo == null) {
				return;
			}
			if (mSelectionItems.contains(sFileInfo.dbId)) {
				mSelectionItems.remove(sFileInfo.dbId);
				sViewHolder.checkBox.setChecked(mSelectionAll ? true : false);
			} else {
				mSelectionItems.add(sFileInfo.dbId);
				sViewHolder.checkBox.setChecked(mSelectionAll ? false : true);
			}
			updateSelectionModeView();
		}

		private boolean checkSelection(long pos) {
			// The argument is a database id. Outside select-all mode, membership means ticked; in
			// select-all mode, membership means excluded.
			return mSelectionAll ? ((!mSelectionItems.contains(pos))) :mSelectionItems.contains(pos);
		}

		public int getSelectedCount() {
			// In select-all mode this is the row count minus the exclusions, e.g. 10 - 2 = 8.
			return mSelectionAll ? (mItemCount - mSelectionItems.size())
					: mSelectionItems.size();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View sView = mFactory.inflate(R.layout.kb_uploadlocalphoto_item,
					parent, false);
			ViewHolder sViewHolder = new ViewHolder();
			sViewHolder.imageView = (ImageView) sView
					.findViewById(R.id.photo_image);
			sViewHolder.checkBox = (CheckBox) sView
					.findViewById(R.id.photo_cb_select);

			sViewHolder.imageView.setLayoutParams(photoParams);
			sView.setLayoutParams(contentParams);
			sView.setTag(sViewHolder);
			return sView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder sViewHolder = (ViewHolder) view.getTag();
			// Builds a fresh FileInfo for each bind instead of using mFileNameList.
			FileInfo fileInfo = getFileInfo(cursor);
			if (fileInfo != null) {
				if (checkSelection(fileInfo.dbId)) {
					sViewHolder.checkBox.setChecked(true);
				} else {
					sViewHolder.checkBox.setChecked(false);
				}
				mFileIconHelper.setIcon(fileInfo, sViewHolder.imageView, null);
			}
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// The cache, row count and title are reset before super swaps the cursor in and closes
			// the old one.
			mFileNameList.clear();
			mItemCount = cursor == null ? 0 : cursor.getCount();
			updateSelectionModeView();
			super.changeCursor(cursor);
		}

		public FileInfo getFileItem(int pos) {
			FileInfo sC = null;
			Integer sPos = pos;
			if (mFileNameList.containsKey(sPos)) {
				sC = mFileNameList.get(sPos);
			} else {
				// getItem moves the shared cursor to pos, so callers iterating that cursor stay at
				// the same row.
				Cursor cursor = (Cursor) getItem(pos);
				if (cursor != null && cursor.getCount() != 0) {
					FileInfo sFileInfo=getFileInfo(cursor);
					if (sFileInfo != null) {
						mFileNameList.put(sPos, sFileInfo);
						sC = sFileInfo;
					}
				}
			}
			return sC;
		}
		
		public FileInfo getFileInfo(Cursor cursor){
			// Column indexes follow the projection order in LoadGridTask: _ID, DATA, SIZE,
			// DATE_MODIFIED. Changing one requires changing the other.
			FileInfo fileInfo = new FileInfo();
			fileInfo.dbId = cursor.getLong(0);
			fileInfo.filePath = cursor.getString(1);
			fileInfo.fileName = AndroidUtils.getNameFromFilepath(fileInfo.filePath);
			fileInfo.fileSize = cursor.getLong(2);
			fileInfo.modifiedDate = cursor.getLong(3);
			return fileInfo;
		}

		public ArrayList<FileInfo> getSelectedFileInfo() {
			ArrayList<FileInfo> sInfo = new ArrayList<FileInfo>();
			// In select-all mode every row is walked and excluded ids are skipped. getFileItem
			// repositions the cursor to the row it is already on, so moveToNext continues
			// correctly.
			if (mSelectionAll) {
				Cursor sCursor = getCursor();
				if (sCursor != null && sCursor.moveToFirst()) {
					do {
						Integer sPosition = sCursor.getPosition();
						long sDbId = getCursor().getLong(0);
						if (!mSelectionItems.contains(sDbId)) {
							FileInfo sFileInfo = getFileItem(sPosition);
							if (sFileInfo != null) {
								sInfo.add(sFileInfo);
							}
						}
					} while (sCursor.moveToNext());
				}
			} else {
				// In explicit mode every selected row is first cached through getFileItem, then
				// the cache is examined.
				Cursor sCursor = getCursor();
				if (sCursor != null && sCursor.moveToFirst()) {
					do {
						if (mSelectionItems.contains(sCursor.getLong(0))) {
							getFileItem(sCursor.getPosition());
						}
					} while (sCursor.moveToNext());
				}
				// HashMap key order is not grid order, so paths in this mode come out in no
				// particular order.
				Iterator<Integer> sIterator = mFileNameList.keySet().iterator();
				while (sIterator.hasNext()) {
					FileInfo sFileInfo = mFileNameList.get(sIterator.next());
					Log.info(TAG, "sFileInfo==" + (sFileInfo == null) + " dd="
							+ mFileNameList.size());
					// The cache may also hold rows cached by earlier taps, so membership is
					// checked again here.
					if (mSelectionItems.contains(sFileInfo.dbId)) {
						sInfo.add(sFileInfo);
					}
				}
			}
			return sInfo;
		}
	}

	@Override
	public void onConfirmDialogOk(String intent) {

	}

	@Override
	public void onConfirmDialogCancel(String intent) {

	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		boolean sHandled = true;
		switch (menuItem.getItemId()) {
		case R.id.menu_kanboxlist_select_all:
			if (mPhotoGridCursorAdapter != null) {
				mPhotoGridCursorAdapter.setSelectedAll();
				updateSelectionModeView();
			}
			break;
		case R.id.menu_kanboxlist_unselect_all:
			if (mPhotoGridCursorAdapter != null) {
				mPhotoGridCursorAdapter.clearSelection();
				updateSelectionModeView();
			}
			break;
		default:
			// Returning false lets other menu items fall through to default handling.
			sHandled = false;
		}
		return sHandled;
	}

	class LoadGridTask extends AsyncTask<String, Void, Cursor> {
		/**
		 * Set by onCancelled(); onPostExecute checks it and closes the cursor instead of showing
		 * it.
		 */
		boolean sCancel;

		@Override
		protected Cursor doInBackground(String... params) {
			sCancel = false;
			// Selects images whose bucket name equals params[0], newest DATE_TAKEN first.
			String whereclause = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
					+ " = ?";
			Cursor cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media._ID,
							MediaStore.Images.Media.DATA,
							MediaStore.Images.Media.SIZE,
							MediaStore.Images.Media.DATE_MODIFIED}, whereclause,
							new String[]{String.valueOf(params[0])},
							MediaStore.Images.Media.DATE_TAKEN + " DESC");
			return cursor;
		}

		@Override
		protected void onCancelled() {
			sCancel = true;
			super.onCancelled();
		}

		@Override
		protected void onCancelled(Cursor result) {
			// On platforms that deliver the result on cancel, the cursor is closed here; super
			// then calls onCancelled().
			if (result != null) {
				result.close();
			}
			super.onCancelled(result);
		}

		protected void onPostExecute(Cursor result) {
			// Cleared first so onRefreshFileList can start another load even on the cancelled
			// branch.
			mLoadGridTask = null;
			if (sCancel) {
				if (result != null) {
					result.close();
				}
			} else {
				mPhotoGridCursorAdapter.changeCursor(result);
				// The fade only plays when the activity is resumed; otherwise the grid is shown
				// with no animation.
				if (checkResumed()) {
					setGridShown(true, true);
				} else {
					setGridShown(true, false);
				}
				if (mSavedGridState != null) {
					mGridView.onRestoreInstanceState(mSavedGridState);
				}
				mSavedGridState = null;
			}
		}
	}

	class UploadControllerCallback implements UploadController.UploadCallback {
		@Override
		public UploadController.UploadInfo onUploadControllerLoadData() {
			UploadController.UploadInfo sUploadInfo = new UploadController.UploadInfo();
			ArrayList<FileInfo> sInfo = mPhotoGridCursorAdapter
					.getSelectedFileInfo();
			if (sInfo != null) {
				int scount = sInfo.size();
				String[] sPath = new String[scount];
				for (int i = 0; i < scount; i++) {
					sPath[i] = sInfo.get(i).filePath;
				}
				sUploadInfo.mUploadFilePath = sPath;
			}
			sUploadInfo.mServerPath = mUploadPath;
			return sUploadInfo;
		}

		@Override
		public void onUploadControllerEndLoadData(UploadController.UploadResultInfo info) {

		}

		@Override
		public void onUploadControllerDone(UploadController.UploadResultInfo info) {
			// Dismisses the dialog and ends selection mode before setResult finishes the activity
			// with the selected count.
			dismissProgressDialog();
			finishSelectionMode();
			setResult();
			mUploadController = null;
		}
	}
	
	class SetPhotoPathTask extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... params) {
			UserInfoPreference sUserInfoPref = AppInitializer.getInstance()
					.getUserInfoPreference();
			try {
				boolean isOpenAutoBackup=NornevikClientHttpApi.getInstance().getPhotoInfo(
						sUserInfoPref.getUserInfo().getUid(),
						sUserInfoPref.getUserInfo().getSid(),true);
				if(isOpenAutoBackup){
					NornevikClientHttpApi.getInstance().setPhotoPath(
							sUserInfoPref.getUserInfo().getUid(),
							sUserInfoPref.getUserInfo().getSid(),
							sUserInfoPref.getAutoBackupSettingInfo().getAutoUploadDir());
				}
			} catch (Exception e) {
				Log.error(TAG, "load photoInfo error" + e.toString());
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			
		}
	}
}
