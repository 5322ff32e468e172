/*
 * Shows a video file's name in a custom action bar with a download button. A tap hands the file's
 * task info to OpenFileUtil as a save-as into PHOTO_PATH, with this activity registered as its
 * callback. A SingleDownloadTask listener, registered only between onStart and onStop, copies the
 * finished file from the user's local store folder into the PHOTO_PATH tree and shows a toast.
 * Leaving the screen in onPause cancels the OpenFileUtil download.
 */
package com.nornevik.wp.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.downloadtask.NornevikDownload;
import com.nornevik.lib.downloadtask.single.SingleDownloadTask;
import com.nornevik.lib.downloadtask.single.SingleDownloadTasklistener;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.adapter.NornevikListAdapter;
import com.nornevik.wp.activity.fragment.NornevikList;
import com.nornevik.wp.activity.fragment.dialog.DownloadProgressDialog;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.util.OpenFileUtil;
import com.samsung.multidevicecloud.R;

public class VideoIsTransCoding  extends ActivityFragmentLoginBase implements View.OnClickListener, OpenFileUtil.Callback, DownloadProgressDialog.Callback{
	private ImageView btnDownload;
	private ImageView btnFavorites;
	private NornevikListAdapter.FileInfo fileInfo;
	private boolean isFravorite;
	private String videoname;
	private String dJangId;
	private TextView title;
	private DownloadListener mDownloadListener;
	/**
	 * This is resolved once, at class load. It requires NorneVikApp's instance and resources to
	 * exist before this class is first touched.
	 */
	public static final String PHOTO_PATH =  com.nornevik.wp.util.Common.getFileFullPath(Const.SDCARD,NorneVikApp.getInstance().getApplicationContext().getResources().getString(R.string.kb_saveas_dir));
	/**
	 * The "FileInfo" key must match the one read back in onCreate; the context is started directly
	 * with NEW_TASK, so it need not be an activity.
	 */
	public static void actionVideoIsTransCoding(Context mContext, NornevikListAdapter.FileInfo sFileInfo){
		Intent intent = new Intent();
		Bundle sBundle = new Bundle();
		sBundle.putParcelable("FileInfo",sFileInfo);
		intent.putExtras(sBundle);
		intent.setClass(mContext, VideoIsTransCoding.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoistranscoding);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME |ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setCustomView(R.layout.kb_video_preview_custom_actionbar);	
		// Assumes the activity was launched with extras holding a FileInfo, as
		// actionVideoIsTransCoding provides.
		fileInfo = getIntent().getExtras().getParcelable("FileInfo");	
		initview();
		// Set here so the field is ready before onStart, which always follows onCreate, registers
		// it.
		mDownloadListener = new DownloadListener();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered only while the screen is visible; a download that ends while it is stopped is
		// not copied by this listener.
		SingleDownloadTask.getInstance().addListener(mDownloadListener);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		SingleDownloadTask.getInstance().removeListener(mDownloadListener);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Any OpenFileUtil download still running is cancelled whenever the screen loses the
		// foreground.
		OpenFileUtil.getInstance().cancelDownload(true, true);
	}
	
	private void initview(){
		
		title = (TextView)UiUtilities.getView(this,R.id.tv_online_preview_actionbar_title_text);
		title.setText(fileInfo.fileName);
		
		btnDownload = (ImageView)UiUtilities.getView(this, R.id.iv_online_preview_actionbar_download);
		btnDownload.setOnClickListener(this);
	}

	@Override
	protected boolean checkWrappingSliding() {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_online_preview_actionbar_download:
			downloadFile(fileInfo);
			break;

		default:
			break;
		}
	}
	
	private void downloadFile(NornevikListAdapter.FileInfo mFileInfo) {
		// Passes this activity as the OpenFileUtil.Callback before saveAs, so the utility can
		// report back through copyFile.
		OpenFileUtil.getInstance().setDownloadParameter(this);
		OpenFileUtil.getInstance().saveAs(mFileInfo.conversionsToTaskInfo(), true,PHOTO_PATH);
	}
	@Override
	public void copyFile(NornevikDownload.DownloadTaskInfo task) {
		// The source lies under the root folder plus the current user's directory and the task's
		// relative filePath; the destination mirrors that filePath under the photo folder.
		String localStorePath = Const.PATH_DIR_ROOT + "/" + AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUserDir();
		// The destination folder is created first so the copy has a directory to write into.
		Common.makeDir(PHOTO_PATH + task.filePath);
		String srcFilePath = Common.getFileFullPath(localStorePath + task.filePath, task.fileName);
		String destFilePath = Common.getFileFullPath(NornevikList.PHOTO_PATH + task.filePath, task.fileName);
		Common.copyFile(srcFilePath, destFilePath);
		int shint = R.string.progress_download_ok;
		showToast(shint);
	}


	@Override
	public void onDownlaodDialogCancel() {
		OpenFileUtil.getInstance().cancelDownload(false, true);
	}
	
	class DownloadListener implements SingleDownloadTasklistener {

		/**
		 * Connection, start and progress events are not used; only downloadEnded acts.
		 */
		@Override
		public void startConnecting(NornevikDownload.DownloadTaskInfo task) {
			
		}

		@Override
		public void downloadStarted(NornevikDownload.DownloadTaskInfo task) {
			
		}

		@Override
		public void downloadProgress(NornevikDownload.DownloadTaskInfo task, long progress) {
			
		}

		@Override
		public void downloadEnded(NornevikDownload.DownloadTaskInfo task, DownloadException result) {
			// Only a download that ends with no exception is copied and announced; failures pass
			// silently.
			if (result == null) {
				String localStorePath = Const.PATH_DIR_ROOT + "/" + AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUserDir();
				com.nornevik.wp.util.Common.makeDir(PHOTO_PATH + task.filePath);
				String srcFilePath = com.nornevik.wp.util.Common.getFileFullPath(localStorePath + task.filePath, task.fileName);
				String destFilePath = com.nornevik.wp.util.Common.getFileFullPath(PHOTO_PATH + task.filePath, task.fileName);
				com.nornevik.wp.util.Common.copyFile(srcFilePath, destFilePath);
				int shint = R.string.progress_download_ok;
				showToast(shint);
			}
			
		}

	
		
	}
}
