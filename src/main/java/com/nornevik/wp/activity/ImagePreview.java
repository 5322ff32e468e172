/*
 * Full-screen pager of pictures that shows one zoomable PhotoView page per row of a cursor. The
 * launching intent supplies the picture source and the path of the picture to open first.
 * LoadImageListTask queries the rows for that source in the background and finds the page to start
 * on, and MyPagerAdapter turns each row into an ImageInfo and a page. MyHandler runs the UI steps
 * on the main thread: it starts reloads, swaps cursors, and slides the title bar and bottom menu
 * in and out, hiding them again after three seconds. Menu actions (share, save, favourite, add to
 * album, delete, open elsewhere) always act on the row at mPosition, which onPageSelected keeps
 * current; server results come back through MyNornevikListener, and a finished delete steps back
 * one page and reloads.
 */
package com.nornevik.wp.activity;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.downloadtask.NornevikDownload;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.downloadtask.single.SingleDownloadTask;
import com.nornevik.lib.downloadtask.single.SingleDownloadTasklistener;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.fragment.AlbumsGrid;
import com.nornevik.wp.activity.fragment.FavoritesMain;
import com.nornevik.wp.activity.fragment.NornevikList;
import com.nornevik.wp.activity.fragment.PictureFragment;
import com.nornevik.wp.activity.fragment.dialog.AddtoAlbumDialogFragment;
import com.nornevik.wp.activity.fragment.dialog.ConfirmDialog;
import com.nornevik.wp.activity.fragment.dialog.DownloadProgressDialog;
import com.nornevik.wp.activity.fragment.dialog.NornevikDialogFragment;
import com.nornevik.wp.activity.fragment.dialog.RenameDialogFragment;
import com.nornevik.wp.activity.fragment.dialog.ShareDialogFragment;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.util.OpenFileUtil;
import com.nornevik.wp.view.DepthPageTransformer;
import com.nornevik.wp.view.KbViewPager;
import com.samsung.multidevicecloud.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Acts as the callback target for every dialog it opens (download progress, confirm, add-to-album,
 * rename, share) and for OpenFileUtil, so dialog results arrive in the methods below rather than
 * in listeners handed to each dialog.
 */
public class ImagePreview extends ActivityFragmentLoginBase implements View.OnClickListener, DownloadProgressDialog.Callback, ConfirmDialog.Callback, AddtoAlbumDialogFragment.Callback, RenameDialogFragment.Callback, ShareDialogFragment.Callback, OpenFileUtil.Callback {

    private static final String TAG = ImagePreview.class.getSimpleName();

    /**
     * The source decides three things: which query LoadImageListTask runs, which converter
     * getImageItem uses on the cursor, and which buttons initView hides. It travels through the
     * intent as its toString() name and onCreate matches it back by string.
     */
    public static enum PictureSource {
                               NornevikList, FavoriteMain, PhotoStream, AlbumPic
    }

    /**
     * Opens the preview for a folder listing or the favourites list. pnid becomes the single
     * argument of the folder query, and sortColumnName with sortIsAsc becomes the ORDER BY clause,
     * so the pages come in the same order as the list the caller showed.
     */
    public static void actionImagePreview(Context context, String pnid, String selectedFilePath, String sortColumnName, boolean sortIsAsc, PictureSource pictureSource) {
        Bundle sBundle = new Bundle();
        sBundle.putString("pnid", pnid);
        sBundle.putString("selectedFilePath", selectedFilePath);
        sBundle.putString("sortColumnName", sortColumnName);
        sBundle.putBoolean("sortIsAsc", sortIsAsc);
        sBundle.putString("pictureSource", pictureSource.toString());
        Intent sIntent = new Intent(context, ImagePreview.class);
        // NEW_TASK lets a caller that is not an Activity start the screen; CLEAR_TOP clears any
        // activities stacked above an existing instance in the task.
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sIntent.putExtras(sBundle);
        context.startActivity(sIntent);
    }

    /**
     * Album variant: no sort arguments are passed, so the rows come in whatever order
     * loadAlbumsPic returns. Only this launcher puts albumsId, so mAlbumsId stays 0 for every
     * other source.
     */
    public static void actionImagePreviewByAlbums(Context context, long albumsId, String selectedFilePath) {
        Bundle sBundle = new Bundle();
        sBundle.putString("pictureSource", PictureSource.AlbumPic.toString());
        sBundle.putLong("albumsId", albumsId);
        sBundle.putString("selectedFilePath", selectedFilePath);
        Intent sIntent = new Intent(context, ImagePreview.class);
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sIntent.putExtras(sBundle);
        context.startActivity(sIntent);
    }

    /**
     * Photo-stream variant: only the source and the selected path are passed; there is no pnid,
     * sort or album id.
     */
    public static void actionImagePreviewByPhotoStream(Context context, String selectedFilePath) {
        Bundle sBundle = new Bundle();
        sBundle.putString("pictureSource", PictureSource.PhotoStream.toString());
        sBundle.putString("selectedFilePath", selectedFilePath);
        Intent sIntent = new Intent(context, ImagePreview.class);
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sIntent.putExtras(sBundle);
        context.startActivity(sIntent);
    }

    private DownloadListener mDownloadListener;
    private LoadImageListTask mLoadImageListTask;
    private FileIconHelper mFileIconHelper;
    private FileIconLoadFinish mFileIconLoadFinish;
    private MyNornevikListener mMyNornevikListener = new MyNornevikListener();
    private TextView tv_title;
    private TextView tv_count;
    private TextView tv_position;
    private TextView tv_empty;
    private ImageView mBtnShare;
    private ImageView mBtnFavorites;
    private View abs__up;
    private TextView mTvFavorites;
    private TextView mTvOpenByLocalApp;
    private ImageView mBtnAddtoAlbum;
    private ImageView mBtnDelete;
    private View layoutMenu;
    private View layoutTitle;
    private KbViewPager mViewPage;
    /**
     * Set when an app is picked in the share dialog; sendshareImage works out the file to send
     * again from mPosition.
     */
    private ImageInfo shareFile;
    ResolveInfo resolveInfo;
    private MyPagerAdapter mViewPageAdapter;
    private ProgressBar mProgressContainer;
    private PopupWindow mSelectPop;
    private View popContentView;
    /**
     * Full path of the picture to show first. LoadImageListTask rebuilds each row's full path and
     * compares it with this value to find the starting page.
     */
    private String selectedFilePath;
    private String pnid;
    private long mAlbumsId;
    /**
     * Row count of the cursor now in the adapter; getCount returns it whenever a cursor is
     * present.
     */
    private int mPreCount;
    /**
     * Remembers whether the pager or the progress bar is showing, so setViewPageShown only changes
     * visibility when the state actually flips.
     */
    private boolean mListShown;
    /**
     * True from onStop until onStart; while set, dispatchTouchEvent swallows every touch.
     */
    private boolean mPaused = false;
    private MyHandler mHandler;
    private PictureSource mPictureSource;
    private String sortColumnName;
    private boolean sortIsAsc;
    private UserInfoPreference mUserInfoPref;
    /**
     * True only for the photo-stream and album sources. In that case the favourite action moves
     * from the bottom bar into the popup, and the popup gets taller to fit it.
     */
    private boolean isShowFavourite = false;
    /**
     * Marks an add-to-album request that is waiting for the server's album list.
     * getAlbumListCallBack reads it to decide whether to reopen the album picker.
     */
    private boolean isGetAlbumsCallBack = false;
    /**
     * Album choices for the add-to-album dialog. The list is refilled in place by BindDataTask,
     * and the dialog receives this same list.
     */
    private ArrayList<AddtoAlbumDialogFragment.AlbumInfo> mAlbums = new ArrayList<AddtoAlbumDialogFragment.AlbumInfo>();
    private static final String DIALOG_ACTION_DELPHOTO = "dialog_delphoto";
    private static final String DIALOG_ACTION_DELPHOTOSTREAME = "dialog_delphotostreame";
    /**
     * Name and photo count kept until the add-photo callback builds its success toast; both are
     * cleared once the callback finishes.
     */
    private String mAlbumName;
    private int mAlbumCount;
    /**
     * Page to jump to after a load, computed in the background task and applied on the main
     * thread.
     */
    private int mSelectedPosition;
    private static final String KEY_CURRENT_POSITION = "curr_position";
    /**
     * Index of the page on screen. It is saved across recreation, stepped back after deletes, and
     * read by every menu action.
     */
    private int mPosition;
    /**
     * Save-as destination directory. saveAs sets it, and the copy that runs after the download
     * finishes reads it later, so saveAs must run before that copy.
     */
    private String mCurrentDir;
    private ActionMode mActionMode;
    private Animation mMenuInAnimation;
    private Animation mMenuOutAnimation;
    private Animation mTitleInAnimation;
    private Animation mTitleOutAnimation;

    private boolean mOnScale = false;
    private boolean mOnPagerScoll = false;

    @Override
    protected boolean checkWrappingSliding() {
        return false;
    }

    /**
     * Order matters here. The extras must be read before initView, because initView hides buttons
     * by mPictureSource and getSelectView reads isShowFavourite. The adapter must also exist
     * before the queued HANDLER_REFRESH message runs the first load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is hidden because the title shown is the custom layoutTitle bar, which
        // the handler animates.
        getActionBar().hide();
        setContentView(R.layout.kb_imagepreview);
        mHandler = new MyHandler();
        mFileIconHelper = FileIconHelper.getInstance();
        mFileIconLoadFinish = new FileIconLoadFinish();
        // Registers on the shared FileIconHelper, so every finished or failed image load for this
        // screen's pages reaches FileIconLoadFinish.
        mFileIconHelper.setIconLoadCallback(mFileIconLoadFinish);
        mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
        Bundle sBundle = getIntent().getExtras();
        String pictureSource = sBundle.getString("pictureSource");
        // A missing or unrecognised name leaves mPictureSource null. initView then lays out the
        // buttons as for a folder list, while LoadImageListTask runs no query, returns null, and
        // the empty text is shown.
        if (pictureSource != null) {
            if (PictureSource.AlbumPic.toString().equals(pictureSource)) mPictureSource = PictureSource.AlbumPic;
            else if (PictureSource.FavoriteMain.toString().equals(pictureSource)) mPictureSource = PictureSource.FavoriteMain;
            else if (PictureSource.PhotoStream.toString().equals(pictureSource)) mPictureSource = PictureSource.PhotoStream;
            else if (PictureSource.NornevikList.toString().equals(pictureSource)) mPictureSource = PictureSource.NornevikList;
        }
        pnid = sBundle.getString("pnid");
        selectedFilePath = sBundle.getString("selectedFilePath");
        sortColumnName = sBundle.getString("sortColumnName");
        sortIsAsc = sBundle.getBoolean("sortIsAsc");
        // Read only when present, so a non-album launch keeps mAlbumsId at 0.
        if (sBundle.containsKey("albumsId")) {
            mAlbumsId = sBundle.getLong("albumsId");
        }
        initView();
        setAnimation();
        mViewPageAdapter = new MyPagerAdapter();
        mViewPage.setAdapter(mViewPageAdapter);
        mViewPage.setOnPageChangeListener(mPageChangeListener);
        mViewPage.setPageTransformer(true, new DepthPageTransformer());
        // The 40 dp page gap is converted to pixels with +0.5 for rounding: at density 2.0 it
        // gives 80.5, so 80 px; at density 1.5 it gives 60.5, so 60 px.
        final float density = getResources().getDisplayMetrics().density;
        final int pagerMarginPixels = (int) ((40) * density + 0.5f);
        mViewPage.setPageMargin(pagerMarginPixels);
        mViewPage.setPageMarginDrawable(new ColorDrawable(0x2D2D2D));

        // A restored non-zero position later wins over the path match (mSelectedPosition =
        // mPosition == 0 ? tempPosition : mPosition), so after rotation the same page comes back.
        // A saved 0 falls back to the path match.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(KEY_CURRENT_POSITION);
        }

        // The first load is queued rather than called directly, so it runs after onCreate returns,
        // once the adapter is attached.
        mHandler.sendEmptyMessage(MyHandler.HANDLER_REFRESH);

    }

    /**
     * The controller and download listeners are added here and removed in onPause, so server and
     * download callbacks reach the activity only while it is in the foreground. Each resume
     * creates a fresh DownloadListener, and onPause removes that same one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        NornevikController.getInstance().addListener(mMyNornevikListener);
        mDownloadListener = new DownloadListener();
        SingleDownloadTask.getInstance().addListener(mDownloadListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any OpenFileUtil download still running is cancelled when the screen leaves the
        // foreground.
        OpenFileUtil.getInstance().cancelDownload(true, true);
        NornevikController.getInstance().removeListener(mMyNornevikListener);
        SingleDownloadTask.getInstance().removeListener(mDownloadListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The position is written before super, so it is part of the state bundle that super
        // saves.
        outState.putInt(KEY_CURRENT_POSITION, mPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Finds the views and wires the clicks. Folder lists, favourites and a null source hide
     * add-to-album and delete from the bar. Photo stream and album sources hide favourite and
     * delete there instead, and set isShowFavourite so the popup offers favourite; delete stays
     * available from the popup in every case.
     */
    private void initView() {
        mViewPage = (KbViewPager) UiUtilities.getView(this, R.id.pager);
        mProgressContainer = (ProgressBar) UiUtilities.getView(this, R.id.kb_progress);
        tv_title = (TextView) UiUtilities.getView(this, R.id.tv_title);
        tv_count = (TextView) UiUtilities.getView(this, R.id.tv_count);
        tv_position = (TextView) UiUtilities.getView(this, R.id.tv_position);
        tv_empty = (TextView) UiUtilities.getView(this, R.id.tv_empty);
        abs__up = UiUtilities.getView(this, R.id.kb_up);
        abs__up.setOnClickListener(this);
        layoutMenu = UiUtilities.getView(this, R.id.image_brower_menu);
        layoutTitle = UiUtilities.getView(this, R.id.kb_preview_title);
        mBtnShare = (ImageView) UiUtilities.getView(this, R.id.tv_image_share);
        mBtnShare.setOnClickListener(this);
        mBtnFavorites = (ImageView) UiUtilities.getView(this, R.id.tv_image_favorites);
        mBtnFavorites.setOnClickListener(this);
        UiUtilities.getView(this, R.id.tv_image_save).setOnClickListener(this);
        mBtnAddtoAlbum = (ImageView) UiUtilities.getView(this, R.id.tv_image_add_album);
        mBtnAddtoAlbum.setOnClickListener(this);
        mBtnDelete = (ImageView) UiUtilities.getView(this, R.id.tv_image_delete);

        mBtnDelete.setOnClickListener(this);
        UiUtilities.getView(this, R.id.tv_image_more).setOnClickListener(this);
        if (mPictureSource == null || mPictureSource == PictureSource.NornevikList || mPictureSource == PictureSource.FavoriteMain) {
            UiUtilities.getView(this, R.id.tv_image_add_album).setVisibility(View.GONE);
            mBtnDelete.setVisibility(View.GONE);
        } else {
            UiUtilities.getView(this, R.id.tv_image_favorites).setVisibility(View.GONE);
            UiUtilities.getView(this, R.id.tv_image_delete).setVisibility(View.GONE);
            isShowFavourite = true;
        }

        // The popup content is built once, after isShowFavourite is decided, because getSelectView
        // reads that flag. showPopMenu reuses this view for every new PopupWindow.
        popContentView = getSelectView();
    }

    /**
     * Loads the slide animations for the menu and title bars. The out animations only make their
     * bar GONE when they end, and not while the more-popup is showing, so the bar the popup is
     * anchored to stays in place.
     */
    private void setAnimation() {
        mMenuInAnimation = AnimationUtils.loadAnimation(this, R.anim.kb_preview_pic_menu_in);
        mMenuOutAnimation = AnimationUtils.loadAnimation(this, R.anim.kb_preview_pic_menu_out);
        mTitleInAnimation = AnimationUtils.loadAnimation(this, R.anim.kb_preview_pic_title_in);
        mTitleOutAnimation = AnimationUtils.loadAnimation(this, R.anim.kb_preview_pic_title_out);
        mMenuOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                if (layoutMenu != null && (mSelectPop == null || !mSelectPop.isShowing())) {
                    layoutMenu.setVisibility(View.GONE);
                }
            }
        });
        mTitleOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                if (layoutTitle != null && (mSelectPop == null || !mSelectPop.isShowing())) {
                    layoutTitle.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPaused = false;
    }

    /**
     * Besides setting mPaused, cancels a running list load; its cursor is closed in onCancelled
     * instead of reaching the adapter.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mPaused = true;
        if (mLoadImageListTask != null) {
            AndroidUtils.cancelTaskInterrupt(mLoadImageListTask);
        }
    }

    /**
     * changeCursor(null) closes the adapter's cursor before the adapter is detached and
     * OpenFileUtil is cleaned up.
     */
    @Override
    protected void onDestroy() {
        mViewPageAdapter.changeCursor(null);
        mViewPage.setAdapter(null);
        OpenFileUtil.getInstance().onDestory();
        super.onDestroy();
    }

    /**
     * Shows the progress bar and cancels any earlier load first, so only the newest query result
     * is ever swapped into the adapter.
     */
    private void onLoadImageList() {
        setViewPageShown(false);
        if (mLoadImageListTask != null) {
            AndroidUtils.cancelTaskInterrupt(mLoadImageListTask);
        }
        mLoadImageListTask = new LoadImageListTask();
        mLoadImageListTask.execute();
    }

    /**
     * The hardware menu key toggles the bars; the event is still passed on to super.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Two popup items dismiss the popup and then fall through, with no break, into the matching
     * bar-button case. The popup's favourite and delete therefore run exactly the same code as the
     * bar buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.kb_up:
            finish();
            break;
        case R.id.tv_image_share:
            showShareDialog(mPosition);
            break;
        case R.id.tv_image_save:
            // Each action logs a UI event through Statistices before doing its work.
            Statistices.getInstance().nornevikUIActions("E2051", "P200", "V2029");
            saveAs(mPosition);
            break;
        case R.id.tv_image_add_album:
            Statistices.getInstance().nornevikUIActions("E2051", "P200", "V2035");
            bindAlbumsData();
            break;
        case R.id.tv_imagepreview_popmenu_favourite:
            mSelectPop.dismiss();
        case R.id.tv_image_favorites:
            Statistices.getInstance().nornevikUIActions("E2051", "P200", "V2036");
            // Both lists are told to refresh before the favourite toggle itself runs.
            sendBroadcast(new Intent(FavoritesMain.ACTION_REFRESH));
            sendBroadcast(new Intent(NornevikList.ACTION_REFRESH));
            favoriteFile();
            break;
        case R.id.tv_imagepreview_popmenu_delete:
            mSelectPop.dismiss();
        case R.id.tv_image_delete:
            Statistices.getInstance().nornevikUIActions("E2051", "P200", "V2033");
            sendBroadcast(new Intent(FavoritesMain.ACTION_REFRESH));
            menuDeleteOpt();
            break;
        case R.id.tv_image_more:
            showPopMenu(v);
            break;
        case R.id.tv_imagepreview_popmenu_openbylocalapp:
            Statistices.getInstance().nornevikUIActions("E2051", "P200", "V2037");
            mSelectPop.dismiss();
            openImageByOtherApp();
            break;
        }
    }

    /**
     * Receives the button pressed in the NornevikDialogFragment that showDeleteDialog opens. Id
     * 15000 is the id that menuDeleteOpt passes for photo-stream deletes. Only the positive button
     * starts delPhotoStream for the current page's path, and the result arrives in
     * delPhotoStreamCallBack.
     */
    @Override
    public void onClick(DialogInterface dialog, int dialogId, int which) {
        super.onClick(dialog, dialogId, which);
        ImageInfo info = mViewPageAdapter.getImageItem(mPosition);
        ArrayList<String> slist = new ArrayList<String>();
        slist.add(info.filePath);
        UserInfo sUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        switch (dialogId) {
        case 15000:
            if (which == DialogInterface.BUTTON_POSITIVE) {
                showProgressDialog(R.string.message_progress_all_operate);
                NornevikController.getInstance().delPhotoStream(sUserInfo.getUid(), sUserInfo.getSid(), slist, mMyNornevikListener);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Acts only once the current picture has been drawn. Screen rotation is locked while the share
     * dialog is open and unlocked again on cancel, on dismiss, or in onShareDialogClick.
     */
    private void showShareDialog(int selectedFileIndex) {
        if (isImageLoaded()) {
            UiUtilities.setEnabledScreenRotation(false, this);
            ShareDialogFragment sFragment = ShareDialogFragment.newInstance(getString(R.string.operation_photoshare), "share", selectedFileIndex, "image");
            sFragment.onCancel(new android.content.DialogInterface() {

                @Override
                public void dismiss() {
                    UiUtilities.setEnabledScreenRotation(true, ImagePreview.this);
                }

                @Override
                public void cancel() {
                    UiUtilities.setEnabledScreenRotation(true, ImagePreview.this);
                }
            });
            sFragment.show(getSupportFragmentManager(), "shareDialog");
        }
    }

    /**
     * Builds a download request from the current row; the filePath field gets the parent
     * directory, and serverPath gets the full path. The destination is the external storage root
     * joined with the save-as folder name, with the file's cloud parent path appended, so the
     * cloud folder structure is repeated under the save folder.
     */
    private void saveAs(int selectedFileIndex) {
        ImageInfo imageInfo = mViewPageAdapter.getImageItem(selectedFileIndex);
        NornevikDownload.DownloadTaskInfo mTaskInfo = new NornevikDownload.DownloadTaskInfo();
        mTaskInfo.fileName = imageInfo.fileName;
        mTaskInfo.filePath = Common.getParentPathFromPath(imageInfo.filePath);
        mTaskInfo.gcid = imageInfo.gcid;
        mTaskInfo.serverPath = imageInfo.filePath;
        mTaskInfo.fileLength = imageInfo.fileSize;
        mTaskInfo.hostId = imageInfo.hostId;
        mTaskInfo.djangoId = imageInfo.djangoId;
        mCurrentDir = Environment.getExternalStorageDirectory().toString();
        mCurrentDir = com.nornevik.wp.util.Common.getFileFullPath(mCurrentDir, getString(R.string.kb_saveas_dir));
        mCurrentDir += mTaskInfo.filePath;
        // Registers this activity as the OpenFileUtil callback, so copyFile below is called for
        // this save.
        OpenFileUtil.getInstance().setDownloadParameter(this);
        OpenFileUtil.getInstance().saveAs(mTaskInfo, true, mCurrentDir);
    }

    /**
     * which indexes the filtered app list that the dialog showed. Rotation is unlocked here,
     * because a click ends the dialog without going through the cancel wrapper.
     */
    @Override
    public void onShareDialogClick(DialogInterface dialog, int which, int selectedFileIndex, List<ResolveInfo> afterFilter) {
        UiUtilities.setEnabledScreenRotation(true, ImagePreview.this);
        ImageInfo imageInfo = mViewPageAdapter.getImageItem(selectedFileIndex);
        shareFile = imageInfo;
        resolveInfo = afterFilter.get(which);
        sendshareImage(shareFile, resolveInfo);
    }

    private void sendshareImage(ImageInfo shareFile, ResolveInfo resolveInfo) {
        ImageInfo imageInfo = mViewPageAdapter.getImageItem(mPosition);
        String path = com.nornevik.wp.util.Common.getFileIconUri(imageInfo.filePath, imageInfo.gcid, 3);
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        ComponentName componet = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(componet);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.setType("image/*");
        startActivity(intent);
    }

    /**
     * Shows a progress dialog, then uses the add-to-album button's clickable flag as a 500 ms
     * guard against a double tap. BindDataTask(true) reads the local albums and may fall back to
     * asking the server; isGetAlbumsCallBack marks that request as waiting.
     */
    private void bindAlbumsData() {
        showProgressDialog(R.string.msg_get_albums);
        if (mBtnAddtoAlbum.isClickable()) {
            mBtnAddtoAlbum.setClickable(false);
            isGetAlbumsCallBack = true;
            BindDataTask bindDataTask = new BindDataTask(true);
            bindDataTask.execute();

            mHandler.postDelayed(new Runnable() {
                public void run() {
                    ImagePreview.this.runOnUiThread(new Runnable() {
                        public void run() {
                            mBtnAddtoAlbum.setClickable(true);
                        }
                    });
                }
            }, 500);
        }
    }

    private void showRenameDialog() {
        RenameDialogFragment sFragment = RenameDialogFragment.newInstance("", false, "showRename", true);
        sFragment.show(getSupportFragmentManager(), "renameDialog");
    }

    private void showAddToAlbumDialog() {
        AddtoAlbumDialogFragment sFragment = AddtoAlbumDialogFragment.newInstance("addAlnum");
        sFragment.setAlbums(mAlbums);
        sFragment.show(getSupportFragmentManager(), "addToAlbumDialog");
    }

    /**
     * The first entry is always a placeholder that carries only the new-album title. A returned
     * list of size 1 therefore means no album rows exist, and BindDataTask relies on that. A null
     * cursor yields null; otherwise the cursor is closed here after reading.
     */
    private ArrayList<AddtoAlbumDialogFragment.AlbumInfo> converCursorToList(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ArrayList<AddtoAlbumDialogFragment.AlbumInfo> slist = new ArrayList<AddtoAlbumDialogFragment.AlbumInfo>();
        AddtoAlbumDialogFragment.AlbumInfo albumInfo = new AddtoAlbumDialogFragment.AlbumInfo();
        if (this == null) {
            cursor.close();

            return null;
        }
        albumInfo.albumsName = getResources().getString(R.string.title_new_album);
        slist.add(albumInfo);
        if (cursor.moveToFirst()) {
            do {
                NornevikContent.AlbumsPic album = new NornevikContent.AlbumsPic().restore(cursor);
                AddtoAlbumDialogFragment.AlbumInfo info = AddtoAlbumDialogFragment.AlbumInfo.getAlbumInfo(album);
                slist.add(info);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return slist;
    }

    /**
     * The chosen album's name is kept for the success toast; the photo is then added to that
     * album.
     */
    @Override
    public void onAddToAlbumDialogClick(DialogInterface dialog, int which, long albumId, String albumName, int picsCount) {
        mAlbumName = albumName;
        addAlbumPhoto(albumId);
    }

    /**
     * Sends only the current page's path, so mAlbumCount is always 1. The server's answer arrives
     * in addAlbumPhotoCallBack.
     */
    private void addAlbumPhoto(long albumId) {
        ImageInfo info = mViewPageAdapter.getImageItem(mPosition);
        String filePath = info.filePath;
        ArrayList<String> photoPathList = new ArrayList<String>();
        photoPathList.add(filePath);
        mAlbumCount = photoPathList.size();
        NornevikController.getInstance().addAlbumPhoto(mUserInfoPref.getUserInfo().getUid(), mUserInfoPref.getUserInfo().getSid(), albumId, photoPathList);
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    private void menuDeleteOpt() {
        if (isImageLoaded()) {

            ImageInfo info = mViewPageAdapter.getImageItem(mPosition);
            if (info != null) {
                // Album photos are removed from the album through mAlbumsId. All other sources go
                // through delPhotoStream, either through NornevikDialogFragment (photo stream) or
                // the confirm dialog (the rest).
                if (mPictureSource == PictureSource.AlbumPic) {
                    ConfirmDialog sDialog = ConfirmDialog.newInstanceByConfirm(R.string.photos_delete_alert, R.string.title_nornevik_prompt, R.string.btn_delete_photos, R.string.btn_cancel, DIALOG_ACTION_DELPHOTO);
                    sDialog.show(getSupportFragmentManager(), DIALOG_ACTION_DELPHOTO);
                } else if (mPictureSource == PictureSource.PhotoStream) {
                    showDeleteDialog(15000, null);
                } else {
                    ConfirmDialog sDialog = ConfirmDialog.newInstanceByConfirm(R.string.message_delete_file, R.string.title_nornevik_prompt, R.string.btn_ok, R.string.btn_cancel, DIALOG_ACTION_DELPHOTOSTREAME);
                    sDialog.show(getSupportFragmentManager(), DIALOG_ACTION_DELPHOTOSTREAME);
                }
            }
        }
    }

    /**
     * 显示删除对话框。
     */
    public void showDeleteDialog(int dialogId, Bundle args) {
        // Uses mBtnDelete's clickable flag as a 500 ms guard against opening the dialog twice.
        // This applies even when the button is hidden, as it is for the photo stream, where the
        // popup calls this method.
        if (mBtnDelete.isClickable()) {
            mBtnDelete.setClickable(false);
            NornevikDialogFragment newFragment = NornevikDialogFragment.newInstance(dialogId, "delete");
            newFragment.show(getSupportFragmentManager(), "dialog");
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    ImagePreview.this.runOnUiThread(new Runnable() {
                        public void run() {
                            mBtnDelete.setClickable(true);
                        }
                    });
                }
            }, 500);
        }
    }

    /**
     * Only switches the progress bar. The pager and the empty text are switched separately by
     * whoever calls this. The exception fires if the layout has no progress bar.
     */
    private void setViewPageShown(boolean shown) {
        if (mProgressContainer == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        if (mListShown != shown) {
            mListShown = shown;
            if (shown) {
                mProgressContainer.setVisibility(View.GONE);
            } else {
                mProgressContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * For photo-stream and album pages the title is a prefix plus the date, with the stored
     * seconds multiplied by 1000 to give milliseconds (60 becomes 60000). An isExifType of 0 picks
     * the upload prefix; any other value picks the photo prefix. Other sources show the file name.
     */
    private void refreshTitle(ImageInfo imageInfo) {
        if (mPictureSource == PictureSource.PhotoStream || mPictureSource == PictureSource.AlbumPic) {
            if (imageInfo.isExifType == 0) {
                UiUtilities.setText(tv_title, getString(R.string.image_preview_title_upload) + Common.formatDate(imageInfo.modifiedDate * 1000, "yyyy-MM-dd HH:mm:ss"));
            } else {
                UiUtilities.setText(tv_title, getString(R.string.image_preview_title_photo) + Common.formatDate(imageInfo.modifiedDate * 1000, "yyyy-MM-dd HH:mm:ss"));
            }

        } else {
            UiUtilities.setText(tv_title, imageInfo.fileName);
        }
        // The count and position go to separate views: page index 4 of 12 shows "5/" and "12".
        UiUtilities.setText(tv_count, mPreCount + "");
        UiUtilities.setText(tv_position, (mPosition + 1) + "/");
    }

    /**
     * Sets the bar's favourite icon and, when the popup has a favourite item, its text from
     * info.favorite. A null info leaves both unchanged.
     */
    private void refreshMenu(ImageInfo info) {
        if (info != null) {
            ImageView tvFavorite = (ImageView) UiUtilities.getView(this, R.id.tv_image_favorites);
            Resources res = getResources();
            Drawable drawable = null;
            if (info.favorite) {
                drawable = res.getDrawable(R.drawable.kb_ic_preview_unfavourite);
                tvFavorite.setImageDrawable(drawable);
                if (mTvFavorites != null) {
                    mTvFavorites.setText(R.string.operation_cancel_favourite);
                }
            } else {
                drawable = res.getDrawable(R.drawable.kb_ic_preview_favourite);
                tvFavorite.setImageDrawable(drawable);
                if (mTvFavorites != null) {
                    mTvFavorites.setText(R.string.operation_favourite);
                }
            }

        }
    }

    /**
     * Each getImageItem call builds a new ImageInfo whose favorite flag is read from the Favorites
     * table. Setting info.favorite here therefore only drives the refreshMenu call below; later
     * reads take the flag from the table again.
     */
    private void favoriteFile() {
        if (isImageLoaded()) {
            ImageInfo info = mViewPageAdapter.getImageItem(mPosition);
            if (info != null) {
                if (info.favorite) {
                    FavoritesManager.getInstance().deleteFavoritesFile(info.nodeId);
                    info.favorite = false;
                } else {
                    // A new favourite is inserted only when checkFavoritesCount passes; otherwise
                    // an alert explains the limit. If the insert fails, the failure toast goes
                    // through the app-wide handler.
                    if (FavoritesManager.getInstance().checkFavoritesCount()) {
                        String parentPath = com.nornevik.wp.util.Common.getParentPathFromPath(info.filePath);
                        boolean sflag = FavoritesManager.getInstance().insertFavoritesFile(info.djangoId, info.gcid, info.fileName, parentPath, info.modifiedDate, info.fileSize, info.nodeId, info.hostId);
                        if (sflag) {
                            info.favorite = true;
                            showToast(R.string.message_files_favorited);
                        } else {
                            Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.kb_favorite_failure);
                        }
                    } else {
                        ConfirmDialog.newInstanceByAlert(R.string.kb_favorite_maxcount_hint).show(getSupportFragmentManager(), "favoriteshint");
                    }
                }
                refreshMenu(info);
            }
        }
    }

    /**
     * 图片是否已经加载
     */
    private boolean isImageLoaded() {
        // Counts the image as loaded when the current page's view exists and its PhotoView already
        // holds a drawable. Share, save-free actions such as favourite, delete and open-elsewhere
        // all check this first.
        boolean loaded = false;
        View sView = mViewPageAdapter.getCurrentView(mPosition);
        if (sView != null) {
            PhotoView sImageBrowerInfo = (PhotoView) UiUtilities.getView(sView, R.id.iv_image);
            if (sImageBrowerInfo != null && sImageBrowerInfo.getDrawable() != null) {
                loaded = true;
            }
        }
        return loaded;
    }

    /**
     * 显示菜单
     */
    private void showMenu() {
        // If no row exists at mPosition, for example because the last picture was deleted, the
        // bars are hidden and the screen closes. Otherwise the bars toggle: visible bars start
        // hiding; hidden bars are refreshed, shown, and set to hide after 3000 ms.
        if (mViewPageAdapter != null) {
            if (mViewPageAdapter.getImageItem(mPosition) == null) {
                layoutMenu.setVisibility(View.GONE);
                layoutTitle.setVisibility(View.GONE);
                finish();
            } else if (mViewPageAdapter.getCount() != 0) {
                // Pending show and hide messages are removed first, so repeated toggles never
                // leave an old timer that hides a freshly shown bar.
                mHandler.removeMessages(MyHandler.HANDLER_START_DISMISS);
                mHandler.removeMessages(MyHandler.HANDLER_SHOW_MENU);
                if (layoutMenu.getVisibility() == View.VISIBLE) {
                    mHandler.sendEmptyMessage(MyHandler.HANDLER_START_DISMISS);
                } else {
                    refreshMenu(mViewPageAdapter.getImageItem(mPosition));
                    refreshTitle(mViewPageAdapter.getImageItem(mPosition));
                    mHandler.sendEmptyMessage(MyHandler.HANDLER_SHOW_MENU);
                    mHandler.sendEmptyMessageDelayed(MyHandler.HANDLER_START_DISMISS, 3000);
                }
            }
        }
    }

    /**
     * 显示菜单
     */
    private void showStayMenu() {
        // Same toggle as showMenu but with no auto-hide timer, and an empty position simply
        // returns instead of closing the screen. A tap on a page calls it.
        if (mViewPageAdapter != null) {
            if (mViewPageAdapter.getImageItem(mPosition) == null) {
                return;
            }
            mHandler.removeMessages(MyHandler.HANDLER_START_DISMISS);
            mHandler.removeMessages(MyHandler.HANDLER_SHOW_MENU);
            if (layoutMenu.getVisibility() == View.VISIBLE) {
                mHandler.sendEmptyMessage(MyHandler.HANDLER_START_DISMISS);
            } else {
                refreshMenu(mViewPageAdapter.getImageItem(mPosition));
                refreshTitle(mViewPageAdapter.getImageItem(mPosition));
                mHandler.sendEmptyMessage(MyHandler.HANDLER_SHOW_MENU);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches are dropped while the activity is stopped.
        if (mPaused) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 加载图片列表信息
     * 
     */
    class LoadImageListTask extends AsyncTask<String, String, Cursor> {

        /**
         * Runs on a worker thread. It picks a query by source, then walks the rows to find the
         * index of selectedFilePath. The photo-stream and album sources use NornevikContent
         * loaders, and a null source leaves the cursor null.
         */
        @Override
        protected Cursor doInBackground(String... params) {
            Cursor sCursor = null;
            Log.timeStats("LoadImageListTask strat");
            ContentResolver sContentResolver = getContentResolver();
            if (mPictureSource != null && mPictureSource == PictureSource.NornevikList) {
                Uri uri = NornevikContent.File.CONTENT_URI;
                String[] projection = NornevikContent.File.CONTENT_PROJECTION;
                // The loop appends one LIKE term per extension, and the trailing "or " is cut at
                // its last "or". The result is "fpid = ? and (fname like '%.bmp' or ... or fname
                // like '%.tiff' )". SQLite's LIKE ignores ASCII case by default, so ".JPG" matches
                // as well.
                String selection = "fpid = ? and (";
                String[] selectionArgs = new String[] { ".bmp", ".gif", ".jpeg", ".jpg", ".png", ".tif", ".tiff" };
                // Gives, for example, "fname COLLATE LOCALIZED  asc". COLLATE LOCALIZED is
                // Android's locale-aware SQLite collation, so names sort in the same order the
                // list screen used.
                String sortOrder = sortColumnName + " COLLATE LOCALIZED " + (sortIsAsc ? " asc" : " desc");
                for (String string : selectionArgs) {
                    selection += "fname like '%" + string + "' or ";
                }
                // Favourites use the same extension terms on filename, with no parent filter, no
                // parentheses and no selection arguments.
                selection = selection.substring(0, selection.lastIndexOf("or"));
                selection += ")";
                sCursor = sContentResolver.query(uri, projection, selection, new String[] { String.valueOf(pnid) }, sortOrder);
            } else if (mPictureSource != null && mPictureSource == PictureSource.FavoriteMain) {
                Uri uri = NornevikContent.Favorites.CONTENT_URI;
                String[] projection = NornevikContent.Favorites.CONTENT_PROJECTION;
                String selection = "";
                String[] selectionArgs = new String[] { ".bmp", ".gif", ".jpeg", ".jpg", ".png", ".tif", ".tiff" };
                String sortOrder = sortColumnName + " COLLATE LOCALIZED " + (sortIsAsc ? " asc" : " desc");
                for (String string : selectionArgs) {
                    selection += "filename like '%" + string + "' or ";
                }
                selection = selection.substring(0, selection.lastIndexOf("or"));
                sCursor = sContentResolver.query(uri, projection, selection, null, sortOrder);
            } else if (mPictureSource != null && mPictureSource == PictureSource.PhotoStream) {
                sCursor = NornevikContent.AlbumsPic.loadPhotoStream();
            } else if (mPictureSource != null && mPictureSource == PictureSource.AlbumPic) {
                sCursor = NornevikContent.AlbumsPic.loadAlbumsPic(mAlbumsId);
            }
            // Album and stream rows hold the full path in one column. Favourite and folder rows
            // keep the parent path and the name in separate columns, which are joined below.
            int sColumnIndex = 0;
            int sColumnNameIndex = 0;
            if (mPictureSource == PictureSource.AlbumPic || mPictureSource == PictureSource.PhotoStream) {
                sColumnIndex = sCursor.getColumnIndex("path");
            } else if (mPictureSource == PictureSource.FavoriteMain) {
                sColumnIndex = sCursor.getColumnIndex("ppath");
                sColumnNameIndex = sCursor.getColumnIndex("filename");
            } else if (mPictureSource == PictureSource.NornevikList) {
                sColumnIndex = sCursor.getColumnIndex("fpath");
                sColumnNameIndex = sCursor.getColumnIndex("fname");
            }
            Log.timeStats("LoadImageListTask end");
            Log.timeStats("LoadImageListTask gcid strat");
            if (sCursor != null) {
                // mPreCount is set from this cursor in onPostExecute, on the UI thread together
                // with the cursor swap. It counts every row, including rows skipped below for
                // a null path.
                int sIndex = 0;
                int tempPosition = 0;
                // sIndex counts every row, including those skipped for a null path, so it stays
                // equal to the pager position. If nothing matches, tempPosition stays 0; a match
                // on the third row gives 2.
                while (sCursor.moveToNext()) {
                    String sPath = null;
                    if (mPictureSource == PictureSource.AlbumPic || mPictureSource == PictureSource.PhotoStream) {
                        sPath = sCursor.getString(sColumnIndex);
                    } else if (mPictureSource == PictureSource.FavoriteMain || mPictureSource == PictureSource.NornevikList) {
                        sPath = com.nornevik.wp.util.Common.getFileFullPath(sCursor.getString(sColumnIndex), sCursor.getString(sColumnNameIndex));
                    }
                    if (sPath == null) {
                        sIndex++;
                        continue;
                    }
                    if (sPath.equals(selectedFilePath)) {
                        tempPosition = sIndex;
                        break;
                    }
                    sIndex++;
                }
                // A non-zero mPosition, whether restored or stepped back after a delete, wins over
                // the match. Deleting page 3 leaves mPosition at 2, so page 2 opens. Deleting page
                // 0 leaves mPosition at 0, so the path match decides the page again.
                mSelectedPosition = mPosition == 0 ? tempPosition : mPosition;
            }
            Log.timeStats("LoadImageListTask gcid end");
            return sCursor;
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            if (cursor != null) {
                mPreCount = cursor.getCount();
            }
            if (mPreCount == 0) {
                UiUtilities.setVisibilitySafe(tv_empty, View.VISIBLE);
                UiUtilities.setVisibilitySafe(mViewPage, View.GONE);
            } else {
                UiUtilities.setVisibilitySafe(tv_empty, View.GONE);
                UiUtilities.setVisibilitySafe(mViewPage, View.VISIBLE);
            }
            mFileIconHelper.pause();
            setViewPageShown(true);
            // changeCursor closes the previous cursor and clears the view maps before the new rows
            // are used.
            mViewPageAdapter.changeCursor(cursor);
            mViewPageAdapter.notifyDataSetChanged();
            mViewPage.setCurrentItem(mSelectedPosition, false);
            mViewPageAdapter.notifyDataSetChanged();
            showMenu();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mFileIconHelper.resume();
                }
            });
        }
    }

    /**
     * 图片浏览Adapter
     */
    class MyPagerAdapter extends PagerAdapter {
        private Cursor mCursor;
        private LayoutInflater mLayoutInflater;
        /**
         * Maps a position to its page view, for pages ViewPager currently holds. Only nearby pages
         * exist, so lookups for other positions return null.
         */
        private HashMap<Integer, View> items = new HashMap<Integer, View>();
        /**
         * Maps a row's dbId to its page, so icon-load callbacks, which report a dbId, can find the
         * right page.
         */
        private HashMap<Long, View> loadIcon = new HashMap<Long, View>();
        /**
         * True only inside notifyDataSetChanged; see getItemPosition.
         */
        private boolean dataChanged = false;

        public MyPagerAdapter() {
            mLayoutInflater = LayoutInflater.from(ImagePreview.this);
        }

        /**
         * Passing null closes the old cursor and leaves the adapter empty, which onDestroy relies
         * on. Both maps are cleared because their views belong to the old rows.
         */
        public void changeCursor(Cursor cursor) {
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
            mCursor = cursor;
            items.clear();
            loadIcon.clear();
        }

        @Override
        public void notifyDataSetChanged() {
            dataChanged = true;
            super.notifyDataSetChanged();
            dataChanged = false;
        }

        @Override
        public int getItemPosition(Object object) {
            if (!dataChanged) {
                return POSITION_UNCHANGED;
            }
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Uses mPreCount rather than asking the cursor; onPostExecute sets both from the same
            // cursor.
            return mCursor == null ? 0 : mPreCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returns null when ViewPager has not instantiated that position.
         */
        public View getCurrentView(int position) {
            return items.get(position);
        }

        public View getViewByDBId(long id) {
            return loadIcon.get(id);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            if (object == null) {
                return;
            }
            View sview = (View) object;
            if (sview != null) {
                ImageInfo sImageInfo = getImageItem(position);
                ((KbViewPager) container).removeView(sview);
                PhotoView sImageView = (PhotoView) sview.getTag();
                items.remove(position);
                if (sImageInfo != null) {
                    loadIcon.remove(sImageInfo.dbId);
                    mFileIconHelper.cancelRequest(sImageView);
                }
            }
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            ImageInfo sImageInfo = getImageItem(position);
            View sView = null;
            if (sImageInfo == null) {
                return sView;
            }
            sView = mLayoutInflater.inflate(R.layout.kb_imagepreview_item, null);
            final PhotoView ivImage = (PhotoView) UiUtilities.getView(sView, R.id.iv_image);
            sView.setTag(ivImage);
            ivImage.setFocusableInTouchMode(true);
            ivImage.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    ImagePreview.this.showStayMenu();
                }
            });
            items.put(position, sView);
            loadIcon.put(sImageInfo.dbId, sView);
            mFileIconHelper.setIcon(sImageInfo, ivImage, null);
            ((KbViewPager) container).addView(sView);
            return sView;
        }

        /**
         * Returns null for any position at or beyond getCount, including every position when no
         * cursor is set; callers pass non-negative positions. Each call moves the shared cursor
         * and builds a new ImageInfo, so changes made to a returned object are not kept.
         */
        public ImageInfo getImageItem(int position) {
            if (position >= getCount()) {
                return null;
            }
            mCursor.moveToPosition(position);
            ImageInfo info = null;
            if (mPictureSource == PictureSource.NornevikList) {
                info = ImageInfo.converToImageInfo(mCursor);
            } else if (mPictureSource == PictureSource.FavoriteMain) {
                info = ImageInfo.FavoriteMainconverToImageInfo(mCursor);
            } else if (mPictureSource == PictureSource.PhotoStream || mPictureSource == PictureSource.AlbumPic) {
                info = ImageInfo.converToImageInfoByPhoto(mCursor);
            }
            return info;
        }
    }

    /**
     * 创建消息处理类
     * 
     */
    class MyHandler extends Handler {
        /**
         * handleMessage acts on codes 1 to 4. Codes 5 to 8 are queued by the send helpers at the
         * end of this class.
         */
        public static final int HANDLER_START_DISMISS = 1;
        public static final int HANDLER_SHOW_MENU = 2;
        public static final int HANDLER_REFRESH = 3;
        public static final int HANDLER_MUST_REFRESH = 4;
        public static final int HANDLER_AUTO_LOGIN = 5;
        public static final int HANDLER_RE_LOGIN = 6;
        public static final int HANDLER_RE_REGISTER = 7;
        public static final int HANDLER_SERVER_NO_MORE_SPACE = 8;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLER_START_DISMISS:
                layoutMenu.startAnimation(mMenuOutAnimation);
                layoutTitle.startAnimation(mTitleOutAnimation);
                break;

            case HANDLER_SHOW_MENU:
                layoutMenu.setVisibility(View.VISIBLE);
                layoutMenu.startAnimation(mMenuInAnimation);
                layoutTitle.setVisibility(View.VISIBLE);
                layoutTitle.startAnimation(mTitleInAnimation);
                break;
            case HANDLER_REFRESH:
                onLoadImageList();
                break;
            // Swaps in the Cursor carried in msg.obj without running a query, and leaves mPreCount
            // as it is. The sender must therefore have set mPreCount and mSelectedPosition to
            // match that cursor.
            case HANDLER_MUST_REFRESH:
                if (mPreCount == 0) {
                    UiUtilities.setVisibilitySafe(tv_empty, View.VISIBLE);
                    UiUtilities.setVisibilitySafe(mViewPage, View.GONE);
                } else {
                    UiUtilities.setVisibilitySafe(tv_empty, View.GONE);
                    UiUtilities.setVisibilitySafe(mViewPage, View.VISIBLE);
                }
                setViewPageShown(true);
                mViewPageAdapter.changeCursor((Cursor) msg.obj);
                mViewPage.setCurrentItem(mSelectedPosition, false);
                mViewPageAdapter.notifyDataSetChanged();
                showMenu();
                break;
            }
        }

        /**
         * Each helper removes any queued copy of its message first, so at most one of each kind
         * waits in the queue.
         */
        public void sendAutoLogin() {
            removeMessages(HANDLER_AUTO_LOGIN);
            Message msg = obtainMessage(HANDLER_AUTO_LOGIN);
            sendMessage(msg);
        }

        public void sendReLogin() {
            removeMessages(HANDLER_RE_LOGIN);
            Message msg = obtainMessage(HANDLER_RE_LOGIN);
            sendMessage(msg);
        }

        public void sendActionRegister() {
            removeMessages(HANDLER_RE_REGISTER);
            Message msg = obtainMessage(HANDLER_RE_REGISTER);
            sendMessage(msg);
        }

        public void sendServerNoMoreSpace() {
            removeMessages(HANDLER_SERVER_NO_MORE_SPACE);
            Message msg = obtainMessage(HANDLER_SERVER_NO_MORE_SPACE);
            sendMessage(msg);
        }
    }

    /**
     * Data for one page, rebuilt from a cursor row each time it is needed. There is one converter
     * per cursor shape. The favorite flag is always looked up in the Favorites table by nodeId,
     * and the object can be passed through a Parcel.
     */
    public static class ImageInfo extends LoadIconFileInfo implements Parcelable {

        public boolean favorite;
        public String nodeId;

        public ImageInfo() {
            type = 2;
        }

        public static ImageInfo converToImageInfo(Cursor cursor) {
            NornevikContent.File sFile = new NornevikContent.File();
            sFile.restore(cursor);
            ImageInfo sImageInfo = new ImageInfo();
            sImageInfo.fileName = sFile.fileName;
            sImageInfo.fileSize = sFile.fileLength;
            sImageInfo.filePath = com.nornevik.wp.util.Common.getFileFullPath(sFile.filePath, sFile.fileName);
            sImageInfo.dbId = sFile.mId;
            sImageInfo.modifiedDate = sFile.fileLastModifyDate;
            sImageInfo.gcid = sFile.gcid;
            sImageInfo.favorite = NornevikContent.Favorites.checkFavoritesFile(sFile.nodeID) != null;
            sImageInfo.nodeId = sFile.nodeID;
            sImageInfo.hostId = sFile.hostId;
            sImageInfo.djangoId = sFile.djangoId;
            return sImageInfo;
        }

        /**
         * Album and stream rows carry only a path, so the file name is cut from the path and the
         * nodeId is computed from the path with computeFingerprint. favoriteFile stores and
         * deletes favourites by that same value. Only this converter fills isExifType, which
         * refreshTitle reads.
         */
        public static ImageInfo converToImageInfoByPhoto(Cursor cursor) {
            NornevikContent.AlbumsPic salbumsPic = new NornevikContent.AlbumsPic();
            salbumsPic.restore(cursor);
            ImageInfo sImageInfo = new com.nornevik.wp.activity.ImagePreview.ImageInfo();
            sImageInfo.fileName = com.nornevik.wp.util.Common.getFileNameFromPath(salbumsPic.path);
            sImageInfo.fileSize = salbumsPic.picSize;
            sImageInfo.filePath = salbumsPic.path;
            sImageInfo.dbId = salbumsPic.mId;
            sImageInfo.modifiedDate = salbumsPic.lastTime;
            sImageInfo.gcid = salbumsPic.gcid;
            // The fingerprint of the path serves both as the favourites lookup key and as the
            // nodeId written into the object.
            String sNodeId = com.nornevik.wp.util.Common.computeFingerprint(salbumsPic.path);
            sImageInfo.favorite = NornevikContent.Favorites.checkFavoritesFile(sNodeId) != null;
            sImageInfo.nodeId = sNodeId;
            sImageInfo.hostId = salbumsPic.hostId;
            sImageInfo.isExifType = salbumsPic.isExifType;
            sImageInfo.djangoId = salbumsPic.djangoId;
            return sImageInfo;
        }

        /**
         * Favourite rows keep the parent path and the name apart, so the full path is joined here,
         * matching the path built in LoadImageListTask.
         */
        public static ImageInfo FavoriteMainconverToImageInfo(Cursor cursor) {
            NornevikContent.Favorites sFile = new NornevikContent.Favorites();
            sFile.restore(cursor);
            ImageInfo sImageInfo = new ImageInfo();
            sImageInfo.fileName = sFile.fileName;
            sImageInfo.fileSize = sFile.fileSize;
            sImageInfo.filePath = com.nornevik.wp.util.Common.getFileFullPath(sFile.parentPath, sFile.fileName);
            sImageInfo.dbId = sFile.mId;
            sImageInfo.modifiedDate = sFile.dateTime;
            sImageInfo.gcid = sFile.gcid;
            sImageInfo.favorite = NornevikContent.Favorites.checkFavoritesFile(sFile.nodeId) != null;
            sImageInfo.nodeId = sFile.nodeId;
            sImageInfo.hostId = sFile.hostId;
            sImageInfo.djangoId = sFile.djangoid;
            return sImageInfo;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(fileName);
            dest.writeLong(fileSize);
            dest.writeString(filePath);
            dest.writeLong(dbId);
            dest.writeLong(modifiedDate);
            dest.writeString(gcid);
            dest.writeString(djangoId);
            dest.writeInt(type);
            dest.writeString(nodeId);
            dest.writeInt(hostId);
        }

        public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {
            @Override
            public ImageInfo createFromParcel(Parcel source) {
                return new ImageInfo(source);
            }

            @Override
            public ImageInfo[] newArray(int size) {
                return new ImageInfo[size];
            }
        };

        /**
         * Reads the fields in the same order that writeToParcel writes them.
         */
        private ImageInfo(Parcel in) {
            fileName = in.readString();
            fileSize = in.readLong();
            filePath = in.readString();
            dbId = in.readLong();
            modifiedDate = in.readLong();
            gcid = in.readString();
            djangoId = in.readString();
            type = in.readInt();
            nodeId = in.readString();
            hostId = in.readInt();
        }
    }

    /**
     * Loads local albums in the background and decides what dialog comes next. When download is
     * true this is the first try from the button, and it may ask the server for albums. When it is
     * false the server has already answered, so it never asks again; this stops a request loop.
     */
    class BindDataTask extends AsyncTask<Boolean, String, ArrayList<AddtoAlbumDialogFragment.AlbumInfo>> {

        private boolean download;

        public BindDataTask(boolean download) {
            this.download = download;
        }

        @Override
        protected ArrayList<AddtoAlbumDialogFragment.AlbumInfo> doInBackground(Boolean... params) {
            // The cursor is read and closed inside converCursorToList on this worker thread.
            Cursor sCursor = NornevikContent.AlbumsPic.loadAlbums();
            ArrayList<AddtoAlbumDialogFragment.AlbumInfo> slist = converCursorToList(sCursor);
            return slist;
        }

        @Override
        protected void onPostExecute(ArrayList<AddtoAlbumDialogFragment.AlbumInfo> result) {
            if (result != null) {
                mAlbums.clear();
                mAlbums.addAll(result);

                if (download) {
                    // Size 1 means only the placeholder exists, so the server is asked for the
                    // album list. The progress dialog stays up until getAlbumListCallBack
                    // continues the flow.
                    if (result.size() == 1) {
                        UserInfoPreference sUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
                        NornevikController.getInstance().getAlbumList(sUserInfoPref.getUserInfo().getUid(), sUserInfoPref.getUserInfo().getSid());
                    } else {
                        dismissProgressDialog();
                        showAddToAlbumDialog();
                        isGetAlbumsCallBack = false;
                    }
                } else {
                    isGetAlbumsCallBack = false;
                    dismissProgressDialog();
                    // After the server refresh, if there are still no albums the rename dialog
                    // asks for a new album name, and onRenameDialogClick then creates that album
                    // with the photo.
                    if (result.size() == 1) {
                        showRenameDialog();
                    } else {
                        showAddToAlbumDialog();
                    }
                }
            }
        }
    }

    /**
     * Only downloadEnded acts: on success it copies the downloaded file into the save-as
     * directory.
     */
    class DownloadListener implements SingleDownloadTasklistener {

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
            if (result == null) {
                if (com.nornevik.wp.util.Common.isSDCardAvailable()) {
                    // The source path is the root, the user directory, then the server path: a
                    // root R, user dir U and server path /pics/a.jpg give R/U/pics/a.jpg.
                    // mCurrentDir is created before the copy.
                    String localStorePath = Const.PATH_DIR_ROOT + "/" + AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUserDir();
                    String srcFilePath = localStorePath + task.serverPath;
                    com.nornevik.wp.util.Common.makeDir(mCurrentDir);
                    String destFilePath = com.nornevik.wp.util.Common.getFileFullPath(mCurrentDir, task.fileName);
                    com.nornevik.wp.util.Common.copyFile(srcFilePath, destFilePath);
                    int shint = R.string.progress_download_ok;
                    showToast(shint);
                }
            }
        }

    }

    /**
     * Receives server results while the screen is in the foreground. Album-list replies continue
     * the add-to-album flow, add-photo replies show toasts, and delete replies step the page back
     * and reload.
     */
    class MyNornevikListener extends NornevikListener {
        @Override
        public void getAlbumListCallBack(MessagingException result, int progress, boolean update, boolean notice) {
            super.getAlbumListCallBack(result, progress, update, notice);
            if (result == null) {
                if (progress == 100) {
                    if (update || isGetAlbumsCallBack) {
                        if (isGetAlbumsCallBack) {
                            BindDataTask bindDataTask = new BindDataTask(false);
                            bindDataTask.execute();
                            isGetAlbumsCallBack = false;
                        }
                    }
                    isGetAlbumsCallBack = false;
                }
            } else {
                ImagePreview.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (isGetAlbumsCallBack) {
                            dismissProgressDialog();
                            showRenameDialog();
                        }
                        isGetAlbumsCallBack = false;
                    }
                });
            }
        }

        /**
         * Type 10 shows the net_error toast and counts as handled; type 9 hands the state number
         * to procErrorCode. Any other type returns false.
         */
        private boolean procError(MessagingException result) {
            boolean procErrorCode;
            switch (result.getExceptionType()) {
            case 10:
                procErrorCode = true;
                showToast(R.string.net_error); // 网络不畅，请检查网络连接。
                break;
            case 9:
                procErrorCode = procErrorCode(result.getStateNo(), null);
                break;
            default:
                procErrorCode = false;
                break;
            }
            return procErrorCode;
        }

        /**
         * Returns true for every listed code and false for the rest. Session-related codes queue a
         * handler message, and most others show a toast. Code 589824 shows errorMsg in an alert,
         * which is null when called from procError.
         */
        private boolean procErrorCode(int errorNo, String errorMsg) {
            boolean handled = true;
            switch (errorNo) {
            case 10203:
            case 10204:
                mHandler.sendActionRegister();
                break;
            case 10301:
                mHandler.sendAutoLogin();
                break;
            case 10302:
            case 10303:
            case 10304:
                mHandler.sendReLogin();
                break;
            case 10711:
                showToast(R.string.message_selected_over_bound);
                break;
            case 10714:
                showToast(R.string.error_src_dest_parent);
                break;
            case 10715:
                showToast(R.string.error_src_dest_same);
                break;
            case 10717:
                showToast(R.string.error_src_sest_same_parent);
                break;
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
            case 10801:
                mHandler.sendServerNoMoreSpace();
                break;
            case 14501:
                showToast(R.string.message_move_share_dir_err);
                break;

            case 589824:
                ConfirmDialog.newInstanceByAlert(errorMsg, getString(R.string.title_nornevik_prompt), R.string.btn_know).show(
                        ImagePreview.this.getSupportFragmentManager(),
                        null);
                break;

            default:
                handled = false;
                break;
            }
            return handled;
        }

        @Override
        public void addAlbumAndAddPhotoCallBack(MessagingException result, int progress, long albumId) {

            if (result == null) {
                if (progress != 0) {
                    sendBroadcast(new Intent(AlbumsGrid.ACTION_REFRESH));
                    if (mAlbumName != null) {
                        showToast(String.format(getResources().getString(R.string.message_add_picture_success), mAlbumCount)
                                + "\"" + mAlbumName
                                + "\"");
                        mAlbumName = null;
                        mAlbumCount = 0;
                    }
                }
            } else {
                showToast(R.string.message_add_picture_fail);
                sendBroadcast(new Intent(AlbumsGrid.ACTION_REFRESH));
                mAlbumName = null;
                mAlbumCount = 0;
            }
        }

        @Override
        public void addAlbumPhotoCallBack(MessagingException result, int progress) {
            if (result == null) {
                if (progress != 0) {
                    sendBroadcast(new Intent(AlbumsGrid.ACTION_REFRESH));
                    if (mAlbumName != null) {
                        showToast(String.format(getResources().getString(R.string.message_add_picture_success), mAlbumCount)
                                + "\"" + mAlbumName
                                + "\"");
                        mAlbumName = null;
                        mAlbumCount = 0;
                    }
                }
            } else {
                showToast(R.string.message_add_picture_fail);
                mAlbumName = null;
                mAlbumCount = 0;
            }
        }

        @Override
        public void delAlbumPhotoCallBack(MessagingException result, int progress) {
            if (result == null) {
                if (progress == 100) {
                    dismissProgressDialog();
                    mPosition = mPosition > 0 ? mPosition - 1 : mPosition;
                    sendBroadcast(new Intent(AlbumsGrid.ACTION_REFRESH));
                    mHandler.removeMessages(MyHandler.HANDLER_REFRESH);
                    mHandler.sendEmptyMessage(MyHandler.HANDLER_REFRESH);
                }
            } else {
                if (progress == 0) {
                    dismissProgressDialog();
                    showToast(R.string.message_operate_fail);
                }
            }
        }

        @Override
        public void delPhotoStreamCallBack(MessagingException result, int progress) {
            if (result == null) {
                if (progress == 100) {
                    dismissProgressDialog();
                    mPosition = mPosition > 0 ? mPosition - 1 : mPosition;
                    sendBroadcast(new Intent(PictureFragment.ACTION_REFRESH_STREAM));
                    sendBroadcast(new Intent(FavoritesMain.ACTION_REFRESH));
                    sendBroadcast(new Intent(NornevikList.ACTION_REFRESH));
                    mHandler.removeMessages(MyHandler.HANDLER_REFRESH);
                    mHandler.sendEmptyMessage(MyHandler.HANDLER_REFRESH);
                }
            } else {
                if (progress == 0) {
                    dismissProgressDialog();
                    showToast(R.string.message_operate_fail);
                }
            }
        }
    }

    KbViewPager.OnPageChangeListener mPageChangeListener = new KbViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Fires repeatedly during a single swipe, so a statistics event is logged for each
            // scroll callback, not once per page.
            Statistices.getInstance().nornevikUIActions("E2051", "P200", "V2034");
            mOnPagerScoll = true;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // 1: the user is dragging the pager
            if (state == 1) {
                mOnPagerScoll = true;
            } else {
                mOnPagerScoll = false;
            }
        }

        @Override
        public void onPageSelected(int position) {
            View sView = mViewPageAdapter.getCurrentView(position);
            ImageInfo sImageInfo = mViewPageAdapter.getImageItem(position);
            if (sView != null) {
                PhotoView preImageView = (PhotoView) UiUtilities.getView(sView, R.id.iv_image);
                Drawable sBitmap = preImageView.getDrawable();
                if (sBitmap != null) {
                    UiUtilities.setVisibilitySafe(sView, R.id.pb_view_loading, View.GONE);
                    UiUtilities.setVisibilitySafe(sView, R.id.tv_network_error, View.GONE);
                }
            }
            mPosition = position;
            if (sImageInfo != null) {
                refreshTitle(sImageInfo);
                refreshMenu(sImageInfo);
            }
        }
    };

    /**
     * A new PopupWindow is built on each tap around the shared content view. Its x is the screen
     * width minus the popup width, so it sits flush with the right edge: with a 1080 px screen and
     * a 420 px popup, x is 660.
     */
    private void showPopMenu(View anchor) {
        mSelectPop = new PopupWindow(popContentView, getUserinfoPopWidth(popContentView), ViewGroup.LayoutParams.WRAP_CONTENT);
        mSelectPop.setBackgroundDrawable(getResources().getDrawable(R.drawable.kb_bg_imageview_menu));
        mSelectPop.setOutsideTouchable(true);
        mSelectPop.setFocusable(true);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int[] location = new int[2];
        layoutMenu.getLocationOnScreen(location);
        // The popup is 146 dp tall when it has the favourite row and 97 dp without it. The dp
        // value is converted to pixels and subtracted from the bar's top, so the popup sits just
        // above the bar: a bar top at 1700 with a 438 px popup puts its top at 1262.
        int dpHeight = isShowFavourite ? 146 : 97;
        int popHeight = com.nornevik.wp.util.Common.dip2px(this, dpHeight);

        mSelectPop.showAtLocation(layoutMenu, Gravity.NO_GRAVITY, dm.widthPixels - getUserinfoPopWidth(popContentView), location[1] - popHeight);
    }

    private int getUserinfoPopWidth(View parent) {
        TextView sTextView = (TextView) UiUtilities.getView(parent, R.id.tv_imagepreview_popmenu_openbylocalapp);
        // Width is the text size times the character count plus four: 30 px text with 10
        // characters gives 30 × 14 = 420 px.
        int width = (int) (sTextView.getTextSize() * (sTextView.length() + 4));
        return width;
    }

    /**
     * Inflates the popup once and wires its items. The favourite item is wired only when
     * isShowFavourite is set; otherwise it is hidden, and mTvFavorites stays null, which
     * refreshMenu checks for.
     */
    private View getSelectView() {
        View sView = LayoutInflater.from(this).inflate(R.layout.kb_imagepreview_menu_pop, null);
        if (isShowFavourite) {
            mTvFavorites = (TextView) UiUtilities.getView(sView, R.id.tv_imagepreview_popmenu_favourite);
            mTvFavorites.setOnClickListener(this);
        } else {
            UiUtilities.getView(sView, R.id.tv_imagepreview_popmenu_favourite).setVisibility(View.GONE);
        }
        mTvOpenByLocalApp = (TextView) UiUtilities.getView(sView, R.id.tv_imagepreview_popmenu_openbylocalapp);
        mTvOpenByLocalApp.setOnClickListener(this);
        UiUtilities.getView(sView, R.id.tv_imagepreview_popmenu_delete).setOnClickListener(this);
        return sView;
    }

    @Override
    public void copyFile(NornevikDownload.DownloadTaskInfo task) {
        if (com.nornevik.wp.util.Common.isSDCardAvailable()) {
            String localStorePath = Const.PATH_DIR_ROOT + "/" + AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUserDir();
            String srcFilePath = localStorePath + task.serverPath;
            com.nornevik.wp.util.Common.makeDir(mCurrentDir);
            String destFilePath = com.nornevik.wp.util.Common.getFileFullPath(mCurrentDir, task.fileName);
            com.nornevik.wp.util.Common.copyFile(srcFilePath, destFilePath);
            int shint = R.string.progress_download_ok;
            showToast(shint);
        }
    }

    /**
     * Callbacks look the page up by dbId in loadIcon. A result for a page that has already been
     * destroyed finds nothing and does nothing.
     */
    class FileIconLoadFinish implements com.nornevik.wp.localfile.FileIconHelper.IconLoadFinish {

        @Override
        public void onIconLoadFinish(ImageView view, long dbId) {

            Log.info(TAG, "onIconLoadFinish dbid=" + dbId);
            View sView = mViewPageAdapter.getViewByDBId(dbId);
            if (sView != null) {
                PhotoView sImageView = (PhotoView) sView.getTag();
                Log.info(TAG, "onIconLoadFinish sView=");
                if (sImageView != null) { // 硬触发重绘
                    Log.info(TAG, "onIconLoadFinish sImageView=");
                    sImageView.setPhotoViewRotation(0.0f);
                }
                UiUtilities.setVisibilitySafe(sView, R.id.pb_view_loading, View.GONE);
                UiUtilities.setVisibilitySafe(sView, R.id.tv_network_error, View.GONE);
                // The open-in-other-app item is enabled once any page's image finishes loading.
                if (mTvOpenByLocalApp != null) {
                    mTvOpenByLocalApp.setEnabled(true);
                }
            }

        }

        @Override
        public void onIconLoadFailure(ImageView view, long dbId) {
            View sView = mViewPageAdapter.getViewByDBId(dbId);
            if (sView != null) {
                UiUtilities.setVisibilitySafe(sView, R.id.pb_view_loading, View.GONE);
                UiUtilities.setVisibilitySafe(sView, R.id.tv_network_error, View.VISIBLE);
                if (!AndroidUtils.isSDCardReady()) {
                    UiUtilities.setText(sView, R.id.tv_network_error, getResources().getString(R.string.kb_enable_sd_card));
                } else {
                    if (!com.nornevik.wp.util.Common.checkNetWorkState()) {
                        UiUtilities.setText(sView, R.id.tv_network_error, getResources().getString(R.string.imgbrower_network_error));
                    } else {
                        UiUtilities.setText(sView, R.id.tv_network_error, getResources().getString(R.string.imgbrower_download_error));
                    }
                }
            }
        }
    }

    /**
     * Returns null when there are no rows or the current page has not been instantiated.
     */
    protected PhotoView getCurrentImageView() {
        PhotoView view = null;
        if (mViewPageAdapter.getCount() != 0) {
            View sView = mViewPageAdapter.getCurrentView(mPosition);
            if (sView != null) {
                view = (PhotoView) UiUtilities.getView(sView, R.id.iv_image);
            }
        }
        return view;
    }

    @Override
    public void onDownlaodDialogCancel() {
        OpenFileUtil.getInstance().cancelDownload(false, true);
    }

    @Override
    public void onConfirmDialogOk(String action) {
        ImageInfo info = mViewPageAdapter.getImageItem(mPosition);
        if (info != null && action != null) {
            ArrayList<String> slist = new ArrayList<String>();
            slist.add(info.filePath);
            UserInfo sUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
            if (action.equals(DIALOG_ACTION_DELPHOTO)) {
                showProgressDialog(R.string.message_progress_all_operate);
                NornevikController.getInstance().delAlbumPhoto(sUserInfo.getUid(), sUserInfo.getSid(), mAlbumsId, slist, mMyNornevikListener);
            } else if (action.equals(DIALOG_ACTION_DELPHOTOSTREAME)) {
                showProgressDialog(R.string.message_progress_all_operate);
                NornevikController.getInstance().delPhotoStream(sUserInfo.getUid(), sUserInfo.getSid(), slist, mMyNornevikListener);
            }
        }
    }

    @Override
    public void onConfirmDialogCancel(String action) {

    }

    @Override
    public void onRenameDialogClick(DialogInterface dialog, int which, String content) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            mAlbumName = content;
            addAlbumAndAddPhoto(content);
        }
    }

    /**
     * Creates the album and adds the current photo in one server call; the result arrives in
     * addAlbumAndAddPhotoCallBack.
     */
    private void addAlbumAndAddPhoto(String content) {
        ImageInfo info = mViewPageAdapter.getImageItem(mPosition);
        String filePath = info.filePath;
        ArrayList<String> photoPathList = new ArrayList<String>();
        photoPathList.add(filePath);
        mAlbumCount = photoPathList.size();
        NornevikController.getInstance().addAlbumAndAddPhoto(mUserInfoPref.getUserInfo().getUid(), mUserInfoPref.getUserInfo().getSid(), content, photoPathList);
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * 用本地程序打开
     */
    private void openImageByOtherApp() {
        if (isImageLoaded()) {
            ImageInfo imageInfo = mViewPageAdapter.getImageItem(mPosition);
            String path = com.nornevik.wp.util.Common.getFileIconUri(imageInfo.filePath, imageInfo.gcid, 3);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            File file = new File(path);
            intent.setDataAndType(Uri.fromFile(file), "image/*");
            startActivity(intent);
        }
    }

}
