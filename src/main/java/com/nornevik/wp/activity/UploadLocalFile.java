package com.nornevik.wp.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.controller.UploadController;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileCategoryHelper;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Uploads the phone's videos, music, documents or apks: lists the files of one category from
 * the media store, newest first, and queues the selected ones with UploadController for the given
 * cloud folder. Returns RESULT_OK with the number of files queued under "file_count".
 */
public class UploadLocalFile extends ActivityFragmentLoginBase implements AdapterView.OnItemClickListener,
		View.OnClickListener, PopupMenu.OnMenuItemClickListener {
	private static final String EXTRA_CATEGORY = "category";
	private static final String EXTRA_SERVER_DIR = "serverDir";
	private static final String RESULT_FILE_COUNT = "file_count";

	private FileCategoryHelper.FileCategory mCategory;
	private String mServerDir;
	private final ArrayList<LoadIconFileInfo> mFiles = new ArrayList<LoadIconFileInfo>();
	/**
	 * The paths of the selected files.
	 */
	private final LinkedHashSet<String> mSelected = new LinkedHashSet<String>();
	private String[] mUploadPaths;
	private UploadController mUploadController;

	private LocalFileAdapter mAdapter;
	private ListView mListView;
	private View mProgress;
	private View mEmptyView;
	private TextView mTvTitle;
	private LoadFileTask mLoadFileTask;

	/**
	 * category is Video, Music, Doc or Apk; serverDir the cloud folder the files go to.
	 */
	public static Intent actionUploadLocalFile(Context context, FileCategoryHelper.FileCategory category,
			String serverDir) {
		Intent sIntent = new Intent(context, UploadLocalFile.class);
		sIntent.putExtra(EXTRA_CATEGORY, category);
		sIntent.putExtra(EXTRA_SERVER_DIR, serverDir);
		return sIntent;
	}

	@Override
	protected boolean checkWrappingSliding() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kb_uploadlocalfile);
		ActionBar sActionBar = getActionBar();
		sActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		sActionBar.setDisplayHomeAsUpEnabled(true);
		sActionBar.setCustomView(R.layout.kb_uploadlocalfile_title);

		mCategory = (FileCategoryHelper.FileCategory) getIntent().getSerializableExtra(EXTRA_CATEGORY);
		mServerDir = getIntent().getStringExtra(EXTRA_SERVER_DIR);
		mTvTitle = (TextView) UiUtilities.getView(this, R.id.tv_title_selectedcount);
		mTvTitle.setOnClickListener(this);
		UiUtilities.setText(this, R.id.tv_upload_title, getUploadRoute(this, mServerDir));
		UiUtilities.getView(this, R.id.rela_upload).setOnClickListener(this);

		mListView = (ListView) UiUtilities.getView(this, R.id.file_local_list);
		mProgress = UiUtilities.getView(this, R.id.kb_progress);
		mEmptyView = UiUtilities.getView(this, R.id.empty_view);
		mAdapter = new LocalFileAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		updateSelectionView();

		mLoadFileTask = new LoadFileTask();
		AndroidUtils.executeAsyncTask(mLoadFileTask);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndroidUtils.cancelTaskInterrupt(mLoadFileTask);
		if (mUploadController != null) {
			mUploadController.cancel();
		}
	}

	/**
	 * "Upload to: ..." for the bottom bar; the cloud root reads as the default folder's name.
	 */
	static String getUploadRoute(Context context, String serverDir) {
		String sFolder = context.getString(R.string.kb_view_default_folder);
		if (!Const.ROOT_DIR.equals(serverDir)) {
			sFolder = sFolder + serverDir;
		}
		return String.format(context.getString(R.string.kb_upload_route), sFolder);
	}

	private void updateSelectionView() {
		int sCount = mSelected.size();
		int sDefault;
		int sSelected;
		switch (mCategory) {
		case Video:
			sDefault = R.string.kb_selection_default_video;
			sSelected = R.string.kb_selection_video;
			break;
		case Music:
			sDefault = R.string.kb_selection_default_music;
			sSelected = R.string.kb_selection_music;
			break;
		case Apk:
			sDefault = R.string.kb_selection_default_apk;
			sSelected = R.string.kb_selection_apk;
			break;
		default:
			sDefault = R.string.kb_selection_default_doc;
			sSelected = R.string.kb_selection_doc;
			break;
		}
		mTvTitle.setText(sCount == 0 ? getString(sDefault) : String.format(getString(sSelected), sCount));
		UiUtilities.setEnable(this, R.id.rela_upload, sCount > 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String sPath = mFiles.get(position).filePath;
		if (!mSelected.remove(sPath)) {
			mSelected.add(sPath);
		}
		mAdapter.notifyDataSetChanged();
		updateSelectionView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_selectedcount:
			PopupMenu sPopupMenu = new PopupMenu(this, v);
			sPopupMenu.getMenuInflater().inflate(R.menu.kanboxlist_menu_selected_file, sPopupMenu.getMenu());
			sPopupMenu.setOnMenuItemClickListener(this);
			sPopupMenu.show();
			break;
		case R.id.rela_upload:
			upload();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_kanboxlist_select_all:
			for (LoadIconFileInfo sInfo : mFiles) {
				mSelected.add(sInfo.filePath);
			}
			break;
		case R.id.menu_kanboxlist_unselect_all:
			mSelected.clear();
			break;
		default:
			return false;
		}
		mAdapter.notifyDataSetChanged();
		updateSelectionView();
		return true;
	}

	private void upload() {
		if (mSelected.isEmpty() || mUploadController != null) {
			return;
		}
		// The paths are taken now; the controller reads them on its worker thread.
		mUploadPaths = mSelected.toArray(new String[mSelected.size()]);
		showProgressDialog(R.string.progress_upload_prepare);
		mUploadController = new UploadController(new UploadControllerCallback());
		mUploadController.loadData();
	}

	/**
	 * Reads the category's files from the media store. Videos and music have their own tables;
	 * documents and apks are picked from all files by their extension.
	 */
	class LoadFileTask extends AsyncTask<Void, Void, ArrayList<LoadIconFileInfo>> {

		@Override
		protected ArrayList<LoadIconFileInfo> doInBackground(Void... params) {
			ArrayList<LoadIconFileInfo> sFiles = new ArrayList<LoadIconFileInfo>();
			Uri sUri;
			boolean sByExtension = false;
			switch (mCategory) {
			case Video:
				sUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
			case Music:
				sUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				break;
			default:
				sUri = MediaStore.Files.getContentUri("external");
				sByExtension = true;
				break;
			}
			Cursor sCursor = getContentResolver().query(sUri,
					new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
							MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED },
					null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
			if (sCursor != null) {
				try {
					while (sCursor.moveToNext()) {
						String sPath = sCursor.getString(1);
						if (sPath == null
								|| (sByExtension && FileCategoryHelper.getCategoryFromPath(sPath) != mCategory)) {
							continue;
						}
						LoadIconFileInfo sInfo = new LoadIconFileInfo();
						sInfo.dbId = sCursor.getLong(0);
						sInfo.filePath = sPath;
						sInfo.fileName = AndroidUtils.getNameFromFilepath(sPath);
						sInfo.fileSize = sCursor.getLong(2);
						sInfo.modifiedDate = sCursor.getLong(3);
						sFiles.add(sInfo);
					}
				} finally {
					sCursor.close();
				}
			}
			return sFiles;
		}

		@Override
		protected void onPostExecute(ArrayList<LoadIconFileInfo> result) {
			mLoadFileTask = null;
			mFiles.clear();
			mFiles.addAll(result);
			mAdapter.notifyDataSetChanged();
			mProgress.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(mFiles.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	static class ViewHolder {
		ImageView ivFileImage;
		ImageView ivFileFrame;
		TextView tvFileName;
		TextView tvModifiedTime;
		TextView tvFileSize;
		CheckBox cbSelect;
	}

	class LocalFileAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		LocalFileAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return mFiles.get(position);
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
				sView = mInflater.inflate(R.layout.kb_uploadlocalfile_item, parent, false);
				sHolder = new ViewHolder();
				sHolder.ivFileImage = (ImageView) UiUtilities.getView(sView, R.id.file_image);
				sHolder.ivFileFrame = (ImageView) UiUtilities.getView(sView, R.id.file_image_frame);
				sHolder.tvFileName = (TextView) UiUtilities.getView(sView, R.id.file_name);
				sHolder.tvModifiedTime = (TextView) UiUtilities.getView(sView, R.id.modified_time);
				sHolder.tvFileSize = (TextView) UiUtilities.getView(sView, R.id.file_size);
				sHolder.cbSelect = (CheckBox) UiUtilities.getView(sView, R.id.btn_select);
				sView.setTag(sHolder);
			} else {
				sHolder = (ViewHolder) sView.getTag();
			}
			LoadIconFileInfo sInfo = mFiles.get(position);
			sHolder.tvFileName.setText(sInfo.fileName);
			// The media store keeps dates in seconds.
			sHolder.tvModifiedTime.setText(Common.formatDate(sInfo.modifiedDate * 1000L, "yyyy-MM-dd HH:mm"));
			sHolder.tvFileSize.setText(Common.parseFileSizeWithDecimal(sInfo.fileSize));
			sHolder.cbSelect.setChecked(mSelected.contains(sInfo.filePath));
			FileIconHelper.getInstance().setIcon(sInfo, sHolder.ivFileImage, sHolder.ivFileFrame);
			return sView;
		}
	}

	class UploadControllerCallback implements UploadController.UploadCallback {

		@Override
		public UploadController.UploadInfo onUploadControllerLoadData() {
			UploadController.UploadInfo sUploadInfo = new UploadController.UploadInfo();
			sUploadInfo.mUploadFilePath = mUploadPaths;
			sUploadInfo.mServerPath = mServerDir;
			// An apk is stored under its label and version.
			if (mCategory == FileCategoryHelper.FileCategory.Apk) {
				sUploadInfo.mFileType = UploadController.UploadInfo.FILE_TYPE_APK;
			}
			return sUploadInfo;
		}

		@Override
		public void onUploadControllerEndLoadData(UploadController.UploadResultInfo result) {
		}

		@Override
		public void onUploadControllerDone(UploadController.UploadResultInfo result) {
			dismissProgressDialog();
			mUploadController = null;
			Intent sResult = new Intent();
			sResult.putExtra(RESULT_FILE_COUNT, result.mUploadCount);
			setResult(RESULT_OK, sResult);
			finish(false);
		}
	}
}
