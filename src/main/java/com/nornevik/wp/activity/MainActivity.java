/*
 * Hosts a sliding side menu and one content fragment at a time, with a custom action bar whose
 * title view, icon and back arrow follow that fragment. Tabs are tied to fixed tags and indexes: 0
 * "kanboxlist", 1 "picturemain", 2 "favoritesmain", 3 "contactsmain", 4 "kanboxsmslist", 5
 * "kanboxcallrecords". switchContent detaches the old fragment, shows the new one on the main
 * handler, finishes the other tabs' action modes and rebuilds the action bar, while mFragmentTag
 * lets onResume restore the tab. onCreate starts LoadTask to log in and fetch the share list. On
 * resume of the list or favorites tab, AutoUploadTask compares the local copy of the file named by
 * nodeId with the server record and, if it changed, drives an UploadController whose callback
 * records a Task in taskMap. Back needs two presses within three seconds to leave.
 */
package com.nornevik.wp.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.downloadtask.NornevikDownload;
import com.nornevik.lib.entity.SharedInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.message.MessageController;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.uploadtask.UploadTask;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.LockScreen;
import com.nornevik.wp.activity.controller.NornevikUpgradeController;
import com.nornevik.wp.activity.controller.UploadController;
import com.nornevik.wp.activity.fragment.CalledRecordsFragment;
import com.nornevik.wp.activity.fragment.ContactsSyncFragment;
import com.nornevik.wp.activity.fragment.FavoritesMain;
import com.nornevik.wp.activity.fragment.NornevikList;
import com.nornevik.wp.activity.fragment.NornevikSlidingMenuFragement;
import com.nornevik.wp.activity.fragment.PictureMain;
import com.nornevik.wp.activity.fragment.SmsListFragment;
import com.nornevik.wp.activity.fragment.dialog.DownloadProgressDialog;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.service.NornevikBindService;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.util.ExitAppUtil;
import com.nornevik.wp.util.OpenFileUtil;
import com.nornevik.wp.view.KbActionBarDrawerToggle;
import com.nornevik.wp.view.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;
import com.samsung.multidevicecloud.R;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.util.HashMap;

/**
 * Also takes the download dialog's cancel callback and the copy-after-download callback from
 * OpenFileUtil, both handled at the end of the class.
 */
public class MainActivity extends MainBaseActivity implements DownloadProgressDialog.Callback,
        OpenFileUtil.Callback{

	
	
	/**
	 * switchContent casts the current fragment to this without a check, so every fragment passed
	 * there must implement it. A non-null view replaces the title text in the action bar; a null
	 * view makes the title string show instead.
	 */
	public interface OnActionBarChange {
		public String getActionBarTitle();

		public View getActionBarView();
	}
	
	
	/**
	 * onKeyDown casts the content fragment to this. Returning true consumes the key before the
	 * double-press exit logic runs.
	 */
	public interface IKeyPressListener{
	    public boolean onKeyDown(int keyCode, KeyEvent event);
	}

    /**
     * Returns the inflated custom action bar layout, which is null until onCreate has run.
     */
    public LinearLayout getCustomView(){
        return mActionBarCustomView;
    }
	

    /**
     * Only the TAB_FAVORITES value of this extra has an effect, in onCreate.
     */
    private static final String EXTRA_TAB = "extra_tab";
    private static final String FRAGMENT_MENU_TAG = "slidingMenuFragment";
    
    /**
     * Created in onCreate; every switchContent call marks it refresh-complete and enables it
     * again.
     */
    private PullToRefreshAttacher mPullToRefreshAttacher;
    public PullToRefreshAttacher getPullToRefresh(){
        return mPullToRefreshAttacher;
    }
	/**
	 * File row loaded by AutoUploadTask for nodeId; the upload callback later reads its path and
	 * name, so it must be set before an upload finishes.
	 */
	private NornevikContent.File file;
	public static final String TAB_FAVORITES = "kanboxfavortes";
	private Handler mHandler;
	
    /**
     * Server folder of the file being auto-uploaded; sent as the upload target and fingerprinted
     * into the task's parent node id.
     */
    private String currServerPath;
	/**
	 * AutoUploadTask only checks a file when this is non-null and non-empty; the upload callback
	 * resets it to "" so the same file is not checked again.
	 */
	private String nodeId;
	/**
	 * One action mode per tab. switchContent finishes every mode that does not belong to the tab
	 * being shown.
	 */
	private ActionMode mkanboxListMode;
	private ActionMode mFavoriteMainMode;
	private ActionMode mPictureMainMode;
	private ActionMode mSmsListActionMode;
	private ActionMode mCallRecordMode;

	/**
	 * Keyed by the file's full server path. AutoUploadTask replaces the whole map from the
	 * database, and the upload callback adds entries to it.
	 */
	private HashMap<String, NornevikContent.Task> taskMap = new HashMap<String, NornevikContent.Task>();

	private ImageView mActionBarBack;
    private ImageView mActionBarLeftBack;
	private ImageView mActionBarIcon;

	private TextView mTitle;
	private LinearLayout mBtnBack;
	private LinearLayout mActionBarContainer;

	/**
	 * Action mode of the list tab, which is also what getActionMode returns.
	 */
	public void setActionMode(ActionMode mode) {
		mkanboxListMode = mode;
	}

	private ActionMode getActionMode() {
		return mkanboxListMode;
	}

	public void setFavoriteActionMode(ActionMode mode) {
		mFavoriteMainMode = mode;
	}

	public ActionMode getFavoriteActionMode() {
		return mFavoriteMainMode;
	}
	
	public ActionMode getPictureMainMode() {
        return mPictureMainMode;
    }

    public void setPictureMainMode(ActionMode mPictureMainMode) {
        this.mPictureMainMode = mPictureMainMode;
    }
    
	public void setSmsListActionMode(ActionMode actionMode) {
		mSmsListActionMode = actionMode;
	}
	
	public ActionMode getSmsListActionMode() {
		return mSmsListActionMode;
	}
    
	public ActionMode getCallRecordMode() {
        return mCallRecordMode;
    }
	
	public void setCallRecordMode(ActionMode mCallRecordMode) {
        this.mCallRecordMode = mCallRecordMode;
    }
	
	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public HashMap<String, NornevikContent.Task> getTaskMap() {
		return taskMap;
	}

	public void setTaskMap(HashMap<String, NornevikContent.Task> taskMap) {
		this.taskMap = taskMap;
	}
	

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this. FLAG_ACTIVITY_CLEAR_TOP
	 * reuses a running instance and removes the activities above it.
	 */
	public static void actionMainActivity(Context context){
        Intent sIntent = new Intent(context, MainActivity.class);
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(sIntent);
    }
	
	/**
	 * Same launch as actionMainActivity; extraTab is read in onCreate, and only TAB_FAVORITES
	 * changes the start tab.
	 */
	public static void actionMainActivityByTab(Context context , String extraTab){
        Intent sIntent = new Intent(context, MainActivity.class);
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sIntent.putExtra(EXTRA_TAB ,  extraTab);
        context.startActivity(sIntent);
    }
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: mTransformer must exist before initSlidingMenu, and the custom view
		// must be inflated before the drawer toggle gets its back image.
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		//设置滑动前后的比例
		mTransformer = new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Grows linearly from 0.95 when closed to 1.0 when open, scaled about the centre;
				// at percentOpen 0.5 the factor is 0.975.
				float scalefactor = (float) (.95 + percentOpen * 0.05);
				canvas.scale(scalefactor, scalefactor, canvas.getWidth() / 2, canvas.getHeight() / 2);
			}
		};
		forceShowActionBarOverflowMenu();
		// Reads mTransformer, and may finish the activity when the stored user is not logged in.
		initSlidingMenu();
		ActionBar actionBar = getActionBar();
		//设置自定义View
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(false);
		setContentView(R.layout.content_frame);
		//添加侧滑菜单
		setBehindContentView(R.layout.menu_frame);
		// The menu fragment is kept in mSlidingMenu; later tab switches and the favorites jump
		// index go through it.
		mSlidingMenu = new NornevikSlidingMenuFragement();
		FragmentTransaction sFragmentTransaction = getSupportFragmentManager().beginTransaction();
		sFragmentTransaction.add(R.id.menu_frame, mSlidingMenu, FRAGMENT_MENU_TAG).commit();
		// Inflated with no parent because the action bar, not a view group, becomes its owner at
		// setCustomView below.
		mActionBarCustomView = (LinearLayout) getLayoutInflater().inflate(R.layout.kb_main_actionbar, null);
		mActionBarBack = (ImageView) mActionBarCustomView.findViewById(R.id.iv_actionbar_back);
		mActionBarIcon = (ImageView) mActionBarCustomView.findViewById(R.id.iv_actionbar_back_ico);
		mActionBarLeftBack = (ImageView) mActionBarCustomView.findViewById(R.id.iv_actionbar_leftback);
		
		mTitle = (TextView) mActionBarCustomView.findViewById(R.id.tv_actionbar_default_text);
		mBtnBack = (LinearLayout) mActionBarCustomView.findViewById(R.id.ll_actionbar_menu);
		mActionBarContainer = (LinearLayout) mActionBarCustomView.findViewById(R.id.ll_actionbar_container);
		
		// Same rule as the home button. In NornevikList below the root folder, the press goes to the
		// list and keeps the left back icon. At the root or on any other tab, it toggles the menu.
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    
			    //如果是我的酷盘，后退要判断当前目录
			    if(mContentFragment instanceof NornevikList){
                    String currentFolder = ((NornevikList)mContentFragment).getCurrentFolder();
                 if(currentFolder != null&&currentFolder.equals(Const.ROOT_DIR)){
                     showActionbarLeftIco(false);
                     
                     mDrawerToggle.onOptionsItemSelected();
                 }
                                    
                    else{
                        showActionbarLeftIco(true);
                        ((NornevikList)mContentFragment).bindData4Main(true,null);
                    }
			    }
			    
			    else{
			        mDrawerToggle.onOptionsItemSelected();
			    }
			}
		});
		actionBar.setCustomView(mActionBarCustomView);
		// The toggle gets mActionBarBack so it can draw the menu indicator state on that image.
		mDrawerToggle = new KbActionBarDrawerToggle(this, getSlidingMenu(), R.drawable.kb_actionbar_slidding, R.string.account_nornevik,
				R.string.account_unknown, mActionBarBack);
		//侧滑菜单回调事件（关闭后，开启）
		getSlidingMenu().setOnClosedListener(new NorneVikListOnCloseListener());
		getSlidingMenu().setOnOpenedListener(new NorneVikListOnOpenListener());
		getSlidingMenu().setOnScrollListener(new NorneVikListOnScrollListener());
		mDrawerToggle.syncState();
		//配置下拉刷新效果
		uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.Options ptrOptions = new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.Options();
		ptrOptions.headerInAnimation = R.anim.slide_in_top;
		ptrOptions.headerOutAnimation = R.anim.slide_out_top;
		ptrOptions.refreshScrollDistance = 0.3F;
		//设置刷新的地方
		mPullToRefreshAttacher = PullToRefreshAttacher.get(this, ptrOptions);
		//检查网络状态
        if(Common.checkNetWorkState()){
	    mLoadTask = new LoadTask();
            AndroidUtils.executeAsyncTask(mLoadTask, new Void[] { null, null });
        }

		//跳到收藏
		if(getIntent()!=null&&getIntent().hasExtra(EXTRA_TAB) && getIntent().getStringExtra(EXTRA_TAB).equals(TAB_FAVORITES)){
		    mSlidingMenu.setJumpIndex(2);
		}
		// Created at the end of onCreate; AutoUploadTask only starts from onResume, so the
		// callback exists by then.
		mUploadControllerCallback=new UploadControllerCallback();
	}

	
	 /**
	  * Snapshot of the current upload, filled by refreshProgress from the UploadTask singleton.
	  * status holds one of STATUS_READYUPLOAD, STATUS_ENDUPLOAD or STATUS_UPLOADING.
	  */
	 public class UploadProgress {
	        private NornevikContent.Task task; // 当前task
	        private int progressTask; // 正在传输中的task
	        private int totalTask;
	        public void setTask(NornevikContent.Task task) {
	            this.task = task;
	        }

	        public void setTotalTask(int totalTask) {
	            this.totalTask = totalTask;
	        }

	        public void setProgressTask(int progressTask) {
	            this.progressTask = progressTask;
	        }

	        public void setTotalSize(long totalSize) {
	            this.totalSize = totalSize;
	        }

	        public void setProgress(long progress) {
	            this.progress = progress;
	        }

	        public int getTotalTask() {
	            return totalTask;
	        }

	        public int getProgressTask() {
	            return progressTask;
	        }

	        public long getTotalSize() {
	            return totalSize;
	        }

	        public long getProgress() {
	            return progress;
	        }

	        private long totalSize; // 当前task的大小
	        private long progress; // 当前task的偏移量
	        private int status;
	        
	        public void setStatus(int status) {
                this.status = status;    
	        }

	        public NornevikContent.Task getTask() {
	            return task;
	        }
	        
	        public int getStatus() {
                return status;
            }
	        

	    }
	    
	    
	    /**
	     * Absolute local path of the changed file. It must be set before
	     * UploadController.loadData, because onUploadControllerLoadData reads it.
	     */
	    private String mUploadPath;
	    /**
	     * Written from AutoUploadTask's background thread and read on the main thread, hence
	     * volatile. A non-null value blocks new auto-upload checks until onUploadControllerDone
	     * clears it.
	     */
	    private volatile UploadController mUploadController;
	    private UploadControllerCallback mUploadControllerCallback;
	    
	    class UploadControllerCallback implements UploadController.UploadCallback{
	        
	        @Override
	        public UploadController.UploadInfo onUploadControllerLoadData() {
	            UploadController.UploadInfo sUploadInfo = new UploadController.UploadInfo();
	            String[] sPath = new String[1];
	            sPath[0] = mUploadPath;
	            sUploadInfo.mUploadFilePath = sPath;
	            sUploadInfo.mServerPath =  currServerPath;
	            sUploadInfo.mModifyFile = 1;
	            return sUploadInfo;
	        }

	        @Override
	        public void onUploadControllerEndLoadData(UploadController.UploadResultInfo result) {
	            
	        }

	        @Override
	        public void onUploadControllerDone(UploadController.UploadResultInfo result) {

	                // Records the finished upload as a task so it appears in taskMap with the same
	                // key scheme as loadModifyFileTasks.
	                NornevikContent.Task sTask = new NornevikContent.Task();
	                sTask.modifyFile = true; 
	                // Takes the node id and then clears it, so the next resume does not upload the
	                // same file again.
	                sTask.nodeID = getNodeId();
	                setNodeId("");
	                sTask.parentNodeID = Common.computeFingerprint(currServerPath);
	                sTask.taskType = 1; 
	                // The local path was built as root + "/" + userDir + fullPath, so cutting at
	                // the last fullPath leaves the local store root. For ".../u1/docs/a.txt" with
	                // fullPath "/docs/a.txt", the result is ".../u1".
	                sTask.filePath = mUploadPath.substring(0, mUploadPath.lastIndexOf(Common.getFileFullPath(file.filePath, file.fileName)));
	                sTask.fileName = file.fileName;
	                sTask.dateTime = System.currentTimeMillis(); 
	                sTask.serverPath = Common.getFileFullPath(file.filePath,file.fileName);
	                sTask.state = 1;
	                taskMap.put(Common.getFileFullPath(file.filePath, file.fileName), sTask);
	                setTaskMap(taskMap);
	                // Clearing the controller lifts the guard in autoUploadModifyFile for the next
	                // resume.
	                mUploadController=null;
	        }
	        
	    }

	@Override
	protected void onStop() {
	    // Only when permissions are granted: cancels LoadTask if one was started and tears down
	    // the upgrade controller. Any exception from that teardown is swallowed.
	    super.onStop();
	    
	    if (com.nornevik.lib.util.Common.checkPermission()) {
	            if (mLoadTask != null) {
	                AndroidUtils.cancelTaskInterrupt(mLoadTask);
	            }
	            try {
	                NornevikUpgradeController.getInstance(MainActivity.this).onDestory();
	            } catch (Exception e) {
	            }
	        }
	}
	
	
	@Override
	protected void onDestroy() {
	    // Clears the file icon cache before the base class destroy, and only when permissions were
	    // granted.
	    if (com.nornevik.lib.util.Common.checkPermission()) {
	            FileIconHelper.getInstance().clear();
	    }
	    super.onDestroy();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Ids 30001 to 30004 are built by the upgrade controller; any other id returns null, so no
	    // dialog is shown.
	    Dialog dialog = null;
	    switch (id) {
	            case 30001:
	            case 30002:
	            case 30003:
	            case 30004:
	                dialog = NornevikUpgradeController.getInstance(MainActivity.this).onCreateDialog(id);
	                break;
	    }
	    return dialog;
	}
	

	/**
	 * Last title string taken from a fragment that supplies no custom view.
	 */
	private String mActionBarTitle = "";
	private LoadTask mLoadTask;
	/**
	 * onPreExecute runs on the main thread and starts the service's startup task if the service is
	 * available. doInBackground then logs in and stores the share list as messages.
	 */
	class LoadTask extends AsyncTask<Void, Void, Boolean> {
        private final static int TYPE_UPGRADE_OBLIGED = 1;//强制升级
        private int sTaskType;
       
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (NornevikServiceManager.getInstance().getNornevikService() != null) {
                ((NornevikService) NornevikServiceManager.getInstance().getNornevikService()).startupTask();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
           mUserInfoPre.getUserInfo().getUpgradeType();
           Common.autoLogin(false);
            
            // 获取分享列表
            try {
                // A failed share-list request is only logged; doInBackground returns true in every
                // case.
                SharedInfo sSharedInfo = NornevikClientHttpApi.getInstance().getSharedInfoList(
                        mUserInfoPre.getUserInfo().getUid(), mUserInfoPre.getUserInfo().getSid(), "2");
                MessageController.getInstance().insertFileShareMessage(sSharedInfo);
            } catch (Exception e) {
                Log.error(TAG, "getSharedInfoList", e);
            }
            
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
        
        private void showUpgradeObligedDialog(){
            // Id 30001 is one of the ids onCreateDialog hands to the upgrade controller.
            MainActivity.this.showDialog(30001);
        }
    }

	public TextView getActionbarTextView(){
	    return mTitle;
	}
	
	private SlidingMenu.CanvasTransformer mTransformer;
	private NornevikSlidingMenuFragement mSlidingMenu;



	class NorneVikListOnScrollListener implements SlidingMenu.OnScrolledListener{

        @Override
        public void onScroll(int position, float positionOffset, int positionOffsetPixels) {
            if(mDrawerToggle!=null){
                // Turns the pixel offset into a fraction of the menu width, for example -270 px
                // over a 540 px menu gives 0.5 after Math.abs.
                float slideOffset=(float) ((double)positionOffsetPixels / getSlidingMenu().getMenu().getWidth());
                mDrawerToggle.onDrawerSlide(null, Math.abs(slideOffset));
            }
        }
	    
	}
	
	class NorneVikListOnCloseListener implements SlidingMenu.OnClosedListener {

        @Override
        public void onClosed() {
            if(mDrawerToggle!=null){
                mDrawerToggle.onDrawerClosed(null);
            }
            
        }	    
	}
	
	//统计使用
	class NorneVikListOnOpenListener implements SlidingMenu.OnOpenedListener {

        @Override
        public void onOpened() {
            if(mDrawerToggle!=null){
                // The event is recorded only when the toggle exists, just before the toggle is
                // told the menu opened.
                Statistices.getInstance().nornevikUIActions("E2000", "P200", "V2034");
                mDrawerToggle.onDrawerOpened(null);
            }
            
        }	    
	}
	
	/**
	 * true shows only the left back arrow and hides the menu image and icon; false does the
	 * opposite.
	 */
	public void showActionbarLeftIco(boolean show){
	    if(show){
	        mActionBarBack.setVisibility(View.GONE);
	        mActionBarIcon.setVisibility(View.GONE);
	        mActionBarLeftBack.setVisibility(View.VISIBLE);
	    }
	    
	    else{
            mActionBarBack.setVisibility(View.VISIBLE);
            mActionBarIcon.setVisibility(View.VISIBLE);
            mActionBarLeftBack.setVisibility(View.GONE);
            
        }

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//检查权限
        if (!com.nornevik.lib.util.Common.checkPermission()) {
            ExitAppUtil.tipPermissonNotGrantedAndExit(this);
        } else {
            LockScreen.getInstance().onResume(this);
            
            //恢复退出时Fragment
            restoreContentFragment();
            
            if(mContentFragment instanceof NornevikList || mContentFragment instanceof FavoritesMain){
                autoUploadModifyFile();
            }
        }
	}
	
	
	private AutoUploadTask mAutoUploadTask;
	
	private void autoUploadModifyFile(){
	    // A check or upload started by an earlier resume is still running.
	    if ((mAutoUploadTask != null && mAutoUploadTask.getStatus() != AsyncTask.Status.FINISHED) || mUploadController != null) {
	        return;
	    }
	    // Stored in the field before it runs, so a quick second resume sees a task that is not
	    // FINISHED and returns early.
	    AutoUploadTask sAutoUploadTask = new AutoUploadTask();
	    mAutoUploadTask = sAutoUploadTask;
	    AndroidUtils.executeAsyncTask(sAutoUploadTask, new Void[] {null, null});
	    
	}
	
	//查询指定类型的修改文件上传任务，以服务端路径为键
	public HashMap<String, NornevikContent.Task> loadModifyFileTasks(Context context, int type) {
	    // The placeholders bind in order: tstate <= 4, ttype = 1 and modify_file = type. Rows come
	    // sorted by tstate ascending, so for two rows with the same serverPath, the one with the
	    // higher state is put last and wins.
	    String sortOrder = "tstate asc ";
	    StringBuffer selection = new StringBuffer();
	    selection.append("tstate");
	    selection.append(" <= ? ");
	    selection.append(" and ");
	    selection.append("ttype");
	    selection.append(" = ?");
	    selection.append(" and ");
	    selection.append("modify_file");
	    selection.append(" = ?");
	    String[] selectionArgs = new String[] { String.valueOf(4), String.valueOf(1), String.valueOf(type) };
	    Cursor c = context.getContentResolver().query(NornevikContent.Task.CONTENT_URI, NornevikContent.Task.CONTENT_PROJECTION,
	            selection.toString(), selectionArgs, sortOrder);
	    HashMap<String, NornevikContent.Task> map;
	    try {
	        map = new HashMap<String, NornevikContent.Task>();
	        while (c.moveToNext()) {
	            NornevikContent.Task sTask = NornevikContent.getContent(c, NornevikContent.Task.class);
	            map.put(sTask.serverPath, sTask);
	        }
	    } finally {
	        if (c != null) {
	            c.close();
	        }
	    }
	    return map;
	}
	
	private static String TAG = "MainActivity";
	
	/**
	 * Runs off the main thread. It reloads taskMap, loads the file for nodeId, and starts an
	 * upload when the local copy differs from the server record.
	 */
	class AutoUploadTask extends AsyncTask<Void,Void,Void>{
	    @Override
	    protected Void doInBackground(Void... params) {
	        // Replaces the whole map each run, which drops entries the upload callback added
	        // earlier but the database does not hold.
	        taskMap  = loadModifyFileTasks(MainActivity.this, 1);
	        if(getNodeId()!= null && !"".equals(getNodeId())){
	            file = NornevikContent.File.loadFile(MainActivity.this, getNodeId());
	            if(file!=null){
	                currServerPath =  file.filePath;
	               // Local copy lives at PATH_DIR_ROOT + "/" + user dir + the file's full server
	               // path, the same layout copyFile uses.
	               String path = Const.PATH_DIR_ROOT+ "/" + 
	                       AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUserDir() +
	                       Common.getFileFullPath(file.filePath, file.fileName);
	               File localFile = new File(path);
	               if(localFile.exists()){
	                   long length = localFile.length();
	                   // An empty local file is never uploaded, whatever its server length.
	                   if(length == 0L){
	                       if(file.fileLength != 0){//只有当服务端的长度不为0的时候才提示！
	                           showToast(R.string.kb_unupload_0byte_file_tips);
	                       }
	                       return null;
	                   }
	                   
	                   // Changed means the lengths differ, or the server gcid is present and
	                   // differs from the local MCID, ignoring case. With a null gcid, only length
	                   // counts, so two 1024-byte files with different content both pass as
	                   // unchanged.
	                   if(file.fileLength != length || (file.gcid != null && !file.gcid.equalsIgnoreCase(com.nornevik.lib.util.Common.getFileMCID(localFile)))){
	                       // Called on this background thread, so mUploadPath and
	                       // mUploadController are written here.
	                       addModifyFileUpload(path);
	                       showToast(R.string.kb_auto_upload_modify_file_tips);
	                   }
	                      
	               }
	                
	            }
	            
	        }
	        
	        return null;
	    }
	    
	}
	
	
	private void addModifyFileUpload(String path){
        // Sets the path first, because the callback's onUploadControllerLoadData reads mUploadPath
        // when loadData runs.
        Log.debug(TAG, "addPicUpload, imagepath " + path);
        mUploadPath = path;
        mUploadController = new UploadController(mUploadControllerCallback);
        mUploadController.loadData();
	}
	
	/**
	 * Values refreshProgress stores in UploadProgress.status.
	 */
	public static final int STATUS_READYUPLOAD = 1;
	public static final int STATUS_ENDUPLOAD = 2;
	public static final int STATUS_UPLOADING = 3;
	
	public UploadProgress mUploadProgress = new UploadProgress();
	
	 /**
	  * Maps the upload start code 1 to STATUS_READYUPLOAD and 4 to STATUS_ENDUPLOAD, and any other
	  * code to STATUS_UPLOADING. With no current task, only the task is updated; progress, sizes
	  * and status keep their old values.
	  */
	 public void refreshProgress() {
	        mUploadProgress.setTask(UploadTask.getInstance().getCurrentTask());
	        if (mUploadProgress.getTask() != null) {
	            mUploadProgress.setProgress(UploadTask.getInstance().getProgress());
	            mUploadProgress.setProgressTask(UploadTask.getInstance().getProgressTask());
	            mUploadProgress.setTotalSize(mUploadProgress.getTask().fileLength);
	            mUploadProgress.setTotalTask(UploadTask.getInstance().getTotalSize()); 
	            int status = UploadTask.getInstance().getUploadStart();
	             if(status == 1){
	                 mUploadProgress.setStatus(1);
	             }else if(status == 4){
	                 mUploadProgress.setStatus(2);
	             }else{
	                 mUploadProgress.setStatus(3);
	             }
	        }
	    }

	/**
	 * The NornevikList must already be added under tag "kanboxlist"; it is shown at index 0 with the
	 * given path.
	 */
	public void fromFavoritesJumpToNornevikList(String path){
	    NornevikList fragment = (NornevikList) getSupportFragmentManager().findFragmentByTag("kanboxlist");
        fragment.setFavoriteFilePath(path);
        mSlidingMenu.switchFragment(fragment , 0);
	}
	
	public void fromNornevikListJumpToFavorites(){
	    // The fragment must already be added under "favoritesmain"; index 2 is the favorites tab.
	    FavoritesMain fragment = (FavoritesMain) getSupportFragmentManager().findFragmentByTag("favoritesmain");
	    mSlidingMenu.switchFragment(fragment,2);
	}
	
	/**
	 * Switches to favorites at index 2, the same as fromNornevikListJumpToFavorites.
	 */
	public void fromMessageBoxJumpToNornevikList(){
	    FavoritesMain fragment = (FavoritesMain) getSupportFragmentManager().findFragmentByTag("favoritesmain");
        mSlidingMenu.switchFragment(fragment,2);
	}
	
	private UserInfoPreference mUserInfoPre;
	boolean authorization = false;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Read before super so that restoreContentFragment, which runs in onResume, has the tag to
		// work from.
		if (savedInstanceState != null && savedInstanceState.containsKey("mFragmentTag")) {
			mFragmentTag = savedInstanceState.getString("mFragmentTag");
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mFragmentTag", mFragmentTag);
		// Removing the support library's fragment state means the framework does not rebuild the
		// saved fragments from this bundle; only mFragmentTag is carried over.
		outState.remove("android:support:fragments"); 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		    if(mContentFragment instanceof NornevikList){
	                String currentFolder = ((NornevikList)mContentFragment).getCurrentFolder();
	                if(currentFolder != null&&currentFolder.equals(Const.ROOT_DIR)){
	                    mDrawerToggle.onOptionsItemSelected();
	                }
	                else{
	                    ((NornevikList)mContentFragment).bindData4Main(true,null);
	                }
	            }else{
	                //菜单icon统计
	                Statistices.getInstance().nornevikUIActions("E2000", "P200", "V2010");
	                mDrawerToggle.onOptionsItemSelected();
	             }
            
			break;
		}
		return false;
	}


	@Override
	protected void onPause() {
		super.onPause();
		LockScreen.getInstance().onPause(this);
		// Cleared on every pause.
		authorization = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// mShowMenu is set by switchContent, whose invalidateOptionsMenu call makes this run again
		// for the new tab.
		if (mShowMenu) {
			getMenuInflater().inflate(R.menu.kanboxlist_actionbar_menu, menu);
		} else {
			menu.clear();
		}
		return true;
	}

	private KbActionBarDrawerToggle mDrawerToggle;
	
	private Fragment mContentFragment;
	
	
	/**
	 * Only acts while mContentFragment is null, for example after the activity is recreated. At
	 * most one tag matches; an unknown tag or a fragment that is not found leaves nothing
	 * switched.
	 */
	private void restoreContentFragment() {
        if (mContentFragment == null) {
            int sIndex = -1;
            if (mFragmentTag != null) {
                if ("kanboxlist".equals(mFragmentTag)) {
                    mContentFragment = getSupportFragmentManager().findFragmentByTag("kanboxlist");
                    sIndex = 0;
                }
                if ("picturemain".equals(mFragmentTag)) {
                    mContentFragment = getSupportFragmentManager().findFragmentByTag("picturemain");
                    sIndex = 1;
                }
                if ("favoritesmain".equals(mFragmentTag)) {
                    mContentFragment = getSupportFragmentManager().findFragmentByTag("favoritesmain");
                    sIndex = 2;
                }
                if ("contactsmain".equals(mFragmentTag)) {
                    mContentFragment = getSupportFragmentManager().findFragmentByTag("contactsmain");
                    sIndex = 3;
                }
                if("kanboxsmslist".equals(mFragmentTag)){
                    mContentFragment = getSupportFragmentManager().findFragmentByTag("kanboxsmslist");
                    sIndex = 4;
                }
                if ("kanboxcallrecords".equals(mFragmentTag)) {
                    mContentFragment = getSupportFragmentManager().findFragmentByTag("kanboxcallrecords");
                    sIndex = 5;
                }
            }
            if (mContentFragment != null) {
                mSlidingMenu.switchFragment(mContentFragment,sIndex);
            }
        }
    }
	
	//切换fragment标记
	private String mFragmentTag;
	/**
	 * Time of the back press that showed the exit hint; 0 means the first press always shows the
	 * hint.
	 */
	private long sBackTime=0;
	

	/**
	 * oldSelectedIndex -1 means there is no old fragment to detach. isAttach true re-attaches a
	 * fragment added earlier; false adds it under tag into content_frame.
	 */
	public void switchContent(Fragment fragment, String tag, boolean isAttach, int oldSelectedIndex) {
		Fragment sOldFragment = null;  
		if(oldSelectedIndex != -1){
		    //获得指定index 中fragment
		    switch (oldSelectedIndex) {
		        case 0:
		            sOldFragment = (Fragment) getSupportFragmentManager().findFragmentByTag("kanboxlist");
		            break;
                case 1:
                    sOldFragment = (Fragment) getSupportFragmentManager().findFragmentByTag("picturemain");
                    break;
                case 2:
                    sOldFragment = (Fragment) getSupportFragmentManager().findFragmentByTag("favoritesmain");
                    break;
                case 3:
                    sOldFragment = (Fragment) getSupportFragmentManager().findFragmentByTag("contactsmain");
                    break;
                case 4:
                    sOldFragment = (Fragment) getSupportFragmentManager().findFragmentByTag("kanboxsmslist");
                    break;    
                case 5:
                    sOldFragment = (Fragment) getSupportFragmentManager().findFragmentByTag("kanboxcallrecords");
                    break;
                default:
                    break;
            }
		}
		// Final copy so the posted runnable can use the old fragment.
		final Fragment sTempFragment = sOldFragment;
		//显示指定的fragment 
		mHandler.post(new Runnable() {
			@Override
			public void run() {
			    // Posted to the main handler so the transaction runs after the current call stack.
			    // It is skipped once finishing, and commitAllowingStateLoss avoids an exception if
			    // state was already saved.
			    if (!isFinishing()) {
    				FragmentTransaction sFragmentTransaction = getSupportFragmentManager().beginTransaction();
    				//隐藏前一个的fragment
    				if(sTempFragment != null){
    				    sFragmentTransaction.detach(sTempFragment);//detach--Detach()方法并不析构Fragment，只是将Fragment中的UI内容从用户界面上移除而已。
    				}
    					
    				if(isAttach){
    					sFragmentTransaction.attach(fragment);//attach--Attach()方法则将Fragment对象重新添加到用户界面上
    				}else{
    				    sFragmentTransaction.add(R.id.content_frame, fragment, tag);
    				}
                    sFragmentTransaction.commitAllowingStateLoss();
                    // onCreateOptionsMenu inflates the list menu only while mShowMenu is true, so
                    // only NornevikList gets it.
                    if(fragment instanceof NornevikList){
                        mShowMenu = true;
                    }else{
                        mShowMenu = false;
                    }
                    invalidateOptionsMenu();
                    getSlidingMenu().showContent();
                    if (fragment instanceof PictureMain && isAttach) {
                        ((PictureMain) fragment).changedMainActivityTab();
                    }
			    }

			}
		});
		
		// Set at once, before the posted runnables run, so they and any later calls see the new
		// fragment and tag.
		mContentFragment = fragment;
        mFragmentTag = tag;
		// Leaving the list tab finishes its action mode and puts the menu icon back in place of
		// the left back arrow.
		if(!"kanboxlist".equals(tag)){
		    if(getActionMode() != null){
                getActionMode().finish();
            }
		    showActionbarLeftIco(false);
		}
		
		if(!"picturemain".equals(tag)){
            if(getPictureMainMode() != null){
                getPictureMainMode().finish();
            }
        }
		
		if(!"favoritesmain".equals(tag)){
            if(getFavoriteActionMode() != null){
                getFavoriteActionMode().finish();
            }
        }
		
		if(!"kanboxsmslist".equals(tag)){
		    if(getSmsListActionMode() != null){
		        getSmsListActionMode().finish();
            }
        }
		
		if(!"kanboxcallrecords".equals(tag)){
            if(getCallRecordMode() != null){
                getCallRecordMode().finish();
            }
        }
		
         //根据fragment图标
        if(mContentFragment instanceof NornevikList){
            if(mActionBarIcon != null){
            	mActionBarIcon.setImageResource(R.drawable.kb_actionbar_mykb_logo);
                }
        }else if(mContentFragment instanceof PictureMain){
            if(mActionBarIcon != null){
                mActionBarIcon.setImageResource(R.drawable.kb_actionbar_album_logo);
                }
        }else if(mContentFragment instanceof FavoritesMain){
            if(mActionBarIcon != null){
                mActionBarIcon.setImageResource(R.drawable.kb_actionbar_faovrites_logo);
                }
        }else if(mContentFragment instanceof ContactsSyncFragment){
            if(mActionBarIcon != null){
                mActionBarIcon.setImageResource(R.drawable.kb_actionbar_contacts_logo);
                }
        }else  if(mContentFragment instanceof SmsListFragment){
            if(mActionBarIcon != null){
                mActionBarIcon.setImageResource(R.drawable.kb_actionbar_msg_logo);
                }
        }else if (mContentFragment instanceof CalledRecordsFragment) {
        	if (mActionBarIcon != null) {
        		mActionBarIcon.setImageResource(R.drawable.kb_actionbar_records_logo);
        	}
		}
        
         // Reset first; the posted runnable below turns the left back icon on again for a
         // NornevikList outside the root folder.
         showActionbarLeftIco(false);      
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs after the transaction posted above, so the fragment is attached before it
				// is asked for its view and folder.
				OnActionBarChange onAction = (OnActionBarChange) mContentFragment;
				synchronized (MainActivity.this) {
					if (onAction != null) {
						// Cleared each time so a previous tab's custom view does not stay in the
						// container.
						mActionBarContainer.removeAllViews();
						View sView = onAction.getActionBarView();
						
						if(mContentFragment instanceof NornevikList){
				                String currentFolder = ((NornevikList)mContentFragment).getCurrentFolder();
				                if(currentFolder != null&&currentFolder.equals(Const.ROOT_DIR)){
				                    showActionbarLeftIco(false);
				                }else{
				                    showActionbarLeftIco(true);
				                }
	                    }
						
						if (sView != null) {
							mTitle.setVisibility(View.GONE);
							mActionBarContainer.addView(sView);
						} else {
							mTitle.setVisibility(View.VISIBLE);
							mActionBarTitle = onAction.getActionBarTitle();
							mTitle.setText(mActionBarTitle);
						}
					}
				}
			}

		});
		
		
		// A refresh left running on the previous tab is ended and pulling is enabled again for the
		// new one.
		if(mPullToRefreshAttacher!=null ){
		    mPullToRefreshAttacher.setRefreshComplete();
		    mPullToRefreshAttacher.setEnabled(true);
		}

	}

	private LinearLayout mActionBarCustomView;
	private boolean mShowMenu = true;
	private void initSlidingMenu() {
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.82f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// Overrides the resource offset set above: a quarter of the screen width stays visible
		// when the menu is open, for example 270 px on a 1080 px wide screen.
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int slidingWidth = screenWidth / 4;
		sm.setBehindOffset(slidingWidth);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		sm.setBehindScrollScale(0.0f);
		sm.setBehindCanvasTransformer(mTransformer);
		mUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();
		// A null preference object does not finish the activity; only a stored user who is not
		// logged in does.
		if (mUserInfoPre != null && !mUserInfoPre.getUserInfo().isLogin()) {
			ActivityMonitor.getInstance().finishActivity();
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean sIsHanded = false;
	    // Back while the menu is open returns false without calling super or the fragment.
	    if(keyCode == KeyEvent.KEYCODE_BACK && getSlidingMenu()!=null && getSlidingMenu().isMenuShowing()){
                sIsHanded = false;
	    }else{//判断当前列表返回事件是否能够被处理。－－－ 图库－－相册内－－item
                // The fragment gets the key first; it must implement IKeyPressListener or be null.
                IKeyPressListener listener = (IKeyPressListener)mContentFragment;
                if(listener != null && listener.onKeyDown(keyCode, event) ){
                    sIsHanded=true;
                }else if(keyCode == KeyEvent.KEYCODE_BACK){
                    long sTime = System.currentTimeMillis();
                    // Exit needs a second back within 3000 ms. With presses at 10000 and 11500 ms,
                    // the gap of 1500 exits; a gap of 4000 shows the hint again and resets
                    // sBackTime.
                    if((sTime-sBackTime)<3000L){
                        //关闭服务
                        if(AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo().isCloseService()){
                            ExitAppUtil.getInstance().stopRunningTask();
                            //解除绑定（防止内存泄露）
                            NornevikBindService.getInstance().unBindService();
                        }
                        // The base class handles the second back, which ends the activity by the
                        // default back behaviour.
                        sIsHanded = super.onKeyDown(keyCode, event);
                    }else{
                        sBackTime=sTime;
                        Toast.makeText(this, R.string.kb_back_two_hint, Toast.LENGTH_SHORT).show();
                        sIsHanded = true;
                    }
                    
                }
                else{
                    sIsHanded = super.onKeyDown(keyCode, event);
                }
        }
	    return sIsHanded;
	}
	
	@Override
	public void onDownlaodDialogCancel() {
	    // Cancels the download in progress through the OpenFileUtil singleton.
	    OpenFileUtil.getInstance().cancelDownload(false,true);
	}

	@Override
	public void copyFile(NornevikDownload.DownloadTaskInfo task) {
        // Same local store root that AutoUploadTask builds. The file is copied into PHOTO_PATH
        // under the same folder path, and that folder is made before the copy.
        String localStorePath = Const.PATH_DIR_ROOT + "/" + AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUserDir();
        Common.makeDir(NornevikList.PHOTO_PATH + task.filePath);
        String srcFilePath = Common.getFileFullPath(localStorePath + task.filePath, task.fileName);
        String destFilePath = Common.getFileFullPath(NornevikList.PHOTO_PATH + task.filePath, task.fileName);
        Common.copyFile(srcFilePath, destFilePath);
        showToast(R.string.progress_download_ok);
	}
	
}
