package com.nornevik.wp.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import com.nornevik.lib.util.Common;
import com.nornevik.wp.activity.controller.UploadController;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.samsung.multidevicecloud.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;

/**
 * Uploads files picked by browsing one storage volume. Folders open, files are selected (also in
 * several folders) and queued with UploadController for the given cloud folder. Returns RESULT_OK
 * with the number of files queued under "file_count".
 */
public class UploadLocalSdcardFile extends ActivityFragmentLoginBase implements AdapterView.OnItemClickListener,
		View.OnClickListener, PopupMenu.OnMenuItemClickListener {
	private static final String EXTRA_SD_ROOT = "sdRoot";
	private static final String EXTRA_SERVER_DIR = "serverDir";
	private static final String RESULT_FILE_COUNT = "file_count";
	private static final String STATE_CURRENT_DIR = "currentDir";
	private static final String STATE_SELECTED = "selected";

	/**
	 * Folders first, then by name ignoring case.
	 */
	private static final Comparator<File> FILE_ORDER = new Comparator<File>() {
		@Override
		public int compare(File lhs, File rhs) {
			if (lhs.isDirectory() != rhs.isDirectory()) {
				return lhs.isDirectory() ? -1 : 1;
			}
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	};

	private String mSdRoot;
	private String mServerDir;
	private File mCurrentDir;
	private final ArrayList<File> mFiles = new ArrayList<File>();
	/**
	 * The paths of the selected files, kept while other folders are browsed.
	 */
	private final LinkedHashSet<String> mSelected = new LinkedHashSet<String>();
	private String[] mUploadPaths;
	private UploadController mUploadController;

	private SdcardFileAdapter mAdapter;
	private View mEmptyView;
	private TextView mTvTitle;

	/**
	 * sdRoot is the volume browsed; serverDir the cloud folder the files go to.
	 */
	public static Intent actionUploadLocalSdcardFile(Context context, String sdRoot, String serverDir) {
		Intent sIntent = new Intent(context, UploadLocalSdcardFile.class);
		sIntent.putExtra(EXTRA_SD_ROOT, sdRoot);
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
		setContentView(R.layout.kb_uploadlocalfilesdcard);
		ActionBar sActionBar = getActionBar();
		sActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		sActionBar.setDisplayHomeAsUpEnabled(true);
		sActionBar.setCustomView(R.layout.kb_uploadlocalfile_title);

		mSdRoot = getIntent().getStringExtra(EXTRA_SD_ROOT);
		mServerDir = getIntent().getStringExtra(EXTRA_SERVER_DIR);
		mTvTitle = (TextView) UiUtilities.getView(this, R.id.tv_title_selectedcount);
		mTvTitle.setOnClickListener(this);
		UiUtilities.setText(this, R.id.tv_upload_title, UploadLocalFile.getUploadRoute(this, mServerDir));
		UiUtilities.getView(this, R.id.rela_upload).setOnClickListener(this);

		ListView sListView = (ListView) UiUtilities.getView(this, R.id.file_local_list);
		mEmptyView = UiUtilities.getView(this, R.id.empty_view);
		mAdapter = new SdcardFileAdapter(this);
		sListView.setAdapter(mAdapter);
		sListView.setOnItemClickListener(this);

		String sDir = mSdRoot;
		if (savedInstanceState != null) {
			sDir = savedInstanceState.getString(STATE_CURRENT_DIR);
			mSelected.addAll(savedInstanceState.getStringArrayList(STATE_SELECTED));
		}
		openDir(new File(sDir));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_CURRENT_DIR, mCurrentDir.getPath());
		outState.putStringArrayList(STATE_SELECTED, new ArrayList<String>(mSelected));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mUploadController != null) {
			mUploadController.cancel();
		}
	}

	/**
	 * Lists a folder; hidden entries (name starting with ".") are left out.
	 */
	private void openDir(File dir) {
		mCurrentDir = dir;
		mFiles.clear();
		File[] sList = dir.listFiles();
		if (sList != null) {
			for (File sFile : sList) {
				if (!sFile.getName().startsWith(".")) {
					mFiles.add(sFile);
				}
			}
		}
		Collections.sort(mFiles, FILE_ORDER);
		UiUtilities.setText(this, R.id.tv_file_path, dir.getPath());
		mEmptyView.setVisibility(mFiles.isEmpty() ? View.VISIBLE : View.GONE);
		mAdapter.notifyDataSetChanged();
		updateSelectionView();
	}

	private void updateSelectionView() {
		int sCount = mSelected.size();
		mTvTitle.setText(sCount == 0 ? getString(R.string.kb_selection_default_file)
				: String.format(getString(R.string.kb_selection_file), sCount));
		UiUtilities.setEnable(this, R.id.rela_upload, sCount > 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File sFile = mFiles.get(position);
		if (sFile.isDirectory()) {
			openDir(sFile);
			return;
		}
		if (!mSelected.remove(sFile.getPath())) {
			mSelected.add(sFile.getPath());
		}
		mAdapter.notifyDataSetChanged();
		updateSelectionView();
	}

	@Override
	public void onBackPressed() {
		// Back climbs to the volume's root before leaving.
		if (mCurrentDir.getPath().equals(new File(mSdRoot).getPath())) {
			super.onBackPressed();
		} else {
			openDir(mCurrentDir.getParentFile());
		}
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

	/**
	 * Select all takes the files of the open folder; deselect all drops every selection.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_kanboxlist_select_all:
			for (File sFile : mFiles) {
				if (sFile.isFile()) {
					mSelected.add(sFile.getPath());
				}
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

	static class ViewHolder {
		ImageView ivFileImage;
		TextView tvFileName;
		TextView tvModifiedTime;
		TextView tvFileSize;
		CheckBox cbSelect;
	}

	class SdcardFileAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		SdcardFileAdapter(Context context) {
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
				sView = mInflater.inflate(R.layout.kb_uploadlocalsdcard_item, parent, false);
				sHolder = new ViewHolder();
				sHolder.ivFileImage = (ImageView) UiUtilities.getView(sView, R.id.file_image);
				sHolder.tvFileName = (TextView) UiUtilities.getView(sView, R.id.file_name);
				sHolder.tvModifiedTime = (TextView) UiUtilities.getView(sView, R.id.modified_time);
				sHolder.tvFileSize = (TextView) UiUtilities.getView(sView, R.id.file_size);
				sHolder.cbSelect = (CheckBox) UiUtilities.getView(sView, R.id.btn_select);
				sView.setTag(sHolder);
			} else {
				sHolder = (ViewHolder) sView.getTag();
			}
			File sFile = mFiles.get(position);
			sHolder.tvFileName.setText(sFile.getName());
			sHolder.tvModifiedTime.setText(Common.formatDate(sFile.lastModified(), "yyyy-MM-dd HH:mm"));
			if (sFile.isDirectory()) {
				FileIconHelper.getInstance().cancelRequest(sHolder.ivFileImage);
				sHolder.ivFileImage.setImageResource(R.drawable.kb_ic_folder);
				sHolder.tvFileSize.setVisibility(View.GONE);
				sHolder.cbSelect.setVisibility(View.GONE);
			} else {
				LoadIconFileInfo sInfo = new LoadIconFileInfo();
				sInfo.filePath = sFile.getPath();
				sInfo.fileName = sFile.getName();
				FileIconHelper.getInstance().setIcon(sInfo, sHolder.ivFileImage, null);
				sHolder.tvFileSize.setVisibility(View.VISIBLE);
				sHolder.tvFileSize.setText(Common.parseFileSizeWithDecimal(sFile.length()));
				sHolder.cbSelect.setVisibility(View.VISIBLE);
				sHolder.cbSelect.setChecked(mSelected.contains(sFile.getPath()));
			}
			return sView;
		}
	}

	class UploadControllerCallback implements UploadController.UploadCallback {

		@Override
		public UploadController.UploadInfo onUploadControllerLoadData() {
			UploadController.UploadInfo sUploadInfo = new UploadController.UploadInfo();
			sUploadInfo.mUploadFilePath = mUploadPaths;
			sUploadInfo.mServerPath = mServerDir;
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
