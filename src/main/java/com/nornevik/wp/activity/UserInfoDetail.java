/*
 * Shows the signed-in user's account page: account name, used, remaining and total storage with a
 * percentage bar, picture count and size, and a grid of medal icons chosen from flags on the user
 * info. onCreate registers a controller listener and fills the views from the stored user info.
 * Each onResume asks the controller for fresh user info. A successful callback posts a message to
 * a Handler, which redraws the account text, the picture line and the medal grid. Tapping a medal
 * opens Web with that medal's page, and the button type depends on whether the medal is lit; the
 * listener is removed in onDestroy.
 */
package com.nornevik.wp.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.NornevikEntry;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.view.KbGridView;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;

public class UserInfoDetail extends ActivityFragmentLoginBase implements AdapterView.OnItemClickListener{


	private static final String TAG = "UserInfoDetail";
	
	private ActionBar mActionBar;
	private UserInfo mUserInfo;
	private KanobxListenerImpl mKanobxListenerImpl;
	private TextView pcitureText;
	private KbGridView mMedalList;
	private MedalListAdapter medalListAdapter;
	private MyHandler mHandler;
	/**
	 * Only builds the intent and the caller must start it; CLEAR_TOP closes any activities above
	 * an existing instance of this screen in its task.
	 */
	public static Intent actionUserInfoDetail(Context ctx) {
		Intent sIntent = new Intent(ctx, UserInfoDetail.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return sIntent;
	}
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.kb_userinfo_detail);
		initActionBar();
		// The handler and listener are created before addListener, and mUserInfo is read before
		// initView, because the callback uses mHandler and both initView and the adapter read
		// mUserInfo.
		mHandler = new MyHandler();
		mKanobxListenerImpl = new KanobxListenerImpl();
		mUserInfo = mUserInfoPre.getUserInfo();
		NornevikController.getInstance().addListener(mKanobxListenerImpl);
		initView();
	}

	@Override
	protected boolean checkWrappingSliding() {
		return true;
	}
	public void initActionBar() {
		mActionBar  = getActionBar();
		
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
		
		//change action bar
		View view = LayoutInflater.from(this).inflate(R.layout.kb_custom_actionbar_userinfo, null);
		UiUtilities.setText(view, R.id.tv_title, view.getResources().getString(R.string.tab_userinfo_actionbar));
		
		UiUtilities.setVisibilitySafe(view, R.id.iv_menu_sign_out, View.GONE);
		
		mActionBar.setCustomView(view);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The answer arrives through getUserInfoCallBack, not as a return value, so the screen
		// only changes once the listener reports completion.
		NornevikController.getInstance().getUserInfo(mUserInfo.getUid());
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addListener in onCreate, so the controller holds no listener for this
		// activity after it is destroyed.
		NornevikController.getInstance().removeListener(mKanobxListenerImpl);
	}

	private void initView() {
		mMedalList = (KbGridView)UiUtilities.getView(this, R.id.gv_medal_list);
		mMedalList.setHasScrollBar(false);
		mMedalList.setOnItemClickListener(this);
		// The adapter constructor sets the grid's column width through mMedalList, so mMedalList
		// must be assigned before this line.
		medalListAdapter = new MedalListAdapter(this);
		mMedalList.setAdapter(medalListAdapter);
		initAccount();
		long usedSpace = mUserInfoPre.getUserspaceInfo().getUsed();
		long totalSpace = mUserInfoPre.getUserspaceInfo().getTotal();
		TextView usedSpaceTV = (TextView)UiUtilities.getView(this, R.id.tv_space_used);
		TextView remainingSpaceTv = (TextView)UiUtilities.getView(this, R.id.tv_space_remaining);
		TextView totalSpaceTV = (TextView)UiUtilities.getView(this, R.id.tv_space_all);
		ProgressBar progressBar = (ProgressBar)UiUtilities.getView(this, R.id.space_level);
		
		usedSpaceTV.setText(getString(R.string.userinfo_space_used) + AndroidUtils.convertStorageToGB(usedSpace));
		// Remaining space is derived as total minus used rather than read separately.
		remainingSpaceTv.setText(getString(R.string.userinfo_space_remaining) + AndroidUtils.convertStorageToGB(totalSpace - usedSpace));
		totalSpaceTV.setText(getString(R.string.userinfo_space_all) + AndroidUtils.convertStorageToGB(totalSpace));
		// The cast to double avoids integer division; for example, 3 GB used of 10 GB gives 0.3 ×
		// 100 = 30, truncated to an int percentage.
		progressBar.setProgress((int) ((((double) usedSpace) / totalSpace) * 100));
		Long picCount = mUserInfo.getPicCount();
		Long picSpace = mUserInfo.getPicSpace();
		pcitureText = (TextView)UiUtilities.getView(this, R.id.iv_pciture_text);
		pcitureText.setText(getString(R.string.userinfo_pic_detail1) + picCount
				+ getString(R.string.userinfo_pic_detail2) + AndroidUtils.convertStorageToGB(picSpace));
	}
	/**
	 * This runs on the handler's thread. It re-reads the same mUserInfo object and rebuilds
	 * the medal entries.
	 */
	private void refreshView() {
		// Storage figures are not redrawn here; only the account text, the picture line and the
		// medal grid change after a refresh.
		initAccount();
		Long picCount = mUserInfo.getPicCount();
		Long picSpace = mUserInfo.getPicSpace();
		TextView pcitureText = (TextView)UiUtilities.getView(this, R.id.iv_pciture_text);
		pcitureText.setText(getString(R.string.userinfo_pic_detail1) + picCount
				+ getString(R.string.userinfo_pic_detail2) + AndroidUtils.convertStorageToGB(picSpace));
		// The entry list is rebuilt from mUserInfo, then getView re-applies the enabled state
		// of the entries.
		medalListAdapter.lists.clear();
		// addItems appends to the list it is given, so clearing first keeps medals from appearing
		// twice.
		medalListAdapter.addItems(medalListAdapter.lists);
		medalListAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Called from both initView and refreshView, so it only reads mUserInfo and sets view state,
	 * which is safe to repeat.
	 */
	private void initAccount() {
		
		String strAccount = Common.getAccountName();
		TextView tvAccount = (TextView)UiUtilities.getView(this, R.id.account);
		tvAccount.setText(strAccount);
		
		Long picCount = mUserInfo.getPicCount();
		Long picSpace = mUserInfo.getPicSpace();
		pcitureText = (TextView)UiUtilities.getView(this, R.id.iv_pciture_text);
		pcitureText.setText(getString(R.string.userinfo_pic_detail1) + picCount
				+ getString(R.string.userinfo_pic_detail2) + AndroidUtils.convertStorageToGB(picSpace));

		// the account text is shown enabled only for VIP users
		if (mUserInfo.mIsVip) {
			tvAccount.setEnabled(true);
		} else {
			tvAccount.setEnabled(false);
		}

		
	}
	/**
	 * Handles only the user-info callback and does no view work itself; it hands off to mHandler
	 * so the redraw runs on the handler's looper.
	 */
	class KanobxListenerImpl extends NornevikListener {

		
		@Override
		public void getUserInfoCallBack(MessagingException result, int progress) {
			// Intermediate progress reports and failures (a non-null exception) are ignored, so a
			// failed fetch leaves the last shown values in place.
			if (result == null && progress == 100) {
				mHandler.sendEmptyMessage(MyHandler.MSG_REFRESH_VIEW);
			}
		}
		
	}
	
	/**
	 * Created with the no-argument constructor in onCreate, so it is bound to the main thread's
	 * looper and refreshView runs there.
	 */
	class MyHandler extends Handler {
		public static final int MSG_REFRESH_VIEW = 1;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_VIEW:
				refreshView();
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * These keys match the literal 0 to 4 used in addItems and getView, so any change here must be
	 * made in both places too.
	 */
	private static final int MEDAL_VIP 		= 0;
	private static final int MEDAL_YEAR 	= 1;
	private static final int MEDAL_FOUND 	= 2;
	private static final int MEDAL_SPACE 	= 3;
	private static final int MEDAL_FILE 	= 4;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String url = null;
		boolean isLight = false;
		// The key, not the grid position, picks the medal, because positions shift when some
		// medals are absent.
		switch (medalListAdapter.getItem(position).getKey()) {
		case MEDAL_VIP:
			url = "http://vip.medals.example/mjump/to/101";
			isLight = mUserInfo.mIsVip;
			break;
		case MEDAL_YEAR:
			url = "http://vip.medals.example/mjump/to/104";
			isLight = mUserInfo.mMedal_Year;
			break;
		case MEDAL_FOUND:
			url = "http://vip.medals.example/mjump/to/103";
			isLight = mUserInfo.mMedal_Found;
			break;
		case MEDAL_SPACE:
			url = "http://vip.medals.example/mjump/to/102";
			// The space medal counts as lit for any nonzero space type.
			isLight = (mUserInfo.mMedal_SapceType == 0) ? false : true;
			break;
		case MEDAL_FILE:
			url = "http://vip.medals.example/mjump/to/105";
			isLight = mUserInfo.mMedal_File;
			break;
		}
		
		// url stays null when the key matches no case, and then nothing opens.
		if (!Common.stringIsNull(url)) {
			// medals not yet lit get the "light medal" button
			int actionType = isLight ? Web.ACTIONTYPE_UNVISIBLE : Web.ACTIONTYPE_MEDAL_DETAIL;
			Web.actionWeb(this, url, getString(R.string.title_medal_detail), actionType);
		}
	
	}

	
    /**
     * Holds one (medal key, drawable id) entry per shown medal and reads the outer mUserInfo each
     * time it builds or binds a cell.
     */
    class MedalListAdapter extends BaseAdapter {
    	
    	Context context;
    	
		/**
		 * Package-visible because refreshView clears and refills it directly before notifying.
		 */
		ArrayList<NornevikEntry<Integer, Integer>> lists;

    	public MedalListAdapter(Context context) {
    		this.context = context;
    		lists = new ArrayList<NornevikEntry<Integer, Integer>>();
    		addItems(lists);
    		
    		// Every column takes the VIP medal drawable's intrinsic width, so the medal icons are
    		// expected to share that width.
    		mMedalList.setColumnWidth(getResources().getDrawable(R.drawable.kb_ic_medal_vip).getIntrinsicWidth());
    	}
    	
		/**
		 * Appends entries in the fixed order VIP, year, found, space, file. For example, a VIP
		 * user with only the file medal gets keys 0 and 4 at positions 0 and 1. The found medal is
		 * added when it is earned or when mbOpenFound is set.
		 */
		private void addItems(ArrayList<NornevikEntry<Integer, Integer>> list) {
					if (mUserInfo.mIsVip) {
					list.add(new NornevikEntry<Integer, Integer>(0,
								R.drawable.kb_ic_medal_vip));
				}
			if (mUserInfo.mMedal_Year) {
				list.add(new NornevikEntry<Integer, Integer>(1,
						R.drawable.kb_ic_medal_annual_fee_normal));
			}
			if (mUserInfo.mMedal_Found || mUserInfo.mbOpenFound) {
				list.add(new NornevikEntry<Integer, Integer>(2,
						R.drawable.kb_ic_medal_older_user_normal));
			}
			if (mUserInfo.mMedal_SapceType != 0) {
				list.add(new NornevikEntry<Integer, Integer>(3,
						R.drawable.kb_ic_medal_space_disable));
			}
			if (mUserInfo.mMedal_File) {
				list.add(new NornevikEntry<Integer, Integer>(4,
						R.drawable.kb_ic_medal_file_protector));
			}
			
    	}
		
		@Override
		public int getCount() {
			return lists.size();
		}
		@Override
		public NornevikEntry<Integer, Integer> getItem(int position) {
			return lists.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Every id is 0; clicks are resolved through getItem(position), not through the id.
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView sImageView;
			// Recycled cells are reused as they are; the image and enabled state are set again
			// below on each bind.
			if (convertView == null) {
				AbsListView.LayoutParams sLayoutParams = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				sImageView = new ImageView(context);
				sImageView.setLayoutParams(sLayoutParams);
				sImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				sImageView = (ImageView) convertView;
			}
			NornevikEntry<Integer, Integer> entry =  getItem(position);
			sImageView.setImageResource(entry.getValue());
			// Enabled state marks a medal as lit; keys 2 and 3 need more than one flag, so they go
			// through helper methods.
			switch (getItem(position).getKey()) {
			case 0:
				sImageView.setEnabled(mUserInfo.mIsVip);
				break;
			case 1:
				sImageView.setEnabled(mUserInfo.mMedal_Year);
				break;
			case 2:
				refreshFoundMedal(sImageView);
				break;
			case 3:
				setSpaceMedalIcon(sImageView);
				break;
			case 4:
				sImageView.setEnabled(mUserInfo.mMedal_File);
				break;
			default:
				break;
			}
			return sImageView;
		}
		
		/**
		 * Three states: earned shows it enabled, opened but not earned shows it disabled, and
		 * neither hides the cell.
		 */
		private void refreshFoundMedal(ImageView ivFoundMedal) {
			if (mUserInfo.mMedal_Found) {
				ivFoundMedal.setEnabled(true);
			} else if (mUserInfo.mbOpenFound) {
				ivFoundMedal.setEnabled(false);
			} else {
				ivFoundMedal.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Replaces the image set from the entry. A space type of 50, 100, 200 or 500 picks the
		 * matching icon, so 200 gives the space200 icon, and any other value falls back to the
		 * disabled icon.
		 */
		private void setSpaceMedalIcon(ImageView ivSpavceMedal) {
			int drawResId = -1;
			switch (mUserInfo.mMedal_SapceType) {
			case 50:
				drawResId = R.drawable.kb_ic_medal_space50;
				break;
			case 100:
				drawResId = R.drawable.kb_ic_medal_space100;
				break;
			case 200:
				drawResId = R.drawable.kb_ic_medal_space200;
				break;
			case 500:
				drawResId = R.drawable.kb_ic_medal_space500;
				break;
			default:
				drawResId = R.drawable.kb_ic_medal_space_disable;
				break;
			}
			ivSpavceMedal.setImageResource(drawResId);
		}
    	
    }
	

}
