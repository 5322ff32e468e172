/*
 * Shows one folder of the user's remote file store as a list, filled from a local content provider
 * and updated from the network, and runs the file actions on it: open, preview, favorite, rename,
 * delete, move, copy, upload, share and sort. Each rebind goes bindData, then BindDataTask queries
 * rows whose parent fingerprint matches currServerPath, then onPostExecute, which may call
 * loadNetworkList. NornevikController results come back in NornevikListListener, which sends
 * messages to NornevikListHandler, and that handler rebinds. Listeners are added in onCreate,
 * onStart and onResume and removed in the matching onDestroy, onStop and onPause. currServerPath,
 * the sort fields and the adapter's selection are shared by all of these paths.
 */
package com.nornevik.wp.activity.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.NetworkStatus;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.downloadtask.NornevikDownload;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.downloadtask.favorites.FavoritesManagerListener;
import com.nornevik.lib.downloadtask.single.SingleDownloadTask;
import com.nornevik.lib.downloadtask.single.SingleDownloadTasklistener;
import com.nornevik.lib.downloadthumbnail.DownloadThumbnailMultithreading;
import com.nornevik.lib.downloadthumbnail.ThumbnailDownloadListener;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.entity.VideoOnlineResultInfo;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.uploadtask.UploadTask;
import com.nornevik.lib.uploadtask.UploadTasklistener;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.ActivityFragmentBase;
import com.nornevik.wp.activity.DocPreview;
import com.nornevik.wp.activity.ImagePreview;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.MoreActionGuide;
import com.nornevik.wp.activity.SearchFileList;
import com.nornevik.wp.activity.SelectNornevikDir;
import com.nornevik.wp.activity.SidebarGuide;
import com.nornevik.wp.activity.UploadLocalAlbum;
import com.nornevik.wp.activity.UploadLocalFile;
import com.nornevik.wp.activity.UploadLocalSdcardFile;
import com.nornevik.wp.activity.UploadSdcardFile;
import com.nornevik.wp.activity.VideoIsTransCoding;
import com.nornevik.wp.activity.adapter.NornevikListAdapter;
import com.nornevik.wp.activity.fragment.dialog.ConfirmDialog;
import com.nornevik.wp.activity.fragment.dialog.EditTextDialog;
import com.nornevik.wp.activity.fragment.dialog.NornevikListContextMenuDialog;
import com.nornevik.wp.activity.fragment.dialog.RenameDialogFragment;
import com.nornevik.wp.activity.fragment.dialog.ShareDialogFragment;
import com.nornevik.wp.activity.fragment.dialog.UploadFileWarningDialog;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileCategoryHelper;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.util.FileNameUtil;
import com.nornevik.wp.util.FileType;
import com.nornevik.wp.util.OpenFileUtil;
import com.nornevik.wp.view.NornevikListMenu;
import com.samsung.multidevicecloud.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * A single fragment serves as the callback for its dialogs, popup menus, pull-to-refresh, key
 * presses, the action bar and thumbnail downloads, so most entry points below are overrides that
 * branch on an item id, a dialog id or a string tag.
 */
public class NornevikList extends FragmentBase implements NornevikListMenu.OnContextMenuClickListener,
		PullToRefreshAttacher.OnRefreshListener,
		MainActivity.IKeyPressListener, RenameDialogFragment.Callback, PopupMenu.OnMenuItemClickListener, View.OnCreateContextMenuListener,
		NornevikListMenu.OnDismissListener, EditTextDialog.CallBack,
		UploadDialogFragment.Callback,
	 	UploadFileWarningDialog.CallBack,ShareDialogFragment.Callback,NornevikListContextMenuDialog.CallBack,MainActivity.OnActionBarChange,AdapterView.OnItemClickListener,ThumbnailDownloadListener,AbsListView.OnScrollListener{
	private static final String TAG = "NornevikList";
	/**
	 * This uses the same fingerprint function that BindDataTask applies to currServerPath for the
	 * fpid selection, so rows at the root level carry this value as their parent id.
	 */
	public static final String DIR_ROOT_NID = Common.computeFingerprint(Const.ROOT_DIR);
	
	/**
	 * These request codes are matched in onActivityResult. Move, copy and search each have a case
	 * there, and the upload codes further down share that switch.
	 */
	public static final int ACTIVITY_SELECTDIR_MOVE = 1;
	public static final int ACTIVITY_SELECTDIR_COPY = 2;
	public static final int ACTIVITY_SEARCH = 3;
	public static final int ACTIVITY_SELECTDIR_SAVE = 4;
	//Now It is in folder
	private String currServerPath =  Const.ROOT_DIR;
	/**
	 * This column name goes straight into BindDataTask's ORDER BY clause. sort sets it to "fname",
	 * "fsize" or "fdate".
	 */
	private String mSortColumnName = "fname";
	private boolean mSortIsAsc = true;
	/**
	 * These flags hold the direction state for each sort column, and onSortMenudialogCallBack
	 * flips one on each tap. Name starts true, so the first name tap sets it false and sorts
	 * ascending, and the second tap sorts descending. Size and time start false, so their first
	 * tap sorts ascending.
	 */
	private boolean mDefaultSortName = true;
	private boolean mDefaultSortSize = false;
	private boolean mDefaultSortTime = false;
	/**
	 * These are the checked states the sort dialog reported last time. showSortDialog passes them
	 * back so the dialog opens as it was left.
	 */
	private boolean mShowSortName;
	private boolean mShowSortSize;
	private boolean mShowSortTime;
	/**
	 * True while the multi-select action mode is active. updateSelectionModeView sets it,
	 * onDeselectAll clears it, and it is saved in the instance state so onActivityCreated can
	 * restart selection mode.
	 */
	private boolean mIsEditMode = false;
	/**
	 * Stays true until a list load from the network succeeds in loadFileListCallback. While it is
	 * true, onResume rebinds and asks for a network load as well.
	 */
	private boolean mNeedLoadNetworkList = true;

	private NornevikListHandler mHandler;
	private NornevikListListener mNornevikListListener;
	private DownloadListener mDownloadListener;
	private UploadFileListener mUploadFileListener;
	private FavoritesListener mFavoritesListener;
	/**
	 * The upload screens return under these codes, and onActivityResult reads the "file_count"
	 * extra from each and shows it in a card toast.
	 */
	private static final int REQUEST_CODE_UPLOAD_PHOTO =4;
	private static final int REQUEST_CODE_UPLOAD_VIDEO =5;
	private static final int REQUEST_CODE_UPLOAD_MUSIC =6;
	private static final int REQUEST_CODE_UPLOAD_DOC =7;
	private static final int REQUEST_CODE_UPLOAD_APK =8;
	private static final int REQUEST_CODE_UPLOAD_SDCARD =9;
	/**
	 * The action string given to EditTextDialog, so that onEditTextDialogCallBack can tell the
	 * new-folder dialog apart.
	 */
	private static final String DIALOG_ACTION_MAKEDIR = "dialog_makedir";
	private static final String SAVE_KEY_CURRENTFOLDER = "currentFolder";
	private static final String SAVE_KEY_LISTVIEW_STATE = "listviewState";
	private static final String SAVE_KEY_EDITMODE = "editmode";
	private static final String SAVE_KEY_CURRENTPOSTION = "listselectedpos";
	private static final String SAVE_KEY_SHAREFILE = "sharefile";
	private static final String SAVE_KEY_UPLOADMEDIA_PATH="uploadmediapath";
	private static final String DIALOG_ACTION_DOWNLOAD_DEFAULT_OPERATE = "dialog_default_operate";

	private View mEmpty_view;

	private ProgressBar mProgressContainer;

	private ListView mListView;
	private View mFooterView;
	private NornevikListAdapter mListAdapter;
	/**
	 * Taken from the activity in initView. It is attached to the list in initView and onResume and
	 * detached in onPause. Selection mode disables it while active.
	 */
	private com.nornevik.wp.view.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;
	
	private ActionBar mActionBar;
	/**
	 * Non-null exactly while the selection action mode is alive. It is set in onCreateActionMode
	 * and nulled in onDestroyActionMode, and isInSelectionMode depends on that.
	 */
	private ActionMode mActionMode;
	private NornevikListMenu mNornevikListMenu;
	private EditModeCallBack mEditModeCallBack;
	/**
	 * The ListView state captured in onPause or restored from the bundle. onPostExecute applies it
	 * once and then sets it to null, so it takes precedence over mListSelectedPos for one bind
	 * only.
	 */
	private Parcelable mSavedListState;
	/**
	 * The scroll position to apply once the next bind finishes. Null means the list scrolls to row
	 * 0.
	 */
	private PathScrollPositionItem mListSelectedPos;
	private MainActivity mMainActivity;
	/**
	 * The one local query in flight. Each bindData cancels the previous task before starting a new
	 * one, and onStop cancels it and sets it to null.
	 */
	private BindDataTask mBindDataTask;
	/**
	 * Set true when a rebind is skipped or cut short: FavoritesDbObserver firing during a load, or
	 * onStop. Every bindData sets it false again.
	 */
	private boolean mRefresh;
	/**
	 * Set by the ACTION_REFRESH broadcast. onResume rebinds while it is set, and onPostExecute
	 * clears it.
	 */
	private boolean mActionRefresh;
	private NornevikListAdapter.FileInfo mParentFileInfo;
	/**
	 * The row position of the last overflow-button menu click. It is used by the share dialog and
	 * by the rename branch of the "more" dialog.
	 */
	private int mSelectedFileIndex;
	/**
	 * Held from makeDir until HANDLER_REFRESH_LIST_FOR_MAKEDIR, which appends it to currServerPath
	 * to open the new folder.
	 */
	private String mNewDirName;
	/**
	 * Marks the next finished single download as a save-as. DownloadListener.downloadEnded copies
	 * the file into PHOTO_PATH when there was no error, and clears the flag after any ending.
	 */
	private boolean isSave;
	public static String ACTION_REFRESH="com.samsung.action_kanboxlist_refresh";
	public static String AUTOUPLOAD_ACTION_REFRESH="com.samsung.autoupload_action_refresh";
	/**
	 * The receiver only sets a flag, so a refresh broadcast that arrives while the fragment is
	 * visible takes effect on the next onResume, not at once. It is registered for both actions,
	 * but only ACTION_REFRESH changes anything.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_REFRESH)) {
				mActionRefresh = true;
			}
		}
	};
	/**
	 * The file and share target picked in the share dialog. They are kept so that DownloadThmbnail
	 * can finish the share once a missing thumbnail has been downloaded.
	 */
	private NornevikListAdapter.FileInfo shareFileInfo;
	private ResolveInfo resolveInfo;
	@SuppressLint("ValidFragment")
	private FavoriteFilesTask favoriteFilesTask;
	private UserInfoPreference mUserInfoPref;
	/**
	 * onCreate replaces this with the root plus the user's directory, and batchDownloadFile looks
	 * for a local copy under it.
	 */
	private String localStorePath = Const.PATH_DIR_ROOT;
	/**
	 * Only one favorite toast is shown at a time. showFavoriteToast dismisses the previous one at
	 * once before building a new one.
	 */
	private SuperCardToast mFavoriteToast;
	/**
	 * Worked out once, when the class loads, from the application's resources. It is the
	 * destination root for save-as copies.
	 */
	public static final String PHOTO_PATH  = Common.getFileFullPath(Const.SDCARD, NorneVikApp.getInstance().getApplicationContext().getResources().getString(R.string.kb_saveas_dir));

	private SuperCardToast superCardToast;
	
	/**
	 * Rebuilt from scratch by initSdcards every time the SD-card upload option is chosen.
	 */
	private ArrayList<String> mSdcardList;
    private String uploadNewMediaPath = null;
    private String fullPath;

	/**
	 * Watches the favorites table so that stars in the list can follow changes made elsewhere. It
	 * is registered in onActivityCreated and unregistered in onDestroy.
	 */
	private FavoritesDbObserver mFavoritesDbObserver;
	/**
	 * Maps node id to a favorites column value. initFavoritesHash rebuilds it on each local query
	 * and hands it to the adapter.
	 */
	private HashMap<String, Integer> mFavoritesMap;
	/**
	 * Becomes true after the first bind finishes. refreshList does nothing until then.
	 */
	private boolean mSwitchTabRefresh = false;
	/**
	 * A folder that was requested before the view existed. onActivityCreated opens it once and
	 * clears it.
	 */
	private String mFavoriteFilePath;
	/**
	 * The last row tapped outside edit mode. The video and document preview messages handled later
	 * read it, so a new tap before a reply arrives changes which file those messages act on.
	 */
	private NornevikListAdapter.FileInfo sFileInfo;
	private boolean isFirstRun;
	/**
	 * Together with mScrollPositionList, this records where the user was scrolled in each ancestor
	 * folder, so going back up can return there. computeScrollPosition maintains both.
	 */
	private String mPreviousPath = Const.ROOT_DIR;
	private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<PathScrollPositionItem>();
	/**
	 * Read only by the debug logs. With its initial 0, the logged differences are plain current
	 * times in milliseconds.
	 */
	private long msd = 0;
	/**
	 * True from bindData until a load completes. FavoritesDbObserver only sets mRefresh while this
	 * is true.
	 */
	private boolean mLoading = true;
	private NornevikListAdapter.FileInfo shareFile;

	/**
	 * The row count of the last bound cursor, reset to 0 at the start of each bind.
	 * HANDLER_DIR_IS_NULL and the empty view depend on it.
	 */
	private int mCurrListCount = 0;
	/**
	 * Set when the user moves to another folder by the back key or by a folder tap. It tells
	 * onPostExecute to keep the position that navigation worked out rather than overwrite it with
	 * the current scroll position.
	 */
	private boolean mCheckBack = false;

	public void initActionBar() {
		mActionBar = mMainActivity.getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setIcon(R.drawable.kb_actionbar_mykb_logo);
		mActionBar.setTitle(getActivity().getResources().getString(R.string.tab_kanboxlist));
	}
	
	/**
	 * Rebinds from the local table when favorites change, but only when the fragment is resumed,
	 * not loading and already showing rows. Otherwise it sets mRefresh and skips the requery.
	 */
	class FavoritesDbObserver extends ContentObserver {
		public FavoritesDbObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (mLoading || !isResumed() || mListAdapter.getCount() <= 0) {
				mRefresh = true;
				return;
			}
			bindData(false, false);
		}
	}

	/**
	 * The adapter is created here, before onActivityCreated restores its selection state. The
	 * receiver, the favorites listener and the thumbnail listener added here are removed in
	 * onDestroy, so the two methods must stay paired.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mMainActivity = (MainActivity) getActivity();
		mHandler = new NornevikListHandler();
		mListAdapter = new NornevikListAdapter(getActivity(),
				new ListAdapterCallBack());
		mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
		localStorePath = Const.PATH_DIR_ROOT + "/" + mUserInfoPref.getUserInfo().getUserDir();

		mFavoritesDbObserver = new FavoritesDbObserver(new Handler());
		mUploadFileListener = new UploadFileListener();
		mDownloadListener = new DownloadListener();
		mNornevikListListener = new NornevikListListener();
		mFavoritesListener = new FavoritesListener();
		IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction(ACTION_REFRESH);  
        intentFilter.addAction(AUTOUPLOAD_ACTION_REFRESH); 
        getActivity().registerReceiver(mReceiver, intentFilter); 
		
		setHasOptionsMenu(true);
		// This may start the one-time guide activity before the list has been laid out.
		sidebarGuide();
		FavoritesManager.getInstance().addListener(mFavoritesListener);
		DownloadThumbnailMultithreading.getInstance().addListener(this);
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.kanboxlist, container, false);
		return view;
	}
	/**
	 * Reads the "sidebarGuide" preference, which defaults to true, and writes false before
	 * starting the guide, so the guide runs once per preference store. isFirstRun stays true, and
	 * the first onPause after that skips removing listeners and saving scroll state.
	 */
	public void sidebarGuide(){
		
		SharedPreferences sharedPreferences = NorneVikApp.getInstance().getSharedPreferences("share", Context.MODE_PRIVATE);
        isFirstRun = sharedPreferences.getBoolean("sidebarGuide", true);
        SharedPreferences.Editor editor = sharedPreferences.edit();
		if (isFirstRun) {
			editor.putBoolean("sidebarGuide", false);
			editor.commit();
			Intent intent = new Intent();
			intent.setClass(getActivity(), SidebarGuide.class);
			startActivity(intent);
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		SingleDownloadTask.getInstance().addListener(mDownloadListener);
	}
	@Override
	public void onStop() {
		super.onStop();
		SingleDownloadTask.getInstance().removeListener(mDownloadListener);
		AndroidUtils.cancelTaskInterrupt(mBindDataTask);
		if(favoriteFilesTask != null){
			AndroidUtils.cancelTaskInterrupt(favoriteFilesTask);
		}
		mBindDataTask = null;
		mRefresh = true;
	}
	/**
	 * initView must run before the restore so that mListView exists when scroll state is applied
	 * later. The restored edit flag then reopens selection mode.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		initView();
		onReStoreInstanceState(savedInstanceState);
		if (mIsEditMode)
			updateSelectionModeView();
		// The observer is registered with descendants included, so changes to any URI under the
		// favorites URI trigger it.
		getNornevikAppContext().getContentResolver().registerContentObserver(NornevikContent.Favorites.CONTENT_URI, true, mFavoritesDbObserver);
		
		// The favorite folder jump is taken once here and then cleared so that recreation does not
		// repeat it.
		if (mFavoriteFilePath != null) {
            String path = getFavoriteFilePath();
            bindData4JumpDir(false, path);
            setFavoriteFilePath(null);
		}
	}
	
	public String getFavoriteFilePath() {
		return mFavoriteFilePath;
	}

	public void setFavoriteFilePath(String favoriteFilePath) {
		this.mFavoriteFilePath = favoriteFilePath;
	}
	  /**
	   * Used when the user switches back to this tab. It does a local-only rebind with animation,
	   * and only after a first bind has completed.
	   */
	  public void refreshList(){
	    	if(mSwitchTabRefresh){
	    		bindData(false, true);
	    	}
	    }
	@Override
	public void onResume() {
		super.onResume();
		mPullToRefreshAttacher.addRefreshableView(mListView, this);
		NornevikController.getInstance().addListener(mNornevikListListener);
		UploadTask.getInstance().addListener(mUploadFileListener);
		// mNeedLoadNetworkList is passed as the network-load flag, so a broadcast-only refresh
		// after a successful network load requeries the local table only.
		if(mActionRefresh||mNeedLoadNetworkList){
			bindData(mNeedLoadNetworkList, true);
		}else{
			setCurrentFolder(currServerPath);
		}
		// When no load was started and the adapter is empty, the empty view is shown directly,
		// because no onPostExecute will run to set it.
		if(mListAdapter.getCount()==0&&(!mActionRefresh)&&(!mNeedLoadNetworkList)){
			mEmpty_view.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Saves the ListView state and scroll position so onResume and onPostExecute can bring them
	 * back. The whole teardown is skipped on the first pause after the sidebar guide was launched.
	 */
	@Override
	public void onPause() {
		if(!this.isFirstRun){
			OpenFileUtil.getInstance().cancelDownload(true, true);
			// Any queued controller command 10001 is dropped when leaving. The same call comes
			// before every other controller request in this class.
			NornevikController.getInstance().removeCommand(10001);
			NornevikController.getInstance().removeListener(mNornevikListListener);
			UploadTask.getInstance().removeListener(mUploadFileListener);

	        if(mListView!=null){
	            mSavedListState=mListView.onSaveInstanceState();
	        }
	        mListSelectedPos = getListSelectedPosition(currServerPath);
		}
		isFirstRun = false;
		mPullToRefreshAttacher.removeRefreshableView(mListView);
		
		
		super.onPause();
	}
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		OpenFileUtil.getInstance().onDestory();
	}
	
	/**
	 * Passing a null cursor to the adapter releases the current list cursor before the fragment
	 * goes away.
	 */
	@Override
	public void onDestroy() {
		mListAdapter.changeCursor(null);
		if (mFavoritesMap != null) {
			mFavoritesMap.clear();
			mFavoritesMap = null;
		}
		mListAdapter.setFavoritesMap(null);
		getActivity().unregisterReceiver(mReceiver);
		getNornevikAppContext().getContentResolver().unregisterContentObserver(mFavoritesDbObserver);
		FavoritesManager.getInstance().removeListener(mFavoritesListener);
		DownloadThumbnailMultithreading.getInstance().removeListener(this);
		super.onDestroy();
	}
	/**
	 * A null bundle leaves the field defaults. Optional keys are read only when present, so state
	 * saved without a list view or share file restores cleanly.
	 */
	private void onReStoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			currServerPath = savedInstanceState.getString(SAVE_KEY_CURRENTFOLDER);
			mIsEditMode = savedInstanceState.getBoolean(SAVE_KEY_EDITMODE);
			if(savedInstanceState.containsKey(SAVE_KEY_CURRENTPOSTION))
				mListSelectedPos = savedInstanceState.getParcelable(SAVE_KEY_CURRENTPOSTION);
			if (savedInstanceState.containsKey(SAVE_KEY_LISTVIEW_STATE))
				mSavedListState = savedInstanceState.getParcelable(SAVE_KEY_LISTVIEW_STATE);
			if (savedInstanceState.containsKey(SAVE_KEY_UPLOADMEDIA_PATH))
				uploadNewMediaPath = savedInstanceState.getString(SAVE_KEY_UPLOADMEDIA_PATH);
			if (savedInstanceState.containsKey(SAVE_KEY_SHAREFILE))
				shareFile = savedInstanceState.getParcelable(SAVE_KEY_SHAREFILE);
			// The adapter restores its own selection from the same bundle under keys it chooses.
			if(mListAdapter!=null)
				mListAdapter.onRestoreInstanceState(savedInstanceState);
		}
	}
	/**
	 * The scroll position is saved only while the list view exists, because
	 * getListSelectedPosition reads it from mListView.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVE_KEY_EDITMODE, mIsEditMode);
		outState.putString(SAVE_KEY_CURRENTFOLDER, currServerPath);
		if(mListView!=null)
			outState.putParcelable(SAVE_KEY_CURRENTPOSTION, getListSelectedPosition(currServerPath));
        if (mSavedListState!=null)
                outState.putParcelable(SAVE_KEY_LISTVIEW_STATE, mSavedListState);
        if (uploadNewMediaPath!=null)
			outState.putString(SAVE_KEY_UPLOADMEDIA_PATH,uploadNewMediaPath);
        if(shareFile!=null){
        	outState.putParcelable(SAVE_KEY_SHAREFILE, shareFile);
        }
		if (mListAdapter != null)
			mListAdapter.onSaveInstanceState(outState);
	}

	/**
	 * Needs getView() to be non-null, so it must run after onCreateView. It also attaches
	 * pull-to-refresh, which onResume does again each time.
	 */
	private void initView() {
		mFooterView = UiUtilities.getView(getView(), R.id.footer_view);
		mProgressContainer = (ProgressBar) UiUtilities.getView(getView(),R.id.kb_progress);
		mEmpty_view = UiUtilities.getView(getView(), R.id.empty_view);
		UiUtilities.setVisibilitySafe(getView(), R.id.empty_tips,View.VISIBLE );
		TextView empty_hint = (TextView) UiUtilities.getView(getView(),R.id.empty_tips);
		empty_hint.setText(getResources().getString(R.string.kb_kanboxlist_file_empty_tips));
		ImageView empty_image = (ImageView)  UiUtilities.getView(getView(),R.id.empty_icon);
		empty_image.setBackgroundResource(R.drawable.kb_ic_folder_empty_icon);
		mListView = (ListView) UiUtilities.getView(getView(), R.id.lv_kanboxlist);
		mListView.setOnScrollListener(this);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		mListView.setOnCreateContextMenuListener(this);
		mListView.setAdapter(mListAdapter);
		mPullToRefreshAttacher = mMainActivity.getPullToRefresh();
		mPullToRefreshAttacher.addRefreshableView(mListView, this);
	}
	/**
	 * Hands the file to OpenFileUtil as a download task bound to the host activity, which must be
	 * an ActivityFragmentBase for the cast to work.
	 */
	private void openFile(NornevikListAdapter.FileInfo fileInfo){
        OpenFileUtil.getInstance().setDownloadParameter((ActivityFragmentBase) this.getActivity());
        OpenFileUtil.getInstance().openFile(fileInfo.conversionsToTaskInfo());
	}
	
	/**
	 * Cancels pending list work before opening the image viewer. The parent node id, sort column
	 * and direction are passed so the viewer can order the folder's images the same way as this
	 * list.
	 */
	private void previewImage(NornevikListAdapter.FileInfo fileInfo) {
		NornevikController.getInstance().removeCommand(10001);
		AndroidUtils.cancelTaskInterrupt(mBindDataTask);
		ImagePreview.actionImagePreview(getNornevikAppContext(), fileInfo.parentNodeId, fileInfo.filePath, mSortColumnName, mSortIsAsc,ImagePreview.PictureSource.NornevikList);
	}

	/**
	 * Asks the controller for the current folder's listing with the parent's modified date, or 0
	 * when no parent info is held. The answer arrives in
	 * NornevikListListener.loadFileListCallback.
	 */
	private void loadNetworkList() {
		long lastModified = mParentFileInfo == null ? 0 : mParentFileInfo.modifiedDate;
		NornevikController.getInstance().loadFileList(currServerPath, 0,lastModified);
	}

	/**
	 * Handles the popup opened from the selected-count title. Select-all and unselect-all refresh
	 * the action menu with isAllSelect true, and do nothing on an empty list.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean isHandled = true;
		switch (item.getItemId()) {
		case R.id.menu_kanboxlist_select_all:
			if (mListAdapter.getCount() > 0) {
				mListAdapter.selectAll();
				mListAdapter.notifyDataSetChanged();
				updateSelectionModeView();
				mEditModeCallBack.refreshMenu(true);
			}
			break;
		case R.id.menu_kanboxlist_unselect_all:
			if (mListAdapter.getCount() > 0) {
				mListAdapter.clearSelect();
				mListAdapter.notifyDataSetChanged();
				updateSelectionModeView();
				mEditModeCallBack.refreshMenu(true);
			}
			break;
		default:
			isHandled = false;
		}
		return isHandled;
	}

	/**
	 * Upload shows the warning dialog first while the first-upload preference is set. Edit opens
	 * selection mode only when there are rows. The quoted codes passed to Statistices are event
	 * ids sent as they stand.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		switch (item.getItemId()) {
		case R.id.menu_kanboxlist_upload:			
			boolean isFirstUploadShowGuide=AppInitializer.getInstance().getNornevikPreference().getFirstUploadShowGuide();
			if(isFirstUploadShowGuide){
				showUploadWarningDialog();
			}
			else {
			    showUploadDialog();
			}
			break;
		case R.id.menu_kanboxlist_edit:
				Statistices.getInstance().nornevikUIActions("E2013");
				if (mListAdapter.getCount() > 0) {
					updateSelectionModeView();
				}
				break;
			case R.id.menu_kanboxlist_new_folder:
				Statistices.getInstance().nornevikUIActions("E2011");
				showMakeDirDialog();
				break;
			case R.id.menu_kanboxlist_search:
				Statistices.getInstance().nornevikUIActions("E2021");
				startSearch();
				break;
			case R.id.menu_kanboxlist_sort:
				Statistices.getInstance().nornevikUIActions("E2046");
				showSortDialog();
				break;
			case R.id.menu_kanboxlist_uploadtask:
				com.nornevik.wp.activity.UploadTask.actionUploadTask(getActivity());
				break;
			default:
				isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	/**
	 * The position comes from the tag that ListAdapterCallBack.onViewClick set on the overflow
	 * button before it showed this menu.
	 */
	@Override
	public void onContextMenuItemClick(MenuItem item, View view) {
		int position = (Integer)view.getTag();
		mSelectedFileIndex = position;
		NornevikListAdapter.FileInfo mFileInfo = mListAdapter.getFileItem(position);
		onContextItemSelected(mFileInfo, item.getItemId());
	}

	/**
	 * The search screen gets the current folder and returns under ACTIVITY_SEARCH, where
	 * onResultForSearch may reload.
	 */
	private void startSearch() {
		Intent intent = SearchFileList.actionSearchFile(getActivity(),
				currServerPath);
		startActivityForResult(intent, ACTIVITY_SEARCH);
	}
	
	/**
	 * A favorite with a complete local copy (judged by local path and size) is opened. A favorite
	 * without one only gets a toast. A file that is not a favorite gets a broadcast to the
	 * favorites screen and is added through favoriteFile.
	 */
	private void batchDownloadFile(NornevikListAdapter.FileInfo fileInfo) {
		if (fileInfo != null) {
			if (fileInfo.favorite) {
				if (Common.fileIsDownloaded(localStorePath + fileInfo.filePath,fileInfo.fileSize)) {
					openFile(fileInfo);
				} else {
					showToast(R.string.kb_favorite_success);
				}
			} else {
				getActivity().sendBroadcast(new Intent(FavoritesMain.ACTION_REFRESH));
				favoriteFile(fileInfo);
			}
		}
	}
	
	/**
	 * Existing favorites plus the current selection may total at most 1000. For example, 995 plus
	 * 5 selected passes and 995 plus 6 fails.
	 */
	private boolean checkFavoritesCount() {
		return NornevikContent.Favorites.getFavoritesCount() + mListAdapter.getSelectedCount() <= 1000;
	}
	
	/**
	 * Returns false and shows a toast for a directory, and true for anything else.
	 * FavoriteFilesTask stops the whole batch at the first false.
	 */
	private boolean checkDir(NornevikListAdapter.FileInfo fileInfo) {
		boolean haveFile = true;
		if (fileInfo.IsDir) {
			Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.message_nonsupport_favorite);
			haveFile = false;
		}
		return haveFile;
	}
	
	/**
	 * Only entries with fileType 0 are toggled, so folders (type 1) and other types fall through
	 * untouched. A favorite is removed by node id, and a new one is inserted with its parent path.
	 * Each branch rebinds locally so the star updates.
	 */
	private void favoriteFile(NornevikListAdapter.FileInfo fileInfo) {
		if (fileInfo != null) {
			if (fileInfo.favorite && fileInfo.fileType==0) {
				FavoritesManager.getInstance().deleteFavoritesFile(fileInfo.nodeId);
				bindData(false, false);
				
			} else if(fileInfo.fileType==0){
				String parentPath = Common.getParentPathFromPath(fileInfo.filePath);
	           // The manager's own count check guards the single insert. When it fails, an alert
	           // dialog is shown and nothing is inserted.
	           if(FavoritesManager.getInstance().checkFavoritesCount()){
	        	   boolean sflag = FavoritesManager.getInstance().insertFavoritesFile(fileInfo.djangoId,fileInfo.gcid,fileInfo.fileName, parentPath, fileInfo.modifiedDate, fileInfo.fileSize, fileInfo.nodeId, fileInfo.hostId);
	        	   if(sflag){
	        		   String sTitle = getActivity().getResources().getString(R.string.kb_favorite_tips, 1);
	        		   showFavoriteToast(sTitle);
	        		   bindData(false, false);
	        	   }else{
	        		   showToast(R.string.kb_favorite_failure);
	        	   }
	        	   
	           }else{
	        	   ConfirmDialog.newInstanceByAlert(R.string.kb_favorite_maxcount_hint).show(getFragmentManager(), "favoriteshint");
	           }
			}
		}
	}
	

	/**
	 * Swaps the indeterminate spinner and the list. It throws when initView has not found the
	 * progress bar, so it can only be called after the view exists.
	 */
	private void setListShown(boolean shown) {
		if (mProgressContainer == null)
			throw new IllegalStateException(
					"Can't be used with a custom content view");

		if (shown) {

			mProgressContainer.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);

		} else {
			mProgressContainer.setVisibility(View.VISIBLE);
			mProgressContainer.setIndeterminate(true);
			mListView.setVisibility(View.GONE);
		}
		Log.debug("NornevikList", "===setListShown===="+(System.currentTimeMillis()-msd)+"=======");
	}

    /**
     * Hides the footer first so it does not flash while the new folder loads, then navigates like
     * bindData4JumpDir.
     */
    public void bindData4Main(boolean isLoadParentPath,String path) {
    	
    	UiUtilities.setVisibilitySafe(mFooterView, View.GONE);
        bindData(isLoadParentPath,path);
    }
    public void bindData4JumpDir(boolean isLoadParentPath,String path) {
        bindData(isLoadParentPath,path);
    }

    /**
     * Clears any pending scroll target before the navigating overload picks a new one.
     */
    private void bindData(boolean isLoadParentPath, final String path){
    	mListSelectedPos = null;
    	bindData(isLoadParentPath, path, true);
    }
	/**
	 * Moves currServerPath up one level or to the given path, decides which scroll position to
	 * bring back, then starts a bind that also loads from the network. Going up from "/a/b" finds
	 * the last separator at 2 and gives "/a". From "/a" it finds it at 0, which maps to
	 * Const.ROOT_DIR, so paths are assumed to start with the separator.
	 */
	private void bindData(boolean isLoadParentPath, final String path, boolean animation) {
		if (isLoadParentPath) {
			int pos = currServerPath.lastIndexOf(File.separator);
			if(pos==0)
				this.currServerPath = Const.ROOT_DIR;
			else
				this.currServerPath = currServerPath.substring(0, pos);
			// Going up takes the position that computeScrollPosition saved for the parent, and
			// always animates.
			mListSelectedPos = computeScrollPosition(currServerPath);
            animation = true;
		} else {
			// The old path is recorded in the scroll stack before currServerPath changes. The new
			// folder itself opens at row 0.
			computeScrollPosition(currServerPath);
			this.currServerPath = path;
			mListSelectedPos = null;
		}
		bindData(true, animation);
	}
	
	/**
	 * The single place where a rebind starts, and each step prepares for the new query. The title
	 * is updated. Network results still in flight are marked to be ignored. The queued command and
	 * the previous task are dropped. The pull spinner is stopped. The empty view is hidden. The
	 * row count is reset, and mLoading is set so the favorites observer holds off. When
	 * isLoadFileList is true, onPostExecute follows the local query with a network load.
	 */
	public void bindData(boolean isLoadFileList, boolean animation) {
		setCurrentFolder(this.currServerPath);
		// The controller listener ignores list results from now on until the controller reports
		// progress 0 for a new load. Stale answers for a folder the user has left cannot rebind
		// the list this way.
		mNornevikListListener.cancelLoadFileList = true;
		mRefresh = false;
		NornevikController.getInstance().removeCommand(10001);
		AndroidUtils.cancelTaskInterrupt(mBindDataTask);
		completeRefreshList();
		if(mEmpty_view == null)mEmpty_view = UiUtilities.getView(getView(), R.id.empty_view);
		
		mEmpty_view.setVisibility(View.GONE);
		mCurrListCount = 0;
		mLoading = true;
		dismissPopupMenu();
		Log.debug("NornevikList", "===bindData===="+(System.currentTimeMillis()-msd)+"=======");
		mBindDataTask = new BindDataTask(isLoadFileList);
		AndroidUtils.executeAsyncTask(mBindDataTask,
				new String[] { null, null });
	}
	/**
	 * Runs on the BindDataTask background thread just after the file query. It swaps in a fresh
	 * node-id map for the adapter's favorite marks. A null cursor leaves the previous map in
	 * place.
	 */
	private void initFavoritesHash(){
		Activity sActivity = getActivity();
		if(sActivity != null){
			ContentResolver sContentResolver = sActivity.getContentResolver();
			Uri uri = NornevikContent.Favorites.CONTENT_URI;
			String[] projection = NornevikContent.Favorites.CONTENT_PROJECTION;
			String selection = null;
			String[] selectionArgs = null;
			String sortOrder = "_id desc";
			Cursor sCursor = sContentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
			HashMap<String, Integer> sFavoritesMap = new HashMap<String, Integer>();
			if(sCursor != null){
				if(sCursor.moveToFirst()){
					do{
						// Columns are read by position in
						// NornevikContent.Favorites.CONTENT_PROJECTION: column 7 is the key, column
						// 6 the value. Reordering that projection changes this map. The map is
						// built anew on every call, so favorites that were removed drop
						// out.
						String sNodeId = sCursor.getString(7);
						sFavoritesMap.put(sNodeId, sCursor.getInt(6));
					}while(sCursor.moveToNext());
				}
				sCursor.close();
			    mFavoritesMap = sFavoritesMap;
			    mListAdapter.setFavoritesMap(sFavoritesMap);
			}
		}
	}
	/**
	 * Posted through mHandler, which was built on the main thread in onCreate, so the attacher is
	 * touched on that thread whichever thread calls this.
	 */
	private void completeRefreshList() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshAttacher.setRefreshComplete();
			}
		});
	}

	public String getCurrentFolder() {
		
		return this.currServerPath;
	}
	/**
	 * Puts the folder name in the action bar title. The root shows the tab title with no left
	 * icon. Any other path shows its last segment, so "/a/b" shows "b", and the left icon is
	 * shown. Nothing changes while the fragment is not resumed.
	 */
	private void setCurrentFolder(String path){
		String foldername =path;
		if (path.equals(Const.ROOT_DIR)) {
			foldername = getStringRecource(R.string.folder_root);
		} 
		
		if (foldername.equals(getStringRecource(R.string.folder_root))) {
			if(mMainActivity!=null){
				TextView mTextTitle = mMainActivity.getActionbarTextView();
				if(this.isResumed()){
					mMainActivity.showActionbarLeftIco(false);
					mTextTitle.setVisibility(View.VISIBLE);
					mTextTitle.setText(getActivity().getResources().getString(R.string.tab_kanboxlist));
				}
			}
		}
		else if(mMainActivity!=null){
			TextView mTextTitle = mMainActivity.getActionbarTextView();
			if(this.isResumed()){
				mMainActivity.showActionbarLeftIco(true);
				mTextTitle.setVisibility(View.VISIBLE);
				mTextTitle.setText(foldername.substring(foldername.lastIndexOf(File.separator) + 1,foldername.length()));
			}
		}
	}
	public boolean isInSelectionMode() {
		return mActionMode != null;
	}

	/**
	 * Once selection mode is active, this only invalidates it so onPrepareActionMode refreshes the
	 * count title. Otherwise it turns on edit mode in the adapter and starts a new action mode,
	 * whose callback sets mActionMode.
	 */
	private void updateSelectionModeView() {
		if (isInSelectionMode()) {
			mActionMode.invalidate();
		} else {
			mIsEditMode = true;
			mListAdapter.setEditMode(true);
			mEditModeCallBack = new EditModeCallBack();
			
			getActivity().startActionMode(mEditModeCallBack);
			mMainActivity.setActionMode(mActionMode);
		}
	}

	/**
	 * Resets selection state in the adapter. It then ends the action mode only if one is still
	 * active, because onDestroyActionMode calls back into this method.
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
	 * The mClosedByUser flag makes onDestroyActionMode clear the selection as well.
	 */
	private void finishSelectionMode() {
		if (isInSelectionMode()) {
			mEditModeCallBack.mClosedByUser = true;
			mActionMode.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if (!currServerPath.equals(Const.ROOT_DIR)) {
				UiUtilities.setVisibilitySafe(mFooterView, View.GONE);
				mMainActivity.showActionbarLeftIco(true);
				bindData(true,null);
				this.mCheckBack = true;
				isHandled = true;
			}else{
				mMainActivity.showActionbarLeftIco(false);
				return false;
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			startSearch();
		}
		return isHandled;
	}
	/**
	 * Dialog id 10005 is the delete confirmation opened by deleteFile. Only the positive button
	 * deletes, and it deletes the adapter's current selection.
	 */
	@Override
	public void onClick(DialogInterface dialog, int dialogId, int which) {
		switch (dialogId) {
		case 10005:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				delete(mListAdapter.getSelectedItems());
			}
			break;

		}
	}
	private void showContextMenuDialog(String fileName,boolean isImage){
		NornevikListContextMenuDialog.newInstance(fileName,isImage, this).show(getFragmentManager(),getTag());

	}
	private void showUploadWarningDialog(){
		UploadFileWarningDialog sFragment = UploadFileWarningDialog.newInstance(this);
		sFragment.show(getActivity().getSupportFragmentManager(), "uploadFileWarnDialog");	
	}
	private void showUploadDialog(){
		UploadDialogFragment sFragment = UploadDialogFragment.newInstance(getTag());
		sFragment.show(getActivity().getSupportFragmentManager(), "addToAlbumDialog");	
	}

	/**
	 * Inflates the select-all and unselect-all items. Clicks come back to onMenuItemClick.
	 */
	private void showSelectedOptionPopupMenu(View view) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), view);
		popupMenu.setOnMenuItemClickListener(this);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.kanboxlist_menu_selected_file, popupMenu.getMenu());
		popupMenu.show();
	}
	/**
	 * Passes the current direction toggles and checked states so the dialog can reflect them. The
	 * choice returns through onSortMenudialogCallBack.
	 */
	private void showSortDialog(){
		NornevikListContextMenuDialog.newInstance(getActivity().getResources().getString(R.string.kb_sort_operation_title), 
				this,true,mDefaultSortName,mDefaultSortSize,mDefaultSortTime,mShowSortName,mShowSortSize,mShowSortTime)
				.show(getFragmentManager(),getTag());

	}

	/**
	 * Renames the first selected id. Every path that opens this dialog first reduces the selection
	 * to the one row it acts on.
	 */
	@Override
	public void onRenameDialogClick(DialogInterface dialog, int which,
			String filename) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (mListAdapter.getSelectedItems().size() > 0) {
				long id = mListAdapter.getSelectedItems().get(0);
				rename(id, filename);
			}
		}
	}

	/**
	 * Only the new-folder dialog is handled here. A non-blank name that FileNameUtil flags as
	 * illegal is rejected with a toast. Every other value, blank ones included, goes on to
	 * makeDir.
	 */
	@Override
	public void onEditTextDialogCallBack(DialogInterface dialog, int which,
			String value, String action) {
		if (action != null && action.equals(DIALOG_ACTION_MAKEDIR)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if(value!=null && value.trim().length()>0&&!"".equals(value.trim()) && FileNameUtil.isIllegal(value))
					showToast(R.string.kb_dir_invalid_named);
				else
					makeDir(value);
			}
		}
	}
	
	/**
	 * The row index goes through the dialog and comes back in onShareDialogClick, where it is used
	 * to look the file up again.
	 */
	private void showShareDialog(NornevikListAdapter.FileInfo fileinfo,int selectedFileIndex) {
		ShareDialogFragment sFragment = ShareDialogFragment
				.newInstance(getActivity().getResources().getString(
						R.string.operation_share_file, fileinfo.fileName),
						getTag(), selectedFileIndex, FileType
								.getFileType(fileinfo.fileName));

		sFragment.show(getActivity().getSupportFragmentManager(), "shareDialog");

	}

	private void showRenameDialog(String filename,boolean isDir) {
		RenameDialogFragment sFragment = RenameDialogFragment.newInstance(
				filename, isDir, getTag());
		sFragment.show(getActivity().getSupportFragmentManager(),
				"renameDialog");
	}

	private void showMakeDirDialog() {
		String title = getString(R.string.makedir);
		String message = getString(R.string.dirname);
		EditTextDialog.newInstance(title, message, DIALOG_ACTION_MAKEDIR, this)
				.show(getFragmentManager(), getTag());
	}

	/**
	 * Stores the new order and asks the handler for a local-only requery with animation. Pending
	 * refresh messages are dropped first.
	 */
	private void sort(String sortBy, boolean isAsc) {
		mSortColumnName = sortBy;
		mSortIsAsc = isAsc;
		mHandler.sendRefreshList(false, true);
	}

	/**
	 * Rejects a name that matches an existing row in the current folder, ignoring case. For
	 * example, "Photos" is refused when "photos" is already listed. Otherwise it asks the
	 * controller to create the folder under currServerPath, and makeDirCallBack reports the
	 * result.
	 */
	private void makeDir(String dirName) {
		mNewDirName = dirName;
		showProgressDialog(R.string.message_progress_makedir);
		// The progress dialog is shown before the duplicate check, so the duplicate branch must
		// dismiss it again.
		String lowerCasePath = dirName.toLowerCase();
		for (NornevikListAdapter.FileInfo finfo : mListAdapter.getAllItems()) {
			
			if (finfo.fileName.toLowerCase().equals(lowerCasePath)) {
				dismissProgressDialog();
				showToast(String.format(getStringRecource(R.string.makedir_exists), finfo.fileName));
				return;
			}
		}
		NornevikController.getInstance().removeCommand(10001);
		NornevikController.getInstance().makeDirFile(Common.getFileFullPath(currServerPath, dirName));
	}

	/**
	 * The row is reloaded by its database id to build its full remote path and type. The result
	 * arrives in renameFileCallBack.
	 */
	private void rename(long dbId, String newfileName) {
		showProgressDialog(R.string.message_progress_rename);
		NornevikController.getInstance().removeCommand(10001);
		NornevikContent.File sFile = NornevikContent.File.loadFile(getNornevikAppContext(), dbId);
		if (sFile != null) {
			fullPath = Common.getFileFullPath(sFile.filePath,sFile.fileName);
			NornevikController.getInstance().renameFile(fullPath, newfileName,sFile.fileType);
		}
	}

	/**
	 * Sends the adapter's current selection with the destination the folder picker returned. The
	 * result arrives in copyFileCallBack.
	 */
	private void copy(ArrayList<Long> dbIds, String destPath) {
		ArrayList<Long> items = mListAdapter.getSelectedItems();
		showProgressDialog(R.string.message_progress_copy);
		NornevikController.getInstance().removeCommand(10001);
		NornevikController.getInstance().copyFile(items, destPath);
	}

	/**
	 * Sends the current selection to be moved to the picked folder. moveFileCallBack reports the
	 * result.
	 */
	private void move(ArrayList<Long> dbIds, String destPath) {
		ArrayList<Long> items = mListAdapter.getSelectedItems();
		showProgressDialog(R.string.message_progress_move);
		NornevikController.getInstance().removeCommand(10001);
		NornevikController.getInstance().moveFile(items, destPath);
	}

	/**
	 * Deletes whatever the adapter has selected when the call runs. deleteFileCallBack later reads
	 * the same selection to clean local rows.
	 */
	private void delete(ArrayList<Long> dbIds) {
		showProgressDialog(R.string.message_progress_delete);
		NornevikController.getInstance().removeCommand(10001);
		NornevikController.getInstance().deleteFile(mListAdapter.getSelectedItems());
	}
	
	/**
	 * Removes the deleted items from local tables in one batch. Each item's own row is removed by
	 * fnid. For folders (fileType 1), every row whose fpath is the folder's full path or lies under it is
	 * also removed. Album rows of pictype 3 at that path are removed, and favorites are cleared. A
	 * failing batch is only printed, so the list reload that follows shows whatever the provider
	 * still holds.
	 */
	private void deleteLocalData(ArrayList<Long> dbIds) {
		ArrayList<NornevikContent.File> files = NornevikContent.File.loadFiles(getNornevikAppContext(), dbIds);
		String fullPath;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		for (NornevikContent.File info : files) {
            ops.add(ContentProviderOperation.newDelete(NornevikContent.File.CONTENT_URI)
                    .withSelection("fnid = ?", new String[] { info.nodeID })
                    .build());
  			fullPath = Common.getFileFullPath(info.filePath, info.fileName);
			if (info.fileType == 1) {
                // For a folder, the pair of conditions matches the folder's own full path and
                // everything below it. For "/a/b" they match "/a/b" and "/a/b/x", but not the
                // sibling "/a/bc".
                ops.add(ContentProviderOperation.newDelete(NornevikContent.File.CONTENT_URI)
                        .withSelection("fpath = ? OR fpath LIKE ?", new String[] { fullPath, fullPath + File.separator + "%" })
                        .build());
			}
            // Album rows of pictype 3 stored under the item's full path are removed along with the
            // file rows.
            String sWhere = "path=? and pictype=3";
            String[] sArgs = {fullPath};
            ops.add(ContentProviderOperation.newDelete(NornevikContent.AlbumsPic.CONTENT_URI).withSelection(sWhere, sArgs).build());
			deleteFavouriteFile(info);
		}

        try {
            getNornevikAppContext().getContentResolver()
                    .applyBatch("com.samsung.multidevicecloud.provider",ops);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ops.clear();
	}
	
	/**
	 * Used after a move or rename, since the old favorites entries no longer point at where the
	 * items now are.
	 */
	private void deleteFavouriteFiles(ArrayList<Long> dbIds) {
		ArrayList<NornevikContent.File> files = NornevikContent.File.loadFiles(getNornevikAppContext(), dbIds);
		for (NornevikContent.File fInfo : files) {
			deleteFavouriteFile(fInfo);
		}
	}
	
	/**
	 * Files leave favorites by node id and folders by full path. The broadcast tells the favorites
	 * screen to reload.
	 */
	private void deleteFavouriteFile(NornevikContent.File fInfo) {
		if (fInfo != null) {
			getActivity().sendBroadcast(new Intent(FavoritesMain.ACTION_REFRESH));
			String fullPath;
			if (fInfo.fileType == 0) {
				FavoritesManager.getInstance().deleteFavoritesFile(fInfo.nodeID);
			} else {
				fullPath = Common.getFileFullPath(fInfo.filePath, fInfo.fileName);
				FavoritesManager.getInstance().deleteFavoritesDir(fullPath);
			}
		}
	}
	/**
	 * Cancelled results are ignored. The folder pickers return their choice in the "path" extra,
	 * and the upload screens return the number of queued files in "file_count", which defaults to
	 * 0.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_SELECTDIR_MOVE:
				String movePath = data.getStringExtra("path");
				move(mListAdapter.getSelectedItems(), movePath);
				break;
			case ACTIVITY_SELECTDIR_COPY:
				String copyPath = data.getStringExtra("path");
				copy(mListAdapter.getSelectedItems(), copyPath);
				break;
			case ACTIVITY_SEARCH:
				onResultForSearch(data);
				break;
			case REQUEST_CODE_UPLOAD_PHOTO:
				int photo_count = data.getIntExtra("file_count", 0);	
				showSuperCardToast(getActivity().getResources().getString(R.string.kb_upload_tips, photo_count));
				break;
			case REQUEST_CODE_UPLOAD_VIDEO:
			case REQUEST_CODE_UPLOAD_MUSIC:	
			case REQUEST_CODE_UPLOAD_DOC:
			case REQUEST_CODE_UPLOAD_APK:
				int file_count = data.getIntExtra("file_count", 0);	
				showSuperCardToast(getActivity().getResources().getString(R.string.kb_upload_tips, file_count));
				break;
			case REQUEST_CODE_UPLOAD_SDCARD:
				int sd_count = data.getIntExtra("file_count", 0);	
				showSuperCardToast(getActivity().getResources().getString(R.string.kb_upload_tips, sd_count));	
				break;				
			}
		}
	}
	/**
	 * A 3.5-second card whose button dismisses the card and opens the upload task screen. Only the
	 * newest card is kept in the field.
	 */
	private void showSuperCardToast(String message){
		
		superCardToast = new SuperCardToast(getActivity(),SuperToast.Type.BUTTON);
		
		superCardToast.setButtonOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
		
				superCardToast.dismiss();
				com.nornevik.wp.activity.UploadTask.actionUploadTask(getActivity());
			}
		});
		superCardToast.setDuration(3500);
		superCardToast.setText(message);
		superCardToast.show();
	}
	/**
	 * Its button records an event and switches the activity to the favorites view.
	 */
	private void showFavoriteToast(String sTitle){
		if(mFavoriteToast != null && mFavoriteToast.getView()!=null && mFavoriteToast.isShowing()){
			mFavoriteToast.dismissImmediately();
		}
		mFavoriteToast = new SuperCardToast(getActivity(),SuperToast.Type.BUTTON);
		mFavoriteToast.setButtonOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Statistices.getInstance().nornevikUIActions("E2043");
				mFavoriteToast.dismissImmediately();
				mMainActivity.fromNornevikListJumpToFavorites();
			}
		});
		mFavoriteToast.setDuration(3500);
		mFavoriteToast.setText(sTitle);
		mFavoriteToast.show();
	}
	/**
	 *
	 * 处理search返回结果
	 */
	private void onResultForSearch(Intent result) {
		// A reload happens only when the search screen asked for one and the base class reports a
		// connection.
		boolean refresh = result.getBooleanExtra("refresh", false);
		if (refresh) {
			if(mIsConnection){
				loadNetworkList();
			}
		}
	}

	/**
	 * In edit mode a tap toggles the row and refreshes the action menu. Otherwise the row's type
	 * and name pick the action, checked in this order: go up (type 2012), open a folder (type 1),
	 * open a file whose path is in the activity's task map, preview an image, preview a video,
	 * preview a document, and last, open or download depending on the batch-download setting.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		sFileInfo = mListAdapter.getFileItem(position);
		if (sFileInfo != null) {
			if (mIsEditMode) {
				mListAdapter.onItemClickInEditMode(view, position);
				mEditModeCallBack.refreshMenu(false);
				updateSelectionModeView();
				moreActionGuide();
			} else {
				// The icon helper's cache is cleared before any navigation or open.
				FileIconHelper.getInstance().clear();
				if (sFileInfo.fileType == 2012) {
					bindData(true, null);
				} else if (sFileInfo.fileType == 1) {
					mCheckBack = true;
					bindData(false, sFileInfo.filePath);
				}else if(mMainActivity.getTaskMap().containsKey(sFileInfo.filePath)){
					
					    OpenFileUtil.getInstance().setDownloadParameter((ActivityFragmentBase) this.getActivity());
						// The local copy lives at PATH_DIR_ROOT, then the user directory, then the
						// remote path, which is the same layout used for save-as and preview
						// shortcuts.
						String path=Const.PATH_DIR_ROOT+File.separator+mUserInfoPref.getUserInfo().getUserDir()+File.separator+sFileInfo.filePath;
						OpenFileUtil.getInstance().openFileImmediate(path);
				
				}
				else if (FileType.getFileType(sFileInfo.fileName)
						.equals("image")) {
					previewImage(sFileInfo);
				} else if(FileType.isSupportedVideo(sFileInfo.fileName)){
					videoPreview();	
				} else {
					 int docSupportResult = FileType.isSupportedDoc(sFileInfo.fileName,sFileInfo.fileSize);
					 if(docSupportResult > 0){
						 docPreview(docSupportResult);
					 }else{
						if (mUserInfoPref.getUserSettingInfo().isBatchDownload()) {
							batchDownloadFile(sFileInfo);
						} else {
							mMainActivity.setNodeId(sFileInfo.nodeId);
							openFile(sFileInfo);
						}
				   }
				}
			}
		}
	}	
	/**
	 * A local copy opens at once. Otherwise it requests a preview URL, by django id when present
	 * or else by gcid with name, size and date. getVideoPreviewURlCallback then drives the player
	 * through the handler.
	 */
	private void videoPreview(){
		if(OpenFileUtil.getInstance().fileIsExist(sFileInfo.filePath)){
			 String path=Const.PATH_DIR_ROOT+File.separator+mUserInfoPref.getUserInfo().getUserDir()+File.separator+sFileInfo.filePath;
			  OpenFileUtil.getInstance().setDownloadParameter((ActivityFragmentBase) this.getActivity());
			  OpenFileUtil.getInstance().openFileImmediate(path);
		}
		else{	
			showProgressDialog();	
			if (!TextUtils.isEmpty(sFileInfo.djangoId)){
			    	String fileId = sFileInfo.djangoId;
			    	NornevikController.getInstance().getVideoPreviewUrl(fileId,false);
			   } else{
				   String fileId = sFileInfo.gcid;
				   NornevikController.getInstance().getVideoPreviewUrlByGcid(fileId,sFileInfo.fileName,sFileInfo.fileSize,sFileInfo.modifiedDate);
			   } 
		}
	}
	/**
	 * A local copy opens at once. A support result of 1 requests a preview URL the same way
	 * videoPreview does. Any other positive result only shows the not-supported toast.
	 */
	private void docPreview(int docSupportResult){
		if(OpenFileUtil.getInstance().fileIsExist(sFileInfo.filePath)){
			 String path=Const.PATH_DIR_ROOT+File.separator+mUserInfoPref.getUserInfo().getUserDir()+File.separator+sFileInfo.filePath;
			 OpenFileUtil.getInstance().setDownloadParameter((ActivityFragmentBase) this.getActivity());
			  OpenFileUtil.getInstance().openFileImmediate(path);
		}
		else{
			if(docSupportResult == 1){
				showProgressDialog(R.string.progressdialog_loading);
				if (!TextUtils.isEmpty(sFileInfo.djangoId)){
					String fileId = sFileInfo.djangoId;
					NornevikController.getInstance().getDocPreviewUrl(fileId, sFileInfo.fileName);
				}else{
					String fileId = sFileInfo.gcid;
					NornevikController.getInstance().getDocPreviewUrlByGcid(fileId, sFileInfo.fileName,sFileInfo.fileSize,sFileInfo.modifiedDate);
				}
			}else{
				showToast(getString(R.string.message_large_file_notsupport_preview));
			}
		}
	}
	/**
	 * A long press opens selection mode instead of filling the context menu, so the platform menu
	 * stays empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (mListAdapter.getCount() > 0) {
			Statistices.getInstance().nornevikUIActions("E2045");
			updateSelectionModeView();
			mEditModeCallBack.refreshMenu(false);
		}
	}
	/**
	 * Shown only when the action bar holds fewer than 4 buttons, and only once, guarded by the
	 * "moreActionGuide" preference. The bar height is passed on for the guide's layout.
	 */
	public void moreActionGuide(){
		int actionBarHeight = mMainActivity.getActionBar().getHeight();
		int maxCount = this.getResources().getInteger(R.integer.abs__max_action_buttons);
		if(maxCount<4){
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("share", Context.MODE_PRIVATE);
	        boolean isFirstRun = sharedPreferences.getBoolean("moreActionGuide", true);
	        SharedPreferences.Editor editor = sharedPreferences.edit();
			if (isFirstRun) {
				editor.putBoolean("moreActionGuide", false);
				editor.commit();
				Intent intent = new Intent();
				intent.setClass(getActivity(), MoreActionGuide.class);
				intent.putExtra("actionBarHeight", actionBarHeight);
				startActivity(intent);
			}
		}
	}
	/**
	 * The PopupMenu is used only to inflate a Menu from the resource and is never shown.
	 * showPopupMenu renders the items in the app's own list menu.
	 */
	private Menu getMenuItems(View view, int id) {
		PopupMenu popup = new PopupMenu(getActivity(), view);
		popup.getMenuInflater().inflate(id, popup.getMenu());
		Menu sMenu = popup.getMenu();
		return sMenu;
	}
	/**
	 * Only one list menu exists at a time. Clicks go to onContextMenuItemClick and dismissal to
	 * onNornevikListMenuDismiss.
	 */
	private void showPopupMenu(View anchor, Menu menu) {
		dismissPopupMenu();
		mNornevikListMenu = new NornevikListMenu(getActivity(), 1);
		mNornevikListMenu.setMenuItems(menu);
		mNornevikListMenu.setOnMenuItemClickListener(this);
		mNornevikListMenu.setOnDismissListener(this);
		mNornevikListMenu.show(anchor);
	}

	private void dismissPopupMenu() {
		if (mNornevikListMenu != null) {
			mNornevikListMenu.dismiss();
		}
	}

	/**
	 * Makes the clicked row the only selection, so the rename, delete, move and copy flows, which
	 * read the adapter selection later, act on exactly that row.
	 */
	private boolean onContextItemSelected(NornevikListAdapter.FileInfo mFileInfo, int id) {
		boolean isHandled = true;
		if (mFileInfo != null) {
			mListAdapter.clearSelect();
			mListAdapter.addSelectItem(mFileInfo.dbId);
			switch (id) {
				case R.id.contextmenu_kanboxlist_favourite:
					Statistices.getInstance().nornevikUIActions("E2002","P200","V2036");
					getActivity().sendBroadcast(new Intent(FavoritesMain.ACTION_REFRESH));
					favoriteFile(mFileInfo);
					break;
				case R.id.contextmenu_kanboxlist_rename:
					showRenameDialog(mFileInfo.fileName,mFileInfo.IsDir);
					break;
				case R.id.contextmenu_kanboxlist_delete:
					deleteFile();
					break;
				case R.id.contextmenu_kanboxlist_share:
					showShareDialog(mFileInfo,mSelectedFileIndex);
					break;
				// isSave makes DownloadListener copy the finished file into PHOTO_PATH.
				case R.id.contextmenu_kanboxlist_save:
					isSave = true;
					downloadFile(mFileInfo);

					break;
				case R.id.contextmenu_kanboxlist_more:
					Statistices.getInstance().nornevikUIActions("E2025");
					boolean isImage = FileType.getFileType(mFileInfo.fileName).equals("image");
					showContextMenuDialog(mFileInfo.fileName,isImage);
					break;
				case R.id.contextmenu_kanboxlist_move:
					Statistices.getInstance().nornevikUIActions("E2002","P200","V2029");
					// The picker gets the selected ids for a move, but null for a copy. Both start
					// at the root, and the results return under their own request codes.
					if (mListAdapter.getSelectedCount() > 0)
						startActivityForResult(SelectNornevikDir.actionSelectUpDir(
								getActivity(), mListAdapter.getSelectedItems(), Const.ROOT_DIR, 2),
								ACTIVITY_SELECTDIR_MOVE );
					break;
				case R.id.contextmenu_kanboxlist_copy:
					if (mListAdapter.getSelectedCount() > 0)
						startActivityForResult(SelectNornevikDir.actionSelectUpDir(
								getActivity(), null, Const.ROOT_DIR, 1),
								ACTIVITY_SELECTDIR_COPY);
					break;
				default:
					isHandled = false;
			}
		}
		return isHandled;
	}

	/**
	 * Puts back the normal overflow icon that onViewClick swapped for the selected one.
	 */
	@Override
	public void onNornevikListMenuDismiss(View anchor) {
		((ImageView) anchor).setImageResource(R.drawable.kb_ic_operation);
	}

	/**
	 * Asks for confirmation through dialog id 10005. The delete itself runs in onClick.
	 */
	private void deleteFile() {
		if (mListAdapter != null && mListAdapter.getSelectedCount() > 0) {
			showDialog(10005, null);
		}
	}

	/**
	 * Keeps a stack of scroll positions for the folders the user came down through. When the path
	 * lies under the previous path, it saves or updates the current position. Otherwise it pops
	 * back to the deepest stacked entry that is a prefix of the path and returns it. For example,
	 * leaving the root while scrolled to row 12 stores that row, and going back to the root
	 * returns it.
	 */
	private PathScrollPositionItem computeScrollPosition(String path) {
		PathScrollPositionItem sPathScrollPositionItem = null;
		if (mPreviousPath != null) {
			if (path.startsWith(mPreviousPath)) {
				PathScrollPositionItem firstVisiblePosition = getListSelectedPosition(mPreviousPath);
				if (mScrollPositionList.size() != 0) {
					// A new deeper path pushes the current position, relabelled with that path.
					// The same path again overwrites the top entry with the current position and
					// returns a copy of what the top held before.
					if (!mPreviousPath.equals(path)) {
						firstVisiblePosition.path = path;
						mScrollPositionList.add(firstVisiblePosition);
					} else if (mPreviousPath.equals(mScrollPositionList.get(mScrollPositionList.size() - 1).path)) {
						PathScrollPositionItem item = mScrollPositionList.get(mScrollPositionList.size() - 1);
						sPathScrollPositionItem = new PathScrollPositionItem(item.path, item.pos, item.top);
						item.pos = firstVisiblePosition.pos;
						item.top = firstVisiblePosition.top;
					}
				} else {
					mScrollPositionList.add(firstVisiblePosition);
					Log.info("NornevikList", "computeScrollPosition: add item: " + mPreviousPath + " " + firstVisiblePosition
							+ " stack count:" + mScrollPositionList.size());
				}
			} else {
				// count the stacked entries whose paths are prefixes of the new path
				int i;
				// The loop body is empty. The loop only counts leading entries whose path the new
				// path starts with.
				for (i = 0; i < mScrollPositionList.size() && path.startsWith(mScrollPositionList.get(i).path); i++) {
				}
				if (i > 0) {
					sPathScrollPositionItem = mScrollPositionList.get(i - 1);
				}
				// Removes entries from the top down to index i-1, so the returned entry leaves the
				// stack too. For an empty stack or no match, nothing is returned and nothing below
				// index 0 is touched.
				for (int j = mScrollPositionList.size() - 1; j >= i - 1 && j >= 0; j--) {
					mScrollPositionList.remove(j);
				}
			}
		}
		mPreviousPath = path;
		return sPathScrollPositionItem;
	}

	/**
	 * Captures the first visible row and its pixel offset, the two values setSelectionFromTop
	 * needs to land in the same place. With no list or no children it records 0 and 0.
	 */
	private PathScrollPositionItem getListSelectedPosition(String path) {
		int selectedPos = 0;
		int top = 0;
		if (mListView != null) {
			selectedPos = mListView.getFirstVisiblePosition();
			View selectedView = mListView.getChildAt(0);
			if (selectedView == null) {
				top = 0;
			} else {
				top = selectedView.getTop();
			}
		}
		PathScrollPositionItem scrollPositionItem = new PathScrollPositionItem(path, selectedPos, top);
		return scrollPositionItem;
	}

	/**
	 * Positive continues to the upload picker. Negative stores the first-upload flag and saves the
	 * preference store.
	 */
	@Override
	public void onUploadFileWarningDialogCallBack(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			showUploadDialog();
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			AppInitializer.getInstance().getNornevikPreference().setFirstUploadShowGuide(true);
			AppInitializer.getInstance().getNornevikPreference().save();
		}
	}

	/**
	 * Built on the main thread in onCreate. Controller and upload callbacks send messages here so
	 * list and dialog work runs on that thread. Each send helper removes pending messages of the
	 * same kind first, so a burst of requests collapses into one.
	 */
	class NornevikListHandler extends Handler {
		public static final int HANDLER_DIR_IS_NULL = 2;
		public static final int HANDLER_RE_LOGIN = 4;
		public static final int HANDLER_RE_REGISTER = 5;
		public static final int HANDLER_SERVER_NO_MORE_SPACE = 6;
		public static final int HANDLER_REFRESH_LIST = 8;
		public static final int HANDLER_REFRESH_LIST_FOR_MAKEDIR = 9;
		public static final int HANDLER_CLEAR_SELECTED_ITEM = 10;
		public static final int HANDLER_REQUEST_NETWORK_ERROR = 13;
		public static final int MSG_START_PREVIDEO_PLAY = 14;
		public static final int MSG_VIDEO_IS_TRANSCODING = 15;
		public static final int MSG_START_DOC_PREVIEW = 16;
		public static final int MSG_DOC_PREVIEW_FAIL = 17;
		private static final int MSG_DATACHANGE = 12;
		public static final int HANDLER_AUTO_LOGIN = 3;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// An invalid session shows a toast, closes the activity and logs out with (true,
			// false). The re-register case below logs out with (false, false).
			case HANDLER_RE_LOGIN:
				showToast(R.string.session_invalid);
				getActivity().finish();
				((NornevikService) NornevikServiceManager.getInstance().getNornevikService()).logout(true, false);
				break;
			case HANDLER_SERVER_NO_MORE_SPACE:
				showDialog(10008, null);
				break;
			case HANDLER_RE_REGISTER:
				showToast(R.string.user_not_exists);
				((NornevikService) NornevikServiceManager.getInstance().getNornevikService()).logout(false, false);
				getActivity().finish();
				break;
			// The empty view is shown only when the last bind found no local rows. A failed
			// network load therefore never hides rows already on screen.
			case HANDLER_DIR_IS_NULL:
				if (mCurrListCount == 0) {
					setListShown(true);
					mEmpty_view.setVisibility(View.VISIBLE);
				}
				break;
			case HANDLER_CLEAR_SELECTED_ITEM:
				clearSelectFile();
				break;
			// After a successful mkdir, the list moves into the new folder with a local-only
			// query.
			case HANDLER_REFRESH_LIST_FOR_MAKEDIR:
				currServerPath = Common.getFileFullPath(currServerPath, mNewDirName);
				bindData(false, false);
				break;
			// "update" decides whether the bind also loads from the network. "finishMode" first
			// closes selection mode.
			case HANDLER_REFRESH_LIST:
				if (msg.getData().getBoolean("finishMode")) {
					finishSelectionMode();
				}
				bindData(msg.getData().getBoolean("update"), msg.getData()	.getBoolean("animation"));
				break;
			// Redraws rows from the current cursor without a requery. This serves progress
			// updates.
			case MSG_DATACHANGE:
				if(mListAdapter!=null)
					mListAdapter.notifyDataSetChanged();
				break;
			case HANDLER_AUTO_LOGIN:

				Common.autoLogin();
				break;
			// Each preview reply dismisses the progress dialog that videoPreview or docPreview
			// opened, then uses sFileInfo for the file.
			case MSG_VIDEO_IS_TRANSCODING:
				dismissProgressDialog();

				
				VideoIsTransCoding.actionVideoIsTransCoding(getNornevikAppContext(),sFileInfo);
				break;
			case MSG_START_DOC_PREVIEW:
				dismissProgressDialog();
				DocPreview.actionDocPreview(getNornevikAppContext(), sFileInfo,
						msg.getData().getString("DocUrl"));				
				break;
			case MSG_DOC_PREVIEW_FAIL:
				dismissProgressDialog();
				showToast(getString(R.string.message_get_doc_fail));
				break;
			case MSG_START_PREVIDEO_PLAY:	
				dismissProgressDialog();
				startVideoPlayer(msg.getData().getString("VideoUrl"));
				break;
			case HANDLER_REQUEST_NETWORK_ERROR:
				showToast(R.string.load_pics_error);
			}
		}
		public void sendDataChange() {
			removeMessages(MSG_DATACHANGE);
			sendEmptyMessage(MSG_DATACHANGE);
		}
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

		public void sendRefreshList(boolean update) {
			sendRefreshList(update, true, true);
		}

		public void sendRefreshList(boolean update, boolean animation) {
			sendRefreshList(update, animation, false);
		}

		/**
		 * Because pending refresh messages are removed first, the last request wins.
		 * sendRefreshList(true) followed by sendRefreshList(false) before handling gives one
		 * local-only bind that leaves selection mode open.
		 */
		private void sendRefreshList(boolean update, boolean animation,
				boolean finishSelectionMode) {
			removeMessages(HANDLER_REFRESH_LIST);
			Message msg = obtainMessage(HANDLER_REFRESH_LIST);
			msg.getData().putBoolean("update", update);
			msg.getData().putBoolean("animation", animation);
			msg.getData().putBoolean("finishMode", finishSelectionMode);
			sendMessage(msg);
		}

		public void sendRefreshListForMakeDir() {
			removeMessages(HANDLER_REFRESH_LIST_FOR_MAKEDIR);
			sendEmptyMessage(HANDLER_REFRESH_LIST_FOR_MAKEDIR);
		}

		public void clearSelectedItem() {
			removeMessages(HANDLER_CLEAR_SELECTED_ITEM);
			sendEmptyMessage(HANDLER_CLEAR_SELECTED_ITEM);
		}

		void clearSelectFile() {
			mListAdapter.clearSelect();
			if (isInSelectionMode()) {
				mActionMode.invalidate();
				mListAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Runs the folder query off the main thread. The cursor it returns is handed to the adapter in
	 * onPostExecute or closed in onCancelled.
	 */
	class BindDataTask extends AsyncTask<String, String, Cursor> {
		private boolean needLoadNetworkList = false;
		public BindDataTask(boolean loadFile) {
			super();
			this.needLoadNetworkList = loadFile;
		}

		@Override
		protected Cursor doInBackground(String... args) {
			Log.debug("NornevikList", "====doInBackground===" + (System.currentTimeMillis() - msd)+ "=======");
			
			// Rows are selected by their parent's fingerprint, so currServerPath is read when the
			// task runs, not when it is created.
			String selection = "fpid = ?";
			String[] selectionArgs = new String[] { Common.computeFingerprint(currServerPath) };
			// Folders sort first because ftype is descending and shown folders use type 1 while
			// files use 0. The chosen column is then collated for the locale, for example "ftype
			// desc, fname COLLATE LOCALIZED  asc".
			String sortOrder = "ftype desc, " + mSortColumnName + " COLLATE LOCALIZED "
					+ (mSortIsAsc ? " asc" : " desc");
			Cursor cursor = null;
			cursor =Nornevik.getInstance().getApplicationContext().getContentResolver().query(NornevikContent.File.CONTENT_URI,NornevikContent.File.CONTENT_PROJECTION, selection, selectionArgs, sortOrder);
			initFavoritesHash();
			return cursor;
		}

		/**
		 * A cancelled task delivers its cursor here instead of onPostExecute. Closing it keeps
		 * cancelled binds from holding database cursors open.
		 */
		@Override
		protected void onCancelled(Cursor result) {
			if (result != null) {
				result.close();
			}
		}

		@Override
		protected void onPostExecute(Cursor result) {
			// These flags are set even when the query returned null, so a failed query still
			// counts as a finished bind for refreshList and onResume.
			mSwitchTabRefresh = true;
			mActionRefresh = false;
			if (result==null) return;

				// After navigation the position from computeScrollPosition is kept. A refresh in
				// place instead keeps where the user is scrolled now.
				if (mCheckBack) {
					mCheckBack = false;
				} else {
					mListSelectedPos = getListSelectedPosition(currServerPath);
				}

				if (isInSelectionMode())
					updateSelectionModeView();

				mCurrListCount = result.getCount();
				mListAdapter.changeCursor(result);

				boolean isDirNull = false;
				if (mCurrListCount == 0) {
					result.close();
					isDirNull = true;
				}
				// With a network load to follow, the empty view waits for that load. The spinner
				// replaces the list only when there are no local rows to show meanwhile. Without a
				// connection the list is shown and the network error toast is sent.
				if (needLoadNetworkList) {
					if (mIsConnection) {
						isDirNull = false;
						setListShown(mCurrListCount == 0 ? false : true);
						loadNetworkList();
					} else {
						setListShown(true);
                        mPullToRefreshAttacher.setRefreshComplete();
						mHandler.sendEmptyMessage(NornevikListHandler.HANDLER_REQUEST_NETWORK_ERROR);
					}
				} else
					setListShown(true);
				// Saved ListView state wins and is used once. Otherwise the chosen position, or
				// row 0, is applied in a post so it runs after the adapter change has been laid
				// out.
				if (mSavedListState == null && mCurrListCount != 0) {
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListSelectedPos != null) {
                                mListView.setSelectionFromTop(mListSelectedPos.pos,mListSelectedPos.top);
                            } else {
                                mListView.setSelection(0);
                            }
                        }
                    });

				} else {
					if (mSavedListState != null) {
						mListView.onRestoreInstanceState(mSavedListState);
						mSavedListState = null;
					}
				}
				// A non-empty bind leaves mLoading true until loadFileListCallback clears it, so
				// FavoritesDbObserver keeps skipping requeries until then.
				mLoading = !isDirNull;
				mEmpty_view.setVisibility(isDirNull ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Handles the per-row overflow button. Folders (type 1) get the folder menu. Other rows get
	 * the image or the file menu, chosen by file name.
	 */
	class ListAdapterCallBack implements NornevikListAdapter.CallBack {

		@Override
		public void onViewClick(View view, int position) {
			NornevikListAdapter.FileInfo mFileInfo = mListAdapter.getFileItem(position);
			if (mFileInfo != null) {
				int id = R.menu.kanboxlist_context_menu_folder;
				if (mFileInfo.fileType != 1) {
					id = FileType.getFileType(mFileInfo.fileName).equals("image") ? R.menu.kanboxlist_context_menu_image: R.menu.kanboxlist_context_menu_file;
				}
				// The tag carries the row position to onContextMenuItemClick, and the button keeps
				// its selected icon until onNornevikListMenuDismiss resets it.
				view.setTag(Integer.valueOf(position));
				Menu menu = getMenuItems(view, id);
				// For a favorite, the same item is relabelled to remove it.
				// onContextItemSelected's favourite case toggles in either direction.
				if (mFileInfo.favorite) {
					MenuItem menuItem = menu.findItem(R.id.contextmenu_kanboxlist_favourite);
					menuItem.setIcon(R.drawable.kb_ic_unfavourite);
					menuItem.setTitle(R.string.operation_cancel_favourite);
				}
				((ImageView) view).setImageResource(R.drawable.kb_ic_operation_selected);
				showPopupMenu(view, menu);
			}
		}
	}

	/**
	 * Receives controller results, sometimes off the main thread. Progress 0 with no error marks
	 * the start of an operation, and the real outcome comes with a later call. UI changes go
	 * through mHandler or the base class's toast and dialog helpers.
	 */
	class NornevikListListener extends NornevikListener {
		/**
		 * Set by bindData and cleared when a new load reports progress 0. While set, list results
		 * are dropped, both successes and errors.
		 */
		protected boolean cancelLoadFileList;

		@Override
		public void createShareGroupCallback(MessagingException result, int progress) {
			if (result == null && progress == 100) {
				mHandler.sendRefreshList(false);
			}
			super.createShareGroupCallback(result, progress);
		}
		
		/**
		 * A success marks the network list as loaded and requests a local-only requery, animated
		 * only when nothing was shown. An error ends loading, shows the empty state if there are
		 * no rows, and passes the error to procError.
		 */
		@Override
		public void loadFileListCallback(MessagingException result,UserSpaceInfo userSpaceInfo, int progress) {
			if (progress == 0 && result == null) {
				cancelLoadFileList = false;
				return;
			}
			if (result == null) {				
				if (cancelLoadFileList)
					return;
				mNeedLoadNetworkList = false;
				mLoading = false;
				dismissProgressDialog();
				completeRefreshList();
				mHandler.sendRefreshList(false, mCurrListCount == 0);
			} else {
				if (cancelLoadFileList)
					return;
				mLoading = false;
				dismissProgressDialog();
				completeRefreshList();
				mHandler.sendEmptyMessage(NornevikListHandler.HANDLER_DIR_IS_NULL);
				procError(result);
			}
		}

		@Override
		public void deleteFileCallBack(MessagingException result, int progress) {
			// On success the deleted rows are removed locally before the requery, so deleted items
			// do not flash back. The picture screen is told to refresh. sendRefreshList(true) also
			// loads from the network and ends selection mode.
			if (result == null) {
				if (progress == 0) {
					return;
				}
				dismissProgressDialog();
				showToast(R.string.message_delete_file_ok);
				deleteLocalData(mListAdapter.getSelectedItems());
				NorneVikApp.getInstance().sendBroadcast(new Intent(PictureFragment.ACTION_REFRESH_STREAM_FROM_KANBOXLIST));
				mHandler.sendRefreshList(true);
			} else {
				dismissProgressDialog();
				// On failure the selection is cleared. The generic failure toast shows only when
				// procError did not handle the error.
				mHandler.clearSelectedItem();
				if (!procError(result))
					showToast(R.string.message_delete_file_fail);
			}

		}

		@Override
		public void moveFileCallBack(MessagingException result, int progress) {
			if (result == null) {
				if (progress == 0) {
					return;
				}
				
				dismissProgressDialog();
				showToast(R.string.message_move_file_ok);
				// Favorites for moved items are dropped, because their stored parent paths no
				// longer match where the items are.
				deleteFavouriteFiles(mListAdapter.getSelectedItems());
				mHandler.sendRefreshList(true);
			} else {
				dismissProgressDialog();
				mHandler.clearSelectedItem();
				// When procError handled the failure, the list is still requeried locally, since
				// some items may have been processed.
				if (!procError(result))
					showToast(R.string.message_move_file_fail);
				else
					mHandler.sendRefreshList(false);
			}

		}

		@Override
		public void copyFileCallBack(MessagingException result, int progress) {
			if (result == null) {
				if (progress == 0) {
					return;
				}
				dismissProgressDialog();
				showToast(R.string.message_copy_file_ok);
				mHandler.sendRefreshList(true);
			} else {
				dismissProgressDialog();
				mHandler.clearSelectedItem();
				if (!procError(result))
					showToast(R.string.message_copy_file_fail);
				else
					mHandler.sendRefreshList(false);
			}
		}

		@Override
		public void renameFileCallBack(MessagingException result, int progress) {
			if (result == null) {
				if (progress == 0)
					return;
				dismissProgressDialog();
				showToast(R.string.message_rename_file_ok);
				// Favorites of the renamed item are dropped because the stored entry keeps the old
				// name.
				deleteFavouriteFiles(mListAdapter.getSelectedItems());
				mHandler.sendRefreshList(true);
			} else {
				dismissProgressDialog();
				mHandler.clearSelectedItem();
				if (!procError(result))
					showToast(R.string.message_rename_file_fail);
			}
		}

		@Override
		public void makeDirCallBack(MessagingException result, int progress) {
			if (result == null) {
				if (progress == 0)
					return;
				dismissProgressDialog();
				showToast(R.string.message_make_dir_ok);
				// The handler then opens the new folder by appending mNewDirName to the current
				// path.
				mHandler.sendRefreshListForMakeDir();
			} else {
				dismissProgressDialog();
				if (!procError(result))
					showToast(R.string.message_make_dir_fail);
			}
		}

		@Override
		public void cancelSharedOutsideLinkCallBack(MessagingException result,int progress) {
			if (result == null) {
				// Only progress 100 finishes the operation. Earlier progress values leave the
				// dialog open.
				if (progress != 100)
					return;

				dismissProgressDialog();
				showToast(R.string.message_link_closed_ok);

			} else {
				dismissProgressDialog();
				if (!procError(result))
					showToast(R.string.message_link_closed_fail);
			}
		}


		/**
		 * For a successful reply with errNo 0, it picks a URL and sends it to the handler to start
		 * the player. With two or more URLs, index 0 is used on Wi-Fi and index 1 otherwise. With
		 * one URL, index 0 is used. Exception type 10 shows a toast, and every other exception
		 * type opens the transcoding screen.
		 */
		@Override
		public void getVideoPreviewURlCallback(MessagingException result,
				int progress, VideoOnlineResultInfo videoOnlineResultInfo) {
			if (result == null) {
	        	
				if (progress == 100
						&& (videoOnlineResultInfo.getErrNo() == 0)) {
					String[] urls = videoOnlineResultInfo.getPreVideoUrl();
					String url;
	                 if (urls != null && urls.length > 1) {
						if (NetworkStatus
								.getInstance(getNornevikAppContext())
								.isWiFiConnected()) {
							url = urls[0];
						} else {
							url = urls[1];
						}
					} else {
						url = urls[0];
					}
					Message msg=mHandler.obtainMessage(NornevikListHandler.MSG_START_PREVIDEO_PLAY);
					msg.getData().putString("VideoUrl", url);
					mHandler.sendMessage(msg);
				} else if (videoOnlineResultInfo != null) {
					dismissProgressDialog();
				}
				return;
			}
			else {
				int exceptionType = result.getExceptionType();
				switch (exceptionType) {					
				case 10:					
					dismissProgressDialog();
					showToast(R.string.vedio_transformation_failure);
					break;
				default:
					Message msg=mHandler.obtainMessage(NornevikListHandler.MSG_VIDEO_IS_TRANSCODING);
					mHandler.sendMessage(msg);					
					break;
				}
			}
		}	
		/**
		 * A URL at progress 100 starts the document preview. A null URL at 100, or any exception,
		 * shows the failure toast. Lower progress values are ignored.
		 */
		@Override
		public void getDocPreviewUrlCallback(MessagingException result, int progress, String url) {
			
			if (result == null) {
				if(progress==100&&(url!=null)){
					Message msg=mHandler.obtainMessage(NornevikListHandler.MSG_START_DOC_PREVIEW);
					msg.getData().putString("DocUrl", url);
					mHandler.sendMessage(msg);
				} else if (progress == 100) {
					mHandler.sendEmptyMessage(NornevikListHandler.MSG_DOC_PREVIEW_FAIL);
				}
			} else {
				Message msg = mHandler.obtainMessage(NornevikListHandler.MSG_DOC_PREVIEW_FAIL);
				mHandler.sendMessage(msg);
			}
		}
					    

		/**
		 * Returns true when the error was reported to the user, which lets callers skip their
		 * generic failure toast. Type 10 shows the net_error toast. Type 9 checks the state number
		 * table. Any other type returns false.
		 */
		private boolean procError(MessagingException result) {
			boolean isProcessed = true;
			int exceptionType = result.getExceptionType();
			switch (exceptionType) {
			case 10:
				
				showToast(R.string.net_error);
				break;
			case 9:					
				boolean handled = procErrorCode(result.getStateNo(),null);
				// A type-9 state number missing from the table but above 0 ends selection mode and
				// shows the delay toast, and still counts as handled. For example, 10715 gets its
				// own toast, while an unlisted positive number gets the delay toast. With state 0,
				// false is returned.
				if (!handled
						
						&& result.getExceptionType() == 9
						&& result.getStateNo() > 0) {
					mHandler.post(new Runnable() {
						public void run() {
							finishSelectionMode();
						}
					});
					showToast(R.string.message_operate_file_delay);
				} else {
					isProcessed = handled;
				}

				break;
			default:
				isProcessed = false;
			}
			return isProcessed;
		}

		/**
		 * Maps server state numbers to session actions, sent through the handler, or to specific
		 * toasts. It returns false for numbers it does not list.
		 */
		private boolean procErrorCode(int errorNo,String errorMsg) {
			boolean isProcessed = true;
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
			// With a null message, which is what procError passes, this reports not processed.
			// With text, it shows an alert where the kb_nornevik string is replaced by the app
			// name.
			case 589824:
				if (errorMsg == null) {
					isProcessed = false;
					break;
				}
                ConfirmDialog.newInstanceByAlert(errorMsg.replace(getString(R.string.kb_nornevik), getString(com.nornevik.lib.R.string.app_name)),getString(R.string.title_nornevik_prompt),R.string.btn_know).show(getFragmentManager(),null);				
				break;
			default:
				isProcessed = false;
			}
			return isProcessed;
		}
	}

	/**
	 * Drives multi-select. It builds the action menu and the count title, and runs favorite,
	 * delete, move and copy on the adapter selection. The action mode's lifetime matches
	 * mActionMode.
	 */
	class EditModeCallBack implements ActionMode.Callback {
		
		MenuItem menu_delete,menu_move,menu_copy,menu_favorite;
		/**
		 * Never cleared here, so every end of the action mode also clears the selection through
		 * onDeselectAll.
		 */
		boolean mClosedByUser = true;
		TextView mTvSelectCount,mTvUnSelectCount;
		private OptionsClickListener clickListener;
		Button btnSelectAll;
		/**
		 * Pull-to-refresh is stopped and disabled so a refresh cannot rebind under the selection.
		 * onDestroyActionMode enables it again.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			if (mListView != null) {
                mPullToRefreshAttacher.setRefreshComplete();
				mPullToRefreshAttacher.setEnabled(false);
			}
			MenuInflater inflater = new MenuInflater(getActivity());
			inflater.inflate(R.menu.kanboxlist_menu_edit, menu);
			menu_favorite=menu.findItem(R.id.menu_kanboxlist_favorite);
			menu_delete=menu.findItem(R.id.menu_kanboxlist_delete);
			menu_move=menu.findItem(R.id.menu_kanboxlist_move);
			menu_copy=menu.findItem(R.id.menu_kanboxlist_copy);
			refreshMenu(false);

			mode.setCustomView(getActionBarCustomView());
			mActionMode = mode;
			return true;
		}

		private View getActionBarCustomView() {
			RelativeLayout sRelativeLayout;
			sRelativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.kb_kanboxlist_custom_actionbar_edit, null);	
			clickListener = new OptionsClickListener();
			mTvSelectCount  = (TextView)UiUtilities.getView(sRelativeLayout, R.id.tv_title_selectedcount);
			mTvUnSelectCount = (TextView)UiUtilities.getView(sRelativeLayout, R.id.tv_title_unselected);
			mTvSelectCount.setOnClickListener(clickListener);
			refreshTitle();
			return sRelativeLayout;
		}
		/**
		 * Each invalidate from updateSelectionModeView lands here and updates the count title.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			refreshTitle();
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_kanboxlist_favorite:
				Statistices.getInstance().nornevikUIActions("E2004");
				// The 1000-favorite limit is checked before the background batch starts. The toast
				// reports how many were selected, even if the batch later stops at a folder.
				if(checkFavoritesCount()){
					if(mListAdapter != null && mListAdapter.getSelectedCount()>0){
						getActivity().sendBroadcast(new Intent(FavoritesMain.ACTION_REFRESH));
						favoriteFilesTask = new FavoriteFilesTask();
						AndroidUtils.executeAsyncTask(favoriteFilesTask, new Integer[] {null, null});
						String sTitle = getActivity().getResources().getString(R.string.kb_favorite_tips, mListAdapter.getSelectedCount());
						showFavoriteToast(sTitle);
					}
					break;
				}else{
					showToast(R.string.kb_favorite_maxcount_hint);
				}
				break;
			case R.id.menu_kanboxlist_delete:
				deleteFile();
				break;
			case R.id.menu_kanboxlist_move:
				move(mListAdapter.getSelectedItems());
				break;
			case R.id.menu_kanboxlist_copy:
				copy();
				break;
			default:
				break;
			}
			return true;
		}

		/**
		 * Clears the mode reference first so isInSelectionMode is false during onDeselectAll, then
		 * lets the activity know.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			mPullToRefreshAttacher.setEnabled(true);
			mMainActivity.setActionMode(mActionMode);
			if (mClosedByUser) {
				onDeselectAll();
			}
		}

		/**
		 * Delete, move and copy need any selection. Favorite is judged from a single row. With
		 * select-all it is row 0 of the list, which is a folder whenever the folder contains one
		 * because folders sort first. Otherwise it is the first selected file.
		 */
		private void refreshMenu(boolean isAllSelect) {
			if (mListAdapter.getSelectedCount() > 0) {
				if(isAllSelect){
					if(mListAdapter.getFileItem(0).IsDir){
						menu_favorite.setEnabled(false);
					} else {
						menu_favorite.setEnabled(true);
					}
				}else{
					ArrayList<NornevikListAdapter.FileInfo> fileList = mListAdapter.getSelectedFiles();			
					if(fileList.size() > 0 && fileList.get(0).IsDir){
						menu_favorite.setEnabled(false);
					} else {
						menu_favorite.setEnabled(true);
					}
				}
				menu_delete.setEnabled(true);
				menu_move.setEnabled(true);		
				menu_copy.setEnabled(true);
			} else {
				menu_favorite.setEnabled(false);
				menu_delete.setEnabled(false);
				menu_move.setEnabled(false);	
				menu_copy.setEnabled(false);
			}
		}
		/**
		 * Shows the default title when nothing is selected, or the formatted count otherwise. The
		 * check on the view skips the work before onCreateActionMode has built the title.
		 */
		private void refreshTitle(){
			if(mTvSelectCount != null){
				if(mListAdapter.getSelectedCount() == 0){
					mTvSelectCount.setVisibility(View.GONE);
					mTvUnSelectCount.setVisibility(View.VISIBLE);
					String sTitleFormat = getStringRecource(R.string.title_selected_default_title);
					mTvUnSelectCount.setText(String.format(sTitleFormat));
				}else{
					mTvSelectCount.setVisibility(View.VISIBLE);
					mTvUnSelectCount.setVisibility(View.GONE);
					String sTitleFormat = getStringRecource(R.string.title_selectedcount);
					mTvSelectCount.setText(String.format(sTitleFormat, mListAdapter.getSelectedCount()));
				}
			}
		}
		private void copy() {
			if (mListAdapter.getSelectedCount() > 0)
				startActivityForResult(SelectNornevikDir.actionSelectUpDir(
						getActivity(), null, Const.ROOT_DIR, 1),
						ACTIVITY_SELECTDIR_COPY);
		}

		private void move(ArrayList<Long> dbIds) {
			if (mListAdapter.getSelectedCount() > 0)
				startActivityForResult(SelectNornevikDir.actionSelectUpDir(getActivity(), dbIds,
						Const.ROOT_DIR, 2), ACTIVITY_SELECTDIR_MOVE);
		}
		
		/**
		 * Tapping the count title opens the select-all and unselect-all popup.
		 */
		class OptionsClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tv_title_selectedcount:
						showSelectedOptionPopupMenu(v);
						break;
				}

			}

		}

	}
	/**
	 * Builds favorites entries with status 2 for every selected row, then inserts them in one
	 * call. A folder anywhere in the selection returns -1 before the insert, so nothing is added,
	 * not even the rows before it.
	 */
	class FavoriteFilesTask extends AsyncTask<Integer, Void, Integer>{

		@Override
		protected Integer doInBackground(Integer... args) {
			showProgressDialog(R.string.message_progress_favorite_files);
			ArrayList<NornevikListAdapter.FileInfo> selectedFiles = mListAdapter.getSelectedFiles();
			ArrayList<NornevikContent.Favorites> sfavorites = new ArrayList<NornevikContent.Favorites>();
			for(NornevikListAdapter.FileInfo fileInfo : selectedFiles){
				if(!checkDir(fileInfo)){
					return -1;
				}
				NornevikContent.Favorites favorite = new NornevikContent.Favorites();
				favorite.gcid = fileInfo.gcid;
				favorite.fileName = fileInfo.fileName;
				String parentPath = Common.getParentPathFromPath(fileInfo.filePath);
				favorite.parentPath = parentPath;
				favorite.hostId = fileInfo.hostId;
				favorite.nodeId = fileInfo.nodeId;
				favorite.dateTime = fileInfo.modifiedDate;
				favorite.fileSize = fileInfo.fileSize;
				favorite.status = 2;
				favorite.djangoid = fileInfo.djangoId;		
				sfavorites.add(favorite);
			}
			FavoritesManager.getInstance().insertFavoritesFile(sfavorites);
			return 1;
		}
		@Override
		protected void onPostExecute(Integer result) {
			dismissProgressDialog();
			// Only a completed insert triggers a local requery. The -1 result has already shown
			// the folder toast.
			if(result != -1){
				mHandler.sendRefreshList(false);
			}
			super.onPostExecute(result);
		}
		@Override
		protected void onCancelled() {
			dismissProgressDialog();
			super.onCancelled();
		}
	}
	/**
	 * Each category opens its picker with currServerPath as the upload target and its own request
	 * code, so onActivityResult can show the returned count.
	 */
	@Override
	public void uploadDialogClick(DialogInterface dialog,UploadDialogFragment.UploadItemInfo uploadItemInfo) {
		if (uploadItemInfo.mType == UploadDialogFragment.UploadCategory.Photo) {
			Statistices.getInstance().nornevikUIActions("E2010",
					"P202","V2015");
			 startActivityForResult(UploadLocalAlbum.actionUploadLocalAlbum(getActivity(), currServerPath), REQUEST_CODE_UPLOAD_PHOTO);
		 }else if (uploadItemInfo.mType == UploadDialogFragment.UploadCategory.Video) {
			 Statistices.getInstance().nornevikUIActions("E2010",
					 "P202","V2024");
    		 Intent intent = UploadLocalFile.actionUploadLocalFile(getActivity(), FileCategoryHelper.FileCategory.Video,currServerPath);
			 startActivityForResult(intent, REQUEST_CODE_UPLOAD_VIDEO);
         }else if (uploadItemInfo.mType == UploadDialogFragment.UploadCategory.Music) {
        	Statistices.getInstance().nornevikUIActions("E2010",
        			"P202","V2025");
			Intent intent = UploadLocalFile.actionUploadLocalFile(getActivity(), FileCategoryHelper.FileCategory.Music,currServerPath);
			startActivityForResult(intent, REQUEST_CODE_UPLOAD_MUSIC);
		 }else if (uploadItemInfo.mType == UploadDialogFragment.UploadCategory.Document) {
			Statistices.getInstance().nornevikUIActions("E2010",
					"P202","V2026");
			Intent intent = UploadLocalFile.actionUploadLocalFile(getActivity(), FileCategoryHelper.FileCategory.Doc,currServerPath);
			startActivityForResult(intent, REQUEST_CODE_UPLOAD_DOC);
		}else if (uploadItemInfo.mType == UploadDialogFragment.UploadCategory.Apk) {
			Statistices.getInstance().nornevikUIActions("E2010",
					"P202","V2027");
			Intent intent = UploadLocalFile.actionUploadLocalFile(getActivity(), FileCategoryHelper.FileCategory.Apk,currServerPath);
			startActivityForResult(intent, REQUEST_CODE_UPLOAD_APK);
		}
		 else if( uploadItemInfo.mType == UploadDialogFragment.UploadCategory.SdCard){
			Statistices.getInstance().nornevikUIActions("E2010",
					"P202","V2028");
			    //根据sdcard数目 分别显示对话框
				initSdcards();
				// No usable card shows a toast. One card opens its file browser directly. More
				// than one opens a screen for choosing between them.
				int sdcardCount = mSdcardList.size();
				if(sdcardCount == 0 ){
					showToast(getString(R.string.sdcard_err_exists));
					return;
				}else if(sdcardCount == 1){
					startActivityForResult(UploadLocalSdcardFile.actionUploadLocalSdcardFile(getActivity(),
							mSdcardList.get(0), currServerPath), REQUEST_CODE_UPLOAD_SDCARD);
					return;
				}else{	//同时有内置、外置sdcard插入，弹出选择界面
					startActivityForResult(UploadSdcardFile.actionUploadSdcardFile(getActivity(), currServerPath,mSdcardList),REQUEST_CODE_UPLOAD_SDCARD);
				}
		}	
	}

	/**
	 * Reads the volume paths only when primary external storage is mounted, and looks at the first
	 * three at most. A path is kept when it contains "/mnt" or "/storage" and neither "usbdisk"
	 * nor "udisk". For example, "/storage/sdcard1" is kept and "/storage/usbdisk" is not.
	 */
	private void initSdcards() {

		mSdcardList=new ArrayList<String>();
		String[] states = AndroidUtils.getVolumePaths(NorneVikApp.getInstance().getApplicationContext());

		if (states != null) {

			final String extState = Environment.getExternalStorageState();
			if (extState.equals(Environment.MEDIA_MOUNTED)) {
				int len = states.length;

				for (int index = 0; index < len; index++) {

					switch (index) {
						   case 0:
							   if(!states[0].contains("/mnt")&& !states[0].contains("/storage"))
									break;
							if(!(states[0].contains("usbdisk")||states[0].contains("udisk")))
								mSdcardList.add(states[0]);
						    break;
						case 1:
							if(!states[1].contains("/mnt")&& !states[1].contains("/storage"))
								break;
							if(!(states[1].contains("usbdisk")||states[1].contains("udisk")))
							mSdcardList.add(states[1]);
							   
						    break;
						case 2:
							if(!states[2].contains("/mnt")&&!states[2].contains("/storage"))
								break;
							if(!(states[2].contains("usbdisk")||states[2].contains("udisk")))
								mSdcardList.add(states[2]);
							   
						   break;
						default:
						   break;
					}
				}
			}
		}
	
}
	
	
	  /**
	   * Only the typed progress and end events matter here, and only for favorites whose parent
	   * path is the folder on screen. Progress redraws rows, and the end clears progress and
	   * requeries locally without animation.
	   */
	  class FavoritesListener implements FavoritesManagerListener {
        @Override
        public void startCheckFavoritesFileVersion() {

        }

        @Override
        public void endCheckFavoritesFileVersion() {

        }

		@Override
		public void downloadTaskStarted() {
			
		}

		@Override
		public void downloadStarted(NornevikContent.Favorites task, long totalSize) {
			
		}

		@Override
		public void downloadProgress(NornevikContent.Favorites task, long size) {
			
		}

		@Override
		public void downloadProgress(NornevikContent.Favorites task, long size, int type) {
			if (currServerPath.equals(task.parentPath)) {
				mListAdapter.refreshProgress(task, size, type);
				mHandler.sendDataChange();
			}
		}

		@Override
		public void downloadEnded(NornevikContent.Favorites task, DownloadException result) {
			if (currServerPath.equals(task.parentPath)) {
				mListAdapter.refreshProgress(null, 0, 0);
				mHandler.sendRefreshList(false, false);
			}
			
		}

		@Override
		public void downloadTaskDone() {
			
		}
    }
	/**
	 * A pull requests a network listing when connected. Otherwise the spinner is stopped at once,
	 * because no callback would stop it.
	 */
	@Override
	public void onRefreshStarted(View AnimationView){
		Statistices.getInstance().nornevikUIActions("E2044");
		if (mIsConnection) {
            loadNetworkList();
		} else {
			mPullToRefreshAttacher.setRefreshComplete();
		}
	}
	
	/**
	 * Only downloadEnded acts. It finishes a pending save-as and requeries locally when the task's
	 * path equals the current folder.
	 */
	class DownloadListener implements SingleDownloadTasklistener {

		@Override
		public void startConnecting(NornevikDownload.DownloadTaskInfo task) {
			
		}

		@Override
		public void downloadStarted(NornevikDownload.DownloadTaskInfo task) {
			
		}

		@Override
		public void downloadProgress(NornevikDownload.DownloadTaskInfo task, long size) {
			
		}

		@Override
		public void downloadEnded(NornevikDownload.DownloadTaskInfo task, DownloadException result) {

			if(isSave){
				if(result==null){
					// The source is the user's local store plus the remote path and name. The
					// target is PHOTO_PATH plus the same path and name, and its folder is created
					// first.
					String localPath = Const.PATH_DIR_ROOT+ "/"+ AppInitializer.getInstance().
								getUserInfoPreference().getUserInfo().getUserDir();
					Common.makeDir(PHOTO_PATH + task.filePath);
					
					String srcPath = Common.getFileFullPath(localPath+task.filePath, task.fileName);
					String destPath= Common.getFileFullPath(PHOTO_PATH+task.filePath, task.fileName);
					Common.copyFile(srcPath, destPath);
					
					int shint = R.string.progress_download_ok;
					showToast(shint);

		     	  }
				isSave = false;
			  }
			if (currServerPath.equals(task.filePath) && result == null) {
				mHandler.sendRefreshList(false, false);
			}
			
		}		
    }
	
	/**
	 * Mirrors upload state into the activity's shared progress object on every event. List rows
	 * are redrawn only when the upload's parent folder is on screen and its server path is in the
	 * activity's task map.
	 */
	class UploadFileListener implements UploadTasklistener {
		@Override
		public void startConnecting(NornevikContent.Task task, int totalTask, int progressTask) {
			if (mMainActivity != null) {
				mMainActivity.mUploadProgress.setTask(task);
				mMainActivity.mUploadProgress.setTotalTask(totalTask);
				mMainActivity.mUploadProgress.setProgressTask(progressTask);
				mMainActivity.mUploadProgress.setStatus(1);

				String key = task.serverPath;
				if (mMainActivity.getTaskMap().containsKey(key)) {
					mMainActivity.refreshProgress();
					if (currServerPath.equals(com.nornevik.lib.util.Common.getParentPathFromPath(task.serverPath)))
						mHandler.sendDataChange();
				}
			}
		}

		@Override
		public void uploadStarted(NornevikContent.Task task, int totalTask, int progressTask, long size) {
			if (mMainActivity != null) {
				mMainActivity.mUploadProgress.setTask(task);
				mMainActivity.mUploadProgress.setTotalTask(totalTask);
				mMainActivity.mUploadProgress.setProgressTask(progressTask);
				mMainActivity.mUploadProgress.setTotalSize(size);
				mMainActivity.mUploadProgress.setProgress(0);
				mMainActivity.mUploadProgress.setStatus(3);
				String key = task.serverPath;
				if (mMainActivity.getTaskMap().containsKey(key) && currServerPath.equals(com.nornevik.lib.util.Common.getParentPathFromPath(task.serverPath)))
						mHandler.sendDataChange();
			}
		}

		@Override
		public void uploadProgress(NornevikContent.Task task, int totalTask, int progressTask, long size) {
			if (mMainActivity != null) {
				mMainActivity.mUploadProgress.setTask(task);
				mMainActivity.mUploadProgress.setTotalTask(totalTask);
				mMainActivity.mUploadProgress.setProgressTask(progressTask);
				mMainActivity.mUploadProgress.setProgress(size);
				String key =task.serverPath;
				if (mMainActivity.getTaskMap().containsKey(key) && currServerPath.equals(com.nornevik.lib.util.Common.getParentPathFromPath(task.serverPath)))
						mHandler.sendDataChange();
			}
		}

		@Override
		public void endConnecting(NornevikContent.Task task, int totalTask, int progressTask, UploadException result) {
			if (mMainActivity != null) {
				mMainActivity.mUploadProgress.setTask(task);
				mMainActivity.mUploadProgress.setTotalTask(totalTask);
				mMainActivity.mUploadProgress.setProgressTask(progressTask);
				mMainActivity.mUploadProgress.setStatus(2);

				if (task != null) {

					
					String key =task.serverPath;
					// A finished upload leaves the task map and signals the auto-upload refresh.
					// If it went into the current folder, the list is requeried with a network
					// load.
					if (mMainActivity.getTaskMap().containsKey(key)) {
						getActivity().sendBroadcast(new Intent(FavoritesMain.AUTOUPLOAD_ACTION_REFRESH));
						mMainActivity.getTaskMap().remove(key);
					}
					if (currServerPath.equals(com.nornevik.lib.util.Common.getParentPathFromPath(task.serverPath)))
							mHandler.sendRefreshList(true, false);
				}
			}
		}
		/**
		 * After the whole batch, progress is cleared and every remaining task map entry is
		 * dropped.
		 */
		@Override
		public void uploadTaskDone(int totalSuccess, int totalFail, boolean isStoped) {
			mMainActivity.mUploadProgress.setTask(null);
			mMainActivity.getTaskMap().clear();
		}
		@Override
		public void refreshUI() {
			mHandler.sendRefreshList(false);
		}

		@Override
		public void uploadEnded(NornevikContent.Task task, int totalTask, int progressTask) {
			
		}

		@Override
		public void uploadCommit(NornevikContent.Task task, int totalTask, int progressTask) {
			
		}
	}
		
	/**
	 * which indexes the share targets the dialog listed. Both the file and the target are kept for
	 * DownloadThmbnail.
	 */
	@Override
	public void onShareDialogClick(DialogInterface dialog, int which,int selectedFileIndex, List<ResolveInfo> mInfoList) {
			NornevikListAdapter.FileInfo fileInput = mListAdapter.getFileItem(selectedFileIndex);
			shareFileInfo = fileInput;
			resolveInfo = mInfoList.get(which);
			sendshareImage(fileInput, resolveInfo);
	}
	/**
	 * Shares the type-3 thumbnail image file with the chosen app through an explicit ACTION_SEND
	 * intent. When the file is missing, a download is queued under the key gcid+3, and
	 * DownloadThmbnail sends the share when it arrives.
	 */
	private void sendshareImage(NornevikListAdapter.FileInfo fileinfo,ResolveInfo mResolveInfo){

		String shareFileUri=Common.getFileIconUri(fileinfo.filePath, fileinfo.gcid, 3);
		if(!(new File(shareFileUri).exists())){
			DownloadThumbnailMultithreading.getInstance().addDownloadThumbnailTask(fileinfo.gcid, 3,getImageCacheKey(fileinfo.gcid, 3) , fileinfo.hostId, fileinfo.filePath,fileinfo.djangoId);
		}else{
			dismissProgressDialog();
			ActivityInfo activityInfo = mResolveInfo.activityInfo;
			ComponentName componet = new ComponentName(activityInfo.applicationInfo.packageName,activityInfo.name);
			Intent it = new Intent(Intent.ACTION_SEND);
			it.setComponent(componet);
			File file=new File(shareFileUri);
			it.setType("image/*");
			it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(it);
		}

	}

	/**
	 * The tags come from the "more" dialog, whose selection was already reduced to the one row.
	 * Rename reads the row back through mSelectedFileIndex.
	 */
	@Override
	public void onContextMenuDialogCallBack(String tag) {
		if(tag.equals("delete")){
			deleteFile();
		}else if(tag.equals("copy")){
			if (mListAdapter.getSelectedCount() > 0)
				startActivityForResult(SelectNornevikDir.actionSelectUpDir(
						getActivity(), null, Const.ROOT_DIR, 1),ACTIVITY_SELECTDIR_COPY);
		}else if(tag.equals("move")){
			if (mListAdapter.getSelectedCount() > 0)
				startActivityForResult(SelectNornevikDir.actionSelectUpDir(getActivity(), mListAdapter.getSelectedItems(),
						Const.ROOT_DIR, 2), ACTIVITY_SELECTDIR_MOVE);
		}else if(tag.equals("rename")){
			NornevikListAdapter.FileInfo mFileInfo = mListAdapter.getFileItem(mSelectedFileIndex);
			showRenameDialog(mFileInfo.fileName,mFileInfo.IsDir);
		}
	}
	/**
	 * Saves a copy through OpenFileUtil with PHOTO_PATH as the target. The caller sets isSave so
	 * downloadEnded finishes the copy.
	 */
	private void downloadFile(NornevikListAdapter.FileInfo fileInfo){
		OpenFileUtil.getInstance().setDownloadParameter((ActivityFragmentBase) this.getActivity());
		OpenFileUtil.getInstance().saveAs(fileInfo.conversionsToTaskInfo(), true, PHOTO_PATH);

	}
	/**
	 * Each tag flips its column's toggle and sorts by it. Name runs ascending on a first tap,
	 * because its toggle starts true. Size and time run ascending on a first tap, because theirs
	 * start false. All three reverse on the next tap.
	 */
	@Override
	public void onSortMenudialogCallBack(String tag, boolean sortName,boolean sortSize, boolean sortTime) {

		mShowSortName = sortName;
		mShowSortSize = sortSize;
		mShowSortTime = sortTime;
		if(tag.equals("sortname")){
			if(mDefaultSortName){
				mDefaultSortName = false;
				sort("fname", true);
			}else{
				mDefaultSortName = true;
				sort("fname", false);
			}
		}else if(tag.equals("sortsize")){
			if(mDefaultSortSize){
				mDefaultSortSize = false;
				sort("fsize", false);
			}else{
				mDefaultSortSize = true;
				sort("fsize", true);
			}
		}else if(tag.equals("sorttime")){
			if(mDefaultSortTime){
				mDefaultSortTime = false;
				sort("fdate", false);
			}else{
				mDefaultSortTime = true;
				sort("fdate", true);
			}
		}
	}
	
	/**
	 * Inflates nothing, but setHasOptionsMenu(true) from onCreate still routes item clicks to
	 * onOptionsItemSelected.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}
	@Override
	public View getActionBarView() {
		return null;
	}
	@Override
	public String getActionBarTitle() {
		return NorneVikApp.getInstance().getResources().getString(R.string.tab_kanboxlist);
	}
	private void startVideoPlayer(String url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/mp4");
		startActivity(intent);
	}
	/**
	 * The gcid followed by the type digit, so gcid "ab" with type 3 gives "ab3". It must match the
	 * key passed when the share thumbnail download is queued.
	 */
	private String getImageCacheKey(String gcid, int type) {
		return gcid + type;
	}
	/**
	 * Ignores completions for any key other than the pending share's thumbnail. For that key it
	 * sends the share when the file now exists, or shows the failure toast.
	 */
	@Override
	public void DownloadThmbnail(boolean bln, String str) {
		if (str != null && shareFileInfo != null && str.equals(getImageCacheKey(shareFileInfo.gcid, 3))) {
			dismissProgressDialog();
			if(bln){
				String shareFileUri=Common.getFileIconUri(shareFileInfo.filePath, shareFileInfo.gcid, 3);
				if(new File(shareFileUri).exists()){
					ActivityInfo activityInfo = resolveInfo.activityInfo;
					ComponentName componet = new ComponentName(activityInfo.applicationInfo.packageName,activityInfo.name);
					Intent it = new Intent(Intent.ACTION_SEND);
					it.setComponent(componet);
					File file=new File(shareFileUri);
					it.setType("image/*");
					it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					startActivity(it);
				}else{
					showToast(getString(R.string.share_photo_fail));
				}
			}else{
				showToast(getString(R.string.share_photo_fail));
			}
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	/**
	 * When every row is visible, the footer is shown only if one more row would still fit. With
	 * 60-pixel rows, 5 visible rows and a 400-pixel list, 6×60 = 360 is less than 400, so it is
	 * shown. When rows overflow, it is hidden.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
	   if(totalItemCount > visibleItemCount){
		   UiUtilities.setVisibilitySafe(mFooterView, View.GONE);
	   }else{
		   int itemHeight = (int) getActivity().getResources().getDimension(R.dimen.kb_list_item_height);
		   if( (visibleItemCount+1) * itemHeight < view.getHeight()){
			   mHandler.post(new Runnable(){

				@Override
				public void run() {
					UiUtilities.setVisibilitySafe(mFooterView, View.VISIBLE);
				}
				   
			   });
		   }else{
			   UiUtilities.setVisibilitySafe(mFooterView, View.GONE);
		   }
	   }
	}
	/**
	 * Holds a folder path with the first visible row and its pixel offset. It is parcelable so
	 * onSaveInstanceState can store it. The read order in the parcel constructor must match
	 * writeToParcel exactly.
	 */
	static class PathScrollPositionItem implements Parcelable{
		String path;
		int pos;
		int top;
        PathScrollPositionItem(String s,int pos1,int top1){
        	path = s;
        	pos = pos1;
            top = top1;
        }
        private PathScrollPositionItem(Parcel in){
            path=in.readString();
            pos=in.readInt();
            top=in.readInt();
        }
        @Override
        public int describeContents(){
            return 0;
        }
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(path);  
			dest.writeInt(pos);  
			dest.writeInt(top);  
		}
        public static final Parcelable.Creator<PathScrollPositionItem> CREATOR = new Parcelable.Creator<PathScrollPositionItem>() {  
        	  
            public PathScrollPositionItem createFromParcel(Parcel source) {  
                return new PathScrollPositionItem(source);  
            }  
          
            public PathScrollPositionItem[] newArray(int size) {  
                return new PathScrollPositionItem[size];  
            }  
        };
	}
}
