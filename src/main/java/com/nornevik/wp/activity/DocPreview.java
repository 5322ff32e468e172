/*
 * Shows an online preview of a document in a WebView and lets the user save it, favorite it or
 * open it in another app. A static starter packs the file info, favorite flag and preview URL into
 * intent extras; onCreate reads them before initView binds the action-bar buttons and loads the
 * URL. Saving and opening go through the OpenFileUtil singleton, with this activity passed in as
 * its callback. Finished saves are copied from the user's local store into PHOTO_PATH, by copyFile
 * or by the inner listener, and only after the resolved paths are checked to stay under that base.
 * isFileFavorite is set by favoriteDoc and read by the popup menu.
 */
package com.nornevik.wp.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.downloadtask.NornevikDownload.DownloadTaskInfo;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.downloadtask.single.SingleDownloadTask;
import com.nornevik.lib.downloadtask.single.SingleDownloadTasklistener;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.adapter.NornevikListAdapter.FileInfo;
import com.nornevik.wp.activity.fragment.NornevikList;
import com.nornevik.wp.activity.fragment.dialog.DownloadProgressDialog;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.util.OpenFileUtil;
import com.samsung.multidevicecloud.R;

public class DocPreview extends ActivityFragmentLoginBase implements
    View.OnClickListener, OpenFileUtil.Callback, PopupMenu.OnMenuItemClickListener,
    DownloadProgressDialog.Callback, View.OnLongClickListener {

  /**
   * Built once, at class load, from the SD card root and the save-as directory resource. Every
   * save copies under this base, and the path checks measure against it.
   */
  public static final String PHOTO_PATH =
      Common.getFileFullPath(Const.SDCARD, NorneVikApp.getInstance()
          .getApplicationContext().getResources().getString(R.string.kb_saveas_dir));

  private String previewUrl;

  private TextView mTitleTextView;
  private FileInfo fileInfo;

  private ImageView mBtnDownload;
  private ImageView mBtnMore;

  private PopupMenu mPopupMenu;

  private WebView mWebView;
  private DownloadListener mDownloadListener;
  private boolean isFileFavorite;

  /**
   * The bundle keys must match those read in onCreate. NEW_TASK allows starting from a
   * non-activity context, and CLEAR_TOP reuses an existing instance by clearing the activities
   * above it.
   */
  public static void actionDocPreview(final Context context, final FileInfo sFileInfo,
      final String url) {
    Intent intent = new Intent();
    intent.setClass(context, DocPreview.class);
    Bundle bundle = new Bundle();
    bundle.putParcelable("fileinfo", sFileInfo);
    bundle.putBoolean("isFavorite", sFileInfo.favorite);
    bundle.putString("previewUrl", url);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtras(bundle);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_doc_preview);

    getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
        | ActionBar.DISPLAY_SHOW_HOME);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setCustomView(R.layout.kb_doc_preview_custom_actionbar);

    Bundle bundle = getIntent().getExtras();
    // initView reads fileInfo.fileName and previewUrl, so the starter's extras are required.
    if (bundle != null) {
      fileInfo = (FileInfo) bundle.getParcelable("fileinfo");
      previewUrl = bundle.getString("previewUrl");
      isFileFavorite = bundle.getBoolean("isFavorite");
    }
    initView();
    // Created before onStart runs, so the listener is non-null when onStart registers it.
    mDownloadListener = new DownloadListener();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Paired with onStop, so completed downloads are copied only while the activity is visible.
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
    // Cancels any OpenFileUtil download still running when the activity leaves the foreground.
    OpenFileUtil.getInstance().cancelDownload(true, true);
  }

  private void initView() {
    mTitleTextView =
        (TextView) UiUtilities.getView(this, R.id.tv_online_preview_actionbar_title_text);
    mTitleTextView.setText(fileInfo.fileName);

    mBtnDownload =
        (ImageView) UiUtilities.getView(getActionBar().getCustomView(),
            R.id.iv_online_preview_actionbar_download);
    mBtnDownload.setOnClickListener(this);
    mBtnDownload.setOnLongClickListener(this);

    mBtnMore =
        (ImageView) UiUtilities.getView(getActionBar().getCustomView(),
            R.id.iv_online_preview_actionbar_more);
    mBtnMore.setOnClickListener(this);
    mBtnMore.setOnLongClickListener(this);

    mWebView = (WebView) UiUtilities.getView(this, R.id.webview_doc_preview);
    mWebView.getSettings().setJavaScriptEnabled(true);
    // Keeps link navigation inside this preview.
    mWebView.setWebViewClient(new DocWebViewClicent());
    mWebView.loadUrl(previewUrl);
  }

  @Override
  protected boolean checkWrappingSliding() {
    return false;
  }

  @Override
  public boolean onLongClick(View v) {
    switch (v.getId()) {
      case R.id.iv_online_preview_actionbar_download:
        // Shows the button's label just below the action bar. The toast is anchored top-right and
        // shifted left by 1.5 button widths, so a 48 px button gives a 72 px offset. The rightmost
        // "more" button uses 0.5 widths, which is 24 px.
        int h2 = getActionBar().getHeight();
        Toast toastRefresh =
            Toast.makeText(this, R.string.operation_download, Toast.LENGTH_SHORT);
        toastRefresh.setGravity(Gravity.TOP | Gravity.RIGHT,
            (int) (1.5 * v.getWidth()), h2);
        toastRefresh.show();
        break;
      case R.id.iv_online_preview_actionbar_more:
        int h1 = getActionBar().getHeight();
        Toast toastEdit = Toast.makeText(this, R.string.operation_more, Toast.LENGTH_SHORT);
        toastEdit.setGravity(Gravity.TOP | Gravity.RIGHT, (int) (0.5 * v.getWidth()), h1);
        toastEdit.show();
        break;
    }
    // Returning true consumes the long press, so no click follows it.
    return true;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_online_preview_actionbar_download:
        downloadFile(fileInfo);
        break;
      case R.id.iv_online_preview_actionbar_more:
        showPopupMenu(v);
        break;
    }
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_docpreview_display_otherapp:
        displayOtherApp();
        mPopupMenu.dismiss();
        break;
      case R.id.menu_docpreview_favorite:
        favoriteDoc();
        mPopupMenu.dismiss();
        break;
    }
    return false;
  }

  private void downloadFile(FileInfo mFileInfo) {
    // Passes this activity to the utility as its OpenFileUtil.Callback before each request.
    OpenFileUtil.getInstance().setDownloadParameter(this);
    OpenFileUtil.getInstance().saveAs(mFileInfo.conversionsToTaskInfo(), true,
        PHOTO_PATH);
  }

  // Copies an already downloaded file from the user's local store into the save-as directory.
  @Override
  public void copyFile(DownloadTaskInfo task) {
    // The source tree is the root plus the user's directory. task.filePath and task.fileName are
    // appended under it, the same way the destination is built under PHOTO_PATH.
    String localStorePath =
        Const.PATH_DIR_ROOT
            + "/"
            + AppInitializer.getInstance().getUserInfoPreference()
                .getUserInfo().getUserDir();
    String destFilePath = Common.getFileFullPath(PHOTO_PATH + task.filePath, task.fileName);
    // All checks run before makeDir, so no directory is created for a path that escapes its base.
    // The first check covers the directory that makeDir creates under NornevikList.PHOTO_PATH. The
    // other two cover the destination under this class's PHOTO_PATH.
    if (!isInsideDir(NornevikList.PHOTO_PATH, NornevikList.PHOTO_PATH + task.filePath)
        || !isInsideDir(PHOTO_PATH, PHOTO_PATH + task.filePath)
        || !isInsideDir(PHOTO_PATH, destFilePath)) {
      return;
    }
    Common.makeDir(NornevikList.PHOTO_PATH + task.filePath);
    String srcFilePath = Common
        .getFileFullPath(localStorePath + task.filePath, task.fileName);
    Common.copyFile(srcFilePath, destFilePath);
    showToast(R.string.progress_download_ok);
  }

  /**
   * Canonical paths resolve ".." segments and symlinks before comparing. Appending the separator
   * stops a sibling from matching: with base /sd/save, /sd/saveX fails and /sd/save/../x resolves
   * to /sd/x and fails. A path that cannot be resolved counts as outside.
   */
  private static boolean isInsideDir(String baseDir, String path) {
    try {
      String base = new File(baseDir).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      return target.equals(base) || target.startsWith(base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  private void showPopupMenu(View anchor) {
    mPopupMenu = new PopupMenu(this, anchor);
    mPopupMenu.setOnMenuItemClickListener(this);
    MenuInflater inflater = mPopupMenu.getMenuInflater();
    inflater.inflate(R.menu.docpreview_actionbar_menu, mPopupMenu.getMenu());
    // Index 1 assumes the favorite entry is the second item in the menu resource; its title
    // switches to the cancel label.
    if (isFileFavorite) {
      mPopupMenu.getMenu().getItem(1).setTitle(R.string.operation_cancel_favourite);
    }
    mPopupMenu.show();
  }

  private void favoriteDoc() {
    // Toggles the favorite. The flag changes only on the delete branch or after a successful
    // insert, so a failed insert leaves it false.
    if (isFileFavorite) {
      FavoritesManager.getInstance().deleteFavoritesFile(fileInfo.nodeId);
      showToast(R.string.operation_canceled_favorite);
      isFileFavorite = false;
    } else {
      String parentPath = Common.getParentPathFromPath(fileInfo.filePath);
      // When the count check fails, this method shows nothing and nothing is stored.
      if (FavoritesManager.getInstance().checkFavoritesCount()) {
        boolean sflag = FavoritesManager.getInstance().insertFavoritesFile(fileInfo.djangoId,
            fileInfo.gcid, fileInfo.fileName, parentPath, fileInfo.modifiedDate,
            fileInfo.fileSize, fileInfo.nodeId, fileInfo.hostId);
        if (sflag) {
          isFileFavorite = true;
          // The tip string is formatted with a count of 1, for the single file just added.
          showToast(getString(R.string.kb_favorite_tips, 1));
        } else {
          showToast(R.string.kb_favorite_failure);
        }
      }
    }
  }

  private void displayOtherApp() {
    OpenFileUtil.getInstance().setDownloadParameter(this);
    // Converts the file info to a download task and lets OpenFileUtil open it.
    OpenFileUtil.getInstance().openFile(fileInfo.conversionsToTaskInfo());
  }

  @Override
  public void onDownlaodDialogCancel() {
    // Unlike onPause, passes false as the first flag when the user dismisses the progress dialog.
    OpenFileUtil.getInstance().cancelDownload(false, true);
  }

  class DocWebViewClicent extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Loads each link in the same view and returns true, so the URL is not handed to another
      // application.
      view.loadUrl(url);
      return true;
    }
  }

  // Copies each successfully finished download into the save-as directory.
  class DownloadListener implements SingleDownloadTasklistener {

    @Override
    public void startConnecting(DownloadTaskInfo task) {

    }

    @Override
    public void downloadStarted(DownloadTaskInfo task) {

    }

    @Override
    public void downloadEnded(DownloadTaskInfo task, DownloadException result) {
      // A null exception means success. Failed downloads are ignored here.
      if (result == null) {
        String localStorePath =
            Const.PATH_DIR_ROOT
                + "/"
                + AppInitializer.getInstance().getUserInfoPreference()
                    .getUserInfo().getUserDir();
        String destFilePath =
            Common.getFileFullPath(PHOTO_PATH + task.filePath, task.fileName);
        // Only PHOTO_PATH is checked, because both the directory created and the destination lie
        // under it.
        if (!isInsideDir(PHOTO_PATH, PHOTO_PATH + task.filePath)
            || !isInsideDir(PHOTO_PATH, destFilePath)) {
          return;
        }
        // Runs after the checks, so a path that escapes PHOTO_PATH creates no directory.
        Common.makeDir(PHOTO_PATH + task.filePath);
        String srcFilePath =
            Common.getFileFullPath(localStorePath + task.filePath,
                task.fileName);
        Common.copyFile(srcFilePath, destFilePath);
        showToast(R.string.progress_download_ok);
      }

    }

    @Override
    public void downloadProgress(DownloadTaskInfo task, long doneCount) {

    }

  }
}
