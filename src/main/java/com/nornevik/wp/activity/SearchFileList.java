package com.nornevik.wp.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.activity.fragment.dialog.ConfirmDialog;
import com.nornevik.wp.activity.fragment.dialog.RenameDialogFragment;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;

/**
 * Searches the cloud below one folder by name (NornevikController.searchNetworkFile) and lists
 * what was found, a page at a time. A result can be renamed, deleted or shown in detail; once one
 * was changed the screen returns RESULT_OK with "refresh" true, so the files tab reloads.
 */
public class SearchFileList extends ActivityFragmentLoginBase implements AdapterView.OnItemClickListener,
		View.OnClickListener, TextView.OnEditorActionListener, PopupMenu.OnMenuItemClickListener,
		RenameDialogFragment.Callback, ConfirmDialog.Callback {
	private static final int PAGE_SIZE = 50;
	private static final String EXTRA_DIR = "dir";
	private static final String RESULT_REFRESH = "refresh";
	private static final String DIALOG_ACTION_DELETE = "searchfile_delete";

	private String mSearchDir;
	private String mKeyword;
	private final ArrayList<SearchFileInfo> mResults = new ArrayList<SearchFileInfo>();
	private SearchFileAdapter mAdapter;
	/**
	 * The result whose menu was opened; rename and delete act on it.
	 */
	private SearchFileInfo mOperatingFile;
	private String mNewName;

	private EditText mEtSearch;
	private ListView mListView;
	private View mProgress;
	private TextView mTvSearchText;
	private View mTvMore;
	private final SearchListener mListener = new SearchListener();
	/**
	 * Search requests the controller has started and not yet answered (a queued one that a newer
	 * search replaces never starts), and how many of those belong to an older search.
	 */
	private int mRunningSearches;
	private int mStaleSearches;

	/**
	 * dir is the folder searched, subfolders included.
	 */
	public static Intent actionSearchFile(Context context, String dir) {
		Intent sIntent = new Intent(context, SearchFileList.class);
		sIntent.putExtra(EXTRA_DIR, dir);
		return sIntent;
	}

	@Override
	protected boolean checkWrappingSliding() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kb_search_file);
		ActionBar sActionBar = getActionBar();
		sActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		sActionBar.setDisplayHomeAsUpEnabled(true);
		sActionBar.setCustomView(R.layout.kb_custom_actionbar_search);

		mSearchDir = getIntent().getStringExtra(EXTRA_DIR);
		mEtSearch = (EditText) UiUtilities.getView(this, R.id.et_search);
		mEtSearch.setOnEditorActionListener(this);
		UiUtilities.getView(this, R.id.iv_search_delete).setOnClickListener(this);
		UiUtilities.getView(this, R.id.view_search).setOnClickListener(this);

		mProgress = UiUtilities.getView(this, R.id.kb_progress);
		mTvSearchText = (TextView) UiUtilities.getView(this, R.id.search_text);
		mTvMore = UiUtilities.getView(this, R.id.tv_more);
		mTvMore.setOnClickListener(this);
		mListView = (ListView) UiUtilities.getView(this, R.id.search_file_listview);
		mAdapter = new SearchFileAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// Registered for the whole life of the screen, so an answer that comes while a dialog or
		// another app covers it still closes its progress dialog.
		NornevikController.getInstance().addListener(mListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NornevikController.getInstance().removeListener(mListener);
		NornevikController.getInstance().removeCommand(NornevikController.COMMAND_SEARCHNETWORK);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_search:
			search();
			break;
		case R.id.iv_search_delete:
			mEtSearch.setText("");
			break;
		case R.id.tv_more:
			// The next page starts after the results already shown.
			mTvMore.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
			NornevikController.getInstance().searchNetworkFile(mKeyword, mResults.size(), PAGE_SIZE, mSearchDir);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			search();
			return true;
		}
		return false;
	}

	/**
	 * Starts a new search for the typed words; an empty field does nothing.
	 */
	private void search() {
		String sKeyword = mEtSearch.getText().toString().trim();
		if (sKeyword.length() == 0) {
			return;
		}
		InputMethodManager sImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		sImm.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
		if (!getNetworkConnection()) {
			showToast(R.string.net_error);
			return;
		}
		mKeyword = sKeyword;
		mStaleSearches = mRunningSearches;
		mResults.clear();
		mAdapter.notifyDataSetChanged();
		mTvMore.setVisibility(View.GONE);
		mTvSearchText.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		NornevikController.getInstance().searchNetworkFile(mKeyword, 0, PAGE_SIZE, mSearchDir);
	}

	private void showSearchResult(SearchFile searchFile) {
		int sCount = 0;
		if (searchFile.getSearchFile() != null) {
			for (Object sItem : searchFile.getSearchFile()) {
				mResults.add(new SearchFileInfo(((FileInfo) sItem).conversionsToFile()));
				sCount++;
			}
		}
		mAdapter.notifyDataSetChanged();
		// A full page may have more behind it.
		mTvMore.setVisibility(sCount == PAGE_SIZE ? View.VISIBLE : View.GONE);
		mTvSearchText.setVisibility(mResults.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mOperatingFile = mResults.get(position);
		PopupMenu sPopupMenu = new PopupMenu(this, view);
		sPopupMenu.getMenuInflater().inflate(R.menu.searchfile_context_menu, sPopupMenu.getMenu());
		sPopupMenu.setOnMenuItemClickListener(this);
		sPopupMenu.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.contextmenu_searchfile_rename:
			RenameDialogFragment.newInstance(mOperatingFile.fileName, mOperatingFile.IsDir, null)
					.show(getSupportFragmentManager(), "renameDialog");
			return true;
		case R.id.contextmenu_searchfile_delete:
			ConfirmDialog.newInstanceByConfirm(R.string.message_delete_file, DIALOG_ACTION_DELETE)
					.show(getSupportFragmentManager(), "deleteDialog");
			return true;
		case R.id.contextmenu_searchfile_detail:
			showDetail(mOperatingFile);
			return true;
		default:
			return false;
		}
	}

	private void showDetail(SearchFileInfo info) {
		View sView = LayoutInflater.from(this).inflate(R.layout.kb_file_detail, null);
		UiUtilities.setText(sView, R.id.file_detail_name, String.format(getString(R.string.search_file_detail_name),
				info.fileName));
		UiUtilities.setText(sView, R.id.file_detail_path, String.format(getString(R.string.search_file_detail_path),
				info.file.filePath));
		// Folders have neither a size nor a date of their own.
		if (info.IsDir) {
			UiUtilities.setVisibilitySafe(sView, R.id.file_detail_size, View.GONE);
			UiUtilities.setVisibilitySafe(sView, R.id.file_detail_modifytime, View.GONE);
		} else {
			UiUtilities.setText(sView, R.id.file_detail_size, String.format(
					getString(R.string.search_file_detail_size), Common.parseFileSizeWithDecimal(info.fileSize)));
			UiUtilities.setText(sView, R.id.file_detail_modifytime, String.format(
					getString(R.string.search_file_detail_modifytime),
					Common.formatDate(info.modifiedDate * 1000L, "yyyy-MM-dd HH:mm:ss")));
		}
		new NornevikAlertDialogBuilder(this).setTitle(R.string.operation_file_detail).setView(sView)
				.setPositiveButton(R.string.btn_ok, null).create().show();
	}

	@Override
	public void onRenameDialogClick(DialogInterface dialog, int which, String content) {
		// The dialog also reports a changed name on cancel.
		if (which != DialogInterface.BUTTON_POSITIVE) {
			return;
		}
		mNewName = content;
		showProgressDialog(R.string.message_progress_rename);
		NornevikController.getInstance().renameFile(mOperatingFile.filePath, content, mOperatingFile.file.fileType);
	}

	@Override
	public void onConfirmDialogOk(String action) {
		if (DIALOG_ACTION_DELETE.equals(action)) {
			showProgressDialog(R.string.message_progress_delete);
			// deleteFiles empties the list it is given.
			ArrayList<NornevikContent.File> sFiles = new ArrayList<NornevikContent.File>();
			sFiles.add(mOperatingFile.file);
			NornevikController.getInstance().deleteFiles(sFiles);
		}
	}

	@Override
	public void onConfirmDialogCancel(String action) {
	}

	/**
	 * A renamed or deleted item loses its favorite, as in the files tab; the caller is told to
	 * reload.
	 */
	private void onResultChanged(SearchFileInfo info) {
		if (info.IsDir) {
			FavoritesManager.getInstance().deleteFavoritesDir(info.filePath);
		} else {
			FavoritesManager.getInstance().deleteFavoritesFile(Common.computeFingerprint(info.filePath));
		}
		Intent sResult = new Intent();
		sResult.putExtra(RESULT_REFRESH, true);
		setResult(RESULT_OK, sResult);
	}

	/**
	 * Error numbers of a refused name; anything else shows failMessage.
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
		case 10731:
			showToast(R.string.message_error_exist_same_file_name);
			break;
		default:
			showToast(failMessage);
			break;
		}
	}

	/**
	 * One found item. filePath is its full path; file keeps the row as the server sent it, with
	 * the parent folder in filePath.
	 */
	static class SearchFileInfo extends LoadIconFileInfo {
		final NornevikContent.File file;

		SearchFileInfo(NornevikContent.File file) {
			this.file = file;
			type = TYPE_KANBOXLIST;
			IsDir = file.fileType == 1;
			fileName = file.fileName;
			filePath = Common.getFileFullPath(file.filePath, file.fileName);
			fileSize = file.fileLength;
			modifiedDate = file.lastModifyDate;
			gcid = file.gcid;
			djangoId = file.djangoId;
			hostId = file.hostId;
		}

		void rename(String newName) {
			file.fileName = newName;
			fileName = newName;
			filePath = Common.getFileFullPath(file.filePath, newName);
		}

		/**
		 * True for an item inside the folder dirPath, at any depth.
		 */
		boolean isIn(String dirPath) {
			return filePath.startsWith(dirPath + "/");
		}

		/**
		 * Follows a renamed folder: an item in "/a/b" becomes one in "/x/b" when "/a" is now "/x".
		 */
		void moveFolder(String oldDirPath, String newDirPath) {
			if (isIn(oldDirPath)) {
				file.filePath = newDirPath + file.filePath.substring(oldDirPath.length());
				filePath = Common.getFileFullPath(file.filePath, fileName);
			}
		}
	}

	static class ViewHolder {
		ImageView ivFileType;
		ImageView ivFileFrame;
		TextView tvFileName;
		TextView tvFilePath;
	}

	class SearchFileAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		SearchFileAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mResults.size();
		}

		@Override
		public Object getItem(int position) {
			return mResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View sView = convertView;
			ViewHolder sHolder;
			if (sView == null) {
				sView = mInflater.inflate(R.layout.kb_search_file_list_item, parent, false);
				sHolder = new ViewHolder();
				sHolder.ivFileType = (ImageView) UiUtilities.getView(sView, R.id.iv_file_type);
				sHolder.ivFileFrame = (ImageView) UiUtilities.getView(sView, R.id.iv_file_frame);
				sHolder.tvFileName = (TextView) UiUtilities.getView(sView, R.id.tv_file_name);
				sHolder.tvFilePath = (TextView) UiUtilities.getView(sView, R.id.tv_file_path);
				sView.setTag(sHolder);
			} else {
				sHolder = (ViewHolder) sView.getTag();
			}
			SearchFileInfo sInfo = mResults.get(position);
			sHolder.tvFileName.setText(sInfo.fileName);
			sHolder.tvFilePath.setText(sInfo.file.filePath);
			FileIconHelper.getInstance().setIcon(sInfo, sHolder.ivFileType, sHolder.ivFileFrame);
			return sView;
		}
	}

	/**
	 * Controller callbacks arrive on its worker thread and are handled on the main thread.
	 * Progress 0 without an error only announces a request.
	 */
	class SearchListener extends NornevikListener {

		@Override
		public void searchNetworkCallback(final MessagingException result, final SearchFile searchFile, final int progress) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (result == null && progress == 0) {
						mRunningSearches++;
						return;
					}
					mRunningSearches--;
					if (mStaleSearches > 0) {
						mStaleSearches--;
						return;
					}
					mProgress.setVisibility(View.GONE);
					if (result != null) {
						showToast(result.getExceptionType() == 10 ? R.string.net_error : R.string.search_fail);
					} else if (searchFile == null || searchFile.getErrno() != 0) {
						showToast(R.string.search_fail);
					} else {
						showSearchResult(searchFile);
					}
				}
			});
		}

		@Override
		public void renameFileCallBack(final MessagingException result, int progress) {
			if (result == null && progress == 0) {
				return;
			}
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog();
					if (result == null) {
						showToast(R.string.message_rename_file_ok);
						onResultChanged(mOperatingFile);
						String sOldPath = mOperatingFile.filePath;
						mOperatingFile.rename(mNewName);
						for (SearchFileInfo sInfo : mResults) {
							sInfo.moveFolder(sOldPath, mOperatingFile.filePath);
						}
						mAdapter.notifyDataSetChanged();
					} else {
						showError(result, R.string.message_rename_file_fail);
					}
				}
			});
		}

		@Override
		public void deleteFileCallBack(final MessagingException result, int progress) {
			if (result == null && progress == 0) {
				return;
			}
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog();
					if (result == null) {
						showToast(R.string.message_delete_file_ok);
						onResultChanged(mOperatingFile);
						mResults.remove(mOperatingFile);
						// What was found inside a deleted folder is gone with it.
						for (int i = mResults.size() - 1; i >= 0; i--) {
							if (mResults.get(i).isIn(mOperatingFile.filePath)) {
								mResults.remove(i);
							}
						}
						mAdapter.notifyDataSetChanged();
					} else {
						showError(result, R.string.message_delete_file_fail);
					}
				}
			});
		}
	}
}
