/*
 * Drives an SMS backup screen: a two-page ViewPager of contact and unknown-sender child fragments,
 * a custom action bar with search and edit buttons, a start view that asks the user to enable
 * automatic SMS backup, and a banner that shows backup progress. Callbacks from the child
 * fragments, the backup controller, the delete listener, dialogs and menus do not touch views
 * directly. They post messages to EventHandler, which applies the UI changes on the thread that
 * created it in onCreate. Selection counts, the current tab and the active ActionMode are held
 * here and shared by both pages. onCreate must run before onResume, because initViews relies on
 * the handler and callbacks built by initData, and onDestroy detaches both controller listeners.
 */
package com.nornevik.wp.activity.fragment;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.SmsSearchActivity;
import com.nornevik.wp.activity.fragment.dialog.NornevikSmsDialogFragment;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.backup.BackupListener;
import com.nornevik.wp.backup.NornevikLoadBackupDataController;
import com.nornevik.wp.backup.NornevikLoadBackupDataListener;
import com.nornevik.wp.backup.SmsBackupController;
import com.nornevik.wp.cache.LruBitmapCache;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.util.AutoUploadUtil;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Acts as the single listener for its own buttons, the popup menu, pull-to-refresh, the delete
 * confirmation dialog and both child fragments' callbacks, so most behaviour is coordinated from
 * this one class.
 */
public class SmsListFragment extends FragmentBase implements MainActivity.OnActionBarChange,
        MainActivity.IKeyPressListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener,
        PullToRefreshAttacher.OnRefreshListener, SmsContactsFragment.SmsContactsFragmentCallback,
        SmsUnknownFragment.SmsUnknownFragmentCallback, NornevikSmsDialogFragment.Callback, View.OnLongClickListener {

    /**
     * Normal-mode custom action bar, built lazily by initActionBar and handed to MainActivity
     * through getActionBarView.
     */
    private View mActionBar;
    private ImageView mIVActionBarSearch;
    private ImageView mIVActionBarEdit;
    /**
     * The list view, the start view and the backup banner are switched by visibility;
     * showStartAutoBackupView keeps the list and the start view mutually exclusive.
     */
    private View mSmsListView;
    private View mStartView;
    private View mBackupingView;
    private TextView mTVBackupingProgress;
    private Button mBtnStartAutoBackup;

    /**
     * Created in initData and used by every asynchronous path to get work back onto the UI thread.
     */
    private EventHandler mEventHandler;

    private ViewPager mViewPager;
    private TabFragmentPagerAdapter mTabAdapter;

    /**
     * Index of the visible page, written by PageChangeListener.onPageSelected and read by
     * TabClickListener and the select-all popup menu.
     */
    private int mCurrentTab;
    /**
     * Page count and page positions used by the pager adapter and the tab click listeners.
     */
    public static final int MAX_TAB_SIZE = 2;
    public static final int TAB_CONTACTS = 0;
    public static final int TAB_UNKNOWN = 1;

    /**
     * List-type values that match the literals 0, 1 and 2 passed to the controller in
     * refreshDataFromServer and the delete request.
     */
    public static final int UNKNOWN = 0;
    public static final int CONTACTS = 1;
    public static final int ALL_LIST = 2;

    private TextView mTVTabUnknown;
    private TextView mTVTabContacts;
    private ImageView mIVTabIndicator;

    private SmsContactsFragment mContactsFragment;
    private SmsUnknownFragment mUnknownFragment;

    /**
     * Message codes handled by EventHandler.handleMessage.
     */
    public static final int MSG_REFRESH_EDITMODE_ACTIONBAR_TITLE = 0;
    public static final int MSG_SHOW_TOAST = 1;
    public static final int MSG_SHOW_BACKUPING_VIEW = 2;
    public static final int MSG_UPDATE_BACKUPING_PROGRESS = 3;
    public static final int MSG_REFRESH_DATA_FROM_SERVER = 4;
    public static final int MSG_DELETE_SELECTED_ITEMS = 5;
    public static final int MSG_ON_DELETE = 6;
    public static final int MSG_REFRESH_ACTIONBAR = 7;

    /**
     * Edit-mode action bar views, inflated once and reused each time an action mode starts.
     */
    private View mEditModeActionBar;
    private TextView mTVEMActionBarTips;
    private TextView mTVEMActionBarTitle;
    private ActionMode mActionMode;
    private SmsListActionModeCallback mActionModeCallback;

    /**
     * Cached per-page selection counts; their sum drives the edit title and whether the delete
     * item is enabled.
     */
    private int mEditModeSmsContactsSelectedCount;
    private int mEditModeSmsUnknownSelectedCount;

    /**
     * Horizontal margin that centres the tab indicator under one tab, computed in initViews.
     */
    private float mIndicatorOffset = 0;
    private float mIndicatorWidth;

    /**
     * Re-read on every resume so a change to the auto-backup setting elsewhere is reflected the
     * next time the screen shows.
     */
    private boolean mIsOpenAutoBackup;
    /**
     * Ensures the automatic server refresh in onResume happens only once per fragment instance.
     */
    private boolean mIsFirst;
    /**
     * Pull-to-refresh helper owned by MainActivity; children register their views through
     * registerPullToRefreshAttacher.
     */
    private com.nornevik.wp.view.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;

    /**
     * Attached to the backup controller only when the start button is pressed, and it detaches
     * itself when that backup finishes or fails.
     */
    private SmsBackupListener mSmsBackupListener;

    /**
     * Registered with the load controller in initData and removed in onDestroy.
     */
    private DeleteDataCallback mDeleteCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Starts the backup before initData, but mSmsBackupListener is not attached here, so this
        // backup does not drive the progress banner.
        super.onCreate(savedInstanceState);
        logD("onCreate");
        startSmsBackup();
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logD("onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.kb_sms_list, container, false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        logD("onResume");
        // The setting is read before initViews, which uses it to choose between the start view and
        // the list.
        mIsOpenAutoBackup = AppInitializer.getInstance().getUserInfoPreference().getAutoBackupContactSettingInfo()
                .isOpenAutoBackupSms();
        // Runs on every resume, so views, the pager adapter, the tab listeners and the indicator
        // position are rebuilt each time the fragment comes back.
        initViews(getView());
        // The first visible resume with auto backup on triggers a refresh 200 ms later, and the
        // flag is cleared so later resumes skip it.
        if (mIsFirst && mIsOpenAutoBackup) {
            Log.debug("smslist", "SmsListFragment going to refresh server isFirst, open auto backup: " + mIsFirst
                    + ", " + mIsOpenAutoBackup);
            mEventHandler.sendEmptyMessageDelayed(MSG_REFRESH_DATA_FROM_SERVER, 200);
            mIsFirst = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logD("onActivityCreated");

    }

    @Override
    public void onPause() {
        super.onPause();
        logD("onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logD("onDestroyView");
    }

    @Override
    public void onStop() {
        super.onStop();
        logD("onStop");
    }

    @Override
    public void onDestroy() {
        // Removing both listeners stops the controllers from posting to this fragment's handler
        // after it is gone, including when a backup is still running.
        NornevikLoadBackupDataController.getInstance().removeListener(mDeleteCallback);
        SmsBackupController.getInstance().removeListener(mSmsBackupListener);
        super.onDestroy();
        logD("onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logD("onSaveInstanceState");
    }

    @Override
    public View getActionBarView() {
        // May be called by MainActivity before onResume has built the views, hence the lazy
        // creation.
        if (mActionBar == null) {
            initActionBar();
        }
        return mActionBar;
    }

    @Override
    public String getActionBarTitle() {
        // No text title; the custom view from getActionBarView supplies the bar content.
        return null;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Returning false leaves every key event to the activity's default handling.
        return false;
    }

    private void startSmsBackup() {
        // Same setting that onResume reads; when it is on, a backup task is queued with the tag
        // and id shown, passed through unchanged.
        boolean isOpen = AppInitializer.getInstance().getUserInfoPreference().getAutoBackupContactSettingInfo()
                .isOpenAutoBackupSms();
        if (isOpen) {
            logD("go into sms backup, auto backup sms is open, start backup sms");
            SmsBackupController.getInstance().addBackupTask("smslist", -1L);
        }
    }

    private void initViews(View view) {
        // showStartAutoBackupView below changes the action bar icons, so the action bar must exist
        // before it is called.
        if (mActionBar == null) {
            initActionBar();
        }

        mStartView = view.findViewById(R.id.kb_sms_start_content);
        mBackupingView = view.findViewById(R.id.kb_sms_list_backuping);
        mTVBackupingProgress = (TextView) view.findViewById(R.id.kb_sms_list_backuping_tv);
        // Hidden on each rebuild; only MSG_SHOW_BACKUPING_VIEW makes it visible again.
        mBackupingView.setVisibility(View.GONE);
        mSmsListView = view.findViewById(R.id.kb_sms_list);
        if (mIsOpenAutoBackup) {
            showStartAutoBackupView(false);
        } else {
            showStartAutoBackupView(true);
        }

        mBtnStartAutoBackup = (Button) view.findViewById(R.id.kb_sms_start_btn);
        mBtnStartAutoBackup.setOnClickListener(SmsListFragment.this);

        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        // Uses the child fragment manager so the page fragments belong to this fragment; getItem
        // reuses the fields so a new adapter does not create new page fragments.
        mTabAdapter = new TabFragmentPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mTabAdapter);
        // Restores the last selected page after the pager is rebuilt on resume.
        mViewPager.setCurrentItem(mCurrentTab);
        mTVTabContacts = (TextView)view.findViewById(R.id.kb_sms_list_tab_contacts);
        mTVTabUnknown = (TextView)view.findViewById(R.id.kb_sms_list_tab_unknown);

        // Indices 0 and 1 equal TAB_CONTACTS and TAB_UNKNOWN, the pager positions of the two
        // pages.
        mTVTabContacts.setOnClickListener(new TabClickListener(0));
        mTVTabUnknown.setOnClickListener(new TabClickListener(1));

        mIVTabIndicator = (ImageView) view.findViewById(R.id.main_tab_indicator);
        // Centres the indicator within one tab: for a 1080 px screen and a 200 px indicator, (1080
        // / 2 - 200) / 2 gives a 170 px margin on each side.
        final float screenW = Nornevik.getInstance().getScreentWidth();
        mIndicatorWidth = mIVTabIndicator.getLayoutParams().width;
        mIndicatorOffset = screenW / MAX_TAB_SIZE - mIndicatorWidth;
        mIndicatorOffset = mIndicatorOffset / MAX_TAB_SIZE;
        final Matrix matrix = new Matrix();
        // The initial margin is applied through the image matrix, while page movement later
        // changes translationX, so the two offsets add up.
        matrix.postTranslate(mIndicatorOffset, 0);
        mIVTabIndicator.setImageMatrix(matrix);
        // The listener is created after the width and margin are set, because its mOneOffset field
        // initializer reads them once at construction.
        mViewPager.setOnPageChangeListener(new PageChangeListener());
        
        // The start-view image is decoded at half the screen width and kept in the shared bitmap
        // cache under a fixed key.
        final ImageView imageView = (ImageView) UiUtilities.getView(getActivity(), R.id.kb_sms_start_iv);
        final int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        Bitmap img = LruBitmapCache.getInstance().get("sms_start_img", 0, 0);
        if (img == null) {
            img = Common.decodeResources(getResources(), R.drawable.kb_sms_start_img, screenWidth / 2);
            // If decoding fails, the whole cache is cleared to free memory and the decode is tried
            // once more; if it still fails, the ImageView keeps its layout content.
            if (img == null) {
                LruBitmapCache.getInstance().clean();
                img = Common.decodeResources(getResources(), R.drawable.kb_sms_start_img, screenWidth / 2);
            }
        }
        
        if (img != null) {
            // Put back even when the bitmap came from the cache, which refreshes the entry.
            LruBitmapCache.getInstance().put("sms_start_img", img);
            imageView.setImageBitmap(img);
        }
    }

    private void initData() {
        // The first page is the default; onResume passes it to setCurrentItem.
        mCurrentTab = TAB_CONTACTS;
        mEventHandler = new EventHandler();
        mEditModeSmsContactsSelectedCount = 0;
        mEditModeSmsUnknownSelectedCount = 0;
        mActionModeCallback = new SmsListActionModeCallback();
        mIsFirst = true;
        // Casting the host to MainActivity makes this fragment usable only inside that activity.
        mPullToRefreshAttacher = ((MainActivity) getActivity()).getPullToRefresh();
        mSmsBackupListener = new SmsBackupListener();
        mDeleteCallback = new DeleteDataCallback();
        // Registered here and removed in onDestroy, so delete results reach the handler for the
        // whole fragment lifetime.
        NornevikLoadBackupDataController.getInstance().addListener(mDeleteCallback);
    }

    private void initActionBar() {
        // Inflated with the application context and no parent, because the view is placed in the
        // activity's action bar rather than in this fragment's layout.
        mActionBar = LayoutInflater.from(NorneVikApp.getInstance()).inflate(R.layout.kb_sms_actionbar_custom_normal, null);
        mIVActionBarSearch = (ImageView) mActionBar.findViewById(R.id.kb_sms_list_actionbar_search_btn);
        mIVActionBarEdit = (ImageView) mActionBar.findViewById(R.id.kb_sms_list_actionbar_edit_btn);

        mIVActionBarSearch.setOnClickListener(this);
        mIVActionBarEdit.setOnClickListener(this);

        // Long presses show a positioned Toast as a label for each icon; see onLongClick.
        mIVActionBarSearch.setOnLongClickListener(this);
        mIVActionBarEdit.setOnLongClickListener(this);
    }

    private View getActionBarEditModeView() {

        // Each piece is created only once; the title view also gets its click listener here, which
        // opens the select-all popup.
        if (mEditModeActionBar == null) {
            mEditModeActionBar = LayoutInflater.from(getActivity()).inflate(R.layout.kb_sms_actionbar_custom_edit,
                    null);
        }

        if (mTVEMActionBarTips == null) {
            mTVEMActionBarTips = (TextView) mEditModeActionBar.findViewById(R.id.kb_sms_actionbar_edit_tips);
        }

        if (mTVEMActionBarTitle == null) {
            mTVEMActionBarTitle = (TextView) mEditModeActionBar.findViewById(R.id.kb_sms_actionbar_edit_title);
            mTVEMActionBarTitle.setOnClickListener(this);
        }

        // Brings the title in line with the current counts before the view is placed in a new
        // action mode.
        refreshEditActionBarTitle();

        return mEditModeActionBar;
    }

    /**
     * Example: 3 contacts and 2 unknown selected give 5, so the delete item is enabled and the
     * title shows 5; with 0, the tips text replaces the title.
     */
    private void refreshEditActionBarTitle() {
        int count = mEditModeSmsContactsSelectedCount + mEditModeSmsUnknownSelectedCount;
        if (count > 0) {
            // Needs mDelMenuItem, which only exists after onCreateActionMode has run.
            mActionModeCallback.setDelMenuItemEnabled(true);
            mTVEMActionBarTitle.setText(Nornevik.getInstance().getString(R.string.kb_sms_actionbar_edit_selected_title,
                    count));
            mTVEMActionBarTips.setVisibility(View.GONE);
            mTVEMActionBarTitle.setVisibility(View.VISIBLE);
        } else {
            mActionModeCallback.setDelMenuItemEnabled(false);
            mTVEMActionBarTitle.setText(null);
            mTVEMActionBarTitle.setVisibility(View.GONE);
            mTVEMActionBarTips.setVisibility(View.VISIBLE);
        }
    }

    private void showSelectedOptionPopupMenu(View anchorView) {
        // Anchored to the edit title; item clicks come back to onMenuItemClick.
        final PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView);
        popupMenu.setOnMenuItemClickListener(this);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.kanboxlist_menu_selected_file, popupMenu.getMenu());
        popupMenu.show();
    }

    private void gotoEditActionMode() {
        // When a mode is already active it is only invalidated; otherwise a new mode starts and
        // both pages enter edit mode.
        if (mActionMode != null) {
            mActionMode.invalidate();
        } else {
            if (mActionModeCallback == null) {
                mActionModeCallback = new SmsListActionModeCallback();
            }
            // startActionMode runs onCreateActionMode, which stores the new mode in mActionMode
            // before it is passed to MainActivity below.
            getActivity().startActionMode(mActionModeCallback);
            ((MainActivity) getActivity()).setSmsListActionMode(mActionMode);
            // Both page fragments must exist at this point, because they are dereferenced without
            // a null check.
            mContactsFragment.gotoEditMode();
            mUnknownFragment.gotoEditMode();
        }
    }

    /**
     * Also hides or shows the search and edit icons, so the action bar offers no list actions
     * while the start view is visible.
     */
    private void showStartAutoBackupView(boolean show) {
        if (show) {
            mSmsListView.setVisibility(View.GONE);
            mIVActionBarSearch.setVisibility(View.GONE);
            mIVActionBarEdit.setVisibility(View.GONE);
            mStartView.setVisibility(View.VISIBLE);
        } else {
            mStartView.setVisibility(View.GONE);
            mIVActionBarSearch.setVisibility(View.VISIBLE);
            mIVActionBarEdit.setVisibility(View.VISIBLE);
            mSmsListView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshDataFromServer() {
        // With no connection, a network-error toast is posted instead of calling the controller.
        if (AppInitializer.getInstance().getNetworkStatus().isConnected()) {
            // Each boolean tells whether the controller took the request; a page refreshes only if
            // its request was accepted and its fragment exists.
            boolean reqUnknown = NornevikLoadBackupDataController.getInstance().getSmsList(0, 0, null);
            boolean reqContacts = NornevikLoadBackupDataController.getInstance().getSmsList(0, 1, null);
            if (reqContacts) {
                if (mContactsFragment != null) {
                    mContactsFragment.refresh();
                }
            }

            if (reqUnknown) {
                if (mUnknownFragment != null) {
                    mUnknownFragment.refresh();
                }
            }
        } else {
            // Sent through the handler so the toast is shown by handleMessage.
            mEventHandler.sendMessage(Message
                    .obtain(mEventHandler, MSG_SHOW_TOAST, Nornevik.getInstance().getString(R.string.net_error)));
        }
    }

    /**
     * Enables or disables both action bar icons together; the isEnabled checks skip calls that
     * would not change the state.
     */
    private void disableActionBar(boolean disable) {
        if (disable) {
            if (mIVActionBarEdit.isEnabled()) {
                mIVActionBarEdit.setEnabled(false);
            }

            if (mIVActionBarSearch.isEnabled()) {
                mIVActionBarSearch.setEnabled(false);
            }
        } else {
            if (!mIVActionBarEdit.isEnabled()) {
                mIVActionBarEdit.setEnabled(true);
            }

            if (!mIVActionBarSearch.isEnabled()) {
                mIVActionBarSearch.setEnabled(true);
            }
        }
    }

    /**
     * Supplies the two page fragments; getItem is consulted only when the fragment manager does
     * not already hold a fragment for that position.
     */
    private class TabFragmentPagerAdapter extends FragmentPagerAdapter {

        public TabFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public int getCount() {
            return MAX_TAB_SIZE;
        }

        /**
         * Reuses the fields when they are set and reattaches this fragment as the edit-mode
         * callback every time, so the callback survives a rebuilt adapter.
         */
        @Override
        public Fragment getItem(int tabPosition) {
            FragmentBase f = null;
            switch (tabPosition) {
            case TAB_CONTACTS:
                logD("Fragment getItem TAB_CONTACTS");
                if (mContactsFragment == null) {
                    logD("Fragment getItem TAB_CONTACTS is null");
                    mContactsFragment = new SmsContactsFragment();
                }
                mContactsFragment.setSmsContactsEditModeItemClickCallback(SmsListFragment.this);
                f = mContactsFragment;
                break;
            case TAB_UNKNOWN:
                logD("Fragment getItem TAB_UNKNOWN");
                if (mUnknownFragment == null) {
                    logD("Fragment getItem TAB_UNKNOWN is null");
                    mUnknownFragment = new SmsUnknownFragment();
                }
                mUnknownFragment.setSmsUnknownEditModeItemClickCallback(SmsListFragment.this);
                f = mUnknownFragment;
                break;
            }

            return f;
        };

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Distance between tab slots: indicator width plus both margins, which equals half the
         * screen width (200 + 2 * 170 = 540 for the example above).
         */
        private float mOneOffset = mIndicatorWidth + mIndicatorOffset * 2;
        private float mCursorPosition;

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int postionOffsetPixels) {
            // Follows the finger: page 0 scrolled halfway gives (0 + 0.5) * 540 = 270 px.
            mCursorPosition = (position + positionOffset) * mOneOffset;
            mIVTabIndicator.setTranslationX(mCursorPosition);
        }

        @Override
        public void onPageSelected(int position) {
            mCurrentTab = position;
            // On selection, the indicator animates over 200 ms to the exact slot, correcting any
            // leftover from scrolling.
            ObjectAnimator oa = ObjectAnimator.ofFloat(mIVTabIndicator, "translationX", mOneOffset * position);
            oa.setDuration(200);
            oa.start();

            // Position 0 colours the contacts tab as selected; every other position selects the
            // unknown tab.
            if (mCurrentTab == 0) {
                mTVTabContacts.setTextColor(getResources().getColor(R.color.kb_sms_list_tab_selected));
                mTVTabUnknown.setTextColor(getResources().getColor(R.color.kb_sms_list_tab_unselected));
            } else {
                mTVTabContacts.setTextColor(getResources().getColor(R.color.kb_sms_list_tab_unselected));
                mTVTabUnknown.setTextColor(getResources().getColor(R.color.kb_sms_list_tab_selected));
            }
        }
    }

    /**
     * Switches the pager to a fixed page; clicking the page already shown does nothing.
     */
    private class TabClickListener implements View.OnClickListener {
        private int mIndex;

        public TabClickListener(int index) {
            mIndex = index;
        }

        @Override
        public void onClick(View v) {
            if (mIndex != mCurrentTab) {
                mViewPager.setCurrentItem(mIndex);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Handles the action bar icons, the edit-mode title and the start button through this one
        // listener.
        switch (view.getId()) {
        case R.id.kb_sms_list_actionbar_search_btn:
            SmsSearchActivity.actionSmsSearch();
            break;
        case R.id.kb_sms_list_actionbar_edit_btn:
            gotoEditActionMode();
            break;
        case R.id.kb_sms_actionbar_edit_title:
            showSelectedOptionPopupMenu(view);
            break;
        case R.id.kb_sms_start_btn:
            // Records the UI action with the fixed codes shown, before the backup is enabled.
            Statistices.getInstance().nornevikUIActions("E2052", "P200", "V2042");
            // Shows the list, attaches the backup listener and then enables auto backup, so the
            // listener is in place for the progress callbacks.
            showStartAutoBackupView(false);
            SmsBackupController.getInstance().addListener(mSmsBackupListener);
            AutoUploadUtil.openAutoBackupSms();
            break;
        default:
            break;
        }
    }

    /**
     * Bound to the looper of the thread that ran initData, so all message handling happens there
     * in posting order.
     */
    private class EventHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            String toastStr = null;
            switch (msg.what) {
            case MSG_REFRESH_EDITMODE_ACTIONBAR_TITLE:
                refreshEditActionBarTitle();
                break;
            case MSG_SHOW_TOAST:
                toastStr = (String) msg.obj;
                showToast(toastStr);
                break;
            case MSG_SHOW_BACKUPING_VIEW:
                // Callers always post a Boolean for this code; unboxing a different type would
                // throw.
                boolean show = (Boolean) msg.obj;
                if (show) {
                    mBackupingView.setVisibility(View.VISIBLE);
                    // The banner starts at "0" and MSG_UPDATE_BACKUPING_PROGRESS fills in later
                    // values.
                    mTVBackupingProgress.setText(Nornevik.getInstance().getString(R.string.kb_sms_list_backuping, "0"));
                } else {
                    mBackupingView.setVisibility(View.GONE);
                }
                break;
            case MSG_UPDATE_BACKUPING_PROGRESS:
                // The progress integer arrives boxed in msg.obj and is formatted into the same
                // string resource.
                mTVBackupingProgress.setText(Nornevik.getInstance().getString(R.string.kb_sms_list_backuping,
                        String.valueOf(msg.obj)));
                break;
            case MSG_REFRESH_DATA_FROM_SERVER:
                refreshDataFromServer();
                break;
            case MSG_DELETE_SELECTED_ITEMS:
                // Joins the selected ids from both pages into one request list.
                final ArrayList<String> reqList = new ArrayList<String>();
                if (mContactsFragment != null) {
                    reqList.addAll(mContactsFragment.getSelectedItems());
                }
                if (mUnknownFragment != null) {
                    reqList.addAll(mUnknownFragment.getSelectedItems());
                }

                // Both pages are marked as deleting before the request; if the controller does not
                // accept it, the marks are cleared and the progress dialog closed.
                mContactsFragment.multiDelete(true);
                mUnknownFragment.multiDelete(true);
                // The type value 2 is the one DeleteDataCallback filters on, so only this
                // request's result comes back as MSG_ON_DELETE.
                boolean req = NornevikLoadBackupDataController.getInstance().deleteSmsList(reqList, 2, null);
                if (!req) {
                    dismissProgressDialog();
                    mUnknownFragment.multiDelete(false);
                    mContactsFragment.multiDelete(false);
                }
                break;
            case MSG_ON_DELETE:
                // Closes the dialog opened by the confirmation handler, then reports the outcome
                // through another MSG_SHOW_TOAST message.
                dismissProgressDialog();
                boolean delResult = (Boolean) msg.obj;
                if (delResult) {
                    sendMessage(Message.obtain(this, MSG_SHOW_TOAST,
                            Nornevik.getInstance().getString(R.string.kb_sms_delete_success)));
                } else {
                    sendMessage(Message.obtain(this, MSG_SHOW_TOAST,
                            Nornevik.getInstance().getString(R.string.kb_sms_delete_failed)));
                }
                break;
            case MSG_REFRESH_ACTIONBAR:
                // True disables the action bar icons and false enables them; see the two
                // RefreshActionBar callbacks.
                disableActionBar((Boolean) msg.obj);
                break;
            }
        }
    }

    /**
     * Runs the multi-select mode: it turns off pull gestures while the mode is active, owns the
     * delete menu item and restores the pages when the mode ends.
     */
    private class SmsListActionModeCallback implements ActionMode.Callback {
        private MenuItem mDelMenuItem;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Pull-to-refresh and pull-to-load are turned off so list gestures cannot reload data
            // under a selection.
            if (mPullToRefreshAttacher != null) {
                mPullToRefreshAttacher.setEnabled(false);
            }
            if (mContactsFragment != null) {
                mContactsFragment.setPullLoadEnable(false);
            }
            if (mUnknownFragment != null) {
                mUnknownFragment.setPullLoadEnable(false);
            }

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.kanboxlist_menu_sms_edit, menu);
            // Delete starts disabled and is enabled by refreshEditActionBarTitle once anything is
            // selected.
            mDelMenuItem = menu.findItem(R.id.menu_kanboxlist_sms_edit_delete);
            mDelMenuItem.setEnabled(false);
            mode.setCustomView(getActionBarEditModeView());
            // Stored here rather than by the caller, so mActionMode is set as soon as the mode
            // exists.
            mActionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
            case R.id.menu_kanboxlist_sms_edit_delete:
                // The dialog id is matched in onClick(DialogInterface, ...) and the total selected
                // count is passed as text.
                final NornevikSmsDialogFragment dialogFragment = NornevikSmsDialogFragment.newInstance(
                        16004,
                        "",
                        String.valueOf(mEditModeSmsContactsSelectedCount + mEditModeSmsUnknownSelectedCount), "",
                        "SmsListFragment");
                dialogFragment.setCallback(SmsListFragment.this);
                dialogFragment.show(getFragmentManager(), "smsDialog");
                break;
            default:
                break;
            }
            // Returns false for every item, the delete item included.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Animation sAnimation_in = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            sAnimation_in.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {

                }
            });
            // Clears the mode here and in MainActivity so the next edit press starts a new mode.
            mActionMode = null;
            ((MainActivity) getActivity()).setSmsListActionMode(mActionMode);
            if (mPullToRefreshAttacher != null) {
                mPullToRefreshAttacher.setEnabled(true);
            }
            if (mContactsFragment != null) {
                mContactsFragment.setPullLoadEnable(true);
                mContactsFragment.finishEditMode();
                // The counts are reread after finishEditMode, so they reflect whatever selection
                // the pages keep.
                mEditModeSmsContactsSelectedCount = mContactsFragment.getEditModeSelectedItemsCount();
            }

            if (mUnknownFragment != null) {
                mUnknownFragment.setPullLoadEnable(true);
                mUnknownFragment.finishEditMode();
                mEditModeSmsUnknownSelectedCount = mUnknownFragment.getEditModeSelectedItemsCount();
            }
        }

        /**
         * Requires onCreateActionMode to have run first, otherwise mDelMenuItem is null.
         */
        public void setDelMenuItemEnabled(boolean enable) {
            mDelMenuItem.setEnabled(enable);
        }
    }

    /**
     * Select all and unselect all affect only the page currently shown; the other page keeps its
     * selection.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        case R.id.menu_kanboxlist_select_all:
            if (mCurrentTab == TAB_CONTACTS) {
                mContactsFragment.selectedAllItemsEditMode(true);
            } else if (mCurrentTab == TAB_UNKNOWN) {
                mUnknownFragment.selectedAllItemsEditMode(true);
            }
            break;
        case R.id.menu_kanboxlist_unselect_all:
            if (mCurrentTab == TAB_CONTACTS) {
                mContactsFragment.selectedAllItemsEditMode(false);
            } else if (mCurrentTab == TAB_UNKNOWN) {
                mUnknownFragment.selectedAllItemsEditMode(false);
            }
            break;
        default:
            ret = false;
            break;
        }

        return ret;
    }

    @Override
    public void onContentItemClick(DialogInterface dialog, int which, String title, String message, String id) {

    }

    /**
     * Only the positive button of dialog 16004 deletes; pending delete messages are dropped first
     * so repeated confirmations run a single delete 300 ms later.
     */
    @Override
    public void onClick(DialogInterface dialog, int dialogId, int which, String id) {
        switch (dialogId) {
        case 16004:
            if (which == DialogInterface.BUTTON_POSITIVE) {
                showProgressDialog();
                mEventHandler.removeMessages(MSG_DELETE_SELECTED_ITEMS);
                mEventHandler.sendEmptyMessageDelayed(MSG_DELETE_SELECTED_ITEMS, 300);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // Drops a pending refresh before scheduling one, so rapid pulls collapse into a single
        // refresh after 200 ms.
        mEventHandler.removeMessages(MSG_REFRESH_DATA_FROM_SERVER);
        mEventHandler.sendEmptyMessageDelayed(MSG_REFRESH_DATA_FROM_SERVER, 200);
    }

    @Override
    public void onSmsContactsItemSelectedInEditMode() {
        // Both counts are re-read, not just this page's, so the title always shows the combined
        // total.
        mEditModeSmsContactsSelectedCount = mContactsFragment.getEditModeSelectedItemsCount();
        mEditModeSmsUnknownSelectedCount = mUnknownFragment.getEditModeSelectedItemsCount();
        mEventHandler.removeMessages(MSG_REFRESH_EDITMODE_ACTIONBAR_TITLE);
        mEventHandler.sendEmptyMessage(MSG_REFRESH_EDITMODE_ACTIONBAR_TITLE);
    }

    @Override
    public void onSmsUnknownItemSelectedInEditMode() {
        mEditModeSmsContactsSelectedCount = mContactsFragment.getEditModeSelectedItemsCount();
        mEditModeSmsUnknownSelectedCount = mUnknownFragment.getEditModeSelectedItemsCount();
        mEventHandler.removeMessages(MSG_REFRESH_EDITMODE_ACTIONBAR_TITLE);
        mEventHandler.sendEmptyMessage(MSG_REFRESH_EDITMODE_ACTIONBAR_TITLE);
    }

    @Override
    public void onSmsContactsDeleted(boolean success) {
        logD("onSmsContactsDeleted : " + success);
        if (success) {
            // The action mode ends only after a successful delete and only when the other page is
            // no longer deleting, so a two-page delete closes the mode once.
            if (!mUnknownFragment.isDeleting()) {
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
        }
    }

    @Override
    public void onSmsUnknownDeleted(boolean success) {
        logD("onSmsUnknownDeleted : " + success);
        if (success) {
            if (!mContactsFragment.isDeleting()) {
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
        }
    }

    @Override
    public void onSmsContactsRefresh() {
        logD("onSmsContactsRefresh");
        // Pull-to-refresh is marked complete only when neither page is still refreshing.
        if (mUnknownFragment != null && mContactsFragment != null) {
            if (!mUnknownFragment.isRefreshing() && !mContactsFragment.isRefreshing()) {
                mPullToRefreshAttacher.setRefreshComplete();
            }
        }
    }

    @Override
    public void onSmsUnknownRefresh() {
        logD("onSmsUnknownRefresh");
        if (mUnknownFragment != null && mContactsFragment != null) {
            if (!mUnknownFragment.isRefreshing() && !mContactsFragment.isRefreshing()) {
                mPullToRefreshAttacher.setRefreshComplete();
            }
        }
    }

    @Override
    public void onSmsUnknownRefreshActionBar(boolean isEmpty) {
        // The icons are disabled only when both lists are empty: unknown empty with 0 contacts
        // posts true, while any contact or a non-empty unknown list posts false.
        mEventHandler.removeMessages(MSG_REFRESH_ACTIONBAR);
        if (isEmpty) {
            if (mContactsFragment.getListCount() == 0) {
                mEventHandler.sendMessageDelayed(Message.obtain(mEventHandler, MSG_REFRESH_ACTIONBAR, true), 300);
            } else {
                mEventHandler.sendMessageDelayed(Message.obtain(mEventHandler, MSG_REFRESH_ACTIONBAR, false), 300);
            }
        } else {
            mEventHandler.sendMessageDelayed(Message.obtain(mEventHandler, MSG_REFRESH_ACTIONBAR, false), 300);
        }
    }

    @Override
    public void onSmsContactsRefreshActionBar(boolean isEmpty) {
        // Mirrors onSmsUnknownRefreshActionBar from the contacts side; the 300 ms delay with
        // removeMessages keeps only the latest decision.
        mEventHandler.removeMessages(MSG_REFRESH_ACTIONBAR);
        if (isEmpty) {
            if (mUnknownFragment.getListCount() == 0) {
                mEventHandler.sendMessageDelayed(Message.obtain(mEventHandler, MSG_REFRESH_ACTIONBAR, true), 300);
            } else {
                mEventHandler.sendMessageDelayed(Message.obtain(mEventHandler, MSG_REFRESH_ACTIONBAR, false), 300);
            }
        } else {
            mEventHandler.sendMessageDelayed(Message.obtain(mEventHandler, MSG_REFRESH_ACTIONBAR, false), 300);
        }
    }

    /**
     * Turns backup controller callbacks into handler messages instead of touching views.
     */
    private class SmsBackupListener implements BackupListener {

        @Override
        public void onBackupStart() {
            mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_BACKUPING_VIEW, true));
        }

        @Override
        public void onBackupProgress(int progress) {
            mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_BACKUPING_PROGRESS, progress));
        }

        @Override
        public void onBackupFinish() {
            Log.debug("smslist", "onBackupFinish");
            // Hides the banner after 300 ms, refreshes from the server after 100 ms, and detaches
            // so one start-button press yields one set of updates.
            mEventHandler.sendMessageDelayed(Message.obtain(mEventHandler, MSG_SHOW_BACKUPING_VIEW, false), 300);
            mEventHandler.sendEmptyMessageDelayed(MSG_REFRESH_DATA_FROM_SERVER, 100);
            SmsBackupController.getInstance().removeListener(mSmsBackupListener);
        }

        @Override
        public void onBackupFiled(int errorCode) {
            Log.debug("smslist", "onBackupFiled");
            mEventHandler.sendMessageDelayed(Message.obtain(mEventHandler, MSG_SHOW_BACKUPING_VIEW, false), 300);
            // On failure the banner is hidden and the listener detached, but no server refresh is
            // scheduled.
            SmsBackupController.getInstance().removeListener(mSmsBackupListener);
        }
    }

    /**
     * Used by the page fragments to hook their lists into the activity's pull-to-refresh; does
     * nothing when the activity supplied no attacher.
     */
    public void registerPullToRefreshAttacher(View view) {
        if (mPullToRefreshAttacher != null) {
            mPullToRefreshAttacher.addRefreshableView(view, this);
        }
    }

    public void unregisterPullToRefreshAttacher(View view) {
        if (mPullToRefreshAttacher != null) {
            mPullToRefreshAttacher.removeRefreshableView(view);
        }
    }

    /**
     * Listens for delete results; MSG_ON_DELETE is posted only for type 2, on failure with any
     * result code or on success with result code 1.
     */
    private class DeleteDataCallback extends NornevikLoadBackupDataListener {
        @Override
        public void deleteSmsListCallback(MessagingException exception, int type,
                int resultCode, boolean result) {
            if (exception == null) {
                if (resultCode == 1) {
                    if (type == 2) {
                        mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_ON_DELETE,
                                result));
                        logD("delete success");
                    }
                }
            } else {
                if (type == 2) {
                    mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_ON_DELETE,
                            result));
                    logD("delete failed");
                }
            }
        }
    }

    /**
     * Shows each icon's label as a Toast pinned to the top right, just below the action bar; the x
     * offset is 1.5 button widths for search and 0.5 for edit.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.kb_sms_list_actionbar_search_btn:
                int y = getActivity().getActionBar().getHeight();
                Toast toast = Toast.makeText(getActivity(), R.string.kb_sms_actionbar_search, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.RIGHT, (int)(view.getWidth() * 1.5), y);
                toast.show();
                break;
            case R.id.kb_sms_list_actionbar_edit_btn:
                y = getActivity().getActionBar().getHeight();
                Toast toastEdit = Toast.makeText(getActivity(), R.string.kb_sms_actionbar_edit, Toast.LENGTH_SHORT);
                toastEdit.setGravity(Gravity.TOP | Gravity.RIGHT, (int)(view.getWidth() * 0.5), y);
                toastEdit.show();
                break;
        }
        // Returning true consumes every long press, including ids not listed, so no click follows
        // it.
        return true;
    }

    /**
     * Logging helpers that all use the "smslist" tag.
     */
    private void logD(String str) {
        Log.debug("smslist", str);
    }

    private void logI(String str) {
        Log.info("smslist", str);

    }

    private void logE(String str, Throwable e) {
        Log.error("smslist", str, e);

    }
}
