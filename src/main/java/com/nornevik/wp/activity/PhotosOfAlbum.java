/*
 * Shows the photos of one album in a grid and lets the user add photos from the photo stream,
 * delete selected photos, rename the album or delete it. The screen is started with extras for
 * album name, id, count and share key, plus an optional newAdd flag, and it finishes when a
 * required extra is missing. Local rows are read by AsyncTasks: photos into a CursorAdapter,
 * albums for the cover and count, and the photo stream for the add dialog. Server work goes
 * through the NornevikController singleton, and its results come back to GetPhotosCallBack, which
 * is registered only between onResume and onPause and reloads local data when an operation
 * completes. The current selection lives in idCach, keyed by grid position, and is shared by the
 * adapter, the action mode and the delete dialog. lastTime is saved per album id in the default
 * SharedPreferences and passed to every photo list request.
 */
package com.nornevik.wp.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikContent.AlbumsPic;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.activity.fragment.AlbumsGrid;
import com.nornevik.wp.activity.fragment.dialog.AddtoAlbumDialogFragment;
import com.nornevik.wp.activity.fragment.dialog.AddtoAlbumDialogFragment.AlbumInfo;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.cache.LruBitmapCache;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.view.KbGridView;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.nornevik.wp.view.fadingactionbar.FadingActionBarHelper;
import com.nornevik.wp.view.widget.stickygridheader.StickyGridHeadersGridView;
import com.nornevik.wp.view.widget.stickygridheader.StickyGridHeadersSimpleArrayAdapter;
import com.nornevik.wp.view.widget.stickygridheader.StickyGridHeadersSimpleArrayAdapter.FileInfo;
import com.samsung.multidevicecloud.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

public class PhotosOfAlbum extends ActivityFragmentLoginBase implements
        OnClickListener, OnItemClickListener, DialogInterface.OnClickListener,
        OnLongClickListener, OnItemLongClickListener {

    private static final String TAG = PhotosOfAlbum.class.getSimpleName();
    /**
     * Message code handled by mHandler; onCreate sends it once so the title is drawn as "name" or
     * "name(count)".
     */
    public static final int ACTION_TITLE = 10001;

    /**
     * {@link #mCurrentPosition}.
     */
    private static final String KEY_CURRENT_POSITION = "KEY_CURRENT_POSITION";
    /**
     * {@link #mDialogGridPosition}.
     */
    private static final String KEY_DIALOG_GRID_POSITION = "KEY_DIALOG_GRID_POSITION";
    /**
     * {@link #mPhotoOfAlbumGridCursorAdapter}.
     */
    private static final String KEY_IS_EDIT = "KEY_IS_EDIT";
    /**
     * {@link #idCach}.
     */
    private static final String KEY_ID_CACH = "KEY_ID_CACH";
    /**
     * Selection map of {@link #mGridAdapter}.
     */
    private static final String KEY_DIALOG_FILES = "KEY_DIALOG_FILES";

    /**
     * Saves albumName so a rename made before the activity is recreated is kept.
     */
    private static final String KEY_ALBUM_NAME = "KEY_ALBUM_NAME";

    /**
     * Ids for the managed dialogs built in onCreateDialog; removeAllDialog drops all four so the
     * next showDialog builds a fresh dialog with current data.
     */
    private static final int DIALOG_RENAME_ALBUM = 1;
    private static final int DIALOG_DELETE_ALBUM = 2;
    private static final int DIALOG_DELETE_PHOTOS = 3;
    private static final int DIALOG_ADD_PHOTOS = 4;

    /**
     * Builds the root view with a fading header; initActionBar with 255 makes the action bar fully
     * opaque, and that call is repeated before every exit path.
     */
    private FadingActionBarHelper helper;

    /**
     * The button handler onClick(DialogInterface, int) compares these references by identity to
     * find out which dialog was answered.
     */
    private Dialog dialogRenameAlbum;
    private Dialog dialogDeleteAlbum;
    private Dialog dialogDeletePhotos;
    private Dialog dialogAddPhotos;
    private Dialog dialogCancelSharePhotosAlbum;
    private Dialog dialogForbiddenSharePhotosAlbum;

    private LayoutInflater mLayoutInflater;

    /**
     * PhotoOfAlbum.
     */
    // GridView
    private KbGridView mGridView;
    /**
     * Grid adapter. Its cursor is swapped only by LoadGridPhotosTask, and its isEdit flag decides
     * whether taps select photos or open a preview.
     */
    private PhotosOfAlbumsAdapter mPhotoOfAlbumGridCursorAdapter;
    private TextView mEmpty_hint;
    private ImageView mEmpty_icon;
    private ImageView mEmpty_left;
    private ImageView mEmpty_right;
    private ProgressBar mProgressBar;
    private View mVDel;
    private View mEmpty_view;
    /**
     * Non-null only while the selection action mode is active: set in onCreateActionMode and
     * cleared in onDestroyActionMode.
     */
    private ActionMode mSelectionMode;
    private PhotosSelectCallBack mPhotosSelectCallBack;
    private ImageView mDelPhoto;
    private ImageView mSelectPhotos;
    private ImageView mAddPhotos;
    /**
     * The popup menu with select, rename and delete entries. A new popup is created on each press
     * of the select button.
     */
    private PopupWindow mSelectPop;
    private SharedPreferences preferences;
    /**
     * Starts true so the first onResume loads the grid and album data. The refresh broadcast sets
     * it to true again, and getPhotoListCallBack sets it to false.
     */
    private boolean refresh = true;
    private long albumId;
    private int mCurrentPosition;
    private String albumName;
    private int albumCount;
    /**
     * Modified date of the last photo row bound by the adapter. It is loaded from and saved to
     * preferences under the album id and sent with each getPhotoList call.
     */
    private long lastTime;
    private String albumShareKey;
    private FileIconHelper mFileIconHelper;
    private ImageView photoCover;
    /**
     * PhotoInfo cache keyed by cursor position, checked by bindView before a row is restored. It
     * is cleared at the start of every grid load so positions from an older cursor are never
     * reused.
     */
    private HashMap<Integer, PhotoInfo> albumsMap;

    private LoadGridPhotosTask mLoadGridTask;

    private UserInfoPreference sUserInfoPref;

    /**
     * When true, the first album read in onCreate also asks the server for the album list.
     */
    private boolean newAdd;
    private EditText mNewName;
    /**
     * Holds the name the user is renaming to. It is set by the rename dialog, checked by
     * BindDataTask, applied in reNameAlbumCallBack and then cleared.
     */
    private String tempName;
    private boolean isShowProgressDialog = false;
    private GetPhotosCallBack getPhotosCallBack;
    /**
     * Header alpha captured in onPause and reapplied by refreshHeaderView(true), so the fade level
     * survives leaving and coming back.
     */
    private int newAlpha;
    private boolean isRefreshHeadPosition;
    /**
     * Row count of the cursor last handed to the adapter. Starting at -1 means the first load
     * always swaps the cursor in, because no count can equal -1.
     */
    private int mCachCount = -1;

    /**
     * Serializable so that idCach, which holds PhotoInfo values, can be stored in the
     * saved-instance Bundle.
     */
    static class PhotoInfo extends LoadIconFileInfo implements Serializable {

        /**
         * Copies the identifying fields of one photo row into the icon loader's info type. The
         * type value 3 matches the one initPictures puts on stream FileInfo rows.
         */
        public static PhotoInfo getPhotoInfo(NornevikContent.AlbumsPic albums) {
            PhotoInfo info = new PhotoInfo();
            info.dbId = albums.mId;
            info.filePath = albums.path;
            info.gcid = albums.gcid;
            info.djangoId = albums.djangoId;
            info.modifiedDate = albums.lastTime;
            info.hostId = albums.hostId;
            info.type = 3;
            return info;
        }
    }

    /**
     * Sets isGetAlbumsCallBack before the task starts so getAlbumListCallBack knows this screen
     * asked for the list. With download true, GetAlbumsTask follows the local read with a server
     * request and leaves the progress dialog open. With false, it updates the count and cover from
     * local data and closes the dialog.
     */
    private void getAlbumsData(boolean download) {
        isGetAlbumsCallBack = true;
        showProgressDialog(R.string.msg_get_albums);
        GetAlbumsTask getAlbumsTask = new GetAlbumsTask(download);
        getAlbumsTask.execute();
    }

    /**
     * True from getAlbumsData until the album result has been handled. It keeps album list
     * callbacks started elsewhere from closing this screen's progress dialog.
     */
    private boolean isGetAlbumsCallBack = false;

    /**
     * True shows the cover header and restores the saved alpha. False hides the header and its top
     * spacer, moves the empty view down by 48dp in their place, and makes the action bar opaque.
     */
    private void refreshHeaderView(boolean is) {
        if (is) {
            UiUtilities.setVisibilitySafe(this, R.id.fab__header_container, View.VISIBLE);
            UiUtilities.setVisibilitySafe(this, R.id.fab__content_top_margin, View.VISIBLE);
            helper.initActionBar(PhotosOfAlbum.this, newAlpha);
        } else {
            UiUtilities.setVisibilitySafe(this, R.id.fab__header_container, View.GONE);
            UiUtilities.setVisibilitySafe(this, R.id.fab__content_top_margin, View.GONE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.topMargin = Common.dip2px(this, 48);
            mEmpty_view.setLayoutParams(params);
            helper.initActionBar(PhotosOfAlbum.this, 255);
        }
    }

    /**
     * Turns every album row into an AlbumInfo. A null cursor yields null; otherwise the cursor is
     * always closed before the method returns. It runs on the GetAlbumsTask background thread.
     */
    private ArrayList<AlbumInfo> converCursorToList(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ArrayList<AlbumInfo> sList = new ArrayList<AddtoAlbumDialogFragment.AlbumInfo>();
        Activity activity = PhotosOfAlbum.this;
        if (activity == null) {
            cursor.close();
            return null;
        } else {
            if (cursor.moveToFirst()) {
                do {
                    AlbumsPic albums = new AlbumsPic().restore(cursor);
                    AlbumInfo info = AlbumInfo.getAlbumInfo(albums);
                    sList.add(info);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return sList;
        }
    }

    /**
     * NEW_TASK lets a non-activity context start the screen, and CLEAR_TOP removes activities
     * above an existing instance. This overload never sets newAdd, so onCreate reads it as false.
     */
    public static void actionPhotosOfAlbum(Context context, String albumName,
            long albumId, int albumCount, String shareKey) {
        Intent intent = new Intent(context, PhotosOfAlbum.class);
        intent.putExtra("albumName", albumName);
        intent.putExtra("albumId", albumId);
        intent.putExtra("albumCount", albumCount);
        intent.putExtra("albumShareKey", shareKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Same as the overload above, plus newAdd. Passing true makes onCreate ask the server for the
     * album list after the local read.
     */
    public static void actionPhotosOfAlbum(Context context, String albumName,
            long albumId, int albumCount, String shareKey, boolean newAdd) {
        Intent intent = new Intent(context, PhotosOfAlbum.class);
        intent.putExtra("albumName", albumName);
        intent.putExtra("albumId", albumId);
        intent.putExtra("albumCount", albumCount);
        intent.putExtra("albumShareKey", shareKey);
        intent.putExtra("newAdd", newAdd);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * First visible position of the add-photos grid. It is saved across recreation, applied once
     * by GetPhotosTask after the stream loads, and then reset to 0.
     */
    private int mDialogGridPosition;

    @Override
    protected boolean checkWrappingSliding() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper must be configured before setContentView, because createView inflates the
        // header and content layouts into the root that is returned.
        helper = (FadingActionBarHelper) new FadingActionBarHelper()
                .actionBarBackground(R.drawable.kb_bg_actionbar)
                .headerLayout(R.layout.header)
                .contentLayout(R.layout.kb_photos_of_album);
        setContentView(helper.createView(this));
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_HOME);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setCustomView(R.layout.kb_photos_of_album_title);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mFileIconHelper = FileIconHelper.getInstance();
        photoCover = (ImageView) UiUtilities.getView(this, R.id.kb_photo_album_cover);
        // Kept as a guard because onDestroy sets the map to null. A fresh instance therefore
        // always starts with an empty map.
        if (albumsMap == null) {
            albumsMap = new HashMap<Integer, PhotosOfAlbum.PhotoInfo>();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(AlbumsGrid.ACTION_REFRESH);
        // Registered for the whole life of the activity and unregistered in onDestroy. This
        // activity's own ACTION_REFRESH broadcasts also reach this receiver.
        registerReceiver(mReceiver, filter);

        Intent it = getIntent();
        albumName = it.getStringExtra("albumName");
        albumId = it.getLongExtra("albumId", -1);
        albumCount = it.getIntExtra("albumCount", -1);
        newAdd = it.getBooleanExtra("newAdd", false);
        // The preference key is the album id as a string, for example "42", and the value defaults
        // to 0 when nothing was saved.
        lastTime = preferences.getLong(String.valueOf(albumId), 0);
        albumShareKey = it.getStringExtra("albumShareKey");
        // -1 is the default for missing numeric extras, so an absent id or count is treated like a
        // missing name.
        if (albumName == null || albumId == -1 || albumCount == -1) {
            finish(false);
        }
        mEmpty_view = UiUtilities.getView(this, R.id.empty_view);
        mEmpty_icon = (ImageView) UiUtilities.getView(this, R.id.empty_icon);
        // Looks up the shared placeholder bitmap first. If it is missing, it is decoded at 208dp;
        // if that decode returns null, the cache is cleared and the decode is tried once more
        // before the result is cached.
        Bitmap sImg = LruBitmapCache.getInstance().get("nullimage", 0, 0);
        if (sImg == null) {
            sImg = Common.decodeResources(getResources(), R.drawable.kb_ic_no_album, Common.dip2px(this, 208));
            if (sImg == null) {
                LruBitmapCache.getInstance().clean();
                sImg = Common.decodeResources(getResources(), R.drawable.kb_ic_no_album, Common.dip2px(this, 208));
            }
        }
        if (sImg != null) {
            LruBitmapCache.getInstance().put("nullimage", sImg);
            mEmpty_icon.setImageBitmap(sImg);
        }
        mEmpty_hint = (TextView) UiUtilities.getView(this, R.id.empty_hint);
        mEmpty_left = (ImageView) UiUtilities.getView(mEmpty_view, R.id.iv_left_arrow);
        mEmpty_left.setVisibility(View.GONE);
        mEmpty_right = (ImageView) UiUtilities.getView(mEmpty_view, R.id.iv_right_arrow);
        mEmpty_right.setVisibility(View.GONE);
        mVDel = UiUtilities.getView(this, R.id.rl_delete);
        mVDel.setVisibility(View.GONE);
        mEmpty_icon.setVisibility(View.GONE);
        mEmpty_view.setVisibility(View.VISIBLE);
        mEmpty_hint.setGravity(Gravity.CENTER_HORIZONTAL);
        String str = getResources().getString(R.string.no_photos_alert);
        Spannable span = new SpannableString(str);
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(18, true);
        // The first 8 characters are drawn at 18sp in one color and the rest at 17sp in another.
        // The resource string must be at least 8 characters long, or setSpan throws.
        span.setSpan(ass, 0, 8, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources()
                .getColor(R.color.kb_color_waitingfor_albums));
        span.setSpan(fcs, 0, 8, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        AbsoluteSizeSpan ass2 = new AbsoluteSizeSpan(17, true);
        span.setSpan(ass2, 8, str.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan fcs2 = new ForegroundColorSpan(getResources()
                .getColor(R.color.kb_color_waitingfor_albums_2line));
        span.setSpan(fcs2, 8, str.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mEmpty_hint.setText(span);

        mLayoutInflater = LayoutInflater.from(this);
        sUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();

        mTitle = (TextView) UiUtilities.getView(this, R.id.tv_photos_title);
        mSelectPhotos = (ImageView) UiUtilities.getView(this, R.id.btn_photos_select);
        mAddPhotos = (ImageView) UiUtilities.getView(this, R.id.btn_add_photos);
        mAddPhotos.setOnLongClickListener(this);
        mSelectPhotos.setOnLongClickListener(this);
        // The title is set through the handler, so it is drawn after onCreate returns, using
        // albumCount and albumName as they are at that moment.
        mHandler.sendEmptyMessage(ACTION_TITLE);
        mSelectPhotos.setOnClickListener(this);
        mAddPhotos.setOnClickListener(this);

        mGridView = (KbGridView) UiUtilities.getView(this, R.id.gridview);
        mGridView.setSelector(new ColorDrawable(0));
        mGridView.setEmptyView(mEmpty_view);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        mGridView.setHasScrollBar(false);
        // getScreenOrientation true gives 3 columns, otherwise 4, each a whole fraction of the
        // display width; for example, 1080px wide with 3 columns gives 360px columns.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        mGridView.setNumColumns(getScreenOrientation() ? 3 : 4);
        mGridView.setColumnWidth(getScreenOrientation() ? width / 3
                : width / 4);
        mPhotoOfAlbumGridCursorAdapter = new PhotosOfAlbumsAdapter(this);
        mGridView.setAdapter(mPhotoOfAlbumGridCursorAdapter);
        if (getPhotosCallBack == null) {
            getPhotosCallBack = new GetPhotosCallBack();
        }

        // Icon loading is paused while the grid flings and resumed when it goes idle or is
        // dragged, so decoding does not compete with fast scrolling.
        mGridView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    FileIconHelper.getInstance().resume();
                }
                else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                    FileIconHelper.getInstance().pause();
                }
                else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    FileIconHelper.getInstance().resume();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.kb_progress);
        // On a first start, onResume calls getAlbumsData(true) again right after this call,
        // because refresh starts out true.
        if (newAdd)
            getAlbumsData(true);
        else
            getAlbumsData(false);
    }

    /**
     * Add-dialog selection restored from saved state. GetPhotosTask applies it to mGridAdapter
     * once the stream has loaded and then sets it back to null so it is applied only once.
     */
    private HashMap<Long, FileInfo> mSelectionMap;
    /**
     * One list object shared with mGridAdapter. initAddPhotos clears it and initPictures appends
     * stream rows to it.
     */
    private ArrayList<FileInfo> mPictures;
    private StickyGridHeadersSimpleArrayAdapter mGridAdapter;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The add-dialog grid exists only after initAddPhotos has run, so its position is captured
        // only when it is there.
        if (mPhotoGridView != null) {
            mDialogGridPosition = mPhotoGridView.getFirstVisiblePosition();
        }
        outState.putInt(KEY_CURRENT_POSITION, mCurrentPosition);
        outState.putInt(KEY_DIALOG_GRID_POSITION, mDialogGridPosition);
        // The adapter is created in onCreate, so it is already set by the time state is saved.
        outState.putBoolean(KEY_IS_EDIT, mPhotoOfAlbumGridCursorAdapter.isEdit);
        outState.putString(KEY_ALBUM_NAME, albumName);
        if (idCach != null && idCach.size() > 0) {
            outState.putSerializable(KEY_ID_CACH, idCach);
        }
        // An empty selection is stored as null, so on restore mSelectionMap stays null and
        // GetPhotosTask skips the selection step.
        if (mGridAdapter != null && mGridAdapter.getSelectionMap().size() > 0) {
            outState.putSerializable(KEY_DIALOG_FILES,
                    mGridAdapter.getSelectionMap());
        }
        else {
            outState.putSerializable(KEY_DIALOG_FILES, null);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState
                    .getInt(KEY_CURRENT_POSITION);
            mDialogGridPosition = savedInstanceState
                    .getInt(KEY_DIALOG_GRID_POSITION);
            // idCach is restored before setEdit runs, so setEdit keeps the restored selection
            // instead of creating an empty map.
            idCach = (HashMap<Integer, PhotoInfo>) savedInstanceState
                    .getSerializable(KEY_ID_CACH);
            mSelectionMap = (HashMap<Long, FileInfo>) savedInstanceState
                    .getSerializable(KEY_DIALOG_FILES);
            // Reopening edit mode starts the action mode again. This runs after onCreate, so the
            // adapter already exists.
            if (savedInstanceState.getBoolean(KEY_IS_EDIT)) {
                setEdit(savedInstanceState.getBoolean(KEY_IS_EDIT));
            }
            albumName = savedInstanceState.getString(KEY_ALBUM_NAME);

        }
    }

    /**
     * Leaves edit mode and clears the selection. When it is called from onDestroyActionMode,
     * mSelectionMode is already null, so only the edit state changes.
     */
    private void onDeselectAll() {
        setEdit(false);
        if (isInSelectionMode()) {
            finishSelectionMode();
        }
    }

    /**
     * Sets mClosedByUser to false before finishing, so onDestroyActionMode does not call
     * onDeselectAll a second time.
     */
    private void finishSelectionMode() {
        if (isInSelectionMode()) {
            mPhotosSelectCallBack.mClosedByUser = false;
            mSelectionMode.finish();
        }
    }

    private boolean isInSelectionMode() {
        return mSelectionMode != null;
    }

    /**
     * force hides the grid behind the progress bar, hides the empty hint and cancels any running
     * load before a new one starts. The same flag is passed to LoadGridPhotosTask, where true
     * means the local load is followed by a server photo request and false means only the title
     * count is updated.
     */
    private void bindData(boolean force) {
        if (force) {
            setGridShown(false);
            mEmpty_hint.setVisibility(View.GONE);
            mEmpty_icon.setVisibility(View.GONE);
            mEmpty_right.setVisibility(View.GONE);
            AndroidUtils.cancelTask(mLoadGridTask, true);
        }
        mLoadGridTask = new LoadGridPhotosTask();
        AndroidUtils.executeAsyncTask(mLoadGridTask, force);
    }

    /**
     * The answer arrives in getPhotoListCallBack, which reloads the grid from the database.
     */
    private void getPhotosOfAlbum() {
        NornevikController.getInstance().getPhotoList(
                sUserInfoPref.getUserInfo().getUid(),
                sUserInfoPref.getUserInfo().getSid(), albumId, lastTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener must be added before any request starts so that its callbacks are
        // delivered. onPause removes it again.
        NornevikController.getInstance().addListener(getPhotosCallBack);
        if (refresh) {
            setGridShown(true);
            mEmpty_hint.setVisibility(View.GONE);
            mEmpty_icon.setVisibility(View.GONE);
            mEmpty_right.setVisibility(View.GONE);
            // refresh is true here, so the grid is reloaded with a server fetch and the album data
            // is downloaded as well.
            bindData(refresh);
            getAlbumsData(refresh);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Taken out so callbacks are not handled while the screen is paused. Results that arrive
        // before the next onResume are not seen.
        NornevikController.getInstance().removeListener(getPhotosCallBack);
        // Saves the header fade so refreshHeaderView(true) can restore it.
        newAlpha = helper.getNewAlpha();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mLoadGridTask != null) {
            AndroidUtils.cancelTaskInterrupt(mLoadGridTask);
        }
        // commit writes synchronously, so the latest lastTime is stored before the activity can be
        // killed.
        preferences.edit().putLong(String.valueOf(albumId), lastTime).commit();

    }

    /**
     * Keeps the grid and the progress bar mutually exclusive: one is visible, the other gone.
     */
    private void setGridShown(boolean isShown) {
        if (isShown) {
            UiUtilities.setVisibilitySafe(mGridView, View.VISIBLE);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
        else {
            UiUtilities.setVisibilitySafe(mGridView, View.GONE);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setIndeterminate(true);
            }
        }
    }

    /**
     * The progress bar is looked up in sView only when hiding the grid, so showing the grid before
     * any hide leaves mAddProgressBar null and skips it.
     */
    private void setAddGridShown(boolean isShown) {
        if (isShown) {
            UiUtilities.setVisibilitySafe(mPhotoGridView, View.VISIBLE);
            if (mAddProgressBar != null) {
                mAddProgressBar.setVisibility(View.GONE);
            }
        }
        else {
            UiUtilities.setVisibilitySafe(mPhotoGridView, View.GONE);
            if (sView != null) {
                mAddProgressBar = (ProgressBar) sView
                        .findViewById(R.id.kb_progress);
                mAddProgressBar.setVisibility(View.VISIBLE);
                mAddProgressBar.setIndeterminate(true);
            }
        }
    }

    /**
     * Add Photos.
     */

    private View sView;
    private GridView mPhotoGridView;
    private ProgressBar mAddProgressBar;
    private TextView photoTitle;
    private View mBack;
    private View mBtnAdd;
    private TextView mTitle;
    private TextView mTvAdd;

    /**
     * Inflates a new add-photos view on each call, replacing sView, mPhotoGridView and
     * mGridAdapter. The add button starts disabled and grey until something is selected.
     */
    private void initAddPhotos() {
        sView = mLayoutInflater.inflate(R.layout.kb_add_photos_view, null);
        photoTitle = (TextView) UiUtilities.getView(sView, R.id.photoTitle);
        photoTitle.setText(R.string.add_photos_to_album);
        mBtnAdd = UiUtilities.getView(sView, R.id.photoAdd);
        mBtnAdd.setOnClickListener(this);
        mBtnAdd.setClickable(false);
        mTvAdd = (TextView) UiUtilities.getView(sView, R.id.tv_add_pics);
        mTvAdd.setTextColor(getResources().getColor(R.color.gray));
        mBack = UiUtilities.getView(sView, R.id.lin_back);
        mBack.setOnClickListener(this);
        mPhotoGridView = (StickyGridHeadersGridView) sView.findViewById(R.id.add_photos_grid);
        mPhotoGridView.setSelector(new ColorDrawable(0));
        ((StickyGridHeadersGridView) mPhotoGridView)
                .setStickyHeaderIsTranscluent(true);
        // Toggles the tapped item in the adapter's selection. The title shows the count in
        // parentheses, for example "(3)". The add button is enabled and white only while the count
        // is above 0.
        mPhotoGridView.setOnItemClickListener(new OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                mGridAdapter.addSelectionItem(position, view);
                String str = getResources().getString(
                        R.string.add_photos_to_album);
                photoTitle.setText(str
                        + (mGridAdapter.getSelectedCount() == 0 ? ""
                                : "(" + mGridAdapter.getSelectedCount() + ")"));
                if (mGridAdapter.getSelectedCount() > 0) {
                    mBtnAdd.setClickable(true);
                    mTvAdd.setTextColor(getResources().getColor(R.color.white));
                }
                else {
                    mBtnAdd.setClickable(false);
                    mTvAdd.setTextColor(getResources().getColor(R.color.gray));
                }
            }
        });
        // Same pause-on-fling rule as the main grid, so stream thumbnails are not decoded during a
        // fling.
        mPhotoGridView.setOnScrollListener(new OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    FileIconHelper.getInstance().resume();
                }
                else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                    FileIconHelper.getInstance().pause();
                }
                else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    FileIconHelper.getInstance().resume();
                }
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                
            }
        });

        if (mPictures == null) {
            mPictures = new ArrayList<FileInfo>();
        }
        // Width is 95% of the screen minus 16dp. For example, at 1080px and density 3: (int)(1080
        // × 0.95) = 1026, minus 48 = 978, and 978 / 3 = 326px per column in portrait.
        int width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.95)
                - Common.dipTopx(this, 16);
        mGridAdapter = new StickyGridHeadersSimpleArrayAdapter(
                getApplicationContext(),
                mPictures,
                width,
                R.layout.kb_picture_stream_grid_header,
                R.layout.kb_picture_stream_grid_item,
                getScreenOrientation() ? width / 3 : width / 4);
        mGridAdapter.setActivity(this);
        mPhotoGridView.setNumColumns(getScreenOrientation() ? 3 : 4);
        mPhotoGridView.setColumnWidth(getScreenOrientation() ? width / 3 : width / 4);
        mPhotoGridView.setAdapter(mGridAdapter);
        // Emptied after the adapter is attached so a reused list does not show rows from an
        // earlier dialog before GetPhotosTask refills it.
        mPictures.clear();
    }

    
    /**
     * Appends one FileInfo per stream row without clearing first; initAddPhotos is what empties
     * the list. A null cursor adds nothing, and a non-null cursor is always closed.
     */
    private void initPictures(Cursor cursor) {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    FileInfo fileInfo = new FileInfo();
                    AlbumsPic albums = new AlbumsPic().restore(cursor);
                    fileInfo.gcid = albums.gcid;
                    fileInfo.dbId = albums.mId;
                    fileInfo.displayTime = albums.displayTime;
                    fileInfo.filePath = albums.path;
                    fileInfo.fileSize = albums.picSize;
                    fileInfo.fileName = albums.albumsName;
                    fileInfo.hostId = albums.hostId;
                    fileInfo.type = 3;
                    fileInfo.djangoId = albums.djangoId;
                    mPictures.add(fileInfo);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Handles every plain click by view id: the action bar buttons, the popup entries, the add
     * dialog's back and add buttons, and the action mode delete button.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.lin_back:
                // These ids exist only inside sView, which is shown only in the add dialog, so
                // dialogAddPhotos has been set by the time they are clicked.
                if (dialogAddPhotos.isShowing()) {
                    dialogAddPhotos.dismiss();
                }
                break;

            case R.id.photoAdd:
                if (dialogAddPhotos.isShowing())
                    dialogAddPhotos.dismiss();

                // An empty selection shows a toast and sends nothing. Otherwise the selected paths
                // go to the server, and addAlbumPhotoCallBack reloads the grid.
                ArrayList<String> paths = mGridAdapter.getSelectedFiles();
                if (paths.size() == 0) {
                    showToast(R.string.msg_select_photos);
                    return;
                }
                NornevikController.getInstance().addAlbumPhoto(
                        sUserInfoPref.getUserInfo().getUid(),
                        sUserInfoPref.getUserInfo().getSid(), albumId, paths);
                break;

            case R.id.btn_del_photos:
                Statistices.getInstance().nornevikUIActions("E2050", "P200", "V2033");
                showDialog(DIALOG_DELETE_PHOTOS);
                break;

            case R.id.tv_select_photos:
                if (mSelectPop != null && mSelectPop.isShowing()) {
                    mSelectPop.dismiss();
                }
                // An empty album cannot enter selection mode; the count comes from the last album
                // or grid load.
                if (albumCount == 0) {
                    showToast(R.string.toast_no_photos_alert);
                } else {
                    setEdit(true);
                }
                break;

            case R.id.tv_rename_photos:
                if (mSelectPop != null && mSelectPop.isShowing()) {
                    mSelectPop.dismiss();
                }
                showDialog(DIALOG_RENAME_ALBUM);
                break;

            case R.id.tv_delete_photos:
                Statistices.getInstance().nornevikUIActions("E2050", "P200", "V2031");
                if (mSelectPop != null && mSelectPop.isShowing())
                    mSelectPop.dismiss();
                showDialog(DIALOG_DELETE_ALBUM);
                break;

            case R.id.btn_add_photos:
                {
                    Statistices.getInstance().nornevikUIActions("E2050", "P200", "V2032");
                    // Dialogs are removed first so onCreateDialog builds a new add dialog around
                    // the sView that initAddPhotos is about to create.
                    removeAllDialog();
                    // sView is created before showDialog, so createAddPhotosDialog sees it as
                    // non-null and does not start a second load.
                    initAddPhotos();
                    showDialog(DIALOG_ADD_PHOTOS);
                    // The stream grid stays hidden behind a progress bar until GetPhotosTask
                    // finishes.
                    setAddGridShown(false);
                    GetPhotosTask getPhotosTask = new GetPhotosTask();
                    AndroidUtils.executeAsyncTask(getPhotosTask, true);
                }
                break;

            case R.id.btn_photos_select:
                showSelectPop(v);
                break;

        }
    }

    /**
     * Estimates the popup width from the delete entry: text size × (characters + 4). For example,
     * 42px text with 6 characters gives 42 × 10 = 420px.
     */
    private int getUserinfoPopWidth(View view) {
        TextView sTextView = (TextView) UiUtilities.getView(view,
                R.id.tv_delete_photos);
        int width = (int) (sTextView.getTextSize() * (sTextView.length() + 4));
        return width;
    }

    /**
     * Places the popup against the right edge, just below the status bar and the action bar. Being
     * focusable and touchable outside lets a touch outside the popup dismiss it.
     */
    private void showSelectPop(View anchor) {
        View view = getSelectView();
        mSelectPop = new PopupWindow(view, getUserinfoPopWidth(view),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mSelectPop.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.kb_upload_top_title_bg));
        mSelectPop.setOutsideTouchable(true);
        mSelectPop.setFocusable(true);
        Rect frame = new Rect();
        getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int y = getActionBar().getHeight() + statusBarHeight;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        mSelectPop.showAtLocation(anchor, Gravity.NO_GRAVITY, dm.widthPixels
                - getUserinfoPopWidth(view), y);
    }

    /**
     * Inflates the popup content and routes its three entries to onClick(View).
     */
    private View getSelectView() {
        View sView = mLayoutInflater.inflate(R.layout.kb_photo_select_pop,
                null);
        UiUtilities.getView(sView, R.id.tv_select_photos).setOnClickListener(
                this);
        UiUtilities.getView(sView, R.id.tv_rename_photos).setOnClickListener(
                this);
        UiUtilities.getView(sView, R.id.tv_delete_photos).setOnClickListener(
                this);
        return sView;
    }

    /**
     * Entering edit mode starts the action mode, or refreshes it if it is already open, and makes
     * sure idCach exists. Leaving edit mode empties idCach but keeps the map. notifyDataSetChanged
     * then rebinds every cell so checkboxes appear or disappear.
     */
    private void setEdit(boolean isEdit) {
        if (isEdit) {
            mPhotoOfAlbumGridCursorAdapter.setEdit(true);
            if (isInSelectionMode()) {
                mSelectionMode.invalidate();
            } else {
                mPhotosSelectCallBack = new PhotosSelectCallBack();
                startActionMode(mPhotosSelectCallBack);
            }
            if (idCach == null) {
                idCach = new HashMap<Integer, PhotoInfo>();
            }
        } else {
            mPhotoOfAlbumGridCursorAdapter.setEdit(false);
            if (idCach != null) {
                idCach.clear();
            }
        }
        mPhotoOfAlbumGridCursorAdapter.notifyDataSetChanged();
    }

    private HashMap<Integer, PhotoInfo> idCach;

    /**
     * In edit mode a tap toggles selection; otherwise it opens the preview for the photo whose
     * PhotoInfo bindView stored on the checkbox tag.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position,
            long id) {
        if (adapter.equals(mGridView)) {
            if (mPhotoOfAlbumGridCursorAdapter.isEdit()) {
                gridSelected(position, view);
            } else {
                ViewHolder holder = (ViewHolder) view.getTag();
                PhotoInfo info = (PhotoInfo) holder.select.getTag();
                String path = info.filePath;
                ImagePreview.actionImagePreviewByAlbums(this, albumId, path);
            }
        }
    }

    /**
     * Toggles the photo at this grid position in idCach and its checkbox. The delete button,
     * created in onCreateActionMode, is enabled only while something is selected. The action mode
     * is then refreshed so its title shows the new count, or it is started if none is open.
     */
    private void gridSelected(int position, View view) {
        if (idCach != null) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (idCach.containsKey(position)) {
                idCach.remove(position);
                holder.select.setChecked(false);
            } else {
                PhotoInfo info = (PhotoInfo) holder.select.getTag();
                idCach.put(position, info);
                holder.select.setChecked(true);
            }
        }
        if (idCach.entrySet().isEmpty()) {
            mDelPhoto.setClickable(false);
            mDelPhoto.setImageResource(R.drawable.kb_bg_btn_del_enable);
        } else {
            mDelPhoto.setClickable(true);
            mDelPhoto.setImageResource(R.drawable.kb_bg_btn_del);
        }
        if (isInSelectionMode()) {
            mSelectionMode.invalidate();
        } else {
            mPhotosSelectCallBack = new PhotosSelectCallBack();
            startActionMode(mPhotosSelectCallBack);
        }
    }

    /**
     * Factory for the managed dialogs; an unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_RENAME_ALBUM:
                dialog = createRenameAlbumDialog();
                break;
            case DIALOG_DELETE_ALBUM:
                dialog = createDeleteAlbumDialog();
                break;
            case DIALOG_DELETE_PHOTOS:
                dialog = createDeletePhotosDialog();
                break;
            case DIALOG_ADD_PHOTOS:
                dialog = createAddPhotosDialog();
                break;
        }
        return dialog;
    }

    /**
     * Both buttons report to onClick(DialogInterface, int), which tells the dialogs apart by
     * reference.
     */
    private Dialog createDeleteAlbumDialog() {
        dialogDeleteAlbum = new NornevikAlertDialogBuilder(this)
                .setTitle(R.string.tab_delete_photos)
                .setMessage(R.string.album_delete_alert)
                .setNegativeButton(R.string.btn_cancel, this)
                .setPositiveButton(R.string.task_delete, this).create();
        return dialogDeleteAlbum;
    }

    private Dialog createDeletePhotosDialog() {
        String str = getResources().getString(R.string.photos_delete_alert);
        Spannable span = new SpannableString(str);
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources()
                .getColor(R.color.kb_color_del_pics_alert));
        // The text from character 16 to the end is colored; the resource string must be at least
        // 16 characters long, or setSpan throws.
        span.setSpan(fcs, 16, str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        dialogDeletePhotos = new NornevikAlertDialogBuilder(this)
                .setTitle(R.string.delete_photos).setMessageSpan(span)
                .setNegativeButton(R.string.btn_cancel, this)
                .setPositiveButton(R.string.btn_delete_photos, this).create();
        return dialogDeletePhotos;
    }

    /**
     * Prefills the current name and puts the cursor at the end of the trimmed text. For example,
     * "Trip " has length 5 and trims to 4, so the cursor goes to 4. Without surrounding spaces,
     * both lengths are equal and the cursor goes to the end.
     */
    private Dialog createRenameAlbumDialog() {
        View sView = LayoutInflater.from(this).inflate(
                R.layout.kb_rename_album_cotent, null);
        mNewName = (EditText) UiUtilities.getView(sView,
                R.id.et_newname_content);
        mNewName.setText(albumName);
        if (albumName.length() <= mNewName.getText().toString().trim()
                .length()) {
            mNewName.setSelection(albumName.length());
        } else {
            mNewName.setSelection(mNewName.getText().toString().trim()
                    .length());
        }

        dialogRenameAlbum = new NornevikAlertDialogBuilder(this)
                .setTitle(R.string.tab_rename_photos).setView(sView)
                .setNegativeButton(R.string.btn_cancel, this)
                .setPositiveButton(R.string.btn_ok, this).create();
        return dialogRenameAlbum;
    }

    /**
     * If sView is still null, for example when a restored managed dialog is rebuilt, the view is
     * created here and its stream load is started, because the button path did not run.
     */
    private Dialog createAddPhotosDialog() {
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        if (sView == null) {
            initAddPhotos();
            setAddGridShown(false);
            new GetPhotosTask().execute(true);
        }
        dialogAddPhotos = new NornevikAlertDialogBuilder(this).setView(sView)
                .setAttributes(d).create();
        return dialogAddPhotos;

    }

    /**
     * Reads the photo stream off the main thread. onPostExecute fills the add grid, turns on its
     * selection mode, applies any restored selection and scroll position once, and redraws.
     */
    class GetPhotosTask extends AsyncTask<Boolean, String, Cursor> {

        @Override
        protected Cursor doInBackground(Boolean... params) {
            Cursor sCursor = AlbumsPic.loadPhotoStream();
            return sCursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            initPictures(result);
            setAddGridShown(true);
            // Selection mode is enabled before the restored selection is applied, so the restored
            // items show as checked.
            mGridAdapter.setEditMode(true);
            if (mSelectionMap != null) {
                mGridAdapter.setSelectionMap(mSelectionMap);
                String str = getResources().getString(
                        R.string.add_photos_to_album);
                photoTitle.setText(str
                        + (mGridAdapter.getSelectedCount() == 0 ? ""
                                : "(" + mGridAdapter.getSelectedCount() + ")"));
                mSelectionMap = null;
                if (mGridAdapter.getSelectedCount() > 0) {
                    mBtnAdd.setClickable(true);
                    mTvAdd.setTextColor(getResources().getColor(R.color.white));
                }
                else {
                    mBtnAdd.setClickable(false);
                    mTvAdd.setTextColor(getResources().getColor(R.color.gray));
                }
            }
            mGridAdapter.notifyDataSetChanged();
            // Position 0 needs no scrolling, so only a nonzero saved position is applied, and it
            // is then reset.
            if (mDialogGridPosition != 0) {
                mPhotoGridView.setSelection(mDialogGridPosition);
                mDialogGridPosition = 0;
            }
        }
    }

    /**
     * All managed dialogs are removed first, so each one is rebuilt with current data next time,
     * such as a new name in the rename field.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        removeAllDialog();
        if (dialog == dialogRenameAlbum) {
            if (which == Dialog.BUTTON_POSITIVE) {
                String currentName = mNewName.getText().toString().trim();
                String preName = albumName;
                tempName = currentName;
                // A blank name shows a toast. A name equal to the current one, ignoring case, does
                // nothing. Anything else goes to BindDataTask, which checks for duplicates before
                // renaming.
                if (!"".equalsIgnoreCase(currentName)) {
                    if (preName.equalsIgnoreCase(currentName)) {
                        tempName = null;
                    } else {
                        showProgressDialog();
                        BindDataTask task = new BindDataTask();
                        AndroidUtils.executeAsyncTask(task, true);
                    }
                } else {
                    showToast(R.string.rename_album_alert);
                }
            }
        } else if (dialog == dialogDeleteAlbum) {
            if (which == Dialog.BUTTON_POSITIVE) {
                showProgressDialog();
                NornevikController.getInstance().delAlbum(
                        sUserInfoPref.getUserInfo().getUid(),
                        sUserInfoPref.getUserInfo().getSid(), albumId);
            }
        } else {
            // Collects the file path of every selected photo in idCach; an empty selection shows a
            // toast instead of sending a request.
            if (dialog == dialogDeletePhotos && which == Dialog.BUTTON_POSITIVE) {
                if (idCach == null) {
                    return;
                }
                ArrayList<String> paths = new ArrayList<String>();
                Set<Entry<Integer, PhotoInfo>> set = idCach.entrySet();
                for (Entry<Integer, PhotoInfo> entry : set) {
                    PhotoInfo photoInfo = entry.getValue();
                    paths.add(photoInfo.filePath);
                }

                if (paths.size() == 0) {
                    showToast(R.string.msg_select_photos);
                    return;
                }
                showProgressDialog();
                NornevikController.getInstance().delAlbumPhoto(
                        sUserInfoPref.getUserInfo().getUid(),
                        sUserInfoPref.getUserInfo().getSid(), albumId, paths);
            }
            if (dialog == dialogCancelSharePhotosAlbum) {
                if (Dialog.BUTTON_POSITIVE == which) {
                    showProgressDialog();
                    NornevikController.getInstance().cancleAlbumShareAlbum(
                            sUserInfoPref.getUserInfo().getUid(),
                            sUserInfoPref.getUserInfo().getSid(),
                            albumShareKey);
                }
            }
        }
    }

    /**
     * removeDialog also forgets the cached instance, so onCreateDialog runs again on the next
     * showDialog.
     */
    private void removeAllDialog() {
        removeDialog(DIALOG_RENAME_ALBUM);
        removeDialog(DIALOG_DELETE_ALBUM);
        removeDialog(DIALOG_DELETE_PHOTOS);
        removeDialog(DIALOG_ADD_PHOTOS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
        Drawable mdDrawable = getResources().getDrawable(R.drawable.kb_bg_actionbar);
        // Leaves the shared action bar opaque with its normal background when this screen goes
        // away.
        helper.initActionBar(PhotosOfAlbum.this, 255);
        getActionBar().setBackgroundDrawable(mdDrawable);
        if (albumsMap != null) {
            albumsMap.clear();
            albumsMap = null;
        }
    }

    /**
     * Reads the local album list. With download true, it asks the server for the list and leaves
     * the progress dialog open until getAlbumListCallBack. Otherwise it closes the dialog and
     * updates albumCount, the header and the cover from the row whose id matches this album.
     */
    class GetAlbumsTask extends
            AsyncTask<Boolean, String, ArrayList<AlbumInfo>> {

        private boolean download;

        public GetAlbumsTask(boolean download) {
            this.download = download;
        }

        @Override
        protected ArrayList<AlbumInfo> doInBackground(Boolean... params) {
            Cursor sCursor = AlbumsPic.loadAlbums();
            return converCursorToList(sCursor);
        }

        @Override
        protected void onPostExecute(ArrayList<AlbumInfo> result) {
            if (result != null) {
                if (download) {
                    UserInfoPreference sUserInfoPref = AppInitializer
                            .getInstance().getUserInfoPreference();
                    NornevikController.getInstance().getAlbumList(
                            sUserInfoPref.getUserInfo().getUid(),
                            sUserInfoPref.getUserInfo().getSid());
                } else {
                    isGetAlbumsCallBack = false;
                    dismissProgressDialog();
                    AlbumInfo info;
                    for (int i = 0; i < result.size(); i++) {
                        if (albumId == result.get(i).albumsId) {
                            albumCount = result.get(i).albumsPicCount;
                            // An empty album hides the cover header; otherwise the matching
                            // album's AlbumInfo is loaded into the cover image.
                            if (albumCount == 0) {
                                refreshHeaderView(false);
                            } else {
                                refreshHeaderView(true);
                                info = result.get(i);
                                mFileIconHelper.setIcon(info, photoCover, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the main looper and handles only ACTION_TITLE.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ACTION_TITLE) {
                UiUtilities.setText((TextView) mTitle,
                        albumCount == 0 ? albumName : albumName + "("
                                + albumCount + ")");
            }
        }
    };

    /**
     * Reads every album name in the background. If any name matches tempName, ignoring case, it
     * shows an "exists" toast formatted with that name and stops. Otherwise, including when there
     * are no rows, it sends the rename request.
     */
    class BindDataTask extends AsyncTask<Boolean, String, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(Boolean... params) {
            Cursor sCursor = AlbumsPic.loadAlbums();
            return initAlbums(sCursor);
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            if (result != null && result.size() > 0) {
                for (String sStr : result) {
                    if (sStr.equalsIgnoreCase(tempName)) {
                        dismissProgressDialog();
                        showToast(String.format(getResources().getString(R.string.rename_exists), tempName));
                        return;
                    }
                }
                NornevikController.getInstance().reNameAlbum(
                        sUserInfoPref.getUserInfo().getUid(),
                        sUserInfoPref.getUserInfo().getSid(), albumId,
                        tempName);
            } else {
                NornevikController.getInstance().reNameAlbum(
                        sUserInfoPref.getUserInfo().getUid(),
                        sUserInfoPref.getUserInfo().getSid(), albumId,
                        tempName);
            }
        }

    }

    /**
     * Only sets the refresh flag; the reload itself happens on the next onResume.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AlbumsGrid.ACTION_REFRESH)) {
                refresh = true;
            }
        }
    };

    /**
     * Collects every album's name for the duplicate check. A null cursor gives null; otherwise the
     * cursor is closed.
     */
    private ArrayList<String> initAlbums(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ArrayList<String> sList = new ArrayList<String>();
        if (cursor.moveToFirst()) {
            do {
                AlbumsPic albums = new AlbumsPic().restore(cursor);
                sList.add(albums.albumsName);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return sList;
    }

    /**
     * Created with a null cursor and autoRequery off. Rows appear only after LoadGridPhotosTask
     * calls changeCursor, which also closes the previous cursor.
     */
    class PhotosOfAlbumsAdapter extends CursorAdapter {

        private LayoutInflater mLayoutInflater;
        private FileIconHelper mFileIconHelper;
        private boolean isEdit;

        public boolean isEdit() {
            return isEdit;
        }

        public void setEdit(boolean e) {
            this.isEdit = e;
        }

        public PhotosOfAlbumsAdapter(Context context) {
            super(context, null, false);
            mLayoutInflater = LayoutInflater.from(context);
            mFileIconHelper = FileIconHelper.getInstance();
            isEdit = false;
        }

        /**
         * Cells are square, with sides of one third or one quarter of the display width to match
         * the column setup.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View convertView = mLayoutInflater.inflate(
                    R.layout.kb_photos_of_album_grid_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.mImage = (ImageView) UiUtilities.getView(convertView,
                    R.id.photo_of_album_image);
            holder.select = (CheckBox) UiUtilities.getView(convertView,
                    R.id.photo_of_album_select);
            int width = getWindowManager().getDefaultDisplay().getWidth();
            convertView
                    .setLayoutParams(new AbsListView.LayoutParams(
                            getScreenOrientation() ? width / 3 : width / 4,
                            getScreenOrientation() ? width / 3 : width / 4));
            convertView.setTag(holder);
            return convertView;
        }

        /**
         * Each bind records the grid's first visible position and the row's modified date, so
         * lastTime ends up holding the date of the last row bound. The row's PhotoInfo is stored
         * on the checkbox tag for the click handlers, and in edit mode the checkbox state follows
         * idCach at this cursor position.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null) {
                PhotoInfo sInfo;
                if (albumsMap.containsKey(cursor.getPosition())) {
                    sInfo = albumsMap.get(cursor.getPosition());
                } else {
                    AlbumsPic sPic = new AlbumsPic().restore(cursor);
                    // A row that cannot be restored is left as it is, with its tag and image from
                    // the previous binding.
                    if (sPic == null) {
                        return;
                    }
                    sInfo = PhotoInfo.getPhotoInfo(sPic);
                }
                if (mGridView != null) {
                    mCurrentPosition = mGridView.getFirstVisiblePosition();
                }
                lastTime = sInfo.modifiedDate;
                holder.select.setTag(sInfo);
                mFileIconHelper.setIcon(sInfo, holder.mImage, null);
                if (isEdit) {
                    holder.select.setVisibility(View.VISIBLE);
                    if (idCach != null) {
                        if (idCach.containsKey(cursor.getPosition())) {
                            holder.select.setChecked(true);
                        } else {
                            holder.select.setChecked(false);
                        }
                    }
                } else {
                    holder.select.setVisibility(View.GONE);
                }
            }
        }
    }

    class ViewHolder {
        ImageView mImage;
        CheckBox select;

    }

    /**
     * Receives controller results for this screen. Each UI change is posted through runOnUiThread.
     */
    class GetPhotosCallBack extends NornevikListener {

        /**
         * On success at progress 100, the grid is reloaded with bindData(false), which reads the
         * database without asking the server again; true would start another getPhotoList. On
         * error, the grid is shown again with a toast. In both cases refresh is set to false.
         */
        @Override
        public void getPhotoListCallBack(final MessagingException result,
                final int progress, final boolean update) {
            super.getPhotoListCallBack(result, progress, update);
            if (result == null) {
                if (progress == 100) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            bindData(false);
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        setGridShown(true);
                        showToast(R.string.load_pics_error);
                    }
                });
            }
            refresh = false;
        }

        /**
         * Acts only when getAlbumsData set isGetAlbumsCallBack. If the list changed, the local
         * albums are read again with GetAlbumsTask(false), which closes the dialog and updates the
         * header. Otherwise the dialog is simply closed. The flag is then cleared so later results
         * are ignored.
         */
        @Override
        public void getAlbumListCallBack(MessagingException result,
                int progress, boolean update, boolean notice) {
            super.getAlbumListCallBack(result, progress, update, notice);
            if (result == null) {
                if (progress == 100) {
                    if (update && isGetAlbumsCallBack) {
                        isGetAlbumsCallBack = false;
                        GetAlbumsTask getAlbumsTask = new GetAlbumsTask(false);
                        getAlbumsTask.execute();
                    } else if (isGetAlbumsCallBack) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                dismissProgressDialog();
                            }
                        });
                    }
                    isGetAlbumsCallBack = false;
                }
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (isGetAlbumsCallBack) {
                            dismissProgressDialog();
                        }
                        isGetAlbumsCallBack = false;
                    }
                });
            }
        }

        /**
         * On success, edit mode is left, other screens are told to refresh, the grid is reloaded
         * with a server fetch, and the album data is downloaded again for the count and cover.
         */
        @Override
        public void delAlbumPhotoCallBack(MessagingException result, int progress) {
            super.delAlbumPhotoCallBack(result, progress);
            if (result == null) {
                if (progress == 100) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            isRefreshHeadPosition = true;
                            dismissProgressDialog();
                            onDeselectAll();
                            sendBroadcast(new Intent(AlbumsGrid.ACTION_REFRESH));
                            bindData(true);
                            getAlbumsData(true);
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissProgressDialog();
                        showToast(R.string.message_operate_fail);
                    }
                });
            }
        }

        /**
         * On success, albumName takes the pending tempName, the title is redrawn with the count,
         * and tempName is cleared. ACTION_READDB tells the album list to read the database again.
         */
        @Override
        public void reNameAlbumCallBack(final MessagingException result, int progress) {
            super.reNameAlbumCallBack(result, progress);
            if (result == null) {
                if (progress == 100) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dismissProgressDialog();
                            showToast(R.string.rename_album_success);
                            sendBroadcast(new Intent(AlbumsGrid.ACTION_READDB));
                            albumName = tempName;
                            UiUtilities.setText(
                                    (TextView) mTitle,
                                    albumCount == 0 ? albumName : albumName + "("
                                            + albumCount + ")");
                            tempName = null;
                        }
                    });
                }
            } else {
                dismissProgressDialog();
                showToast(R.string.rename_album_fail);
            }
        }

        /**
         * On success, the action bar is made opaque again before finish, and the album list is
         * told to read the database again.
         */
        @Override
        public void delAlbumCallBack(final MessagingException result, int progress) {
            super.delAlbumCallBack(result, progress);
            if (result == null) {
                if (progress == 100) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dismissProgressDialog();
                            showToast(R.string.del_album_success);
                            Drawable mdDrawable = getResources().getDrawable(R.drawable.kb_bg_actionbar);
                            helper.initActionBar(PhotosOfAlbum.this, 255);
                            getActionBar().setBackgroundDrawable(mdDrawable);
                            sendBroadcast(new Intent(AlbumsGrid.ACTION_READDB));
                            finish();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissProgressDialog();
                        showToast(R.string.message_operate_fail);
                    }
                });
            }
        }

        /**
         * On success, the grid is reloaded with a server fetch. Album data is downloaded when the
         * album was empty and only read locally otherwise. The toast count is read before
         * clearSelection empties the add-dialog selection.
         */
        @Override
        public void addAlbumPhotoCallBack(MessagingException result, int progress) {
            super.addAlbumPhotoCallBack(result, progress);
            if (result == null) {
                if (progress == 100) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            isRefreshHeadPosition = true;
                            if (albumCount == 0) {
                                getAlbumsData(true);
                            } else {
                                getAlbumsData(false);
                            }
                            bindData(true);
                            sendBroadcast(new Intent(AlbumsGrid.ACTION_REFRESH));
                            if (mGridAdapter != null && mGridAdapter.getSelectionMap() != null) {
                                showToast(String.format(getResources().getString(R.string.message_add_picture_inalbum_success),
                                        mGridAdapter.getSelectedCount()));
                                mGridAdapter.clearSelection();
                            }
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        setGridShown(true);
                        showToast(R.string.message_operate_fail);
                    }
                });
            }
        }

    }

    /**
     * Loads this album's photo rows in the background. params[0] must be a Boolean; true means the
     * local load is followed by a server photo request.
     */
    class LoadGridPhotosTask extends AsyncTask<Object, Void, Cursor> {

        private boolean getphotosofalbum;

        @Override
        protected Cursor doInBackground(Object... params) {

            getphotosofalbum = (Boolean) params[0];

            // Cleared before the new cursor arrives, so positions from the old cursor are never
            // used with the new one.
            if (albumsMap != null) {
                albumsMap.clear();
            }

            Cursor cursor = AlbumsPic.loadAlbumsPic(albumId);
            return cursor;
        }

        /**
         * A cursor from a cancelled load is closed here, because it never reaches the adapter.
         */
        @Override
        protected void onCancelled(Cursor result) {
            if (result != null) {
                result.close();
            }
        }

        @Override
        protected void onPostExecute(Cursor result) {

            // No rows while a server fetch is about to start keeps the progress bar up. No rows
            // with no fetch coming shows the empty hint instead.
            if (result.getCount() == 0) {
                if (getphotosofalbum) {
                    setGridShown(false);
                    mEmpty_hint.setVisibility(View.GONE);
                    mEmpty_icon.setVisibility(View.GONE);
                    mEmpty_right.setVisibility(View.GONE);
                } else {
                    setGridShown(true);
                    mEmpty_hint.setVisibility(View.VISIBLE);
                    mEmpty_icon.setVisibility(View.VISIBLE);
                    mEmpty_right.setVisibility(View.VISIBLE);
                }
            } else {
                setGridShown(true);
                // Restores the scroll position once after rows arrive; 0 means nothing to restore.
                if (mCurrentPosition != 0) {
                    mGridView.setSelection(mCurrentPosition);
                    mCurrentPosition = 0;
                }
                mEmpty_hint.setVisibility(View.GONE);
                mEmpty_icon.setVisibility(View.GONE);
                mEmpty_right.setVisibility(View.GONE);
            }

            // The adapter keeps its current cursor when the new one has the same row count, and
            // the new one is closed. For example, the first load of 12 rows is swapped in because
            // mCachCount starts at -1.
            if (mCachCount != result.getCount()) {
                mCachCount = result.getCount();
                mPhotoOfAlbumGridCursorAdapter.changeCursor(result);
            } else {
                if (result != null) {
                    mCachCount = result.getCount();
                    result.close();
                }
            }

            if (isRefreshHeadPosition) {
                isRefreshHeadPosition = false;
            }

            // A forced load goes on to ask the server; otherwise the row count becomes albumCount
            // and the title is redrawn.
            if (getphotosofalbum) {
                getPhotosOfAlbum();
            } else {
                albumCount = mCachCount;
                UiUtilities.setText((TextView) mTitle, albumCount == 0 ? albumName
                        : albumName + "(" + albumCount + ")");
            }
        }
    }

    /**************************************
     * PhotoSelectCallBack.
     **************************************/
    class PhotosSelectCallBack implements ActionMode.Callback {
        /**
         * The count label inside the custom action mode view; it stays null until
         * getCustomModeView runs.
         */
        private TextView mTvSelectCount;
        /**
         * True unless finishSelectionMode cleared it, so a user closing the mode also leaves edit
         * mode through onDeselectAll.
         */
        boolean mClosedByUser = true;

        /**
         * Builds the action mode with the delete button disabled until gridSelected finds
         * something selected, then records the mode in mSelectionMode.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.photos_of_albums_menu, menu);
            View view = menu.findItem(R.id.menu_photosofalbums_del).getActionView();
            mDelPhoto = (ImageView) UiUtilities.getView(view, R.id.btn_del_photos);
            mDelPhoto.setOnClickListener(PhotosOfAlbum.this);
            mDelPhoto.setClickable(false);
            mDelPhoto.setImageResource(R.drawable.kb_bg_btn_del_enable);
            // The custom view must be set before refreshTitle so mTvSelectCount exists when the
            // title is written.
            mode.setCustomView(getCustomModeView());
            mSelectionMode = mode;
            refreshTitle();
            return true;
        }

        /**
         * A null or empty idCach shows the default text; otherwise the count is formatted into the
         * title, for example 3 selected photos.
         */
        private void refreshTitle() {
            if (mTvSelectCount != null) {
                String sTitleFormat = getResources().getString(
                        R.string.title_album_selected_photos);
                if(idCach == null){
                    mTvSelectCount.setText(getResources().getString(R.string.title_select_default_count));
                }
                else if (idCach.size() == 0) {
                    mTvSelectCount.setText(getResources().getString(R.string.title_select_default_count));
                } else {
                    mTvSelectCount.setText(String.format(sTitleFormat, idCach.size()));
                }
            }
        }

        /**
         * Inflates the action mode title view and hides its select-all button.
         */
        private View getCustomModeView() {

            RelativeLayout sRelativeLayout = (RelativeLayout) LayoutInflater
                    .from(PhotosOfAlbum.this).inflate(
                            R.layout.kb_custom_actionbar_edit, null);
            mTvSelectCount = (TextView) UiUtilities.getView(sRelativeLayout,
                    R.id.tv_title_selectedcount);
            UiUtilities.getView(sRelativeLayout,
                    R.id.btn_menu_selectAll).setVisibility(View.GONE);
            return sRelativeLayout;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            refreshTitle();
            return true;
        }

        /**
         * Every item is consumed here; deletion is started by mDelPhoto's own click listener.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }

        /**
         * Clears mSelectionMode before onDeselectAll, so finishSelectionMode does not try to
         * finish a mode that is already closing.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mSelectionMode = null;
            if (mClosedByUser) {
                onDeselectAll();
            }
        }

    }

    /**
     * A long press on either action bar button shows its label as a toast near the top right, 35dp
     * from the edge and action-bar height down. Returning true consumes the long press.
     */
    @Override
    public boolean onLongClick(View v) {

        switch (v.getId()) {
            case R.id.btn_add_photos:
                Toast addToast = Toast.makeText(PhotosOfAlbum.this,
                        PhotosOfAlbum.this.getResources().getString(
                                R.string.tab_select_photos),
                        Toast.LENGTH_SHORT);
                int addy1 = getActionBar().getHeight();
                addToast.setGravity(Gravity.TOP | Gravity.RIGHT,
                        Common.dip2px(PhotosOfAlbum.this, 35), addy1);
                addToast.show();

                break;

            case R.id.btn_photos_select:
                Toast moreToast = Toast.makeText(PhotosOfAlbum.this,
                        PhotosOfAlbum.this.getResources().getString(
                                R.string.menu_more),
                        Toast.LENGTH_SHORT);
                int y1 = getActionBar().getHeight();
                moreToast.setGravity(Gravity.TOP | Gravity.RIGHT,
                        Common.dip2px(PhotosOfAlbum.this, 35), y1);
                moreToast.show();
                break;
        }
        return true;
    }

    /**
     * Outside edit mode, a long press enters edit mode and selects the pressed photo. In edit mode
     * it does nothing. Returning true keeps the item click from also firing.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view,
            int position, long id) {
        if (!mPhotoOfAlbumGridCursorAdapter.isEdit) {
            setEdit(true);
            gridSelected(position, view);
        }
        return true;
    }

    /**
     * Back makes the action bar opaque again before the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Drawable mdDrawable = getResources()
                    .getDrawable(R.drawable.kb_bg_actionbar);
            helper.initActionBar(PhotosOfAlbum.this, 255);
            getActionBar().setBackgroundDrawable(mdDrawable);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The home/up button restores the opaque action bar before the default handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Drawable mdDrawable = getResources()
                    .getDrawable(R.drawable.kb_bg_actionbar);
            helper.initActionBar(PhotosOfAlbum.this, 255);
            getActionBar().setBackgroundDrawable(mdDrawable);
        }
        return super.onOptionsItemSelected(item);
    }
}
