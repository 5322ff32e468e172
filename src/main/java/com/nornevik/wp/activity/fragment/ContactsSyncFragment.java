/*
 * Shows the state of contact syncing: a guide screen with a start button when auto backup of
 * contacts is off, otherwise one of four panels (progress, finished, no network, error) plus local
 * and cloud contact counts. Each onResume restarts a count loader that is given mHandler, binds
 * SyncContactsService and posts SHOW_VIEW. Once connected, the service listener turns progress,
 * finish and error callbacks into messages 103, 104 and 105. handleMessage handles every message
 * on the thread that built mHandler, swapping panels and stepping the percentage, with mProgress,
 * mLastProgress and mCountFlag as shared state.
 */
package com.nornevik.wp.activity.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.commons.utils.ErrorInfo;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.cache.LruBitmapCache;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.util.AutoUploadUtil;
import com.samsung.multidevicecloud.R;
import com.samsung.multidevicecloud.contactssync.service.SyncContactsService;
import com.samsung.multidevicecloud.contactssync.tasks.QueryContactsCountLoaderCallback;
import com.samsung.multidevicecloud.contactssync.tasks.SyncContactsListener;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ContactsSyncFragment extends FragmentBase implements
		MainActivity.OnActionBarChange, MainActivity.IKeyPressListener, View.OnClickListener, Handler.Callback {
	
	public static final String TAG = ContactsSyncFragment.class.getName();
	
	private static final int CONTACTS_SYNC_VIEW_GUIDE_LAYOUT = 0; //显示联系人同步引导布局
	private static final int CONTACTS_SYNC_VIEW_LOADING = 1; //显示联系人同步正在加载布局
	private static final int CONTACTS_SYNC_VIEW_FINISH = 2; //显示联系人同步完成布局
	private static final int CONTACTS_SYNC_VIEW_NO_NETWORK = 3; //显示联系人同步没网布局
	private static final int CONTACTS_SYNC_VIEW_ERROR = 4; //显示联系人同步错误布局
	
	/**
	 * Message codes for handleMessage. SHOW_VIEW shares the value 2 with
	 * CONTACTS_SYNC_VIEW_FINISH, but the two sets never meet: one goes in msg.what, the other to
	 * showContactsSyncView.
	 */
	private static final int SHOW_VIEW = 2;
	private static final int UPDATE_PROGRESS = 3;
	
	/**
	 * One loader id, used by every restartLoader call and by destroyLoader, so each restart
	 * replaces the running count query.
	 */
	private static final int LOADER_QUERY_CONTACTS_COUNT = 1;
	
	private View mLayoutContactsSync; //联系人同步布局
	private View mLayoutContactsSyncGuide; //联系人同步未开启引导布局
	
	//联系人同步引导布局
	private Button mBtnStartSync; //开启自动同步
	private TextView mTVLocalContactsGuideCount; //本地联系人数量显示
	private TextView mTVCloudContactsGuideCount; //云端联系人数量显示
	
	//联系人同步布局
	private RelativeLayout mRLLoading; //显示联系人同步加载中
	private ImageView mIVProgress; //显示同步进度图标
	private TextView mTVProgress; //显示同步进度百分比
	private RelativeLayout mRLFinish; //显示联系人同步完成
	private ImageView mContactsSyncFinish;
	private RelativeLayout mRLNoNetwork; //显示联系人没网
	private RelativeLayout mRLError; //显示联系人同步错误
	private Button mBtnToContacts; //前往联系人
	private LinearLayout mLLNoNetwork; //没网时前往联系人
	private TextView mTVLocalContactsCount; //本地联系人数量显示
	private TextView mTVCloudContactsCount; //云端联系人数量显示
	
	private Handler mHandler;
	private LoaderManager mLoaderManager;
	/**
	 * mProgress is the percentage now on screen; mLastProgress is the target that UPDATE_PROGRESS
	 * steps toward when the service jumps ahead by more than one.
	 */
	private int mProgress = 0;
	private int mLastProgress = 0;
	/**
	 * While true, count messages (101) overwrite the labels; startContactsSync clears it, and
	 * finish or error sets it again.
	 */
	private boolean mCountFlag = true;
	/**
	 * Click count and time of the last click on the finished icon, for the five-click restart in
	 * onClick.
	 */
	private int mEggsClickNum = 0;
	private long mEggsTime = 0;
	private int mLocalContactsCount;
	private int mCloudContactsCount;
	
	private SyncContactsService mSyncContactsService;
	private SyncContactsListener mSyncContactsListener;
	                  
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// The Handler is built in onCreate, so it uses the main looper, and the service callbacks
		// below reach the views only through it.
		mHandler = new Handler(this);
		
		mLoaderManager = getLoaderManager();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Restarted rather than init'd so the counts are queried again on each resume.
		mLoaderManager.restartLoader(LOADER_QUERY_CONTACTS_COUNT, null,
				new QueryContactsCountLoaderCallback(getNornevikAppContext(), mHandler));
		
		// BIND_AUTO_CREATE starts the service if needed. The connection callback posts SHOW_VIEW
		// again, because the post below runs while mSyncContactsService may still be null, and
		// startContactsSync is then a no-op.
		getNornevikAppContext().bindService(new Intent(getNornevikAppContext(),
				SyncContactsService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		
		mHandler.sendEmptyMessage(SHOW_VIEW);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.kb_contacts_sync_fragment, container, false);
		
		initView(view);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Exceptions from destroyLoader are printed, not thrown, so teardown goes on to the
		// service step.
		try {
			mLoaderManager.destroyLoader(LOADER_QUERY_CONTACTS_COUNT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Listener removal and unbinding only happen when onServiceConnected has set the service
		// field.
		if (mSyncContactsService != null) {
			SyncContactsService.removeSyncContactsListener(mSyncContactsListener);
			getNornevikAppContext().unbindService(mServiceConnection);
		}
	}
	
	private void initView(View view) {
		mLayoutContactsSync = view.findViewById(R.id.kb_contacts_sync);
		initContactsSyncLayout(mLayoutContactsSync);
		
		mLayoutContactsSyncGuide = view.findViewById(R.id.kb_contacts_sync_guide);
		initContactsSyncGuideLayout(mLayoutContactsSyncGuide);
	}
	
	private void initContactsSyncLayout(View view) {
		mRLLoading = (RelativeLayout) view.findViewById(R.id.contacts_sync_rl_loading);
		mIVProgress = (ImageView) view.findViewById(R.id.contacts_sync_iv_progress);
		mTVProgress = (TextView) view.findViewById(R.id.contacts_sync_tv_progress);
		
		mRLFinish = (RelativeLayout) view.findViewById(R.id.contacts_sync_rl_finish);
		mContactsSyncFinish = (ImageView)view.findViewById(R.id.contacts_sync_iv_finish);
		mContactsSyncFinish.setOnClickListener(this);
		mBtnToContacts = (Button) view.findViewById(R.id.contacts_sync_btn_to_contacts);
		mBtnToContacts.setOnClickListener(this);
		
		mRLNoNetwork = (RelativeLayout) view.findViewById(R.id.contacts_sync_rl_no_network);
		
		mRLError = (RelativeLayout) view.findViewById(R.id.contacts_sync_rl_error);
	
		mLLNoNetwork = (LinearLayout) view.findViewById(R.id.contacts_sync_ll_to_contacts_no_network);
		mLLNoNetwork.setOnClickListener(this);
		
		mTVLocalContactsCount = (TextView) view.findViewById(R.id.contacts_sync_tv_local_contacts_count);
		mTVCloudContactsCount = (TextView) view.findViewById(R.id.contacts_sync_tv_cloud_contacts_count);
	}
	
	private void initContactsSyncGuideLayout(View view) {
		mBtnStartSync = (Button) view.findViewById(R.id.contacts_sync_guide_btn_start_sync);
		mBtnStartSync.setOnClickListener(this);
		
		mTVLocalContactsGuideCount = (TextView) view.findViewById(R.id.contacts_sync_guide_tv_local_contacts_count);
		mTVCloudContactsGuideCount = (TextView) view.findViewById(R.id.contacts_sync_guide_tv_cloud_contacts_count);
		
		// image guide
		ImageView imageView = (ImageView)UiUtilities.getView(view, R.id.img_guide);
		
		int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		// The bitmap is looked up in the shared cache by key. On a miss it is decoded with half
		// the display width, and if that decode returns null the whole cache is cleared and the
		// decode is tried once more. If both attempts fail, the image view keeps its layout
		// default.
		Bitmap bmp = LruBitmapCache.getInstance().get("contact_sync_img_guide", 0, 0);
		if (bmp == null) {
			bmp  = Common.decodeResources(getResources(), R.drawable.kb_contacts_sync_guide, width / 2);
			if (bmp == null) {
				LruBitmapCache.getInstance().clean();
				bmp  = Common.decodeResources(getResources(), R.drawable.kb_contacts_sync_guide, width / 2);
			}
		}
		if (bmp != null) {
			LruBitmapCache.getInstance().put("contact_sync_img_guide", bmp);
			imageView.setImageBitmap(bmp);
		}
	}

	@Override
	public View getActionBarView() {
		return null;
	}

	@Override
	public String getActionBarTitle() {
		return getStringRecource(R.string.contacts_sync_actionbar_title);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.contacts_sync_guide_btn_start_sync:
			Statistices.getInstance().nornevikUIActions("E2053", "P200", "V2042");
			
			startContactsSync();
			break;
		case R.id.contacts_sync_iv_finish:
			// five clicks within a second each restart the sync
			if(System.currentTimeMillis() - mEggsTime > 1000L){
				mEggsClickNum = 0;
			}
			
			mEggsTime = System.currentTimeMillis();
			
			mEggsClickNum++;
			if(mEggsClickNum == 5){
				mEggsClickNum = 0;
				startContactsSync();
			}

			break;
		case R.id.contacts_sync_btn_to_contacts:
		case R.id.contacts_sync_ll_to_contacts_no_network:
			Statistices.getInstance().nornevikUIActions("E2053", "P200", "V2044");
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(ContactsContract.Contacts.CONTENT_URI);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The activity is started only if something resolves the contacts view intent, so a
			// device without a contacts app gets no ActivityNotFoundException.
			List<ResolveInfo> list = getNornevikAppContext()
					.getPackageManager().queryIntentActivities(intent,
							0);
			
			// 若无法打开,不要让程序crash
			if (list != null && list.size() > 0) {
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages that arrive after the fragment is detached or its activity is finishing are
		// dropped. Every path returns false.
		if (getNornevikAppContext() == null || getActivity() == null || getActivity().isFinishing()) {
			return false;
		}
		
		switch (msg.what) {
		case SHOW_VIEW:
			// With a network and auto backup on, the sync panel is shown and sync starts. With
			// backup off, the guide is shown. Without a network, the no-network panel is shown and
			// the check raises its own toast.
			if (com.nornevik.wp.util.Common.checkNetWorkStateWithToast(getNornevikAppContext())) {
				boolean openAutoBackupContact = NornevikConfiguration
						.getInstance(getNornevikAppContext()).getUserInfoPreference()
						.getAutoBackupContactSettingInfo()
						.isOpenAutoBackupContact();
				if (openAutoBackupContact) {
					mLayoutContactsSyncGuide.setVisibility(View.GONE);
					mLayoutContactsSync.setVisibility(View.VISIBLE);
					
					startContactsSync();
				} else {
					showContactsSyncView(CONTACTS_SYNC_VIEW_GUIDE_LAYOUT);
				}
			} else {
				showContactsSyncView(CONTACTS_SYNC_VIEW_NO_NETWORK);
			}
			break;
		case UPDATE_PROGRESS:
			// Advances one percent every 200 ms until the target is reached. For example, from 10
			// to a target of 40 takes 30 steps, about six seconds.
			if(mProgress < mLastProgress){
				updateProgress(mProgress + 1);
				mHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 200);
			}
			break;
			
		case 100:
			Toast.makeText(getNornevikAppContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
			break;
		case 101:
			// Counts are applied when allowed by mCountFlag, or when either label still shows "-",
			// which is set on the no-network panel.
			if (mCountFlag || mTVLocalContactsCount.getText().toString().equals("-")
					|| mTVCloudContactsCount.getText().toString().equals("-")) {
				showCount((QueryContactsCountLoaderCallback.ContactsCount)msg.obj);
			}
			break;
		case 102:
			// Message 102 stops the spinner and shows msg.obj as a toast.
			mIVProgress.clearAnimation();
			Toast.makeText(getNornevikAppContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
			break;
		case 103:
			if (NornevikConfiguration.getInstance(getNornevikAppContext())
					.getUserInfoPreference().getAutoBackupContactSettingInfo()
					.isOpenAutoBackupContact()
					) {
				// A forward jump of two or more is animated by the step loop; smaller or backward
				// changes are set at once. For example, with mProgress 30, arg1 31 shows 31 now,
				// arg1 50 animates, and arg1 5 shows 5 now.
				if (msg.arg1 - mProgress > 1) {
					mLastProgress = msg.arg1;
				
					if (!mHandler.hasMessages(UPDATE_PROGRESS)){
						mHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 200);
					}
				} else {
					updateProgress(msg.arg1);
				}
			}
			break;
		case 104:
			if (NornevikConfiguration
					.getInstance(getNornevikAppContext())
					.getUserInfoPreference()
					.getAutoBackupContactSettingInfo()
					.isOpenAutoBackupContact()) {
				// Panels change only while auto backup is on; the reset below runs either way.
				showContactsSyncView(CONTACTS_SYNC_VIEW_FINISH);
			}
			mCountFlag = true;
			mLoaderManager.restartLoader(LOADER_QUERY_CONTACTS_COUNT, null,
					new QueryContactsCountLoaderCallback(getNornevikAppContext(), mHandler));
			mTVProgress.setText("0%");
			mProgress = 0;
			mLastProgress = 0;
			// Pending steps are removed because a later updateProgress would switch back to the
			// loading panel over the finished one.
			if (mHandler.hasMessages(UPDATE_PROGRESS)) {
				mHandler.removeMessages(UPDATE_PROGRESS);
			}
			break;
		case 105:
			if (NornevikConfiguration
					.getInstance(getNornevikAppContext())
					.getUserInfoPreference()
					.getAutoBackupContactSettingInfo()
					.isOpenAutoBackupContact()) {
				// Same reset as on finish, so the next sync starts animating from zero.
				showContactsSyncView(CONTACTS_SYNC_VIEW_ERROR);
			}
			mLoaderManager.restartLoader(LOADER_QUERY_CONTACTS_COUNT, null,
					new QueryContactsCountLoaderCallback(getNornevikAppContext(), mHandler));
			
			mTVProgress.setText("0%");
			mProgress = 0;
			mLastProgress = 0;
			if (mHandler.hasMessages(UPDATE_PROGRESS)) {
				mHandler.removeMessages(UPDATE_PROGRESS);
			}
			mCountFlag = true;
			break;
		default:
			break;
		}
		
		return false;
	}
	
	/**
	 * Negative counts leave their labels unchanged. Both the sync panel and the guide labels are
	 * filled, so whichever screen is visible stays current.
	 */
	private void showCount(QueryContactsCountLoaderCallback.ContactsCount count) {
		if (count != null) {
			mLocalContactsCount = count.localCount;
			mCloudContactsCount = count.serverCount;
			
			if (mLocalContactsCount >= 0) {
				mTVLocalContactsCount.setText(String.valueOf(mLocalContactsCount));
			}
			if (mCloudContactsCount >= 0) {
				mTVCloudContactsCount.setText(String.valueOf(mCloudContactsCount));
			}
				
			if (mLocalContactsCount >= 0) {
				mTVLocalContactsGuideCount.setText(String.valueOf(mLocalContactsCount));
			}
			if (mCloudContactsCount >= 0) {
				mTVCloudContactsGuideCount.setText(String.valueOf(mCloudContactsCount));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves every key event to the activity.
		return false;
	}
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to SyncContactsBinder to reach the service object.
			mSyncContactsService = ((SyncContactsService.SyncContactsBinder)service).getService();
			mSyncContactsListener = new SyncContactsListener() {

				@Override
				public void onSyncProgressUpdate(int progress) {
					// Progress travels as arg1 of message 103 so the percentage is handled on the
					// handler's thread.
					mHandler.sendMessage(mHandler.obtainMessage(103, progress, 0));
				}

				@Override
				public void onSyncError(ErrorInfo errorInfo) {
					// Each branch ends in showTipInMainThread, which posts message 105 and so
					// brings up the error panel.
					if (errorInfo == null) {
						showTipInMainThread("同步失败，发生未知错误");
					} else {
						Integer errorCode = errorInfo.getErrorCode();
						if (StringUtils.isNotBlank(errorInfo.getErrorDesc())) {
							showTipInMainThread(errorInfo.getErrorDesc());
						} else if (errorCode != null) {
							switch (errorCode) {
							case -1000:
								showTipInMainThread("没有添加三星帐号");
								break;
							default:
								showTipInMainThread("同步发生了未知错误");
								break;
							}
						} else {
							showTipInMainThread("同步失败，发生未知错误");
						}
					}
				}
				
				@Override
				public void onSyncFinish() {
					mHandler.sendEmptyMessage(104);
				}
				
				private void showTipInMainThread(String tip) {
					mHandler.sendEmptyMessage(105);
				}
			};
			// The listener is registered through a static method, so onDestroy and
			// onServiceDisconnected must remove it the same way.
			SyncContactsService.addSyncContactsListener(mSyncContactsListener);
			mHandler.sendEmptyMessage(SHOW_VIEW);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the service field makes startContactsSync a no-op until the next
			// connection.
			SyncContactsService.removeSyncContactsListener(mSyncContactsListener);
			mSyncContactsService = null;
		}
		
	};
	
	/**
	 * Does nothing until the service is bound. First the last known progress is shown; a negative
	 * value is ignored by updateProgress.
	 */
	private void startContactsSync() {
		if (mSyncContactsService != null) {
			
			updateProgress(SyncContactsService.getLastProgress());
			
			// Turns auto backup on, so later SHOW_VIEW messages take the started-sync branch
			// instead of the guide.
			AutoUploadUtil.openAutoBackupContact(getNornevikAppContext());
			
			mSyncContactsService.startContactsSync();
			
			// Count updates are held back during the sync unless a label shows "-".
			mCountFlag = false;
		}
	}
	
	/**
	 * Negative values are ignored. If the loading panel or the sync layout is hidden, the loading
	 * view is shown, which also restarts the spinner.
	 */
	private void updateProgress(int progress) {
		if (progress >= 0) {
			if (mRLLoading.getVisibility() != View.VISIBLE 
					|| mLayoutContactsSync.getVisibility() != View.VISIBLE) {
				showContactsSyncView(CONTACTS_SYNC_VIEW_LOADING);
			}
			mProgress = progress;
			mTVProgress.setText(mProgress + "%");
		}
	}
	
	/**
	 * Each case sets every panel's visibility, so the result does not depend on which panel was
	 * shown before.
	 */
	private void showContactsSyncView(int contactsSyncView) {
		switch (contactsSyncView) {
		case CONTACTS_SYNC_VIEW_GUIDE_LAYOUT:
			mLayoutContactsSync.setVisibility(View.GONE);
			mLayoutContactsSyncGuide.setVisibility(View.VISIBLE);
			
			break;
		case CONTACTS_SYNC_VIEW_LOADING:
			mLayoutContactsSyncGuide.setVisibility(View.GONE);
			mLayoutContactsSync.setVisibility(View.VISIBLE);
			
			mRLLoading.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(getNornevikAppContext(), R.anim.rotate);
			mIVProgress.startAnimation(anim);
			
			mRLFinish.setVisibility(View.GONE);
			// INVISIBLE keeps the button's space in the layout while it is hidden.
			mBtnToContacts.setVisibility(View.INVISIBLE);
			
			mRLNoNetwork.setVisibility(View.GONE);
			mLLNoNetwork.setVisibility(View.GONE);
			
			mRLError.setVisibility(View.GONE);
			break;
		case CONTACTS_SYNC_VIEW_FINISH:
			mLayoutContactsSyncGuide.setVisibility(View.GONE);
			mLayoutContactsSync.setVisibility(View.VISIBLE);
			
			mIVProgress.clearAnimation();
			mRLLoading.setVisibility(View.GONE);
			
			mRLFinish.setVisibility(View.VISIBLE);
			mBtnToContacts.setVisibility(View.VISIBLE);
			
			mRLNoNetwork.setVisibility(View.GONE);
			mLLNoNetwork.setVisibility(View.GONE);
			
			mRLError.setVisibility(View.GONE);
			break;
		case CONTACTS_SYNC_VIEW_NO_NETWORK:
			mLayoutContactsSyncGuide.setVisibility(View.GONE);
			mLayoutContactsSync.setVisibility(View.VISIBLE);
			
			mIVProgress.clearAnimation();
			mRLLoading.setVisibility(View.GONE);
			
			mRLFinish.setVisibility(View.GONE);
			mBtnToContacts.setVisibility(View.INVISIBLE);
			
			mRLNoNetwork.setVisibility(View.VISIBLE);
			mLLNoNetwork.setVisibility(View.VISIBLE);
			
			mRLError.setVisibility(View.GONE);
			// The dash marks the cloud count as unknown, and message 101 then refills it even
			// while mCountFlag is false.
			mTVCloudContactsCount.setText("-");
			break;
		case CONTACTS_SYNC_VIEW_ERROR:
			mLayoutContactsSyncGuide.setVisibility(View.GONE);
			mLayoutContactsSync.setVisibility(View.VISIBLE);
			
			mIVProgress.clearAnimation();
			mRLLoading.setVisibility(View.GONE);
			
			mRLFinish.setVisibility(View.GONE);
			mBtnToContacts.setVisibility(View.VISIBLE);
			
			mRLNoNetwork.setVisibility(View.GONE);
			mLLNoNetwork.setVisibility(View.GONE);
			
			mRLError.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
}
