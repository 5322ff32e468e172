/*
 * Drives a side navigation menu. It inflates the menu layout, wires each row as a click target,
 * and on selection hands a fragment and tag to MainActivity.switchContent. Along the way it tracks
 * the selected index, which decides which label is highlighted. The index survives recreation
 * through the saved state bundle, or can be preset with setJumpIndex before the activity is
 * created. A broadcast receiver and two background tasks keep a favorites badge and a message dot
 * current, deferring refreshes through two flags while the fragment is not resumed and running
 * them in onResume.
 */
package com.nornevik.wp.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.MessageBox;
import com.nornevik.wp.activity.UserInfoDetail;
import com.nornevik.wp.activity.preference.SettingPreference;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.util.Common;
import com.samsung.multidevicecloud.R;

/**
 * Acts as the single click listener for every menu row and the two header buttons, so onClick
 * dispatches on the view id.
 */
public class NornevikSlidingMenuFragement extends FragmentBase implements View.OnClickListener {

	private static String TAG = "NornevikMenuFragement";

	/**
	 * These tags are passed to switchContent for newly created pages and later used with
	 * findFragmentByTag in onClick, so an existing page can be reused instead of creating another.
	 */
	public final static String SLIDING_MENU_ITEM_KANBOXLIST = "kanboxlist";
	public final static String SLIDING_MENU_ITEM_PICTUREMAIN = "picturemain";
	public final static String SLIDING_MENU_ITEM_FAVORITES = "favoritesmain";
	public final static String SLIDING_MENU_ITEM_CONTACTS = "contactsmain";
	public final static String SLIDING_MENU_ITEM_SMS_LIST = "kanboxsmslist";
	public final static String SLIDING_MENU_ITEM_CALLRECORD = "kanboxcallrecords";

	/**
	 * Position of the shown page, 0 to 5 in the order of switchFragment's branches; persisted
	 * under INDEX_STRING and read by changeTextColor, and by onClick to detect a tap on the
	 * current row.
	 */
	private int mSelectedIndex = 0;

	private static final String INDEX_STRING = "index";

	private RelativeLayout mBtnMessage;
	private LinearLayout mBtnSetting;
	private RelativeLayout mLinNornevikList;
	private RelativeLayout mLinNornevikAlbum;
	private RelativeLayout mLinNornevikFavorite;
	private RelativeLayout mLinNornevikContact;
	private RelativeLayout mLinNornevikSms;
	private RelativeLayout mLinUserInfo;
	private RelativeLayout mLinNornevikCallRecords;
	private RelativeLayout mLinApplication;

	private TextView mTvFile;
	private TextView mTvFavorites;
	private TextView mTvPhotos;
	private TextView mTvContact;
	private TextView mTvSms;
	private TextView mTvCall_Record;
	
	/**
	 * Page to open on first creation; read only in onActivityCreated when there is no saved state,
	 * so it must be set before that callback to take effect.
	 */
	int jumpIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both flags start true so the first onResume loads the favorites badge and the message
		// dot once.
		favoritesChange = true;
		refreshMessage = true;
		mFavoritesChangeReceiver = new FavoritesChangeReceiver();
		IntentFilter sFilter = new IntentFilter();
		sFilter.addAction("com.samsung.broadcast.favoriteschange");
		sFilter.addAction("com.samsung.broadcast.messageboxchange");
		// Registered against the activity here and unregistered in onDestroy; the two calls must
		// stay paired, or the receiver leaks or is unregistered without having been registered.
		getActivity().registerReceiver(mFavoritesChangeReceiver, sFilter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(INDEX_STRING, mSelectedIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		View sView = inflater.inflate(R.layout.kb_slidingmenu_fragment, container,
				false);
		return sView;
	}


	/**
	 * Resets only the index; the highlighted label and the shown page do not change until
	 * changeTextColor or switchFragment runs.
	 */
	public void restoreSlidingMenuState() {
		mSelectedIndex = 0;
	}
	
	public void setJumpIndex(int index){
		jumpIndex = index;
	}
	
	public int getJumpIndex(){
		return jumpIndex;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView fills the view fields that changeTextColor and switchFragment dereference, so
		// it has to run before either of them.
		initView();
		initAccount();
		
		// After recreation only the highlight is restored from the saved index; no content switch
		// is issued from this branch.
		if (savedInstanceState != null) {
			mSelectedIndex = savedInstanceState.getInt(INDEX_STRING);
			changeTextColor();
		} else{
			// Both paths call switchFragment with an index equal to mSelectedIndex (0 by default),
			// so the old index passed on is -1. Example: jumpIndex 3 sets mSelectedIndex to 3, and
			// switchFragment(null, 3) creates a ContactsSyncFragment tagged contactsmain with old
			// index -1.
			if(getJumpIndex() == 0){
				switchFragment(null, 0);
			}else{
				mSelectedIndex = getJumpIndex();
				switchFragment(null, getJumpIndex());
			}
				
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Flags set by the receiver while the fragment was not resumed are consumed here, so each
		// kind of refresh starts at most once per resume.
		if (favoritesChange) {
			favoritesChange = false;
			refreshFavoritesCount();
		}
		if (refreshMessage) {
			refreshMessage = false;
			refreshMessageCount();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared so that only broadcasts arriving after this pause can request a refresh at the
		// next onResume.
		favoritesChange = false;
		refreshMessage = false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Only the favorites task is cancelled; the message count task is left to finish, and its
		// onPostExecute checks getView for null before touching views.
		if (mLoadFavoritesCount != null) {
			mLoadFavoritesCount.cancel(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mFavoritesChangeReceiver);
	}

	/**
	 * Looks up the rows, labels and buttons in the inflated view and routes all their clicks to
	 * onClick on this fragment.
	 */
	private void initView() {
		mBtnMessage = (RelativeLayout) UiUtilities.getView(getView(),
				R.id.btn_message);
		mBtnSetting = (LinearLayout) UiUtilities.getView(getView(),
				R.id.btn_setting);

		mLinUserInfo = (RelativeLayout) UiUtilities.getView(getView(),
				R.id.lin_user_info);
		mLinNornevikList = (RelativeLayout) UiUtilities.getView(getView(),
				R.id.lin_kanboxlist);
		mLinNornevikAlbum = (RelativeLayout) UiUtilities.getView(getView(),
				R.id.lin_kanboxalbum);
		mLinNornevikFavorite = (RelativeLayout) UiUtilities.getView(getView(),
				R.id.lin_kanboxfavorite);
		mLinNornevikContact = (RelativeLayout) UiUtilities.getView(getView(),
				R.id.lin_nornevik_contact);
		mLinNornevikSms = (RelativeLayout) UiUtilities.getView(getView(),
				R.id.lin_kanboxsms);
		mLinNornevikCallRecords = (RelativeLayout) UiUtilities.getView(getView(),
				R.id.lin_nornevik_call_records);
		mLinApplication = (RelativeLayout) UiUtilities.getView(getView(),
				R.id.lin_application);


		mTvFile = (TextView) UiUtilities.getView(getView(), R.id.tv_file);
		mTvFavorites = (TextView) UiUtilities
				.getView(getView(), R.id.tv_favorites);
		mTvPhotos = (TextView) UiUtilities.getView(getView(), R.id.tv_photos);

		mTvSms = (TextView) UiUtilities.getView(getView(), R.id.tv_sms);
		mTvContact = (TextView) UiUtilities.getView(getView(),
				R.id.tv_contact);
		mTvCall_Record = (TextView) UiUtilities.getView(getView(),
				R.id.tv_call_record);

		mBtnMessage.setOnClickListener(this);
		mBtnSetting.setOnClickListener(this);
		mLinUserInfo.setOnClickListener(this);
		mLinNornevikList.setOnClickListener(this);
		mLinNornevikAlbum.setOnClickListener(this);
		mLinNornevikFavorite.setOnClickListener(this);
		mLinNornevikContact.setOnClickListener(this);
		mLinNornevikSms.setOnClickListener(this);
		mLinNornevikCallRecords.setOnClickListener(this);
		mLinApplication.setOnClickListener(this);
		
	}

	/**
	 * Fills the header with the account name and shows the VIP icon only when mIsVip is true;
	 * otherwise the icon is set to GONE and takes no space.
	 */
	private void initAccount() {
		UserInfo sUserInfo = AppInitializer.getInstance()
				.getUserInfoPreference().getUserInfo();
		String strAccount = Common.getAccountName();
		Drawable iconVipLevel = Common.getVipLevelIcon(this.getActivity());
		TextView tvAccount = (TextView) UiUtilities.getView(getView(),
				R.id.user_name);
		tvAccount.setText(strAccount);
		ImageView vipIV = (ImageView) UiUtilities.getView(getView(), R.id.vip);
		if (sUserInfo.mIsVip) {
	    	vipIV.setVisibility(View.VISIBLE);
	    	vipIV.setImageDrawable(iconVipLevel);
		} else {
			vipIV.setVisibility(View.GONE);
		}
	}
	
	private LoadFavoritesCount mLoadFavoritesCount;

	/**
	 * A request arriving while a load is running is skipped, not queued; the running task's result
	 * is what the badge ends up showing.
	 */
	private void refreshFavoritesCount() {

		if (mLoadFavoritesCount == null
				|| mLoadFavoritesCount.getStatus() != AsyncTask.Status.RUNNING) {
			mLoadFavoritesCount = new LoadFavoritesCount();
			AndroidUtils.executeAsyncTask(mLoadFavoritesCount, new String[] { null, null });
		}

	}

	private RefreshMessageCountTask mRefreshMessageCountTask;

	/**
	 * Unlike the favorites refresh, a running message count task is cancelled and replaced, so the
	 * newest request determines the dot.
	 */
	private void refreshMessageCount() {
		if (mRefreshMessageCountTask != null
				&& mRefreshMessageCountTask.getStatus() == AsyncTask.Status.RUNNING) {
			mRefreshMessageCountTask.cancel(true);
			mRefreshMessageCountTask = null;
		}
		mRefreshMessageCountTask = new RefreshMessageCountTask();
		mRefreshMessageCountTask.execute();

	}

	/**
	 * Shows page selectedIndex through MainActivity. With a null fragment, a new page is created
	 * for indexes 0 to 5; any other index leaves the fragment null and the tag empty. With a given
	 * fragment, sIsAttach is true and the fragment's own tag is passed so the activity can reuse
	 * it. Nothing happens when the fragment is detached or hosted by another activity type.
	 */
	public void switchFragment(Fragment fragment, int selectedIndex) {
		if (getActivity() == null) {
			return;
		}

		if (getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) getActivity();

			String tag = "";
			int sOldSelectedIndex;
			// An old index of -1 is passed when the index is unchanged; otherwise the previous one
			// is passed, e.g. moving from 2 to 1 passes 2.
			if (selectedIndex == mSelectedIndex) {
				sOldSelectedIndex = -1;
			} else {
				sOldSelectedIndex = mSelectedIndex;
			}
			
			mSelectedIndex = selectedIndex;
			boolean sIsAttach = false;
			if (fragment == null) {

				if (mSelectedIndex == 0) {
					fragment = new NornevikList();
					tag = SLIDING_MENU_ITEM_KANBOXLIST;	

				} else if (mSelectedIndex == 1) {
					fragment = new PictureMain();
					tag = SLIDING_MENU_ITEM_PICTUREMAIN;

				} else if (mSelectedIndex == 2) {
					fragment = new FavoritesMain();
					tag = SLIDING_MENU_ITEM_FAVORITES;

				} else if (mSelectedIndex == 3) {
					fragment = new ContactsSyncFragment();
					tag = SLIDING_MENU_ITEM_CONTACTS;

				} else if (mSelectedIndex == 4) {
					fragment = new SmsListFragment();
					tag = SLIDING_MENU_ITEM_SMS_LIST;

				} else if (mSelectedIndex == 5) {
					fragment = new CalledRecordsFragment();
					tag = SLIDING_MENU_ITEM_CALLRECORD;

				}
				
			} else {
				sIsAttach = true;
				tag = fragment.getTag();
			}

			// Runs after mSelectedIndex is updated so that the highlight matches the page being
			// switched to.
			changeTextColor();
			
			mainActivity.switchContent(fragment, tag, sIsAttach,sOldSelectedIndex);
		}
	}

	@Override
	public void onClick(View v) {

		// Used below to find pages already added under their tags.
		FragmentManager fragmentManager = getFragmentManager();
		int sNewSelectedIndex;
		switch (v.getId()) {
		case R.id.lin_user_info:
			Statistices.getInstance().nornevikUIActions("E2001", "P200", "V2000");
			startActivity(UserInfoDetail
					.actionUserInfoDetail(getActivity()));
			break;
		case R.id.lin_kanboxlist:
			Statistices.getInstance().nornevikUIActions("E2001", "P200", "V2001");
			// Tapping the row of the page already shown only toggles the sliding menu and does not
			// switch content.
			if (mSelectedIndex == 0) {
				((MainActivity) getActivity()).getSlidingMenu().toggle();
				break;
			}
			sNewSelectedIndex = 0;

			// findFragmentByTag returns null when this page was never added, which makes
			// switchFragment create a new one; the cast lets null through.
			Fragment newContent = (NornevikList) fragmentManager
					.findFragmentByTag(SLIDING_MENU_ITEM_KANBOXLIST);

			switchFragment(newContent, sNewSelectedIndex);
			break;
		case R.id.lin_kanboxalbum:
			Statistices.getInstance().nornevikUIActions("E2001", "P200", "V2002");
			if (mSelectedIndex == 1) {
				((MainActivity) getActivity()).getSlidingMenu().toggle();
				break;
			}

			sNewSelectedIndex = 1;

			Fragment PhotoFragment = (PictureMain) fragmentManager
					.findFragmentByTag(SLIDING_MENU_ITEM_PICTUREMAIN);

			switchFragment(PhotoFragment, sNewSelectedIndex);
			break;
		case R.id.lin_kanboxfavorite:
			Statistices.getInstance().nornevikUIActions("E2001", "P200", "V2003");
			if (mSelectedIndex == 2) {
				((MainActivity) getActivity()).getSlidingMenu().toggle();
				break;
			}
			sNewSelectedIndex = 2;

			Fragment favoritefragment = (FavoritesMain) fragmentManager
					.findFragmentByTag(SLIDING_MENU_ITEM_FAVORITES);

			switchFragment(favoritefragment, sNewSelectedIndex);
			break;
		case R.id.lin_nornevik_contact:
			Statistices.getInstance().nornevikUIActions("E2001", "P200", "V2004");
			if (mSelectedIndex == 3) {
				((MainActivity) getActivity()).getSlidingMenu().toggle();
				break;
			}
			sNewSelectedIndex = 3;

			Fragment nornevikContactsFragment = (ContactsSyncFragment) fragmentManager
					.findFragmentByTag(SLIDING_MENU_ITEM_CONTACTS);

			switchFragment(nornevikContactsFragment, sNewSelectedIndex);
			break;
		case R.id.lin_kanboxsms:
			Statistices.getInstance().nornevikUIActions("E2001", "P200", "V2021");
			if (mSelectedIndex == 4) {
				((MainActivity) getActivity()).getSlidingMenu().toggle();
				break;
			}
			sNewSelectedIndex = 4;

			Fragment nornevikSmsFragment = (SmsListFragment) fragmentManager
					.findFragmentByTag(SLIDING_MENU_ITEM_SMS_LIST);

			switchFragment(nornevikSmsFragment, sNewSelectedIndex);
			break;
		case R.id.lin_nornevik_call_records:
			Statistices.getInstance().nornevikUIActions("E2001", "P200", "V2022");
			if (mSelectedIndex == 5) {
				((MainActivity) getActivity()).getSlidingMenu().toggle();
				break;
			}
			sNewSelectedIndex = 5;

			Fragment nornevikCallRecordsFragment = (CalledRecordsFragment) fragmentManager
					.findFragmentByTag(SLIDING_MENU_ITEM_CALLRECORD);

			switchFragment(nornevikCallRecordsFragment, sNewSelectedIndex);
			break;
		case R.id.lin_application:
			// Start Smart Switch, else its store page, else the download link
			try {
				// Each helper records its own statistics event before calling startActivity, so a
				// failed attempt still leaves its event recorded before the next fallback runs.
				openSmartSwitch();
			} catch (Exception e) {
				try {
					jumpToSamsungAppsDetail();
				} catch (Exception ee) {
					openDownloadLink();
				}
			}
			break;
			
		case R.id.btn_message:
			Statistices.getInstance().nornevikUIActions("E2001", "P200", "V2005");
			startActivity(MessageBox.actionMessageBox(getActivity()));
			break;
		case R.id.btn_setting:
			Statistices.getInstance().nornevikUIActions("E2001", "P200", "V2006");
			SettingPreference.actionSettingPreference(getActivity());

			break;
		default:
			break;
		}
	}
	
	/**
	 * Launches an explicit component; startActivity throws when that package or activity is
	 * absent, which sends onClick to the next fallback.
	 */
	private void openSmartSwitch(){
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.sec.android.easyMover",
				"com.sec.android.easyMover.DistributionActivity"));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		Statistices.getInstance().nornevikUIActions("E2001",
				"P200", "V2023");
		startActivity(intent);
	}
	
	/**
	 * Opens a store detail page through a custom URI scheme; if nothing resolves it, startActivity
	 * throws and onClick falls through to openDownloadLink.
	 */
	private void jumpToSamsungAppsDetail(){
		Intent intent = new Intent();
		intent.setData(Uri
				.parse("samsungapps://ProductDetail/com.sec.android.easyMover"));

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

		Statistices.getInstance().nornevikUIActions("E2001",
				"P200", "V2038");
		startActivity(intent);
	}
	
	private void openDownloadLink(){
		Statistices.getInstance().nornevikUIActions("E2001", "P200", "V2039");
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setData(Uri.parse("http://www.download.example/smartswitch"));
		// Wrapping the view intent in a chooser with a null title lets the user pick which app
		// opens the address.
		it = Intent.createChooser(it, null);
		startActivity(it);
	}

	/**
	 * Highlights the label for mSelectedIndex with kb_sliding_text_color and paints the other five
	 * white. An index outside 0 to 5 matches no case and leaves every color as it was; the
	 * application row has no label handled here.
	 */
	private void changeTextColor() {

		switch (mSelectedIndex) {

		case 0:
			mTvFile.setTextColor(getResources().getColor(
					R.color.kb_sliding_text_color));
			mTvPhotos.setTextColor(getResources().getColor(R.color.white));
			mTvFavorites.setTextColor(getResources().getColor(R.color.white));
			mTvSms.setTextColor(getResources().getColor(R.color.white));
			mTvContact.setTextColor(getResources().getColor(R.color.white));
			mTvCall_Record.setTextColor(getResources().getColor(R.color.white));
			break;
		case 1:
			mTvFile.setTextColor(getResources().getColor(R.color.white));
			mTvPhotos.setTextColor(getResources().getColor(
					R.color.kb_sliding_text_color));
			mTvFavorites.setTextColor(getResources().getColor(R.color.white));
			mTvSms.setTextColor(getResources().getColor(R.color.white));
			mTvContact.setTextColor(getResources().getColor(R.color.white));
			mTvCall_Record.setTextColor(getResources().getColor(R.color.white));
			break;
		case 2:
			mTvFile.setTextColor(getResources().getColor(R.color.white));
			mTvPhotos.setTextColor(getResources().getColor(R.color.white));
			mTvFavorites.setTextColor(getResources().getColor(
					R.color.kb_sliding_text_color));
			mTvSms.setTextColor(getResources().getColor(R.color.white));
			mTvContact.setTextColor(getResources().getColor(R.color.white));
			mTvCall_Record.setTextColor(getResources().getColor(R.color.white));
			break;
		case 3:
			mTvFile.setTextColor(getResources().getColor(R.color.white));
			mTvPhotos.setTextColor(getResources().getColor(R.color.white));
			mTvFavorites.setTextColor(getResources().getColor(R.color.white));
			mTvSms.setTextColor(getResources().getColor(R.color.white));
			mTvContact.setTextColor(getResources().getColor(
					R.color.kb_sliding_text_color));
			mTvCall_Record.setTextColor(getResources().getColor(R.color.white));
			break;
		case 4:
			mTvFile.setTextColor(getResources().getColor(R.color.white));
			mTvPhotos.setTextColor(getResources().getColor(R.color.white));
			mTvFavorites.setTextColor(getResources().getColor(R.color.white));
			mTvSms.setTextColor(getResources().getColor(
					R.color.kb_sliding_text_color));
			mTvContact.setTextColor(getResources().getColor(R.color.white));
			mTvCall_Record.setTextColor(getResources().getColor(R.color.white));
			break;
		case 5:
			mTvFile.setTextColor(getResources().getColor(R.color.white));
			mTvPhotos.setTextColor(getResources().getColor(R.color.white));
			mTvFavorites.setTextColor(getResources().getColor(R.color.white));
			mTvSms.setTextColor(getResources().getColor(R.color.white));
			mTvContact.setTextColor(getResources().getColor(R.color.white));
			mTvCall_Record.setTextColor(getResources().getColor(
					R.color.kb_sliding_text_color));
			break;
		}

	}

	/**
	 * Counts messages whose deleted column is 0 and shows the menu's message dot when that count
	 * is non-zero, hiding it at zero.
	 */
	class RefreshMessageCountTask extends AsyncTask<String, String, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			Cursor sCursor = null;
			try {
				String where = "deleted = ? ";
				String[] selectArgs = new String[] { String.valueOf(0) };
				// If the activity is gone or the query fails, the exception is caught and the
				// count falls back to 0, which hides the dot.
				sCursor = getActivity()
						.getContentResolver()
						.query(NornevikContent.Message.CONTENT_URI, null, where,
								selectArgs, null);
				return sCursor.getCount();
			} catch (Exception e) {
				return 0;
			} finally {
				if (sCursor != null) {
					sCursor.close();
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Skips the update when the fragment's view has been destroyed while the query was
			// running.
			if (getView() != null) {
				View messagebox = UiUtilities.getView(getView(),
						R.id.slidingmenu_msg_point);

				if (result == 0) {
					messagebox.setVisibility(View.GONE);
				} else {
					messagebox.setVisibility(View.VISIBLE);
				}

			}

		}
	}

	/**
	 * Counts favorites rows whose status is below 4, shows that count in a badge and animates its
	 * icon while the count is non-zero.
	 */
	class LoadFavoritesCount extends AsyncTask<String, String, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			String where = "status < ? ";
			String[] selectArgs;
			selectArgs = new String[] { String.valueOf(4) };
			int sCount = 0;
			
			// When the fragment is detached there is no resolver to query, so the count is
			// reported as 0.
			if (getActivity() == null) {
				return 0;
			}
			
			Cursor sCursor = getActivity()
					.getContentResolver()
					.query(NornevikContent.Favorites.CONTENT_URI,
							null, where, selectArgs, null);
			
			try {				
				// A null cursor makes getCount throw; the catch logs it and the count stays 0.
				sCount = sCursor.getCount();
			} catch (Exception e) {
				Log.error(TAG, "LoadFavoritesCount", e);
			} finally {
				if (sCursor != null) {
					sCursor.close();
				}
			}
			
			return sCount;
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			// Caps only the displayed number: 1500 rows show as "1000", while the uncapped result
			// is still used for the zero test below.
			int downloadCount = (result > 1000) ? 1000 : result;
			
			
			TextView textFavoritesCount = (TextView) UiUtilities.getView(getView(),
					R.id.tv_kanboxfavorite_Count);
			
			LinearLayout rlFavoritesCount = (LinearLayout) UiUtilities.getView(getView(),
					R.id.rl_kanboxfavorite_Count);
			
			textFavoritesCount.setText(String.valueOf(downloadCount));

			ImageView iv = (ImageView) UiUtilities.getView(getView(),
					R.id.iv_kanboxfavorite_Count);
			
			// At zero it broadcasts FavoritesMain.ACTION_REFRESH, hides the badge and stops the
			// animation. The icon's background must be an AnimationDrawable in both branches, or
			// the cast throws.
			if (result == 0) {
				getActivity().sendBroadcast(new Intent(FavoritesMain.ACTION_REFRESH));
				rlFavoritesCount.setVisibility(View.GONE);
				
				AnimationDrawable animationDrawable = (AnimationDrawable) iv.getBackground();  
				animationDrawable.stop(); 
				
			} else {
				rlFavoritesCount.setVisibility(View.VISIBLE);
				
				AnimationDrawable animationDrawable = (AnimationDrawable) iv.getBackground();  
				animationDrawable.start(); 
				
			}

		}
	}

	/**
	 * Pending-refresh flags set by the receiver while the fragment is not resumed and consumed by
	 * onResume.
	 */
	private boolean favoritesChange;
	private boolean refreshMessage;
	private FavoritesChangeReceiver mFavoritesChangeReceiver;

	/**
	 * Handles the two actions registered in onCreate: it refreshes at once while the fragment is
	 * resumed, otherwise it sets the matching flag for onResume. An intent matches at most one of
	 * the two checks.
	 */
	class FavoritesChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.samsung.broadcast.favoriteschange")) {
				if (isResumed()) {
					refreshFavoritesCount();
				} else {
					favoritesChange = true;
				}
			}
			if (intent.getAction().equals("com.samsung.broadcast.messageboxchange")) {
				if (isResumed()) {

					refreshMessageCount();
				} else {
					refreshMessage = true;
				}
			}

		}

	}

}
