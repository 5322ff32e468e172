/*
 * Shows the user's favourite files as a list backed by the Favorites content provider and lets the
 * user open, preview, share, jump to or remove them. onCreate builds the adapter and listeners and
 * registers a broadcast receiver and a FavoritesManager listener. onActivityCreated wires the
 * views and registers a content observer. bindData then runs LoadDataTask, whose onPostExecute
 * swaps the cursor and decides between the list and the empty view. FavoritesManager callbacks,
 * broadcasts and the observer only set flags (mDowloadFavorites, needRefresh, mActionRefresh,
 * mAutoUploadRefresh, favoritesChange) or post messages through mMainHandler; onResume,
 * handleMessage and the adapter act on them later. Edit mode is an ActionMode driven by
 * FavoriteEditModeCallBack, and batch deletion runs in DeleteFavoriteFilesTask.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.contentobserver.FavoritesObserver;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.downloadtask.favorites.FavoritesManagerListener;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikContent.Favorites;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.ImagePreview;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.MainBaseActivity;
import com.nornevik.wp.activity.adapter.FavoritesListAdapter;
import com.nornevik.wp.activity.adapter.FavoritesListAdapter.FavoritesInfo;
import com.nornevik.wp.activity.adapter.SelectNornevikFileListAdapter;
import com.nornevik.wp.activity.fragment.dialog.ConfirmDialog;
import com.nornevik.wp.activity.fragment.dialog.ShareDialogFragment;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.cache.LruBitmapCache;
import com.nornevik.wp.service.NornevikBindService;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.util.FileType;
import com.nornevik.wp.util.OpenFileUtil;
import com.nornevik.wp.view.NornevikListMenu;
import com.samsung.multidevicecloud.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class FavoritesMain extends FragmentBase implements MainActivity.IKeyPressListener,
        PullToRefreshAttacher.OnRefreshListener,
        NornevikListMenu.OnContextMenuClickListener, NornevikListMenu.OnDismissListener,
        ConfirmDialog.Callback, PopupMenu.OnMenuItemClickListener,
        ShareDialogFragment.Callback, AdapterView.OnItemClickListener, MainActivity.OnActionBarChange,
        MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener {

    /**
     * Bundle key for mIsEditMode. When it comes back true, onActivityCreated reopens the edit
     * action mode straight after restoring.
     */
    static final String SAVE_KEY_FAVORITE_EDITMODE = "favoriteeditmode";

    /**
     * Action tag given to ConfirmDialog, and also the dialog's fragment tag. onConfirmDialogOk
     * starts a manual refresh only when the returned action equals this string.
     */
    private static final String DIALOG_ACTION_REFRESHFAVORITE = "dialog_refreshfavorite";

    private static final String DIALOG_ACTION_FILELINKSHARE_PROTOCAL = "dialog_linkshare_protocal";

    /**
     * Request code matched in onActivityResult. A non-cancelled result with this code has its
     * "path" extra inserted as favorites.
     */
    private static final int REQUESTCODE_SELECT_FAVORITE_FILE = 1;

    /**
     * Bundle key for the ListView scroll state kept in mSavedListState.
     */
    private static final String SAVE_KEY_FAVORITE_LISTVIEW_STATE = "favoritelistviewState";

    /**
     * Receiving this broadcast only sets mActionRefresh. The reload happens in the next onResume,
     * with the spinner.
     */
    public static String ACTION_REFRESH = "com.samsung.action_refresh";

    /**
     * Receiving this broadcast only sets mAutoUploadRefresh, which makes the next onResume start a
     * non-manual favorites version check.
     */
    public static String AUTOUPLOAD_ACTION_REFRESH = "com.samsung.autoupload_action_refresh";

    /**
     * Message codes handled in handleMessage. Both senders remove any pending copy first, so a
     * burst of requests collapses into one message.
     */
    private static final int HANDLER_ENABLED_REFRESH = 20001;

    private static final int HANDLER_MANUAL_REFRESH = 20002;

    /**
     * Registered on the Favorites URI in onActivityCreated and unregistered in onDestroy. Its
     * onChange chooses between reloading and only recounting.
     */
    private FavoritesDbObserver mFavoritesDbObserver;

    private FavoritesListener mFavoritesListener;

    private ListAdapterCallBack mListAdapterCallBack;

    /**
     * Stays true until the first LoadDataTask returns a cursor, so every onResume before then
     * reloads with the spinner.
     */
    private boolean mIsLoadList = true;

    /**
     * Sort column and direction are passed unchanged to ImagePreview. Nothing in this class
     * reassigns them, while the list query itself uses "_id desc".
     */
    private String mSortColumnName = "_id";

    private boolean mSortIsAsc = true;

    /**
     * Row position of the last overflow-menu action, passed to the share dialog so
     * onShareDialogClick can look the row up again.
     */
    private int mSelectedFileIndex;

    private boolean mActionRefresh;

    /**
     * Non-null exactly while the edit action mode is active. onCreateActionMode sets it,
     * onDestroyActionMode clears it, and isInSelectionMode reads it.
     */
    private ActionMode mActionMode;

    private FavoriteEditModeCallBack mFavoriteEditModeCallBack;

    private MainActivity mMainActivity;

    /**
     * Captured in onPause and carried through onSaveInstanceState. The next LoadDataTask applies
     * it once and then clears it.
     */
    private Parcelable mSavedListState;

    private View mActionbarView;

    private TextView mActionbarTitle;

    private com.nornevik.wp.view.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;

    /**
     * Tracks whether the list or the spinner is showing, so setListShown touches the views only on
     * a change. Starts false.
     */
    private boolean mListShown;

    private ProgressBar mProgressContainer;

    private LoadDataTask mLoadDataTask;

    private ListView mFavoritesList;

    private FavoritesListAdapter mListAdapter;

    private TextView mActionbarSubTitle;

    /**
     * Set by the observer when data changes while the fragment is not resumed. onResume consumes
     * it with a recount and a quiet reload.
     */
    private boolean favoritesChange;

    private boolean mAutoUploadRefresh;

    /**
     * True while a LoadDataTask is pending. During that time, progress callbacks and
     * enabledRefreshBut update adapter state but skip notifying it.
     */
    private boolean mLoading = true;

    /**
     * True while FavoritesManager reports a version check or download in progress.
     * enabledRefreshBut hands the value to the adapter.
     */
    private boolean mDowloadFavorites;

    private boolean mAnimationStart = true;

    private boolean mAnimationEnd = true;

    /**
     * False while a favorites download runs. During that time a pull gesture is ended at once in
     * onRefreshStarted; downloadTaskDone sets it back.
     */
    private boolean needRefresh = true;

    private boolean mIsEditMode = false;

    private ImageView mmEdit;

    private LoadsubTitleFavoritesCount mLoadsubTitleFavoritesCount;

    private DeleteFavoriteFilesTask mDeleteFavoriteTask;

    private ImageView mmRefresh;

    /**
     * Set only when the refresh icon starts a refresh directly. startCheckFavoritesFileVersion
     * then shows the pull spinner, and endCheckFavoritesFileVersion clears the flag.
     */
    private boolean isMannulRefresh;

    private FavoritesInfo shareFileInfo;

    private View mEmpty_view;

    private FavoritesInfo sFavoriteInfo;

    /**
     * Hold the row and target activity chosen in the last share dialog click before sendshareImage
     * builds the intent.
     */
    private ResolveInfo resolveInfo;

    private FavoritesInfo shareFile;

    /**
     * Shows or hides the edit and refresh icons together. Does nothing until initActionBar has
     * created both views.
     */
    private void showActionBarMenu(boolean isShowMenu) {
        if (isShowMenu) {
            if (mmEdit != null && mmRefresh != null) {
                mmEdit.setVisibility(View.VISIBLE);
                mmRefresh.setVisibility(View.VISIBLE);
            }
        } else {
            if (mmEdit != null && mmRefresh != null) {
                mmEdit.setVisibility(View.GONE);
                mmRefresh.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a non-manual version check if the service is bound yet. The receiver and
     * FavoritesManager listener registered here are released in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be MainActivity; any other activity throws
        // ClassCastException here.
        mMainActivity = (MainActivity) getActivity();

        if (NornevikServiceManager.getInstance().getNornevikService() != null) {
            // 检查收藏夹文件版本号
            NornevikServiceManager.getInstance().getNornevikService().startFavoritesDownload(false);
        }

        mListAdapterCallBack = new ListAdapterCallBack();
        mListAdapter = new FavoritesListAdapter(getActivity(), mListAdapterCallBack);

        mFavoritesListener = new FavoritesListener();
        // Built with mMainHandler, so onChange is delivered through that handler rather than on
        // the binder thread.
        mFavoritesDbObserver = new FavoritesDbObserver(mMainHandler);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_REFRESH);
        intentFilter.addAction(AUTOUPLOAD_ACTION_REFRESH);
        getActivity().registerReceiver(mReceiver, intentFilter);

        FavoritesManager.getInstance().addListener(mFavoritesListener);
    }

    /**
     * Inflates the custom action bar without a parent using the application context. Called lazily
     * by whichever of onResume or getActionBarView runs first.
     */
    private void initActionBar() {
        mActionbarView = LayoutInflater.from(NorneVikApp.getInstance()).inflate(
                R.layout.kb_favorites_actionbar, null);
        mActionbarTitle = UiUtilities.getView(mActionbarView, R.id.tv_actionbar_title_text);
        mActionbarSubTitle = UiUtilities.getView(mActionbarView, R.id.tv_actionbar_subtitle_text);
        mActionbarTitle.setVisibility(View.VISIBLE);

        mmEdit = UiUtilities.getView(mActionbarView, R.id.iv_edit);
        mmEdit.setOnClickListener(this);
        mmEdit.setOnLongClickListener(this);

        mmRefresh = UiUtilities.getView(mActionbarView, R.id.iv_refresh);
        mmRefresh.setOnClickListener(this);
        mmRefresh.setOnLongClickListener(this);

        mActionbarTitle.setText(NorneVikApp.getInstance().getResources()
                .getString(R.string.tab_favourite));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.favoritesmain, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The list is re-added to the shared pull-to-refresh attacher on each resume because onPause
     * removes it.
     */
    @Override
    public void onResume() {
        super.onResume();

        mPullToRefreshAttacher.addRefreshableView(mFavoritesList, this);

        // First show, or an ACTION_REFRESH broadcast received while away, triggers a full reload
        // behind the spinner.
        if (mIsLoadList || mActionRefresh) {
            bindData(true);
        }

        if (mActionbarView == null) {
            initActionBar();
        }

        // mAutoUploadRefresh is not cleared here. It is reset only when a LoadDataTask finishes,
        // so the check repeats on every resume until a load completes.
        if (mAutoUploadRefresh) {
            // 检查收藏夹文件版本号
            if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                NornevikServiceManager.getInstance().getNornevikService().startFavoritesDownload(false);
            }
        }

        // Applies a change the observer saw while paused: the subtitle count is reloaded and the
        // list is rebound without the spinner.
        if (favoritesChange) {
            favoritesChange = false;
            refreshSubTitleFavoritesCount();
            bindData();
        }

        // Empty state is chosen here only when nothing is being reloaded. If a load was started
        // above, onPostExecute makes the final choice of menu, pull and empty view.
        if (mListAdapter.getCount() == 0 && mActionRefresh == false && mIsLoadList == false) {
            showActionBarMenu(false);
            mPullToRefreshAttacher.setEnabled(false);
            mEmpty_view.setVisibility(View.VISIBLE);
        } else {
            showActionBarMenu(true);
            mPullToRefreshAttacher.setEnabled(true);
        }
    }

    /**
     * The pull-to-refresh attacher is shared with MainActivity, so this fragment only adds and
     * removes its own list view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFavoritesList = UiUtilities.getView(getView(), R.id.lv_favoritelist);
        mFavoritesList.setDivider(null);
        mFavoritesList.setOnItemClickListener(this);
        mFavoritesList.setAdapter(mListAdapter);
        mFavoritesList.setOnCreateContextMenuListener(this);
        mPullToRefreshAttacher = mMainActivity.getPullToRefresh();
        mPullToRefreshAttacher.addRefreshableView(mFavoritesList, this);
        mProgressContainer = UiUtilities.getView(getView(), R.id.kb_progress);

        mEmpty_view = UiUtilities.getView(getView(), R.id.empty_view);

        UiUtilities.setVisibilitySafe(getView(), R.id.empty_tips, View.VISIBLE);
        UiUtilities.setVisibilitySafe(getView(), R.id.empty_hint, View.VISIBLE);
        UiUtilities.setVisibilitySafe(getView(), R.id.favorite_empty_icon, View.VISIBLE);

        String tips = getResources().getString(R.string.kb_favors_file_empty);
        Spannable span = new SpannableString(tips);
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(
                R.color.kb_color_favorites_empty_tips));
        // Colours the characters at indexes 2 to 4 of the tip (end exclusive). setSpan throws
        // IndexOutOfBoundsException if the translated string is shorter than five characters.
        span.setSpan(fcs, 2, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        TextView empty_hint = UiUtilities.getView(getView(), R.id.empty_hint);
        empty_hint.setText(span);

        ImageView sIvEmpty = UiUtilities.getView(getView(), R.id.favorite_empty_icon);

        // The empty-state bitmap is cached under a fixed key. On a miss it is decoded with the
        // size argument 264, then stored and shown.
        Bitmap sEmptyView = LruBitmapCache.getInstance().get("kb_favorite_empty", 0, 0);
        if (sEmptyView == null) {
            sEmptyView = Common.decodeResources(this.getResources(),
                    R.drawable.kb_ic_folder_empty_favorites,
                    264);
        }
        if (sEmptyView != null) {
            LruBitmapCache.getInstance().put("kb_favorite_empty", sEmptyView);
            sIvEmpty.setImageBitmap(sEmptyView);
        }

        // A download status of 1 or 2 marks favorites as downloading before the first load, so
        // enabledRefreshBut passes that to the adapter once rows arrive.
        int status = FavoritesManager.getInstance().getDownloadStatus();
        if (status == 1 || status == 2) {
            mDowloadFavorites = true;
        }

        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        // A restored edit mode reopens the action mode immediately, before any data is loaded.
        if (mIsEditMode) {
            updateSelectionModeView();
        }
        // Registered with the application context and a descendant flag of true, so changes to any
        // URI under Favorites trigger onChange.
        getNornevikAppContext().getContentResolver().registerContentObserver(
                NornevikContent.Favorites.CONTENT_URI, true, mFavoritesDbObserver);
    }

    /**
     * Restores edit mode and scroll state; the adapter restores its own selection from the same
     * bundle.
     */
    private void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mIsEditMode = savedInstanceState.getBoolean(SAVE_KEY_FAVORITE_EDITMODE);
            if (savedInstanceState.containsKey(SAVE_KEY_FAVORITE_LISTVIEW_STATE)) {
                mSavedListState = savedInstanceState.getParcelable(SAVE_KEY_FAVORITE_LISTVIEW_STATE);
            }
            if (mListAdapter != null) {
                mListAdapter.onRestoreInstanceState(savedInstanceState);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // using in rotation.
        outState.putBoolean(SAVE_KEY_FAVORITE_EDITMODE, mIsEditMode);
        // Only written when a scroll snapshot exists, which requires an onPause or a restore since
        // the last load.
        if (mSavedListState != null) {
            outState.putParcelable(SAVE_KEY_FAVORITE_LISTVIEW_STATE, mSavedListState);
        }
        if (mListAdapter != null) {
            mListAdapter.onSaveInstanceState(outState);
        }
    }

    /**
     * Cancels any open-file download and snapshots the scroll position, which the next
     * LoadDataTask reapplies.
     */
    @Override
    public void onPause() {
        mPullToRefreshAttacher.removeRefreshableView(mFavoritesList);
        OpenFileUtil.getInstance().cancelDownload(true, true);

        if (mFavoritesList != null) {
            mSavedListState = mFavoritesList.onSaveInstanceState();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        OpenFileUtil.getInstance().onDestory();
    }

    /**
     * Detaches the adapter's cursor and undoes every registration from onCreate and
     * onActivityCreated while getActivity is still available.
     */
    @Override
    public void onDestroy() {
        mListAdapter.changeCursor(null);
        FavoritesManager.getInstance().removeListener(mFavoritesListener);
        getNornevikAppContext().getContentResolver().unregisterContentObserver(mFavoritesDbObserver);
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Cancels any running load first, so only the newest cursor reaches the adapter. With
     * animationStart true the list is hidden behind the spinner; with false the current rows stay
     * visible during the reload.
     */
    private void bindData(boolean animationStart) {
        AndroidUtils.cancelTaskInterrupt(mLoadDataTask);
        mLoadDataTask = null;

        mAnimationStart = animationStart;
        // Hidden during the load; onPostExecute shows it again only when the cursor has zero rows.
        mEmpty_view.setVisibility(View.GONE);
        if (mAnimationStart) {
            mAnimationEnd = true;
            setListShown(false, mAnimationStart);
        } else {
            mAnimationEnd = false;
        }
        mLoading = true;
        mLoadDataTask = new LoadDataTask();
        // The two null parameters are ignored by doInBackground.
        AndroidUtils.executeAsyncTask(mLoadDataTask, new String[] {
                null, null
        });
    }

    private void bindData() {
        bindData(false);
    }

    /**
     * Because mListShown starts false, the first bindData(true) changes nothing here. The layout's
     * initial visibility stays until onPostExecute calls setListShown(true).
     */
    private void setListShown(boolean shown, boolean animate) {
        if (mProgressContainer == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }

        if (mListShown != shown) {
            mListShown = shown;
            if (shown) {
                mProgressContainer.setVisibility(View.GONE);
                mFavoritesList.setVisibility(View.VISIBLE);
            } else {
                mProgressContainer.setVisibility(View.VISIBLE);
                mProgressContainer.setIndeterminate(true);
                mFavoritesList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancels the load and any delete in progress. A cancelled delete still dismisses its progress
     * dialog and closes the action mode in onCancelled.
     */
    @Override
    public void onStop() {
        super.onStop();
        AndroidUtils.cancelTaskInterrupt(mLoadDataTask);
        mLoadDataTask = null;
        if (mDeleteFavoriteTask != null) {
            AndroidUtils.cancelTaskInterrupt(mDeleteFavoriteTask);
            mDeleteFavoriteTask = null;
        }
    }

    /**
     * Connection changes are routed through the handler so the adapter refresh runs in
     * handleMessage.
     */
    @Override
    public void connectionStateChanged(int state) {
        super.connectionStateChanged(state);

        sendEnabledRefreshBut();
    }

    /**
     * Pushes mDowloadFavorites into the adapter only when it has rows. The redraw is skipped while
     * loading because onPostExecute calls this again after clearing mLoading.
     */
    private void enabledRefreshBut() {
        if (mListAdapter != null && mListAdapter.getCount() > 0) {
            mListAdapter.setFavoritesDownloads(mDowloadFavorites);
            if (!mLoading) {
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Toast placed at the top right, offset down by the action bar height and left by half the
     * icon width for edit or one and a half for refresh. With a 96 px icon that is 48 or 144 px.
     * Returning true consumes the press so no click follows.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.iv_edit:

                int h1 = getActivity().getActionBar().getHeight();
                Toast toastEdit = Toast.makeText(getActivity(), R.string.operation_edit_mode,
                        Toast.LENGTH_SHORT);
                toastEdit.setGravity(Gravity.TOP | Gravity.RIGHT, (int) (view.getWidth() * 0.5), h1);
                toastEdit.show();
                break;

            case R.id.iv_refresh:
                int h2 = getActivity().getActionBar().getHeight();
                Toast toastRefresh = Toast.makeText(getActivity(), R.string.operation_refresh,
                        Toast.LENGTH_SHORT);
                toastRefresh
                        .setGravity(Gravity.TOP | Gravity.RIGHT, (int) (view.getWidth() * 1.5), h2);
                toastRefresh.show();
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Returning false leaves every key to the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * In edit mode a tap toggles selection and refreshes the menu and title. Otherwise only rows
     * whose status equals 5 react: images open the preview, and other files open from
     * root/userDir/filePath, e.g. userDir "u1" and filePath "docs/a.pdf" give PATH_DIR_ROOT +
     * "/u1/docs/a.pdf".
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
        if (mIsEditMode) {
            mListAdapter.onItemClickInEditMode(v, position);
            mFavoriteEditModeCallBack.refreshMenu();
            updateSelectionModeView();
        } else {
            sFavoriteInfo = mListAdapter.getFavoriteItem(position);
            if (sFavoriteInfo.status == 5) {
                if (FileType.getFileType(sFavoriteInfo.fileName).equals("image")) {
                    previewImage(sFavoriteInfo);
                } else {
                    // The node id is recorded on MainActivity and the download parameters are set
                    // before OpenFileUtil opens the file.
                    mMainActivity.setNodeId(sFavoriteInfo.nodeId);
                    OpenFileUtil.getInstance().setDownloadParameter((MainBaseActivity) getActivity());
                    UserInfo sUserInfo = AppInitializer.getInstance().getUserInfoPreference()
                            .getUserInfo();
                    String path = Const.PATH_DIR_ROOT + "/" + sUserInfo.getUserDir() + "/"
                            + sFavoriteInfo.filePath;
                    OpenFileUtil.getInstance().openFileImmediate(path);
                }
            }
        }
    }

    /**
     * A long press builds no menu entries. It enters edit mode, or refreshes it if already active,
     * provided the list has rows.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (mListAdapter.getCount() > 0) {
            updateSelectionModeView();
            mFavoriteEditModeCallBack.refreshMenu();
        }

    }

    /**
     * The anchor's tag is the row position set by ListAdapterCallBack.onViewClick, so the row is
     * looked up by position, not by view.
     */
    @Override
    public void onContextMenuItemClick(MenuItem menuItem, View anchor) {
        int position = (Integer) anchor.getTag();
        mSelectedFileIndex = position;
        FavoritesInfo sFavoritesInfo = mListAdapter.getFavoriteItem(position);

        switch (menuItem.getItemId()) {
            case R.id.contextmenu_favoritelist_cancel:
                // Also notifies NornevikList through its refresh broadcast, then reloads this list
                // with the spinner.
                FavoritesManager.getInstance().deleteFavoritesFile(sFavoritesInfo.nodeId);
                getActivity().sendBroadcast(new Intent(NornevikList.ACTION_REFRESH));
                bindData(true);
                break;
            case R.id.contextmenu_favoritelist_jump_dir:
                Statistices.getInstance().nornevikUIActions("E2004", "P200", "V2037");
                jumpToNornevikList(sFavoritesInfo);
                break;
            case R.id.contextmenu_favoritelist_share:
                showShareDialog(sFavoritesInfo, mSelectedFileIndex);
                break;
            default:
                break;
        }
    }

    private void previewImage(FavoritesInfo fileInfo) {
        ImagePreview.actionImagePreview(getNornevikAppContext(), fileInfo.nodeId,
                fileInfo.filePath, mSortColumnName,
                mSortIsAsc, ImagePreview.PictureSource.FavoriteMain);
    }

    @Override
    public void onNornevikListMenuDismiss(View anchor) {
        ((ImageView) anchor).setImageResource(R.drawable.kb_ic_operation);
    }

    /**
     * Cancelled results are ignored. For the file picker, the selected files arrive as a
     * parcelable list under "path" and go straight to the service's insertFavorites.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case REQUESTCODE_SELECT_FAVORITE_FILE:
                    ArrayList<SelectNornevikFileListAdapter.FileInfo> selectedFiles = data
                            .getParcelableArrayListExtra("path");
                    NornevikBindService.getInstance()
                            .getNornevikService().insertFavorites(selectedFiles);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the title, tag, position and file type go into the dialog; onShareDialogClick uses the
     * position to fetch the row again.
     */
    private void showShareDialog(FavoritesInfo favoritesInfo, int selectedFileIndex) {
        shareFileInfo = favoritesInfo;
        ShareDialogFragment sFragment = ShareDialogFragment.newInstance(getActivity()
                .getResources()
                .getString(R.string.operation_share_file, favoritesInfo.fileName), getTag(),
                selectedFileIndex, FileType.getFileType(favoritesInfo.fileName));

        sFragment.show(getActivity().getSupportFragmentManager(), "shareDialog");
    }

    /**
     * Hides the edit and refresh icons before MainActivity switches to the file list at the
     * favourite's parent path.
     */
    private void jumpToNornevikList(FavoritesInfo fileInfo) {
        showActionBarMenu(false);
        mMainActivity.fromFavoritesJumpToNornevikList(fileInfo.parentPath);
    }

    /**
     * Posting through mMainHandler puts the spinner change in handleMessage, whatever thread the
     * FavoritesManager callback runs on.
     */
    public void sendManualRefresh() {
        mMainHandler.removeMessages(HANDLER_MANUAL_REFRESH);
        mMainHandler.sendEmptyMessage(HANDLER_MANUAL_REFRESH);
    }

    public void sendEnabledRefreshBut() {
        mMainHandler.removeMessages(HANDLER_ENABLED_REFRESH);
        mMainHandler.sendEmptyMessage(HANDLER_ENABLED_REFRESH);
    }

    /**
     * The base class handles messages first. Unknown codes fall through and return false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (!super.handleMessage(msg)) {
            switch (msg.what) {
                case HANDLER_ENABLED_REFRESH:
                    enabledRefreshBut();
                    return true;

                case HANDLER_MANUAL_REFRESH:
                    mPullToRefreshAttacher.setRefreshing(true);
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onConfirmDialogOk(String action) {
        if (action != null) {
            if (action.equals(DIALOG_ACTION_REFRESHFAVORITE)) {
                manualRefreshFavorites();
            }
        }
    }

    /**
     * Cancelling the mobile-network prompt ends the pull spinner that opened it.
     */
    @Override
    public void onConfirmDialogCancel(String action) {
        mPullToRefreshAttacher.setRefreshComplete();
    }

    /**
     * Posted to the handler and skipped unless the fragment is resumed and the attacher exists.
     */
    private void completeRefreshList() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isResumed() && mPullToRefreshAttacher != null) {
                    mPullToRefreshAttacher.setRefreshComplete();
                }
            }
        });
    }

    public boolean isInSelectionMode() {
        return mActionMode != null;
    }

    /**
     * If edit mode is active, invalidate triggers onPrepareActionMode, which rewrites the title.
     * Otherwise startActionMode calls onCreateActionMode before returning, so mActionMode is
     * already set when it is handed to MainActivity.
     */
    private void updateSelectionModeView() {
        if (isInSelectionMode()) {
            mActionMode.invalidate();
        } else {
            mIsEditMode = true;
            mListAdapter.setEditMode(true);
            mFavoriteEditModeCallBack = new FavoriteEditModeCallBack();
            getActivity().startActionMode(mFavoriteEditModeCallBack);
            mMainActivity.setFavoriteActionMode(mActionMode);
        }
    }

    /**
     * Clears selection and edit mode in the adapter, then finishes the action mode if one is still
     * open.
     */
    private void onDeselectAll() {
        mIsEditMode = false;
        mListAdapter.clearSelect();
        mListAdapter.setEditMode(false);
        if (isInSelectionMode()) {
            finishSelectionMode();
        }
    }

    /**
     * mClosedByUser is set so that onDestroyActionMode runs onDeselectAll and clears the adapter's
     * selection.
     */
    private void finishSelectionMode() {
        if (isInSelectionMode()) {
            mFavoriteEditModeCallBack.mClosedByUser = true;
            mActionMode.finish();
        }
    }

    /**
     * A pull during a running download ends at once, as does a pull without connection. Network
     * state 1 refreshes directly, and states 2 and 3 ask for confirmation first.
     */
    @Override
    public void onRefreshStarted(View view) {
        if (needRefresh == false) {
            mPullToRefreshAttacher.setRefreshComplete();
        } else {
            if (mIsConnection) {
                switch (checkNetWorkState()) {
                    case 1: {
                        manualRefreshFavorites();
                        break;
                    }

                    case 2:
                    case 3:
                        showTipsDialog();
                        break;
                }
            } else {
                mPullToRefreshAttacher.setRefreshComplete();
            }
        }
    }

    /**
     * Passes true, unlike the non-manual checks in onCreate and onResume. Does nothing if the
     * service is not yet available.
     */
    private void manualRefreshFavorites() {
        // 检查收藏夹文件版本号
        if (NornevikServiceManager.getInstance().getNornevikService() != null) {
            NornevikServiceManager.getInstance().getNornevikService().startFavoritesDownload(true);
        }
    }

    /**
     * The edit icon enters edit mode only when rows exist. The refresh icon follows the same
     * network switch as a pull, but only the direct path sets isMannulRefresh to show the pull
     * spinner.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_edit:
                if (mListAdapter.getCount() > 0) {
                    updateSelectionModeView();
                }
                break;

            case R.id.iv_refresh:
                switch (checkNetWorkState()) {
                    case 1: {
                        isMannulRefresh = true;
                        manualRefreshFavorites();
                        break;
                    }
                    case 2:
                    case 3:
                        showTipsDialog();
                        break;
                }
                break;
        }
    }

    private int checkNetWorkState() {
        int networkStatus = AppInitializer.getInstance().getNetworkStatus()
                .getNetWorkState();

        return networkStatus;
    }

    /**
     * The receiver only records which broadcast arrived; onResume and LoadDataTask act on and
     * reset the flags.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(ACTION_REFRESH)) {
                mActionRefresh = true;
            } else if (action.equals(AUTOUPLOAD_ACTION_REFRESH)) {
                mAutoUploadRefresh = true;
            }
        }
    };

    /**
     * which indexes the filtered activity list the dialog was shown with. The row is fetched again
     * by the position stored when the dialog opened.
     */
    @Override
    public void onShareDialogClick(DialogInterface dialog, int which, int selectedFileIndex,
            List<ResolveInfo> afterFilter) {
        FavoritesInfo fileinfo = mListAdapter.getFavoriteItem(selectedFileIndex);
        shareFile = fileinfo;
        resolveInfo = afterFilter.get(which);
        sendshareImage(shareFile, resolveInfo);
    }

    /**
     * Action mode for multi-select deletion. It disables pull-to-refresh while open and uses a
     * custom view showing the selection count.
     */
    class FavoriteEditModeCallBack implements ActionMode.Callback {
        /**
         * When true at destroy time, onDestroyActionMode clears the selection. finishSelectionMode
         * sets it before finishing.
         */
        boolean mClosedByUser = true;

        MenuItem menu_favorite;

        private OptionsClickListener clickListener;

        TextView mTvSelectCount;

        TextView mTvUnSelectCount;

        Button btnCancelFavorite;

        /**
         * Stops any running pull and disables pulling until onDestroyActionMode re-enables it.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (mFavoritesList != null) {
                mPullToRefreshAttacher.setRefreshComplete();
                mPullToRefreshAttacher.setEnabled(false);
            }

            MenuInflater inflater = new MenuInflater(getActivity());
            inflater.inflate(R.menu.favoritelist_menu_favorite_edit, menu);

            // The delete item is enabled only while at least one row is selected; refreshMenu
            // keeps it in step.
            menu_favorite = menu.findItem(R.id.menu_favoritelist_cancel);
            mode.setCustomView(getActionBarCustomView());
            mActionMode = mode;
            refreshMenu();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            refreshTitle();
            return true;
        }

        /**
         * Sends NornevikList its refresh broadcast, then deletes in the background if anything is
         * selected. The task closes the action mode when it finishes or is cancelled.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_favoritelist_cancel) {
                getActivity().sendBroadcast(new Intent(NornevikList.ACTION_REFRESH));
                if (mListAdapter != null && mListAdapter.getSelectedCount() > 0) {
                    mDeleteFavoriteTask = new DeleteFavoriteFilesTask();
                    AndroidUtils.executeAsyncTask(mDeleteFavoriteTask, new Integer[] {
                            null, null
                    });
                }
            }
            return true;
        }

        /**
         * Clears mActionMode before passing it on, so MainActivity receives null once the mode
         * ends.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            mPullToRefreshAttacher.setEnabled(true);
            mMainActivity.setFavoriteActionMode(mActionMode);
            if (mClosedByUser) {
                onDeselectAll();
            }
        }

        private void refreshMenu() {
            if (mListAdapter.getSelectedCount() > 0) {
                menu_favorite.setEnabled(true);
            } else {
                menu_favorite.setEnabled(false);
            }
        }

        /**
         * Does nothing before getActionBarCustomView has built the views. With 0 selected it shows
         * the default title; with 3 selected it formats title_selectedcount with 3.
         */
        private void refreshTitle() {
            if (mTvSelectCount != null) {
                if (mListAdapter.getSelectedCount() == 0) {
                    mTvSelectCount.setVisibility(View.GONE);
                    mTvUnSelectCount.setVisibility(View.VISIBLE);
                    String sTitleFormat = getStringRecource(R.string.title_selected_default_title);
                    mTvUnSelectCount.setText(String.format(sTitleFormat));
                } else {
                    mTvSelectCount.setVisibility(View.VISIBLE);
                    mTvUnSelectCount.setVisibility(View.GONE);
                    String sTitleFormat = getStringRecource(R.string.title_selectedcount);
                    mTvSelectCount.setText(String.format(sTitleFormat, mListAdapter
                            .getSelectedCount()));
                }
            }
        }

        /**
         * Inflated afresh for each action mode. Only the selected-count title is clickable and
         * opens the select-all popup.
         */
        private View getActionBarCustomView() {
            RelativeLayout sRelativeLayout = (RelativeLayout) LayoutInflater
                    .from(getActivity())
                    .inflate(R.layout.kb_kanboxlist_custom_actionbar_edit, null);

            clickListener = new OptionsClickListener();
            mTvSelectCount = UiUtilities.getView(sRelativeLayout, R.id.tv_title_selectedcount);
            mTvSelectCount.setOnClickListener(clickListener);

            mTvUnSelectCount = UiUtilities.getView(sRelativeLayout, R.id.tv_title_unselected);

            refreshTitle();

            return sRelativeLayout;
        }

        class OptionsClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_title_selectedcount:
                        showSelectedOptionPopupMenu(v);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void sendshareImage(FavoritesInfo shareFile, ResolveInfo resolveInfo) {

        ActivityInfo activityInfo = resolveInfo.activityInfo;
        ComponentName componet = new ComponentName(activityInfo.applicationInfo.packageName,
                activityInfo.name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(componet);
        String path = Common.getFileIconUri(shareFile.filePath, shareFile.gcid,
                shareFile.type);
        File file = new File(path);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        startActivity(intent);
    }

    private void showSelectedOptionPopupMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView);
        popupMenu.setOnMenuItemClickListener(this);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.kanboxlist_menu_selected_file, popupMenu.getMenu());
        popupMenu.show();
    }

    /**
     * Select all and unselect all redraw the list and invalidate the action mode, which updates
     * title and menu. Other items return false so they are not treated as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean isDealed = true;
        switch (item.getItemId()) {
            case R.id.menu_kanboxlist_select_all:
                if (mListAdapter.getCount() > 0) {
                    mListAdapter.selectAll();
                    mListAdapter.notifyDataSetChanged();
                    updateSelectionModeView();
                    mFavoriteEditModeCallBack.refreshMenu();
                }
                break;
            case R.id.menu_kanboxlist_unselect_all:
                if (mListAdapter.getCount() > 0) {
                    mListAdapter.clearSelect();
                    mListAdapter.notifyDataSetChanged();
                    updateSelectionModeView();
                    mFavoriteEditModeCallBack.refreshMenu();
                }
                break;
            default:
                isDealed = false;
                break;
        }

        return isDealed;
    }

    /**
     * OK leads to onConfirmDialogOk and a manual refresh; cancel leads to onConfirmDialogCancel,
     * which ends the pull spinner.
     */
    private void showTipsDialog() {
        String tips_content = getString(R.string.favorite_3g_dialog_tips_content);
        ConfirmDialog sDialog = ConfirmDialog
                .newInstanceByConfirm(tips_content,
                        R.string.favorite_3g_dialog_tips_title,
                        R.string.favorite_3g_dialog_tips_ok_btn,
                        R.string.favorite_3g_dialog_tips_cancle_btn,
                        DIALOG_ACTION_REFRESHFAVORITE, this);
        sDialog.show(getFragmentManager(), DIALOG_ACTION_REFRESHFAVORITE);

    }

    /**
     * A new count task starts unless one is running; a finished or still-pending task is simply
     * replaced.
     */
    private void refreshSubTitleFavoritesCount() {
        if (mLoadsubTitleFavoritesCount == null
                || mLoadsubTitleFavoritesCount.getStatus() != AsyncTask.Status.RUNNING) {
            mLoadsubTitleFavoritesCount = new LoadsubTitleFavoritesCount();
            AndroidUtils.executeAsyncTask(mLoadsubTitleFavoritesCount, new String[] {
                    null, null
            });
        }
    }

    private final static String TAG = "FavoritesMain";

    /**
     * Queries every favourite with the full projection, newest _id first. Returns null if the
     * fragment has already detached.
     */
    class LoadDataTask extends AsyncTask<String, String, Cursor> {
        @Override
        protected Cursor doInBackground(String... params) {
            Activity sActivity = getActivity();
            if (sActivity == null)
                return null;

            ContentResolver sContentResolver = sActivity.getContentResolver();
            return sContentResolver.query(NornevikContent.Favorites.CONTENT_URI,
                    NornevikContent.Favorites.CONTENT_PROJECTION, null, null,
                    "_id desc");

        }

        /**
         * Closes a cursor produced after cancellation so it does not stay open.
         */
        @Override
        protected void onCancelled(Cursor result) {
            if (result != null) {
                result.close();
            }
        }

        /**
         * Both refresh flags are cleared even for a null cursor. In that case nothing else changes
         * and mLoading stays true.
         */
        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            mActionRefresh = false;
            mAutoUploadRefresh = false;

            boolean sShowEmpty = false;
            if (result != null) {
                mIsLoadList = false;
                // The row count is read before the cursor goes to the adapter, because a zero-row
                // cursor is closed straight after.
                final int count = result.getCount();

                mListAdapter.changeCursor(result);
                if (count <= 0) {
                    result.close();
                    sShowEmpty = true;
                }

                // Rebinding while editing invalidates the action mode so the title reflects the
                // selection after the reload.
                if (isInSelectionMode()) {
                    updateSelectionModeView();
                }

                if (checkResumed()) {
                    setListShown(true, mAnimationEnd);
                } else {
                    setListShown(true, false);
                }

                // 滚动到指定位置
                if (mSavedListState != null) {
                    mFavoritesList.onRestoreInstanceState(mSavedListState);
                }
                // Cleared so the saved scroll position is applied to one load only.
                mSavedListState = null;

                // mLoading must be false before enabledRefreshBut, otherwise that call would skip
                // notifying the adapter.
                mLoading = false;
                enabledRefreshBut();
                mEmpty_view.setVisibility(sShowEmpty ? View.VISIBLE : View.GONE);

                if (sShowEmpty) {
                    mPullToRefreshAttacher.setEnabled(false);
                    showActionBarMenu(false);
                } else {
                    mPullToRefreshAttacher.setEnabled(true);
                    showActionBarMenu(true);
                }
            }
        }
    }

    /**
     * Parcelable holding a path, a list position and a top offset. The Parcel constructor must
     * read in the order writeToParcel writes: string, int, int.
     */
    static class PathScrollPositionItem implements Parcelable {

        String path;

        int pos;

        int top;

        PathScrollPositionItem(String s, int pos, int top) {
            path = s;
            this.pos = pos;
            this.top = top;
        }

        private PathScrollPositionItem(Parcel in) {
            path = in.readString();
            pos = in.readInt();
            top = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeInt(pos);
            dest.writeInt(top);
        }

        /**
         * Standard creator used to rebuild instances and arrays from a Parcel.
         */
        public static final Parcelable.Creator<PathScrollPositionItem> CREATOR = new Parcelable.Creator<PathScrollPositionItem>() {
            public PathScrollPositionItem createFromParcel(Parcel source) {
                return new PathScrollPositionItem(source);
            }

            public PathScrollPositionItem[] newArray(int size) {
                return new PathScrollPositionItem[size];
            }
        };

    }

    /**
     * The row's overflow icon opens a NornevikListMenu. Image files get a menu with different items.
     * The icon switches to its selected drawable here, and onNornevikListMenuDismiss switches it
     * back.
     */
    class ListAdapterCallBack implements FavoritesListAdapter.CallBack {

        /**
         * The position is stored as the icon's tag, and onContextMenuItemClick reads it back to
         * find the row.
         */
        @Override
        public void onViewClick(View v, int position) {
            FavoritesInfo sFavoriteInfo = mListAdapter.getFavoriteItem(position);
            int sMenuID = FileType.getFileType(sFavoriteInfo.fileName).equals("image") ? R.menu.favoriteslist_context_menu_image
                    : R.menu.favoriteslist_context_menu;
            v.setTag(position);
            ((ImageView) v).setImageResource(R.drawable.kb_ic_operation_selected);
            NornevikListMenu sNornevikListMenu = new NornevikListMenu(getActivity(), 1);
            sNornevikListMenu.setMenuItems(v, sMenuID);
            sNornevikListMenu.setOnMenuItemClickListener(FavoritesMain.this);
            sNornevikListMenu.setOnDismissListener(FavoritesMain.this);
            sNornevikListMenu.show(v);
        }

    }

    /**
     * Builds the action bar view on first request, so MainActivity can ask for it before onResume
     * has run.
     */
    @Override
    public View getActionBarView() {
        if (mActionbarView == null) {
            initActionBar();
        }
        return mActionbarView;
    }

    @Override
    public String getActionBarTitle() {
        return NorneVikApp.getInstance().getResources().getString(R.string.tab_favourite);
    }

    /**
     * Translates FavoritesManager events into flags and handler messages. needRefresh is false
     * from downloadTaskStarted until downloadTaskDone, which blocks pull refresh meanwhile.
     */
    class FavoritesListener implements FavoritesManagerListener {
        @Override
        public void startCheckFavoritesFileVersion() {

            mDowloadFavorites = true;
            sendEnabledRefreshBut();
            if (isMannulRefresh) {
                sendManualRefresh();
            }
        }

        @Override
        public void endCheckFavoritesFileVersion() {
            mDowloadFavorites = false;
            isMannulRefresh = false;
            sendEnabledRefreshBut();
            completeRefreshList();
        }

        @Override
        public void downloadTaskStarted() {
            needRefresh = false;
            mDowloadFavorites = true;
            sendEnabledRefreshBut();
        }

        @Override
        public void downloadStarted(Favorites task, long totalSize) {
            needRefresh = false;
        }

        @Override
        public void downloadProgress(Favorites task, long progress) {
            needRefresh = false;
        }

        /**
         * Progress with speed is copied into the adapter; the redraw waits while a load is
         * pending.
         */
        @Override
        public void downloadProgress(Favorites task, long progress, int speed) {
            needRefresh = false;
            mListAdapter.refreshProgress(task, progress, speed);
            if (!mLoading) {
                mListAdapter.refreshDataSetChanged();
            }
        }

        @Override
        public void downloadEnded(Favorites task, DownloadException result) {
            mListAdapter.refreshProgress(null, 0L);
            if (!mLoading) {
                mListAdapter.refreshDataSetChanged();
            }
        }

        @Override
        public void downloadTaskDone() {
            needRefresh = true;
            mDowloadFavorites = false;
            sendEnabledRefreshBut();
        }
    }

    class FavoritesDbObserver extends FavoritesObserver {
        public FavoritesDbObserver(Handler handler) {
            super(handler);
        }

        /**
         * If resumed, loaded and non-empty, the list is rebound quietly. If resumed but loading or
         * empty, only the subtitle count is reloaded. If not resumed, favoritesChange defers the
         * work to onResume.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mLoading == false && isResumed() && mListAdapter.getCount() > 0) {
                bindData();
            } else {
                if (isResumed()) {
                    refreshSubTitleFavoritesCount();
                } else {
                    favoritesChange = true;
                }
            }
        }

    }

    /**
     * Counts favourites whose status is below 4 for the action bar subtitle.
     */
    class LoadsubTitleFavoritesCount extends AsyncTask<String, String, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            int favoritesCount = 0;
            String selection = "status < ? ";
            String[] selectionArgs = {
                    String.valueOf(4)
            };
            // If the query returns null, getCount throws NullPointerException; the catch logs it
            // and the count stays 0.
            Cursor sCursor = getActivity().getContentResolver().query(
                    NornevikContent.Favorites.CONTENT_URI, null, selection,
                    selectionArgs, null);
            try {
                favoritesCount = sCursor.getCount();
            } catch (Exception e) {
                Log.error(TAG, "LoadFavoritesCount", e);
            } finally {
                if (sCursor != null) {
                    sCursor.close();
                }

            }
            return favoritesCount;
        }

        @Override
        protected void onPostExecute(Integer result) {
            final int MAX_FAVORITE = 1000;
            if (mActionbarSubTitle != null) {
                if (result > MAX_FAVORITE) {
                    result = MAX_FAVORITE;
                }
                if (result == 0) {
                    mActionbarSubTitle.setVisibility(View.GONE);
                } else {
                    mActionbarSubTitle.setVisibility(View.VISIBLE);
                    if (getActivity() != null) {
                        mActionbarSubTitle.setText(getActivity().getResources().getString(
                                R.string.tab_sub_favourite_count, result));
                    }
                }

            }
        }
    }

    /**
     * Copies only the node id of each selected row into new Favorites objects and passes the whole
     * batch to FavoritesManager in one call.
     */
    class DeleteFavoriteFilesTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            showProgressDialog(R.string.message_progress_delete_favorite_files);
            ArrayList<FavoritesInfo> selectedFiles = mListAdapter.getSelectedItems();
            ArrayList<Favorites> sfavorites = new ArrayList<Favorites>();
            if (mListAdapter != null && mListAdapter.getSelectedCount() > 0) {
                for (FavoritesInfo fileInfo : selectedFiles) {
                    Favorites favorite = new Favorites();
                    favorite.nodeId = fileInfo.nodeId;
                    sfavorites.add(favorite);
                }
                FavoritesManager.getInstance().deleteFavoritesFile(sfavorites);
            }

            return null;
        }

        /**
         * Dismisses the progress dialog and closes the action mode, which clears the selection
         * through mClosedByUser.
         */
        @Override
        protected void onPostExecute(Void result) {

            dismissProgressDialog();
            finishSelectionMode();
            super.onPostExecute(result);
        }

        /**
         * Runs when onStop cancels the task, giving the same cleanup as a normal finish.
         */
        @Override
        protected void onCancelled() {
            dismissProgressDialog();
            finishSelectionMode();
            super.onCancelled();
        }

    }
}
