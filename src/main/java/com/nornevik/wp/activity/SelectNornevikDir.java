package com.nornevik.wp.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.adapter.SelectNornevikFileListAdapter;
import com.nornevik.wp.activity.fragment.dialog.EditTextDialog;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.util.FileNameUtil;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;

/**
 * Picks a folder of the cloud: the target of a copy (mode 1) or move (mode 2), the auto-upload
 * folder (mode 3), or the folder that files shared from another app go to (mode 5). Only folders
 * are listed. They come from the local file table; a folder it holds nothing of is listed by
 * the server with NornevikController.loadFileList, as in the files tab. Modes 1 to 3 return
 * RESULT_OK with the chosen folder under "path"; mode 5 hands the folder and the shared streams
 * to UploadTask.
 */
public class SelectNornevikDir extends ActivityFragmentLoginBase implements AdapterView.OnItemClickListener,
		View.OnClickListener, EditTextDialog.CallBack {
	private static final int MODE_COPY = 1;
	private static final int MODE_MOVE = 2;
	private static final int MODE_AUTO_UPLOAD = 3;
	private static final int MODE_SHARE_UPLOAD = 5;

	private static final String EXTRA_DB_IDS = "dbIds";
	private static final String EXTRA_START_DIR = "startDir";
	private static final String EXTRA_MODE = "mode";
	private static final String RESULT_PATH = "path";
	private static final String STATE_CURRENT_PATH = "currentPath";
	private static final String DIALOG_ACTION_MAKEDIR = "selectdir_makedir";

	private int mMode;
	/**
	 * The file-table ids of the items being moved (mode 2), null otherwise.
	 */
	private ArrayList<Long> mDbIds;
	private String mCurrentPath;
	/**
	 * The modified date of the open folder as the list row had it, sent with loadFileList.
	 */
	private long mCurrentModifiedDate;
	private String mNewDirName;

	private ListView mListView;
	private View mProgress;
	private View mEmptyView;
	private SelectNornevikFileListAdapter mAdapter;
	private LoadDirTask mLoadDirTask;
	private final SelectDirListener mListener = new SelectDirListener();

	/**
	 * dbIds are the file-table ids of the items to move (mode 2) or null; startDir is the folder
	 * shown first.
	 */
	public static Intent actionSelectUpDir(Context context, ArrayList<Long> dbIds, String startDir, int mode) {
		Intent sIntent = new Intent(context, SelectNornevikDir.class);
		sIntent.putExtra(EXTRA_DB_IDS, dbIds);
		sIntent.putExtra(EXTRA_START_DIR, startDir);
		sIntent.putExtra(EXTRA_MODE, mode);
		return sIntent;
	}

	@Override
	protected boolean checkWrappingSliding() {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kb_selectdir);
		ActionBar sActionBar = getActionBar();
		sActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		sActionBar.setDisplayHomeAsUpEnabled(true);
		sActionBar.setCustomView(R.layout.kb_custom_actionbar_selectdir);

		Intent sIntent = getIntent();
		mMode = sIntent.getIntExtra(EXTRA_MODE, MODE_COPY);
		mDbIds = (ArrayList<Long>) sIntent.getSerializableExtra(EXTRA_DB_IDS);
		String sStartDir = sIntent.getStringExtra(EXTRA_START_DIR);
		if (savedInstanceState != null) {
			sStartDir = savedInstanceState.getString(STATE_CURRENT_PATH);
		}
		// An unset auto-upload folder starts at the root.
		if (sStartDir == null || sStartDir.length() == 0) {
			sStartDir = Const.ROOT_DIR;
		}

		mListView = (ListView) UiUtilities.getView(this, R.id.listview);
		mProgress = UiUtilities.getView(this, R.id.kb_progress);
		mEmptyView = UiUtilities.getView(this, R.id.empty_view);
		UiUtilities.setText(this, R.id.empty_tips, getString(R.string.folder_null));
		// The adapter never calls back; rows are handled by onItemClick.
		mAdapter = new SelectNornevikFileListAdapter(this, null, mMode);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		UiUtilities.getView(this, R.id.btn_makedir).setOnClickListener(this);
		UiUtilities.getView(this, R.id.rela_to_here).setOnClickListener(this);
		UiUtilities.setText(this, R.id.tv_to_here, getString(getToHereText()));

		// Registered for the whole life of the screen, so an answer that comes while a dialog or
		// another app covers it still closes its progress dialog.
		NornevikController.getInstance().addListener(mListener);
		openFolder(sStartDir, 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_CURRENT_PATH, mCurrentPath);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NornevikController.getInstance().removeListener(mListener);
		AndroidUtils.cancelTaskInterrupt(mLoadDirTask);
		mAdapter.changeCursor(null);
	}

	private int getToHereText() {
		switch (mMode) {
		case MODE_MOVE:
			return R.string.kb_select_dir_for_move_to_here;
		case MODE_AUTO_UPLOAD:
			return R.string.kb_select_dir_for_auto_upload_to_here;
		case MODE_SHARE_UPLOAD:
			return R.string.btn_upload;
		default:
			return R.string.kb_select_dir_for_copy_to_here;
		}
	}

	/**
	 * Shows the folders of path from the local table, then asks the server for its listing.
	 */
	private void openFolder(String path, long modifiedDate) {
		mCurrentPath = path;
		mCurrentModifiedDate = modifiedDate;
		UiUtilities.setText(this, R.id.tv_actionbar_title,
				Const.ROOT_DIR.equals(path) ? getString(R.string.folder_root) : Common.getFileNameFromPath(path));
		NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADFILELIST);
		bindData(true);
	}

	private void bindData(boolean loadNetworkList) {
		AndroidUtils.cancelTaskInterrupt(mLoadDirTask);
		mLoadDirTask = new LoadDirTask(mCurrentPath, loadNetworkList);
		AndroidUtils.executeAsyncTask(mLoadDirTask);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SelectNornevikFileListAdapter.FileInfo sFileInfo = mAdapter.getFileItem(position);
		if (sFileInfo == null) {
			return;
		}
		if (sFileInfo.fileType == SelectNornevikFileListAdapter.FileInfo.DIR_BACK) {
			openFolder(Common.getParentPathFromPath(mCurrentPath), 0);
		} else {
			openFolder(sFileInfo.filePath, sFileInfo.modifiedDate);
		}
	}

	@Override
	public void onBackPressed() {
		if (Const.ROOT_DIR.equals(mCurrentPath)) {
			super.onBackPressed();
		} else {
			openFolder(Common.getParentPathFromPath(mCurrentPath), 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_makedir:
			EditTextDialog.newInstance(getString(R.string.makedir), getString(R.string.dirname),
					DIALOG_ACTION_MAKEDIR, null).show(getSupportFragmentManager(), DIALOG_ACTION_MAKEDIR);
			break;
		case R.id.rela_to_here:
			selectCurrentFolder();
			break;
		default:
			break;
		}
	}

	private void selectCurrentFolder() {
		if (mMode == MODE_MOVE && !checkMoveTarget(mCurrentPath)) {
			return;
		}
		if (mMode == MODE_SHARE_UPLOAD) {
			// SEND carries one Uri, SEND_MULTIPLE a list of them; UploadTask reads either.
			Bundle sBundle = new Bundle();
			sBundle.putString(RESULT_PATH, mCurrentPath);
			Object sStream = getIntent().getExtras().get(Intent.EXTRA_STREAM);
			if (sStream instanceof ArrayList) {
				sBundle.putParcelableArrayList(Intent.EXTRA_STREAM, getIntent().<Parcelable>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
			} else {
				sBundle.putParcelable(Intent.EXTRA_STREAM, (Parcelable) sStream);
			}
			UploadTask.actionUploadTaskBySelectedDir(this, sBundle);
		} else {
			Intent sResult = new Intent();
			sResult.putExtra(RESULT_PATH, mCurrentPath);
			setResult(RESULT_OK, sResult);
		}
		finish(false);
	}

	/**
	 * A move may not go to the folder an item already sits in, nor into a moved folder or a
	 * folder inside it: moving "/a" (in "/") is refused for "/", "/a" and "/a/b".
	 */
	private boolean checkMoveTarget(String target) {
		if (mDbIds == null) {
			return true;
		}
		for (NornevikContent.File sFile : NornevikContent.File.loadFiles(this, mDbIds)) {
			String sFullPath = Common.getFileFullPath(sFile.filePath, sFile.fileName);
			if (sFile.fileType == 1 && (target.equals(sFullPath) || target.startsWith(sFullPath + "/"))) {
				showToast(R.string.message_to_sub_dir);
				return false;
			}
			if (target.equals(Common.getParentPathFromPath(sFullPath))) {
				showToast(R.string.message_to_same_dir);
				return false;
			}
		}
		return true;
	}

	@Override
	public void onEditTextDialogCallBack(DialogInterface dialog, int which, String content, String action) {
		if (!DIALOG_ACTION_MAKEDIR.equals(action) || which != DialogInterface.BUTTON_POSITIVE) {
			return;
		}
		if (content.length() > 0 && FileNameUtil.isIllegal(content)) {
			showToast(R.string.kb_dir_invalid_named);
			return;
		}
		// Listed folders are compared ignoring case, as the files tab does.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			SelectNornevikFileListAdapter.FileInfo sFileInfo = mAdapter.getFileItem(i);
			if (sFileInfo.fileType != SelectNornevikFileListAdapter.FileInfo.DIR_BACK
					&& sFileInfo.fileName.equalsIgnoreCase(content)) {
				showToast(String.format(getString(R.string.makedir_exists), sFileInfo.fileName));
				return;
			}
		}
		mNewDirName = content;
		showProgressDialog(R.string.message_progress_makedir);
		NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADFILELIST);
		NornevikController.getInstance().makeDirFile(Common.getFileFullPath(mCurrentPath, content));
	}

	/**
	 * The error numbers of a refused name; anything else shows failMessage.
	 */
	private void showError(MessagingException result, int failMessage) {
		if (result.getExceptionType() == 10) {
			showToast(R.string.net_error);
			return;
		}
		switch (result.getStateNo()) {
		case 10725:
			showToast(R.string.message_keep_name_error);
			break;
		case 10727:
			showToast(R.string.message_make_dir_empty);
			break;
		case 10729:
			showToast(R.string.message_invalid_file_name);
			break;
		case 10730:
			showToast(R.string.message_error_exist_same_dir_name);
			break;
		default:
			showToast(failMessage);
			break;
		}
	}

	private void setListShown(boolean shown) {
		mProgress.setVisibility(shown ? View.GONE : View.VISIBLE);
		mListView.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads the subfolders of one folder from the file table. Only a folder the table holds
	 * nothing of is asked from the server: a new listing replaces a folder's rows with new ids,
	 * and the files tab keeps the items it copies or moves by those ids.
	 */
	class LoadDirTask extends AsyncTask<Void, Void, Cursor> {
		private final String mPath;
		private final boolean mLoadNetworkList;
		private boolean mHeld;

		LoadDirTask(String path, boolean loadNetworkList) {
			mPath = path;
			mLoadNetworkList = loadNetworkList;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			Cursor sAll = getContentResolver().query(NornevikContent.File.CONTENT_URI, NornevikContent.File.CONTENT_PROJECTION,
					"fpid = ?", new String[] { Common.computeFingerprint(mPath) }, null);
			if (sAll != null) {
				mHeld = sAll.getCount() > 0;
				sAll.close();
			}
			return getContentResolver().query(NornevikContent.File.CONTENT_URI, NornevikContent.File.CONTENT_PROJECTION,
					"fpid = ? AND ftype = ?", new String[] { Common.computeFingerprint(mPath), "1" },
					"fname COLLATE LOCALIZED asc");
		}

		@Override
		protected void onCancelled(Cursor result) {
			if (result != null) {
				result.close();
			}
		}

		@Override
		protected void onPostExecute(Cursor result) {
			mLoadDirTask = null;
			// Below the root the first row leads back to the parent folder.
			if (Const.ROOT_DIR.equals(mPath)) {
				mAdapter.addParent(null);
			} else {
				SelectNornevikFileListAdapter.FileInfo sBack = new SelectNornevikFileListAdapter.FileInfo();
				sBack.fileType = SelectNornevikFileListAdapter.FileInfo.DIR_BACK;
				sBack.IsDir = true;
				sBack.dirType = LoadIconFileInfo.DIR_TYPE_BACKUP;
				sBack.fileName = getString(R.string.ret_parent_folder);
				sBack.filePath = Common.getParentPathFromPath(mPath);
				mAdapter.addParent(sBack);
			}
			mAdapter.changeCursor(result);
			boolean sEmpty = result == null || result.getCount() == 0;
			if (mLoadNetworkList && !mHeld && getNetworkConnection()) {
				// The spinner stays up only while there is nothing to show yet.
				setListShown(!sEmpty);
				mEmptyView.setVisibility(View.GONE);
				NornevikController.getInstance().loadFileList(mPath, 0, mCurrentModifiedDate);
			} else {
				setListShown(true);
				mEmptyView.setVisibility(sEmpty ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Controller callbacks arrive on its worker thread and are handled on the main thread.
	 */
	class SelectDirListener extends NornevikListener {

		@Override
		public void loadFileListCallback(final MessagingException result, UserSpaceInfo userSpaceInfo, int progress) {
			// Progress 0 without an error only announces the request.
			if (result == null && progress == 0) {
				return;
			}
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (result != null) {
						showError(result, R.string.folder_unload);
					}
					// The table now holds the server's folders (or, on failure, what it had). A
					// folder opened meanwhile is still waiting to ask the server and is left alone.
					if (mLoadDirTask == null || !mLoadDirTask.mLoadNetworkList) {
						bindData(false);
					}
				}
			});
		}

		@Override
		public void makeDirCallBack(final MessagingException result, final int progress) {
			if (result == null && progress == 0) {
				return;
			}
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog();
					if (result == null) {
						// The new folder opens at once, ready to be chosen.
						showToast(R.string.message_make_dir_ok);
						openFolder(Common.getFileFullPath(mCurrentPath, mNewDirName), 0);
					} else {
						showError(result, R.string.message_make_dir_fail);
						// The folder's listing request was dropped; ask again.
						bindData(true);
					}
				}
			});
		}
	}
}
