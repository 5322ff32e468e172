/*
 * Shows the signed-in user's picture stream as a grid with date headers, read from the local
 * content provider and topped up page by page from the network. A DB load runs in LoadGridTask,
 * which builds header groups off the UI thread and binds the cursor to PictureStreamAdapter. When
 * asked, it then requests a network page. The reply arrives in PictureStreamListener, which
 * decides whether to reload the DB, update totals or end the pull-to-refresh indicator.
 * Pull-to-refresh, reaching the bottom of the grid, broadcasts and onResume all feed this same
 * load path, and MyHandler messages apply the resulting visibility changes.
 * MyAutoUploadManagerListener keeps an auto-backup banner current and inserts finished uploads
 * into the provider, while the last time and total count persist per user in shared preferences.
 */
package com.nornevik.wp.activity.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.AutoBackupSettingInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.albums.PhotoStream;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.uploadtask.auto.AutoBackupUtil;
import com.nornevik.lib.uploadtask.auto.AutoUploadEntity;
import com.nornevik.lib.uploadtask.auto.AutoUploadManager;
import com.nornevik.lib.uploadtask.auto.AutoUploadManagerListener;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.BaseHandler;
import com.nornevik.wp.activity.AutoUploadActivity;
import com.nornevik.wp.activity.AutoUploadSetting;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.PhotosOfAlbum;
import com.nornevik.wp.activity.adapter.PictureStreamAdapter;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.view.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;
import com.nornevik.wp.view.widget.stickygridheader.StickyGridHeadersGridView;
import com.nornevik.wp.view.widget.stickygridheader.StickyGridHeadersSimpleAdapterWrapper;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment is its own item-click, context-menu, scroll and click listener. Its host must
 * implement Callbacks, either as the target fragment or as the activity.
 */
public class PictureFragment extends FragmentBase implements AdapterView.OnItemClickListener,
        View.OnCreateContextMenuListener, AbsListView.OnScrollListener, View.OnClickListener {

    private static final String TAG = "PictureFragment";

    /**
     * Bundle key for the first visible grid position, written in onSaveInstanceState and read back
     * in onReStoreInstanceState.
     */
    private static final String KEY_GRID_POSITION = "key_grid_position";

    /**
     * Bundle key for mRefreshTime, carried across recreation together with the grid position.
     */
    private static final String KEY_REFRESH_TIME = "key_refresh_time";

    /**
     * Bundle key for the adapter's selection map, restored into selectedFile and handed to
     * ScreenRotate after the next load.
     */
    private static final String KEY_SELECTED_ITEMS = "selecteditems";

    /**
     * Only written when an item is activated, so onReStoreInstanceState checks containsKey before
     * using it.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Preference key prefix; the user's uid is appended by the helpers at the end so that each
     * account keeps its own last time.
     */
    private static final String LAST_TIME = "last_time";

    /**
     * Preference key prefix for the server's total picture count, suffixed with the uid in the
     * same way as LAST_TIME.
     */
    private static final String TOTAL_COUNT = "total_count";

    /**
     * Preference key prefix for the tips flag; the tips close handlers store false under it.
     */
    private static final String FIRST_SHOW = "first_show";

    /**
     * On this broadcast the receiver reloads from the DB without a network fetch, and it also
     * marks the next onResume to reload from the DB, again without fetching.
     */
    public static String ACTION_REFRESH_STREAM = "com.samsung.action_refresh_stream";

    /**
     * On this broadcast the DB is reloaded right away and the onResume flags are left unchanged.
     */
    public static String ACTION_REFRESH_STREAM_FROM_KANBOXLIST = "com.samsung.action_refresh_stream_from_kanboxlist";

    /**
     * On this broadcast nothing is reloaded right away; the next onResume reloads from the DB and
     * then fetches a network page.
     */
    public static String ACTION_REFRESH_STREAM_FROM_KANBOXLIST_UPLOAD = "com.samsung.action_refresh_stream_from_kanboxlist_upload";

    private UserInfoPreference mUserInfoPref;

    private static final String KEY_REFRESH_NETWORK = "key_refresh_network";

    /**
     * Bundle key read in onActivityCreated into mFirstVisible, which initView applies as the
     * starting grid selection.
     */
    private static final String KEY_LIST_POSITION = "key_list_position";

    /**
     * Non-null only while a DB load is in flight. loadGridTask ignores requests while it is set,
     * and onPostExecute clears it first thing.
     */
    private LoadGridTask mLoadGridTask;

    /**
     * Wall-clock millis of the last successful network refresh, set on the first-load callback and
     * on a successful pull completion.
     */
    private long mRefreshTime;

    /**
     * Created in onCreate rather than with the view, so the same adapter and cursor outlive a
     * recreated view and are reattached in initView.
     */
    private PictureStreamAdapter mGridAdapter;

    private GridView mGridView;

    /**
     * Selection restored from the bundle; it is passed to ScreenRotate once the first load after
     * restoration completes.
     */
    private HashMap<Long, PictureStreamAdapter.FileInfo> selectedFile;

    /**
     * True after a restore finds the adapter was in edit mode; onPostExecute consumes it once and
     * resets it.
     */
    private boolean isEditMode;

    /**
     * Result of the last finished DB load, kept so initView can rebind its cursor and headers when
     * the view is rebuilt.
     */
    private TaskInfo mTaskInfo;

    /**
     * Grid position reapplied after every DB load so that reloading does not jump the user back to
     * the top.
     */
    private int mCurrentPosition;

    private int mFirstVisible;

    private PullToRefreshAttacher mPullToRefreshAttacher;

    private LinearLayout mHeaderTips;

    private View mHeader;

    private View mTransparentHeader;

    private MyAutoUploadManagerListener mListener;

    private TextView mTvAutoUploadState;

    private RelativeLayout mLinTips;

    private RelativeLayout mLinTipsTransparent;

    private ImageView mBtnClose;

    private PictureStreamListener mPictureStreamListener;

    /**
     * Set just before a pull-down request; the page callback checks it only after
     * isPullFooterRefresh, then clears it.
     */
    private boolean isPullHeaderRefresh;

    /**
     * Set when a bottom-of-grid request is sent; the page callback handles it first and clears it
     * on completion.
     */
    private boolean isPullFooterRefresh;

    private View mProgress;

    private MyHandler mHandler;

    /**
     * Value returned by getUnUploadedPic: the pending upload count while auto backup is on, or
     * 10000 while the upload status is 1.
     */
    private int unUploadedPic;

    /**
     * Anchor time sent with every page request. Header and first-load callbacks update it, footer
     * loads do not, and it persists per user between instances.
     */
    private long mLastTime;

    /**
     * Server-side picture total. A bottom scroll fetches another page only while the adapter holds
     * fewer items than this.
     */
    private long mTotalCount;

    /**
     * Row count of the last DB cursor. At 0, doInBackground shows the progress view, and
     * intermediate page progress is not forwarded to the callback.
     */
    private int mDbCount;

    private SharedPreferences mSharedPre;

    private SharedPreferences.Editor mEditor;

    private int mActivatedPosition = GridView.INVALID_POSITION;

    /**
     * Next page index for bottom-scroll requests, recomputed from the DB row count after each load
     * in pages of 500.
     */
    private int mPage = 0;

    private String mAlbumName;

    private long mAlbumId;

    /**
     * Whether the next onResume DB load also requests a network page. It starts true so the first
     * resume fetches, and every page callback clears it.
     */
    private boolean mRefresh = true;

    private int mAlbumPicCount;

    private String albumShareKey;

    private SuperCardToast superCardToast;

    /**
     * Whether onResume should reload from the DB. It is cleared whenever a load starts; when
     * false, onResume only calls notifyDataSetChanged.
     */
    private boolean mReadDb = true;

    /**
     * Set in onPause when the grid is at its first item, so the next onResume scrolls back to
     * position 0 after reloading.
     */
    private boolean mTop = false;

    /**
     * Registered in onCreate and unregistered in onDestroy. Registered without a handler, so
     * onReceive runs on the main thread.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_REFRESH_STREAM)) {
                updateUI(false);
                mRefresh = false;
                mReadDb = true;
            } else if (action.equals(ACTION_REFRESH_STREAM_FROM_KANBOXLIST)) {
                updateUI(false);
            } else if (action.equals(ACTION_REFRESH_STREAM_FROM_KANBOXLIST_UPLOAD)) {
                mRefresh = true;
                mReadDb = true;
            }
        }
    };

    /**
     * A non-null callback becomes the target fragment with request code 0, and getCallback then
     * routes Callbacks to it instead of to the activity.
     */
    public static PictureFragment newInstance(Fragment callback) {
        PictureFragment sFragment = new PictureFragment();
        if (callback != null) {
            sFragment.setTargetFragment(callback, 0);
        }
        return sFragment;
    }

    /**
     * The cast fails with ClassCastException if neither the target fragment nor the activity
     * implements Callbacks.
     */
    private Callbacks getCallback() {
        Fragment targetFragment = getTargetFragment();
        return targetFragment != null ? (Callbacks) targetFragment : (Callbacks) getActivity();
    }

    public PullToRefreshAttacher getPullToRefresh() {
        return mPullToRefreshAttacher;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Connectivity is checked once here; the pull, scroll and page-load paths all consult this
        // value.
        mIsConnection = Common.checkNetWorkState();
        mHandler = new MyHandler(getActivity());
        // This one preference file and the editor below back every get and save helper at the end
        // of the class.
        mSharedPre = getActivity().getSharedPreferences("nornevik_share", Context.MODE_PRIVATE);
        mEditor = mSharedPre.edit();
        mPictureStreamListener = new PictureStreamListener();
        mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
        // Both listeners registered here are removed in onDestroy; otherwise the singletons would
        // keep calling into a destroyed fragment.
        NornevikController.getInstance().addListener(mPictureStreamListener);
        mListener = new MyAutoUploadManagerListener();
        AutoUploadManager.getInstance().addListener(mListener);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_REFRESH_STREAM);
        intentFilter.addAction(ACTION_REFRESH_STREAM_FROM_KANBOXLIST);
        intentFilter.addAction(ACTION_REFRESH_STREAM_FROM_KANBOXLIST_UPLOAD);
        getActivity().registerReceiver(mReceiver, intentFilter);
        // Loaded before any request goes out, so the first page call uses the persisted anchor and
        // total rather than 0.
        mLastTime = getLastTimeSharedPref(LAST_TIME);
        mTotalCount = getTotalCountSharedPref(TOTAL_COUNT);
        // The column width passed to the adapter matches initView: a 1080-pixel-wide screen gives
        // 360 per cell in portrait with 3 columns, or 270 in landscape with 4.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        mGridAdapter = new PictureStreamAdapter(getActivity().getApplicationContext(),
                width, R.layout.kb_picture_stream_grid_header, R.layout.kb_picture_stream_grid_item,
                mIsPortrait ? width / 3 : width / 4);
        mGridAdapter.setActivity(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches the grid that onPause removed. A pull always asks for page 0 with the current
        // anchor time.
        mPullToRefreshAttacher.addRefreshableView(mGridView,
                new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        Statistices.getInstance().nornevikUIActions("E2044");
                        isPullHeaderRefresh = true;
                        loadNetworkPhotoStreamPageList(mLastTime, 0);
                    }
                }
        );
        FileIconHelper.getInstance().clear();
        mHandler.refreshBackupStatus();
        // A pending DB reload runs here, fetching from the network too when mRefresh is set;
        // otherwise the adapter just redraws its current data.
        if (mReadDb) {
            updateUI(mRefresh);
        } else {
            if (mGridAdapter != null) {
                mGridAdapter.notifyDataSetChanged();
            }
        }
        if (mTop) {
            mTop = false;
            // The jump to the top is posted, so it runs after onResume returns rather than during
            // the resume pass that may have just started a reload.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mGridView.setSelection(0);
                        }
                    });
                }
            });
        }
    }

    /**
     * Public entry for the host to re-render the backup banner through the handler.
     */
    public void refreshView() {
        mHandler.refreshBackupStatus();
    }

    @Override
    public void onDestroy() {
        if (mListener != null) {
            AutoUploadManager.getInstance().removeListener(mListener);
        }
        NornevikController.getInstance().removeListener(mPictureStreamListener);
        // Persists the anchor and total under the current user's keys so the next instance resumes
        // paging from the same point.
        saveLastTimeSharedPref(LAST_TIME, mLastTime);
        saveTotalCountSharedPref(TOTAL_COUNT, mTotalCount);
        getActivity().unregisterReceiver(mReceiver);
        // Empty headers and a null cursor detach the data from the adapter before the fragment
        // goes away.
        if (mGridAdapter != null) {
            mGridAdapter.setHeaderData(new ArrayList<StickyGridHeadersSimpleAdapterWrapper.HeaderData>());
            mGridAdapter.changeCursor(null);
        }
        if (mLoadGridTask != null) {
            // If a load is still running, its onCancelled(TaskInfo) closes the cursor it produced.
            AndroidUtils.cancelTaskInterrupt(mLoadGridTask);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mPullToRefreshAttacher.removeRefreshableView(mGridView);
        // Recorded before the view can change, so onResume knows whether to scroll back to the
        // first item.
        if (mGridView.getFirstVisiblePosition() == 0) {
            mTop = true;
        }
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the split action bar background every time the view is created.
        getActivity().getActionBar().setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.kb_bg_mainmenu));
        View sView = inflater.inflate(R.layout.fragment_item_grid, container, false);
        return sView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here instead of in onCreateView because initView looks views up through getView.
        // Restoration follows because setActivatedPosition needs mGridView.
        initView();
        if (savedInstanceState != null) {
            onReStoreInstanceState(savedInstanceState);
            mFirstVisible = savedInstanceState.getInt(KEY_LIST_POSITION);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void updateUI(boolean isLoadPictureStreamList) {
        loadGridTask(isLoadPictureStreamList);
    }

    /**
     * Only one DB load runs at a time; calls made while one is running are ignored rather than
     * queued. Clearing mReadDb stops onResume from starting a second load.
     */
    public void loadGridTask(boolean isLoadPictureStreamList) {
        if (mLoadGridTask == null) {
            mLoadGridTask = new LoadGridTask(isLoadPictureStreamList);
            mReadDb = false;
            // The string parameters are not read by doInBackground.
            AndroidUtils.executeAsyncTask(mLoadGridTask, new String[]{null, null});
        }
    }

    @Override
    public void onDetach() {
        FileIconHelper.getInstance().clear();
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> gridView, View view, int position, long id) {
        // Passes the raw grid position and the clicked view to the host.
        getCallback().onItemClicked(position, view);
    }

    private void onReStoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt(KEY_GRID_POSITION);
            mRefreshTime = savedInstanceState.getLong(KEY_REFRESH_TIME);
            if (mGridAdapter != null) {
                // Restores the adapter's own state first; its return value says whether edit mode
                // was active, which decides whether the selection is replayed after loading.
                isEditMode = mGridAdapter.onRestoreInstanceState(savedInstanceState);
                selectedFile = (HashMap<Long, PictureStreamAdapter.FileInfo>) savedInstanceState.getSerializable(KEY_SELECTED_ITEMS);
            }
            if (savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
                setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != GridView.INVALID_POSITION) {
            // Saved only when something is activated, matching the containsKey check on restore.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
        // Captures the live scroll position so a recreated fragment reopens at the same row.
        mCurrentPosition = mGridView.getFirstVisiblePosition();
        outState.putInt(KEY_GRID_POSITION, mCurrentPosition);
        outState.putLong(KEY_REFRESH_TIME, mRefreshTime);
        if (mGridAdapter != null) {
            mGridAdapter.onSaveInstanceState(outState);
            outState.putSerializable(KEY_SELECTED_ITEMS, mGridAdapter.getSelectionMap());
        }
    }

    /**
     * Remembers the album that pictures were just added to, so the toast button can open it.
     */
    public void showPicCheck(String sName, long sId, int sCount, String sShareKey) {
        mAlbumName = sName;
        mAlbumId = sId;
        mAlbumPicCount = sCount;
        albumShareKey = sShareKey;
        showSuperCardToast(getResources().getString(R.string.message_add_picture_success_tips) + " — " + sName);
    }

    /**
     * Shows a 3.5-second button toast. Its button opens the remembered album, and while it shows,
     * the tips and header clicks are ignored.
     */
    private void showSuperCardToast(String msg) {
        superCardToast = new SuperCardToast(getActivity(), SuperToast.Type.BUTTON);
        superCardToast.setButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Statistices.getInstance().nornevikUIActions("E2049");
                superCardToast.dismiss();
                PhotosOfAlbum.actionPhotosOfAlbum(getActivity(), mAlbumName, mAlbumId, mAlbumPicCount, albumShareKey, true);
            }
        });
        superCardToast.setDuration(3500);
        superCardToast.setText(msg);
        superCardToast.show();
    }

    public View getTransparentHeader() {
        return mTransparentHeader;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initView() {
        // The banner view is inflated without a parent; refreshStatus adds it to or removes it
        // from the grid as a header view.
        mHeader = LayoutInflater.from(getActivity()).inflate(R.layout.view_list_heard_status, null);
        mTvAutoUploadState = (TextView) mHeader.findViewById(R.id.header_text);
        mHeaderTips = (LinearLayout) UiUtilities.getView(getView(), R.id.header);
        // All grid setup is inside this check, so a layout without the header leaves mGridView
        // unset.
        if (mHeaderTips != null) {
            mLinTips = (RelativeLayout) UiUtilities.getView(getView(), R.id.tips);
            mLinTipsTransparent = (RelativeLayout) UiUtilities.getView(getView(), R.id.tips_transparent);
            mBtnClose = (ImageView) UiUtilities.getView(getView(), R.id.btn_close);
            mBtnClose.setOnClickListener(this);
            mLinTips.setOnClickListener(this);
            mProgress = UiUtilities.getView(getView(), R.id.rl_progress);
            mTransparentHeader = UiUtilities.getView(getView(), R.id.btn_pic_header);
            // Acts only when the grid is at its first item and no toast is showing. It opens the
            // backup screen if auto backup is on, otherwise the backup settings.
            mTransparentHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mHeader != null) {
                        int position = mGridView.getFirstVisiblePosition();
                        if (position == 0 && (superCardToast == null || superCardToast.getView() == null || !superCardToast.isShowing())) {
                            if (AutoUploadUtil.getInstance().isOpenAutoBackup()) {
                                startActivity(AutoUploadActivity.actionAutoBackup(getActivity(), 2));
                            } else {
                                AutoUploadSetting.actionAutoUploadSetting(getActivity(), "pics");
                            }
                        }
                    }
                }
            });
            mGridView = null;
            mGridView = (GridView) UiUtilities.getView(getView(), R.id.asset_grid);
            mGridView.setSelector(new ColorDrawable(0));
            ((StickyGridHeadersGridView) mGridView).setStickyHeaderIsTranscluent(true);
            mGridView.setOnItemClickListener(this);
            if (mPullToRefreshAttacher == null) {
                // The attacher comes from the host, which therefore must be a MainActivity.
                mPullToRefreshAttacher = ((MainActivity) getActivity()).getPullToRefresh();
            }
            mPullToRefreshAttacher.addRefreshableView(mGridView,
                    new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener() {
                @Override
                public void onRefreshStarted(View view) {
                    Statistices.getInstance().nornevikUIActions("E2044");
                    isPullHeaderRefresh = true;
                    loadNetworkPhotoStreamPageList(mLastTime, 0);
                }
            });
            int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            // Example: on a 720-pixel-wide portrait screen this gives 3 columns of 240; in
            // landscape, 4 columns of a quarter of the width each.
            mGridView.setNumColumns(mIsPortrait ? 3 : 4);
            mGridView.setColumnWidth(mIsPortrait ? width / 3 : width / 4);
            if (mGridAdapter != null) {
                // The host receives the same adapter instance that the grid binds to.
                getCallback().setAdapter(mGridAdapter);
                mGridView.setAdapter(mGridAdapter);
            }
            mGridView.setOnCreateContextMenuListener(this);
            mGridView.setOnScrollListener(this);
            mGridView.setSelection(mFirstVisible);
            // After a view rebuild, the previous load result is rebound. An empty cursor is closed
            // instead, because nothing else would own it.
            if (mTaskInfo != null && mTaskInfo.mCursor != null) {
                if (mTaskInfo.mCursor.getCount() > 0) {
                    mGridAdapter.setHeaderData(mTaskInfo.mHeaderList);
                    mGridAdapter.changeCursor(mTaskInfo.mCursor);
                } else {
                    mTaskInfo.mCursor.close();
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Reports the long-pressed view's id to the host before the default context menu handling.
        getCallback().onItemSelected(v.getId());
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // Choice mode is only set on API 11 and above; on older devices the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mGridView.setChoiceMode(
                    activateOnItemClick ? GridView.CHOICE_MODE_SINGLE : GridView.CHOICE_MODE_NONE);
        }
    }

    @SuppressLint("NewApi")
    private void setActivatedPosition(int position) {
        // An invalid position unchecks the previously activated item; any other position checks
        // the new one. Either way it becomes the stored position.
        if (position == GridView.INVALID_POSITION) {
            mGridView.setItemChecked(mActivatedPosition, false);
        } else {
            mGridView.setItemChecked(position, true);
        }
        mActivatedPosition = position;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops with the last item visible and fewer items are loaded than the
        // server total, the next page is requested. Example: 500 loaded, total 800, mPage 1, so
        // page 1 is asked for.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                if (mGridAdapter.getCount() < mTotalCount) {
                    isPullFooterRefresh = true;
                    // Offline, a toast is shown instead of the footer progress, and the load call
                    // below just ends the pull indicator.
                    if (mIsConnection) {
                        mProgress.setVisibility(View.VISIBLE);
                    } else {
                        showToast(R.string.load_pics_error);
                    }
                    loadNetworkPhotoStreamPageList(mLastTime, mPage);
                }
            }
        }
    }

    /**
     * Sends the request to NornevikController. Its progress and result come back through
     * PictureStreamListener.getPhotoStreamPageCallBack.
     */
    private void loadNetworkPhotoStreamPageList(long lastTime, int page) {
        if (mIsConnection) {
            UserInfoPreference sUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
            UserInfo userInfo = sUserInfoPref.getUserInfo();
            NornevikController.getInstance().getPhotoStreamPage(userInfo.getUid(), userInfo.getSid(), lastTime, page);
        } else {
            // Without a connection, the pull-to-refresh indicator is ended at once so it does not
            // keep spinning.
            mPullToRefreshAttacher.setRefreshComplete();
        }
    }

    @Override
    public void onClick(View v) {
        // Both the tips area and its close button dismiss the tips the same way and store
        // FIRST_SHOW as false for the current user.
        switch (v.getId()) {
            case R.id.tips:
                if (superCardToast == null || !superCardToast.isShowing()) {
                    mLinTips.setVisibility(View.GONE);
                    mLinTipsTransparent.setVisibility(View.GONE);
                    saveSharedPref(FIRST_SHOW, false);
                }
                break;

            case R.id.btn_close:
                if (superCardToast == null || !superCardToast.isShowing()) {
                    mLinTips.setVisibility(View.GONE);
                    mLinTipsTransparent.setVisibility(View.GONE);
                    saveSharedPref(FIRST_SHOW, false);
                }
                break;
        }
    }

    /**
     * Walks the whole cursor once and groups rows by their displaytime string. Each new value
     * opens a header starting at the current row index, and each row adds one to its header's
     * count. Example: rows A, A, B give A starting at 0 with count 2 and B starting at 2 with
     * count 1. An empty cursor gives an empty list. It runs on the load task's background thread.
     */
    protected ArrayList<StickyGridHeadersSimpleAdapterWrapper.HeaderData> generateHeaderList(Cursor cursor) {
        final Map<String, StickyGridHeadersSimpleAdapterWrapper.HeaderData> mapping =
                new HashMap<String, StickyGridHeadersSimpleAdapterWrapper.HeaderData>();
        final ArrayList<StickyGridHeadersSimpleAdapterWrapper.HeaderData> headers =
                new ArrayList<StickyGridHeadersSimpleAdapterWrapper.HeaderData>();
        final int sColumnsIndex = cursor.getColumnIndex("displaytime");
        if (cursor.moveToFirst()) {
            int sCounter = 0;
            do {
                final String headerId = cursor.getString(sColumnsIndex);
                StickyGridHeadersSimpleAdapterWrapper.HeaderData headerData = mapping.get(headerId);
                if (headerData == null) {
                    headerData = new StickyGridHeadersSimpleAdapterWrapper.HeaderData(sCounter);
                    headers.add(headerData);
                }
                headerData.incrementCount();
                mapping.put(headerId, headerData);
                sCounter++;
            } while (cursor.moveToNext());
        }
        mapping.clear();
        return headers;
    }

    /**
     * Receives controller callbacks. mLoadStreamNumber counts the requests that have reported
     * start (progress 0), which limits automatic retries on an empty stream.
     */
    class PictureStreamListener extends NornevikListener {

        private int mLoadStreamNumber = 0;

        @Override
        public void delPhotoStreamCallBack(MessagingException result, int progress) {
            super.delPhotoStreamCallBack(result, progress);
            // On success with non-zero progress, the albums screen is told to refresh, a toast
            // confirms the deletion and the grid is reloaded from the DB.
            if (result == null) {
                if (progress != 0) {
                    getActivity().sendBroadcast(new Intent(AlbumsGrid.ACTION_REFRESH));
                    showToast(R.string.message_delete_picture_success);
                    updateUI(false);
                }
            } else {
                showToast(R.string.message_delete_picture_fail);
            }
        }

        @Override
        public void getPhotoStreamPageCallBack(MessagingException result, int progress, PhotoStream photo) {
            // Any page callback means the next onResume reload will not fetch from the network
            // again.
            mRefresh = false;
            if (result == null) {
                if (progress == 0) {
                    mLoadStreamNumber++;
                } else {
                    // Completion is routed by whichever request kind is pending, checking the
                    // footer flag first, then the header flag, and otherwise treating it as the
                    // load started by LoadGridTask.
                    if (progress == 100) {
                        if (isPullFooterRefresh) {
                            isPullFooterRefresh = false;
                            if (photo != null) {
                                // A footer page updates only the total; the anchor time stays the
                                // same so later pages keep counting from it.
                                mTotalCount = photo.getPicCount();
                                mHandler.appendFooterPictureStream();
                            } else {
                                mHandler.sendEmptyMessage(MyHandler.HANDLER_FOOTER_VIEW_DISMISS);
                            }
                        } else if (isPullHeaderRefresh) {
                            isPullHeaderRefresh = false;
                            if (photo != null) {
                                mTotalCount = photo.getPicCount();
                                // A pull-down moves the anchor to the server's newest time, then
                                // reloads the DB and ends the indicator as successful.
                                mLastTime = photo.getLastTime();
                            }
                            updateUI(false);
                            mHandler.sendRefreshComplete(true);
                        } else {
                            mHandler.sendShowGridView(true);
                            getCallback().getPhotoStreamPageCallBack(result, progress, photo);
                            mRefreshTime = System.currentTimeMillis();
                            if (photo != null) {
                                mTotalCount = photo.getPicCount();
                                mLastTime = photo.getLastTime();
                            }

                            // An empty stream is retried once: the first start makes the counter
                            // 1, and a total of 0 triggers updateUI(true), which fetches again. At
                            // the second completion the counter is 2, so only the DB is reloaded.
                            if (mTotalCount == 0 && mLoadStreamNumber < 2) {
                                updateUI(true);
                            } else {
                                updateUI(false);
                            }
                        }
                    } else {
                        // Intermediate progress reaches the host only when the DB already had rows
                        // to show.
                        if (mDbCount > 0) {
                            getCallback().getPhotoStreamPageCallBack(result, progress, photo);
                        }
                    }
                }
            } else {
                // On error, the failure hint is posted first, then the grid state is restored and
                // the pull indicator is ended as unsuccessful.
                mHandler.sendLoadNetworkFailure();
                getCallback().getPhotoStreamPageCallBack(result, progress, photo);
                mHandler.sendShowGridView(true);
                mHandler.sendRefreshComplete(false);
            }
        }
    }

    /**
     * Holds one load result. Its cursor goes to the adapter in onPostExecute, is closed by
     * onCancelled, or is closed by initView when empty.
     */
    class TaskInfo {

        Cursor mCursor;

        ArrayList<StickyGridHeadersSimpleAdapterWrapper.HeaderData> mHeaderList;
    }

    public interface Callbacks {

        void mediaScanningEnd();

        void onItemClicked(int position, View view);

        void ScreenRotate(HashMap<Long, PictureStreamAdapter.FileInfo> selectedFile);

        void setAdapter(PictureStreamAdapter adapter);

        void getPhotoStreamPageCallBack(MessagingException result, int progress, PhotoStream photo);

        void showDbCallBack(int presize);

        void showPictrureStream();

        void onItemSelected(int id);
    }

    /**
     * Loads the photo stream from the provider in the background and binds it on the UI thread.
     * Its flag decides whether a network page request follows.
     */
    class LoadGridTask extends AsyncTask<String, Void, TaskInfo> {

        long startTime, endTime;

        boolean sCancel;

        private boolean isLoadPictureStreamList;

        public LoadGridTask(boolean isLoadPictureStreamList) {
            this.isLoadPictureStreamList = isLoadPictureStreamList;
        }

        @Override
        protected TaskInfo doInBackground(String... params) {
            // With nothing loaded yet, the progress state is posted so the user sees loading
            // instead of an empty grid.
            if (mDbCount == 0) {
                mHandler.sendShowGridView(false);
            }
            sCancel = false;
            TaskInfo sInfo = new TaskInfo();
            sInfo.mCursor = NornevikContent.AlbumsPic.loadPhotoStream();
            if (sInfo.mCursor != null) {
                // The header list is built here so that the cursor walk stays off the UI thread.
                sInfo.mHeaderList = generateHeaderList(sInfo.mCursor);
            }
            return sInfo;
        }

        @Override
        protected void onCancelled() {
            // The no-argument variant is reached through super.onCancelled(TaskInfo) below, so the
            // flag is set on either cancel path.
            sCancel = true;
            super.onCancelled();
        }

        @Override
        protected void onCancelled(TaskInfo taskInfo) {
            // A cancelled load's cursor never reaches the adapter, so it is closed here.
            if (taskInfo != null && taskInfo.mCursor != null) {
                taskInfo.mCursor.close();
            }
            super.onCancelled(taskInfo);
        }

        @Override
        protected void onPostExecute(TaskInfo taskInfo) {
            // Cleared first so that loads triggered by the callbacks below are not ignored.
            mLoadGridTask = null;
            mTaskInfo = taskInfo;
            int sCount = 0;
            if (taskInfo != null && taskInfo.mCursor != null) {
                sCount = taskInfo.mCursor.getCount();
                mDbCount = sCount;
            }
            int sCurGridViewPosition = mGridView.getFirstVisiblePosition();
            // The stored position is replaced only when the grid is scrolled past its first item.
            // Example: a restored 42 with the grid at 0 stays 42, while a user at row 15 makes it
            // 15.
            if (sCurGridViewPosition > 0) {
                if (sCurGridViewPosition != mCurrentPosition) {
                    mCurrentPosition = sCurGridViewPosition;
                }
            }
            if (isEditMode) {
                // Replays a restored edit-mode selection once, after data is bound.
                getCallback().ScreenRotate(selectedFile);
                isEditMode = false;
            }
            mGridAdapter.setHeaderData(taskInfo.mHeaderList);
            mGridAdapter.changeCursor(taskInfo.mCursor);
            if (isLoadPictureStreamList) {
                // With the network fetch pending, the grid is only revealed when the DB had rows;
                // otherwise the progress state waits for the page callback.
                if (sCount > 0) {
                    mHandler.sendShowGridView(true);
                    getCallback().showDbCallBack(sCount);
                }
                // Uses mPage from the previous load, because mPage is recomputed only after this
                // call. For example, 1200 rows later set mPage to 3, 1000 rows to 2, and 0 rows to
                // 0.
                loadNetworkPhotoStreamPageList(mLastTime, mPage);
            } else {
                mHandler.sendShowGridView(true);
                getCallback().showDbCallBack(sCount);
            }
            // pages of 500 pictures, rounded up
            mPage = sCount / 500 + ((sCount % 500 != 0) ? 1 : 0);

            if (mGridView != null) {
                // Reapplies the kept scroll position after the cursor swap.
                mGridView.setSelection(mCurrentPosition);
            }
        }
    }

    /**
     * Turns state changes from callbacks and tasks into view updates through messages. Most send
     * helpers drop a pending message of the same code first, so only the latest request of each
     * kind is handled.
     */
    class MyHandler extends BaseHandler {

        public static final int HANDLE_REFRESH_UPLOAD_COUNT = 1;

        public static final int HANDLER_APPEND_LIST = 5;

        public static final int HANDLER_APPEND_HEADER_LIST = 7;

        public static final int HANDLER_FOOTER_VIEW_DISMISS = 8;

        public static final int HANDLER_REFRESHCOMPLETE = 9;

        private static final int MSG_DATACHANGE = 10;

        public static final int HANDLER_APPEND_FOOTER_PICTURESTREAM = 11;

        public static final int HANDLER_SHOW_GIRD_VIEW = 12;

        public static final int HANDLER_LOADNETWORKFAILURE = 13;

        public MyHandler(Activity activity) {
            super(activity);
        }

        @Override
        public void cancelProgressDialog(int dialogAction) {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLE_REFRESH_UPLOAD_COUNT:
                    refreshStatus();
                    break;
                // Hides the footer progress after a bottom page returned nothing.
                case HANDLER_FOOTER_VIEW_DISMISS:
                    mProgress.setVisibility(View.GONE);
                    break;
                case HANDLER_APPEND_FOOTER_PICTURESTREAM:
                    // Hides the footer progress and reloads the DB so the rows just stored for the
                    // new page appear.
                    mProgress.setVisibility(View.GONE);
                    updateUI(false);
                    break;
                case HANDLER_REFRESHCOMPLETE:
                    mPullToRefreshAttacher.setRefreshComplete();
                    // arg1 of 1 marks a successful refresh and records its time; a failure leaves
                    // the previous time.
                    if (msg.arg1 == 1) {
                        mRefreshTime = System.currentTimeMillis();
                    }
                    break;
                case HANDLER_SHOW_GIRD_VIEW:
                    // The empty hint is hidden in both cases. arg1 of 1 shows the header and hides
                    // the progress; 2, sent for false, hides the header and shows the progress.
                    UiUtilities.setVisibilitySafe(getView(), R.id.empty_hint, View.GONE);
                    if (msg.arg1 == 1) {
                        UiUtilities.setVisibilitySafe(mHeaderTips, View.VISIBLE);
                        UiUtilities.setVisibilitySafe(getView(), R.id.kb_progress, View.GONE);
                        UiUtilities.setVisibilitySafe(mTransparentHeader, View.VISIBLE);
                        if (getSharedPref(FIRST_SHOW)) {
                            mLinTipsTransparent.setVisibility(View.GONE);
                            mLinTips.setVisibility(View.GONE);
                        } else {
                            mLinTipsTransparent.setVisibility(View.GONE);
                            mLinTips.setVisibility(View.GONE);
                        }
                    } else {
                        UiUtilities.setVisibilitySafe(mHeaderTips, View.GONE);
                        UiUtilities.setVisibilitySafe(mTransparentHeader, View.GONE);
                        UiUtilities.setVisibilitySafe(getView(), R.id.kb_progress, View.VISIBLE);
                    }
                    break;
                case MSG_DATACHANGE:
                    updateUI(false);
                    break;

                case HANDLER_LOADNETWORKFAILURE:
                    // Hides the header and progress and shows the empty hint in their place.
                    UiUtilities.setVisibilitySafe(mHeaderTips, View.GONE);
                    UiUtilities.setVisibilitySafe(mTransparentHeader, View.GONE);
                    UiUtilities.setVisibilitySafe(getView(), R.id.empty_hint, View.VISIBLE);
                    UiUtilities.setVisibilitySafe(getView(), R.id.kb_progress, View.GONE);
                    break;
            }
        }

        public void sendShowGridView(boolean show) {
            this.removeMessages(HANDLER_SHOW_GIRD_VIEW);
            Message msg = this.obtainMessage(HANDLER_SHOW_GIRD_VIEW);
            // Encodes true as 1 and false as 2, matching the check in handleMessage.
            msg.arg1 = show ? 1 : 2;
            this.sendMessage(msg);
        }

        public void sendLoadNetworkFailure() {
            this.removeMessages(HANDLER_LOADNETWORKFAILURE);
            Message msg = this.obtainMessage(HANDLER_LOADNETWORKFAILURE);
            this.sendMessage(msg);
        }

        public void sendRefreshComplete(boolean success) {
            this.removeMessages(HANDLER_REFRESHCOMPLETE);
            Message msg = this.obtainMessage(HANDLER_REFRESHCOMPLETE);
            // Encodes success as 1 and failure as 0 for HANDLER_REFRESHCOMPLETE.
            msg.arg1 = success ? 1 : 0;
            this.sendMessage(msg);
        }

        public void appendFooterPictureStream() {
            this.removeMessages(HANDLER_APPEND_FOOTER_PICTURESTREAM);
            this.sendEmptyMessage(HANDLER_APPEND_FOOTER_PICTURESTREAM);
        }

        public void appendHeaderPictureStream(PictureStreamAdapter.FileInfo info) {
            Message msg = this.obtainMessage(HANDLER_APPEND_HEADER_LIST);
            msg.obj = info;
            this.sendMessage(msg);
        }

        public void sendDataChange() {
            this.removeMessages(MSG_DATACHANGE);
            this.sendEmptyMessage(MSG_DATACHANGE);
        }

        /**
         * Unlike the other helpers, this one does not remove an earlier pending message, so each
         * call queues one status refresh.
         */
        public void refreshBackupStatus() {
            sendEmptyMessage(HANDLE_REFRESH_UPLOAD_COUNT);
        }

        /**
         * Rebuilds the banner from the upload manager's status code and counts. With backup off,
         * it prompts to turn it on. Status 1 and 2 show progress text, and any other code outside
         * 3, 4 and 5 leaves the banner as it is. Codes 3, 4 and 5 remove the banner when nothing
         * is left to upload and otherwise explain why uploads are waiting. Text is set only while
         * the fragment is added, since resources and getString need an attached fragment.
         */
        private void refreshStatus() {
            int sType = AutoUploadManager.getInstance().getAutoUploadStatus();
            int uploaded = AutoUploadEntity.getInstance().getTatolUploadNumber();
            int unUploaded = AutoUploadEntity.getInstance().getUnUploadNumber();
            if (AutoUploadUtil.getInstance().isOpenAutoBackup()) {
                unUploadedPic = unUploaded;
            }
            int count = unUploaded + uploaded;

            if (!AutoUploadUtil.getInstance().isOpenAutoBackup()) {
                ((StickyGridHeadersGridView) mGridView).addHeaderView(mHeader);
                mTransparentHeader.setVisibility(View.VISIBLE);
                if (isAdded()) {
                    mTvAutoUploadState.setText(R.string.kb_autoupload_state_open);
                    mTvAutoUploadState.setCompoundDrawablesWithIntrinsicBounds(NorneVikApp.getInstance().getBaseContext()
                            .getResources().getDrawable(R.drawable.kb_ico_auto_upload), null, null, null);
                }
            } else {
                if (sType != 4 && sType != 5 && sType != 3) {
                    if (sType == 1) {
                        ((StickyGridHeadersGridView) mGridView).addHeaderView(mHeader);
                        mTransparentHeader.setVisibility(View.VISIBLE);
                        if (isAdded()) {
                            unUploadedPic = 10000;
                            mTvAutoUploadState.setText(R.string.kb_autoupload_state_scanning);
                            mTvAutoUploadState.setCompoundDrawablesWithIntrinsicBounds(NorneVikApp.getInstance().getBaseContext()
                                    .getResources().getDrawable(R.drawable.kb_ico_auto_upload), null, null, null);
                        }
                    } else if (sType == 2) {
                        ((StickyGridHeadersGridView) mGridView).addHeaderView(mHeader);
                        mTransparentHeader.setVisibility(View.VISIBLE);
                        String format = NorneVikApp.getInstance().getBaseContext().getResources()
                                .getString(R.string.kb_autoupload_state_uploading);
                        if (isAdded()) {
                            // Example: 3 uploaded and 7 pending fill the format with 3 and 10.
                            mTvAutoUploadState.setText(String.format(format, uploaded, count));
                            mTvAutoUploadState.setCompoundDrawablesWithIntrinsicBounds(NorneVikApp.getInstance().getBaseContext()
                                    .getResources().getDrawable(R.drawable.kb_ico_auto_upload), null, null, null);
                        }
                    }
                } else if (unUploaded == 0) {
                    ((StickyGridHeadersGridView) mGridView).removeHeaderView(mHeader);
                    mTransparentHeader.setVisibility(View.GONE);
                } else {
                    ((StickyGridHeadersGridView) mGridView).addHeaderView(mHeader);
                    mTransparentHeader.setVisibility(View.VISIBLE);
                    if (sType == 3) {
                        //no space to put in cloud,
                        if (isAdded()) {
                            mTvAutoUploadState.setText(R.string.autobackup_status_space_full);
                            mTvAutoUploadState.setCompoundDrawablesWithIntrinsicBounds(NorneVikApp.getInstance().getBaseContext()
                                    .getResources().getDrawable(R.drawable.kb_ico_auto_upload), null, null, null);
                        }
                    } else {
                        if (isAdded()) {
                            // Low power is checked first. The message prefix depends on whether
                            // the network is also insufficient and on net limit 0 or 1, and the
                            // shared suffix is appended after it.
                            if (!AutoBackupUtil.getInstance().electricIsEnough()) {
                                String format = null;
                                if (!AutoBackupUtil.getInstance().netIsEnough()) {
                                    //wifi and electric no enough
                                    if (AppInitializer.getInstance().getUserInfoPreference().getAutoBackupSettingInfo().getNetLimit() == 0) {
                                        format = getString(R.string.autobackup_state_no_wifi_and_barrey_no_3g);
                                    } else if (AppInitializer.getInstance().getUserInfoPreference()
                                            .getAutoBackupSettingInfo().getNetLimit() == 1) {
                                        format = getString(R.string.autobackup_state_no_wifi_and_barrey);
                                    }
                                } else {
                                    //electric no enough
                                    format = getString(R.string.autobackup_state_no_barrey);
                                }
                                String sTempStr = getString(R.string.autobackup_state_cannot_upload);
                                Spannable span = new SpannableString(format + sTempStr);
                                ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.kb_dialog_content));
                                // Colors only the suffix. Example: a 12-character prefix and an
                                // 8-character suffix span characters 12 to 20.
                                span.setSpan(fcs, format.length(), (format + sTempStr).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                mTvAutoUploadState.setText(span);
                                mTvAutoUploadState.setCompoundDrawablesWithIntrinsicBounds(NorneVikApp.getInstance().getBaseContext()
                                        .getResources().getDrawable(R.drawable.kb_ico_auto_upload), null, null, null);
                            } else if (!AutoBackupUtil.getInstance().netIsEnough()) {
                                //net no enough
                                String format = null;
                                // Network-only case: the prefix follows the same net-limit choice,
                                // and the suffix gets a different color from the low-power case.
                                if (AppInitializer.getInstance().getUserInfoPreference()
                                        .getAutoBackupSettingInfo().getNetLimit() == 0) {
                                    format = getString(R.string.autobackup_state_no_wifi);
                                } else if (AppInitializer.getInstance().getUserInfoPreference()
                                        .getAutoBackupSettingInfo().getNetLimit() == 1) {
                                    format = getString(R.string.autobackup_state_no_wifi_3g);
                                }
                                String sTempStr = getString(R.string.autobackup_state_cannot_upload);
                                Spannable span = new SpannableString(format + sTempStr);
                                ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.kb_color_del_pics_alert));
                                span.setSpan(fcs, format.length(), (format + sTempStr).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                mTvAutoUploadState.setText(span);
                                mTvAutoUploadState.setCompoundDrawablesWithIntrinsicBounds(NorneVikApp.getInstance().getBaseContext()
                                        .getResources().getDrawable(R.drawable.kb_ico_auto_upload), null, null, null);
                            } else {
                                String format = getString(R.string.autobackup_state_prompt_first);
                                // With power and network both sufficient, the prompt shows the
                                // number of pictures still waiting.
                                mTvAutoUploadState.setText(String.format(format, unUploaded));
                                mTvAutoUploadState.setCompoundDrawablesWithIntrinsicBounds(NorneVikApp.getInstance().getBaseContext()
                                        .getResources().getDrawable(R.drawable.kb_ico_auto_upload), null, null, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Bridges upload-manager events to banner refreshes. Progress refreshes are throttled through
     * lastRefreshTime.
     */
    class MyAutoUploadManagerListener implements AutoUploadManagerListener {

        private long lastRefreshTime;

        @Override
        public void mediaScanningStart() {
            getCallback().mediaScanningEnd();
            mHandler.refreshBackupStatus();
        }

        @Override
        public void mediaScanningEnd(AutoUploadEntity task) {
            getCallback().mediaScanningEnd();
            mHandler.refreshBackupStatus();
        }

        @Override
        public void autoUploadTaskStarted(AutoUploadEntity task) {
            mHandler.refreshBackupStatus();
        }

        @Override
        public void autoUploadStarted(AutoUploadEntity task) {
            mHandler.refreshBackupStatus();
            // Resets the throttle window at the start of each upload.
            lastRefreshTime = System.currentTimeMillis();
        }

        @Override
        public void autoUploadProgress(AutoUploadEntity task) {
            // Refreshes only when more than 500 ms have passed. Example: progress at 200, 400 and
            // 600 ms after start refreshes only at 600.
            if (System.currentTimeMillis() - lastRefreshTime > 500L) {
                mHandler.refreshBackupStatus();
                lastRefreshTime = System.currentTimeMillis();
            }
        }

        @Override
        public void autoUploadEnd(AutoUploadEntity task) {
            // Only successful uploads of mime type 1 are recorded, as a new row in the photo
            // stream table.
            if (task.getMimiType() == 1) {
                if (task.getUploadException() == null) {
                    ArrayList<ContentProviderOperation> sopt = new ArrayList<ContentProviderOperation>();
                    NornevikContent.AlbumsPic sDbAlbumsPic = new NornevikContent.AlbumsPic();
                    sDbAlbumsPic.gcid = task.getGcid();
                    // lastTime is stored in seconds, while displayTime is today's date as
                    // yyyy-MM-dd. That is the column generateHeaderList groups by, so the new row
                    // joins today's header.
                    sDbAlbumsPic.lastTime = System.currentTimeMillis() / 1000;
                    sDbAlbumsPic.path = com.nornevik.wp.util.Common.getFileFullPath(
                            AutoBackupSettingInfo.getInstances().getAutoUploadDir(), task.getFileName());
                    sDbAlbumsPic.picSize = task.getFileSize();
                    String sDisplayTime = Common.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
                    sDbAlbumsPic.displayTime = sDisplayTime;
                    sDbAlbumsPic.djangoId = task.getDjangoId();
                    sopt.add(ContentProviderOperation.newInsert(NornevikContent.AlbumsPic.CONTENT_URI)
                            .withValues(sDbAlbumsPic.toContentValuesByPhotoStream()).build());
                    commit(sopt);
                    // The DB reload is posted through the coalescing helper, so a burst of
                    // finished uploads usually leads to few reloads.
                    mHandler.sendDataChange();
                }
            }
        }

        @Override
        public void aotuUploadTaskDone(AutoUploadEntity task) {
            mHandler.refreshBackupStatus();
        }
    }

    /**
     * Applies the batch to the app's provider authority. The list is cleared only on success, and
     * any failure is logged and not rethrown.
     */
    private void commit(ArrayList<ContentProviderOperation> ops) {
        try {
            NorneVikApp.getInstance().getApplicationContext().getContentResolver()
                    .applyBatch("com.samsung.multidevicecloud.provider", ops);
            ops.clear();
        } catch (Exception e) {
            Log.error(TAG, "commitExistUnUpload", e);
        }
    }

    public int getUnUploadedPic() {
        return unUploadedPic;
    }

    /**
     * Every preference helper appends the current uid to the key; with no user info, the bare key
     * is used. Saves use commit, which writes synchronously.
     */
    private void saveSharedPref(String key, boolean value) {
        String uid = "";
        if (mUserInfoPref != null && mUserInfoPref.getUserInfo() != null) {
            uid = mUserInfoPref.getUserInfo().getUid();
        }
        mEditor.putBoolean(key + uid, value);
        mEditor.commit();
    }

    private void saveLastTimeSharedPref(String key, long value) {
        String uid = "";
        if (mUserInfoPref != null && mUserInfoPref.getUserInfo() != null) {
            uid = mUserInfoPref.getUserInfo().getUid();
        }
        mEditor.putLong(key + uid, value);
        mEditor.commit();
    }

    private long getLastTimeSharedPref(String key) {
        String uid = "";
        if (mUserInfoPref != null && mUserInfoPref.getUserInfo() != null) {
            uid = mUserInfoPref.getUserInfo().getUid();
        }
        return mSharedPre.getLong(key + uid, 0);
    }

    private boolean getSharedPref(String key) {
        String uid = "";
        if (mUserInfoPref != null && mUserInfoPref.getUserInfo() != null) {
            uid = mUserInfoPref.getUserInfo().getUid();
        }
        // Defaults to true when the flag was never stored for this user.
        return mSharedPre.getBoolean(key + uid, true);
    }

    private void saveTotalCountSharedPref(String key, long value) {
        String uid = "";
        if (mUserInfoPref != null && mUserInfoPref.getUserInfo() != null) {
            uid = mUserInfoPref.getUserInfo().getUid();
        }
        mEditor.putLong(key + uid, value);
        mEditor.commit();
    }

    private long getTotalCountSharedPref(String key) {
        String uid = "";
        if (mUserInfoPref != null && mUserInfoPref.getUserInfo() != null) {
            uid = mUserInfoPref.getUserInfo().getUid();
        }
        // Defaults to 0, which matches a fresh fragment state where no total is known yet.
        return mSharedPre.getLong(key + uid, 0);
    }
}
