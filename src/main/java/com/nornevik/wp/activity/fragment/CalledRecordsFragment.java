/*
 * Shows the user's backed-up call records in a list with pull-to-refresh and paged loading. When
 * call-record auto backup is off, it shows a guide image and a button that turns backup on and
 * starts it. Loads and deletes go through NornevikLoadBackupDataController;
 * RecordsCallbackListener stores each result in fields and posts a message code to mHandler, and
 * RecordHandler then updates the adapter and views. Edit mode is an ActionMode whose callback
 * handles multi-selection, and deletes are confirmed through dialog ids 17001 (one record) and
 * 17002 (batch). Backup progress from RecordBackupManager goes to the same handler, and a
 * backup-state broadcast re-runs initView.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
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
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.NetworkStatus;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.adapter.CallRecordsBaseAdapter;
import com.nornevik.wp.activity.fragment.dialog.CallRecordDetailsDialog;
import com.nornevik.wp.activity.fragment.dialog.NornevikDialogFragment;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.backup.NornevikLoadBackupDataController;
import com.nornevik.wp.backup.NornevikLoadBackupDataListener;
import com.nornevik.wp.backup.RecordBackupManager;
import com.nornevik.wp.cache.LruBitmapCache;
import com.nornevik.wp.service.NornevikBindService;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.view.sms.SmsListView;
import com.samsung.multidevicecloud.R;
import com.samsung.multidevicecloud.contactssync.http.module.resp.ReqRecordsResp;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Acts as the listener for list clicks, back key, popup menu, pull-to-refresh, view clicks and the
 * detail dialog, so each of these routes through the methods below.
 */
public class CalledRecordsFragment extends FragmentBase implements
        AdapterView.OnItemClickListener, MainActivity.IKeyPressListener, MainActivity.OnActionBarChange,
        PopupMenu.OnMenuItemClickListener, PullToRefreshAttacher.OnRefreshListener, View.OnClickListener,
        CallRecordDetailsDialog.Callback {
    /** tab activty **/
    private MainActivity mMainActivity;
    private SmsListView mListView;
    private TextView mActionbarTitle;
    /** records data **/
    private boolean isRefresh;
    /**
     * Last page delivered by RecordsCallbackListener; it is written there and read by the handler
     * on GET_RECORD_SUCCESS, so it must be set before that message is sent.
     */
    private ArrayList<ReqRecordsResp.RecordItem> recordList;
    private CallRecordsBaseAdapter mAdapter;
    // 是否开了自动备份通话记录
    private boolean isAutoBackup;
    private LinearLayout ll_openbackup;
    private LinearLayout ll_upProgress;
    private TextView emptyListText;
    private Button openAutoBackupButton;
    // 是否编辑模式标志
    private boolean isEditMode;
    // 选择的Item
    private int selectPos;
    /**
     * Record last opened in the detail dialog; the single-delete confirmation (dialog 17001) and
     * the call button use it together with selectPos.
     */
    private ReqRecordsResp.RecordItem selectRecords;
    // detail dialog view
    private CallRecordDetailsDialog detailDialog;
    private NornevikDialogFragment delDialog;
    public String Tag = "CalledRecordsFragment";
    /**
     * Page size sent with every getCallRecord request.
     */
    private static final int limit = 50;
    /**
     * Starts true so the first load-more request is sent; after that it follows the next flag of
     * each successful load.
     */
    private boolean hasNextPage = true;
    /**
     * Created with the fragment, so handleMessage runs on the looper of the thread that built the
     * fragment.
     */
    private Handler mHandler = new RecordHandler();
    private UserInfoPreference mUserInfoPref;
    // 编辑模式的callback
    private CallRecordEditModeCallBack mCallRecordEditModeCallBack;
    // edit actionmode
    private ActionMode mActionMode;
    // 自定义ActionBar
    private View mActionbarView;
    private ImageView mEditView;
    private CallRecodeReceiver callRecodeReceiver;
    /**
     * Message codes for mHandler: 10001 to 10004 report load and delete results, and 10005 to
     * 10008 cover backup progress and the end of paging.
     */
    private static final int DEL_RECORD_SUCCESS = 10003;
    private static final int DEL_RECORD_FAIL = 10004;
    private static final int GET_RECORD_FAIL = 10002;
    private static final int GET_RECORD_SUCCESS = 10001;

    // 控件是否可下拉显示更多
    private com.nornevik.wp.view.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;

    private static final int START_RECORD_BACKUP = 10005;
    private static final int RECORD_BACKUP_UPDATE_PROGRESS = 10006;
    private static final int RECORD_BACKUP_FINISH = 10007;
    private static final int GET_RECORD_NO_MORE = 10008;
    /**
     * Backup-state broadcast; CallRecodeReceiver re-runs initView when it arrives.
     */
    public static final String ACTION_CALLRECORD_BACKUP_STATE_CHANGED = "com.samsung.intent.action.callrecords_backup_state";
    private RecordBackupDataListener mBackupListener;
    private RelativeLayout mContentView;
    private TextView tv_backupProgress;
    /**
     * Only assigned in the auto-backup branch of initView; the delete paths in
     * onClick(DialogInterface...) use it.
     */
    private NornevikLoadBackupDataController backupDataController;
    private NornevikLoadBackupDataListener loadRecordDataListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView reads the auto-backup setting from this preference, so it must be fetched
        // before onActivityCreated.
        mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
        callRecodeReceiver = new CallRecodeReceiver();
        // Registered on the app context here and unregistered in onDetach; the two calls must stay
        // paired.
        getNornevikAppContext().registerReceiver(
                callRecodeReceiver,
                new IntentFilter(
                        ACTION_CALLRECORD_BACKUP_STATE_CHANGED));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calledrecords, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView pulls the shared pull-to-refresh attacher from mMainActivity, so this cast must
        // come first.
        mMainActivity = (MainActivity) getActivity();
        initView(getView());
    }

    /**
     * Runs again from onKeyDown, onClick and the broadcast receiver. Each run in the auto-backup
     * branch builds a new empty adapter and callback listener, so loaded rows are dropped and the
     * first page has to be requested again.
     */
    private void initView(View view) {
        isAutoBackup = mUserInfoPref.getAutoBackupContactSettingInfo()
                .isOpenAutoBackupCallRecord();
        ll_openbackup = (LinearLayout) UiUtilities.getView(view,
                R.id.ll_callrecord_backup_tipview);
        openAutoBackupButton = (Button) UiUtilities.getView(view,
                R.id.btn_start_record_backup);
        mContentView = (RelativeLayout) UiUtilities.getView(view,
                R.id.ll_record_content_view);
        if (isAutoBackup) {
            backupDataController = NornevikLoadBackupDataController.getInstance();
            loadRecordDataListener = new RecordsCallbackListener();

            ll_openbackup.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
            emptyListText = (TextView) UiUtilities.getView(view,
                    R.id.callrecord_listview_empty);
            // mEditView is only built in initActionBar, from onResume or getActionBarView, so it
            // may still be null here.
            UiUtilities.setVisibilitySafe(mEditView, View.INVISIBLE);
            mListView = (SmsListView) UiUtilities.getView(view,
                    R.id.callrecord_listview);
            LinearLayout llFooter = (LinearLayout) UiUtilities
                    .getView(view, R.id.kb_record_list_footer);
            mListView.setFooterView(llFooter);

            // The attacher belongs to the activity; onPause removes this list from it and onResume
            // adds it back.
            mPullToRefreshAttacher = mMainActivity.getPullToRefresh();
            mPullToRefreshAttacher.addRefreshableView(mListView, this);
            // 设置拉动监听器
            mListView
                    .setSmsListViewListener(new RecordLoadMoreListener());
            mListView.setPullLoadEnable(true);
            mListView.setOnItemClickListener(this);
            // The adapter starts empty, so onResume sees a count of 0 and requests the first page.
            mAdapter = new CallRecordsBaseAdapter(Nornevik.getInstance());
            mListView.setAdapter(mAdapter);
        } else {
            mContentView.setVisibility(View.GONE);
            UiUtilities.setVisibilitySafe(mEditView, View.INVISIBLE);
            ll_openbackup.setVisibility(View.VISIBLE);
            openAutoBackupButton.setOnClickListener(this);
            ImageView imageView = (ImageView) UiUtilities.getView(
                    getActivity(), R.id.iv_callrecord_logo);
            // 压缩图片
            int width = getActivity().getWindowManager().getDefaultDisplay()
                    .getWidth();
            // The bitmap is cached under a fixed key, so going back to this screen reuses the
            // decoded image.
            Bitmap sImg = LruBitmapCache.getInstance().get(
                    "callrecord_start_img", 0, 0);
            if (sImg == null) {
                sImg = Common.decodeResources(getResources(),
                        R.drawable.kb_record_guide, width / 2);
                // A failed decode clears the whole bitmap cache and retries once; if the retry
                // also returns null, the image view is left empty.
                if (sImg == null) {
                    LruBitmapCache.getInstance().clean();
                    sImg = Common.decodeResources(getResources(),
                            R.drawable.kb_record_guide, width / 2);
                }
            }
            if (sImg != null) {
                LruBitmapCache.getInstance()
                        .put("callrecord_start_img", sImg);
                imageView.setImageBitmap(sImg);
            }

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        getNornevikAppContext().unregisterReceiver(callRecodeReceiver);
        // Only set after the start-backup button was pressed, so it is null before that.
        if (mBackupListener != null) {
            RecordBackupManager.getInstance().removeListener(mBackupListener);
        }
    }

    private void initActionBar() {
        mActionbarView = LayoutInflater.from(NorneVikApp.getInstance()).inflate(
                R.layout.kb_callrecord_actionbar, null);
        mActionbarTitle = (TextView) UiUtilities.getView(mActionbarView,
                R.id.tv_call_record_actionbar_title);
        mActionbarTitle.setText(R.string.tab_call_record_title);
        mEditView = (ImageView) UiUtilities.getView(mActionbarView,
                R.id.iv_call_record_actionbar_edit);
        // The edit icon stays hidden until a load returns at least one record
        // (GET_RECORD_SUCCESS).
        mEditView.setVisibility(View.INVISIBLE);
        mEditView.setOnClickListener(this);
        mEditView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The hint toast is placed at the top right, offset by half the icon width and by
                // the action bar height; for example, a 96-pixel icon and a 144-pixel bar give x
                // 48 and y 144.
                int y = getActivity().getActionBar().getHeight();
                Toast toast = Toast.makeText(getActivity(),
                        R.string.kb_callrecord_actionbar_edit,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.RIGHT | Gravity.TOP,
                        (int) (v.getWidth() * 0.5), y);
                toast.show();
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // finishEditMode only acts while isEditMode is true, so it must run before the flag is
        // cleared. The view is then rebuilt with a fresh adapter and the first page is reloaded.
        if (keyCode == KeyEvent.KEYCODE_BACK && isEditMode) {
            finishEditMode();
            isEditMode = false;
            initView(getView());
            if (isAutoBackup) {
                // isRefresh is false at this point, so the result is appended to the new empty
                // adapter.
                NornevikLoadBackupDataController.getInstance().getCallRecord(false, 0, 0, limit, loadRecordDataListener);
            }
            result = true;
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds the list back to the pull-to-refresh attacher after onPause removed it.
        if (mListView != null) {
            mPullToRefreshAttacher.addRefreshableView(mListView, this);
        }
        if (mActionbarView == null) {
            initActionBar();
        }
        if (isAutoBackup) {
            // Loaded data is kept across resumes, and only an empty list triggers a first-page
            // request.
            if (mAdapter.getCount() == 0) {
                NornevikLoadBackupDataController.getInstance().getCallRecord(false, 0, 0, limit, loadRecordDataListener);
            }
        }

    }

    @Override
    public void onPause() {
        if (mListView != null) {
            mPullToRefreshAttacher.removeRefreshableView(mListView);
        }
        super.onPause();
    }

    private void finishEditMode() {
        // mActionMode is null outside edit mode, because onDestroyActionMode clears it.
        if (isEditMode && mActionMode != null) {
            mActionMode.finish();
        }
    }

    private void showSelectedOptionPopupMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView);
        popupMenu.setOnMenuItemClickListener(this);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.kanboxlist_menu_selected_file,
                popupMenu.getMenu());
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Select all and select none both refresh the delete button and the title, so they match
        // the new selection.
        switch (item.getItemId()) {
        case R.id.menu_kanboxlist_select_all:
            mAdapter.setSelectAll();
            mCallRecordEditModeCallBack.refreshMenu();
            mCallRecordEditModeCallBack.refreshTitle();
            break;
        case R.id.menu_kanboxlist_unselect_all:
            mAdapter.setSelectNone();
            mCallRecordEditModeCallBack.refreshMenu();
            mCallRecordEditModeCallBack.refreshTitle();
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The row id is used as the adapter index, both for selection and for getItem.
        if (isEditMode) {
            mAdapter.addSelectionItem((int) id, view);
            mCallRecordEditModeCallBack.refreshMenu();
            mCallRecordEditModeCallBack.refreshTitle();
        } else {
            this.selectRecords = mAdapter
                    .getItem((int) id);
            // Kept for dialog 17001, which marks this index as selected before the delete request.
            this.selectPos = (int) id;
            showDetailDialog(selectRecords);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // Saves the setting, rebuilds the view into the list branch, shows 0% progress and
        // registers for backup events before asking the service to start the backup.
        case R.id.btn_start_record_backup:
            // 打开自动备份开关
            Statistices.getInstance().nornevikUIActions("E2054", "P200",
                    "V2042");
            mUserInfoPref.getAutoBackupContactSettingInfo()
                    .setOpenAutoBackupCallRecord(true);
            mUserInfoPref.save();
            initView(getView());
            ll_upProgress = (LinearLayout) UiUtilities.getView(getView(), R.id.kb_record_list_backuping);
            ll_upProgress.setVisibility(View.VISIBLE);
            tv_backupProgress = (TextView) UiUtilities.getView(getView(), R.id.kb_record_list_backuping_tv);
            tv_backupProgress.setText(getString(R.string.kb_records_backuping, 0));
            mBackupListener = new RecordBackupDataListener();
            RecordBackupManager.getInstance().addListener(mBackupListener);
            if (NetworkStatus.getInstance(mMainActivity).isConnected()) {
                if (NornevikBindService.getInstance().getNornevikService() != null) {
                    NornevikBindService.getInstance().getNornevikService().backupCallRecord();
                }
            } else {
                // When offline, the progress bar is hidden and the listener removed, but the saved
                // setting stays on.
                showToast(R.string.kb_callrecord_network_exception);
                ll_upProgress.setVisibility(View.GONE);
                RecordBackupManager.getInstance().removeListener(mBackupListener);
            }
            break;
        case R.id.iv_call_record_actionbar_edit:
            // Edit mode only starts when the list has records and is not already in edit mode.
            if (!isEditMode && mAdapter != null && mAdapter.getCount() > 0) {
                isEditMode = true;
                mAdapter.setEditMode(true);
                mCallRecordEditModeCallBack = new CallRecordEditModeCallBack();
                getActivity().startActionMode(mCallRecordEditModeCallBack);
                // mActionMode is assigned in onCreateActionMode.
                mMainActivity.setCallRecordMode(mActionMode);

            }
            break;
        // The batch-delete icon sits in the edit-mode action bar; the reply comes back in
        // onClick(DialogInterface...) as dialog 17002.
        case R.id.iv_call_record_actionbar_del:
            // 编辑模式批量删除
            delDialog = NornevikDialogFragment.newInstance(
                    17002, getTag());
            delDialog.show(getActivity().getSupportFragmentManager(), Tag);
            break;
        default:
            break;
        }

    }

    @Override
    public View getActionBarView() {
        // Built lazily, because the activity may ask for the action bar before onResume.
        if (mActionbarView == null) {
            initActionBar();
        }
        return mActionbarView;
    }

    @Override
    public String getActionBarTitle() {
        return NorneVikApp.getInstance().getResources()
                .getString(R.string.tab_call_record_title);
    }

    /**
     * Applies the results posted by the callback listeners to the adapter and views.
     */
    class RecordHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
            case GET_RECORD_SUCCESS:
                // A pull-to-refresh load replaces the list; any other load appends the page.
                if (isRefresh) {
                    isRefresh = false;
                    mAdapter.setListRecords(recordList);
                } else {
                    mAdapter.addListRecords(recordList);
                }
                mAdapter.notifyDataSetChanged();
                mPullToRefreshAttacher.setRefreshComplete();
                mListView.stopLoadMore();
                // Only a non-empty list reveals the edit icon and hides the empty text; an empty
                // result leaves both as they were.
                if (mAdapter.getCount() > 0) {
                    UiUtilities.setVisibilitySafe(mEditView, View.VISIBLE);
                    emptyListText.setVisibility(View.GONE);
                }

                break;
            case GET_RECORD_FAIL:
                // Clears the refresh flag so that the next successful load appends instead of
                // replacing.
                isRefresh = false;
                mPullToRefreshAttacher.setRefreshComplete();
                mListView.stopLoadMore();
                break;
            case GET_RECORD_NO_MORE:
                showToast(R.string.kb_sms_load_no_more);
                mListView.stopLoadMore();
                break;
            case DEL_RECORD_SUCCESS:
                dismissProgressDialog();
                // Removes whatever the adapter has marked as selected; for a single delete that is
                // selectPos, marked in dialog 17001.
                mAdapter.delSelectReocrd();
                mAdapter.notifyDataSetChanged();
                if (isEditMode) {
                    finishEditMode();
                }
                showToast(R.string.del_callrecord_success_msg);

                // If deleting emptied the list but more pages exist, the first page is fetched
                // again; otherwise the empty text is shown.
                if (mAdapter.getCount() == 0) {
                    if (hasNextPage) {
                        NornevikLoadBackupDataController.getInstance().getCallRecord(false, 0, 0, limit, loadRecordDataListener);
                    } else {
                        UiUtilities.setVisibilitySafe(mEditView, View.INVISIBLE);
                        emptyListText.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case DEL_RECORD_FAIL:
                dismissProgressDialog();
                // Outside edit mode the selection held only the record marked by dialog 17001, so
                // it is cleared; in edit mode it is kept for another try.
                if (!isEditMode) {
                    mAdapter.getSelectedList().clear();
                }
                showToast(R.string.del_callrecord_fail_msg);
                break;
            case START_RECORD_BACKUP:
                tv_backupProgress.setText(NorneVikApp.getInstance().getBaseContext().getResources().getString(R.string.kb_records_backuping, 0));
                break;
            case RECORD_BACKUP_UPDATE_PROGRESS:
                // arg1 carries the progress value from onBackupProgress.
                tv_backupProgress.setText(getString(R.string.kb_records_backuping, msg.arg1));
                break;
            case RECORD_BACKUP_FINISH:
                // Hides the progress bar and reloads the first page, so the newly backed-up
                // records appear.
                ll_upProgress.setVisibility(View.GONE);
                //刷新通话记录的list
                NornevikLoadBackupDataController.getInstance().getCallRecord(false, 0, 0, limit, loadRecordDataListener);
                break;
            default:
                break;
            }
        }
    }

    // 拉动更多监听
    class RecordLoadMoreListener implements SmsListView.SmsListViewListener {
        @Override
        public void onLoadMore() {
            // Pages by the last row's call time: with 50 rows loaded, row 49's call_time is sent
            // as the cursor with the flag set to true.
            if (hasNextPage) {
                if (mAdapter.getCount() > 0) {
                    int pos = mAdapter.getCount() - 1;
                    long lastItemTime = mAdapter.getItem(pos).getCall_time();
                    NornevikLoadBackupDataController.getInstance().getCallRecord(true, 0, lastItemTime, limit, loadRecordDataListener);
                } else {
                    NornevikLoadBackupDataController.getInstance().getCallRecord(false, 0, 0, limit, loadRecordDataListener);
                }
            } else {
                // No request is sent; the handler only shows a toast and closes the footer.
                mHandler.sendEmptyMessage(GET_RECORD_NO_MORE);
            }
        }
    }

    class RecordsCallbackListener extends NornevikLoadBackupDataListener {

        @Override
        public void getCallRecordCallback(MessagingException exception,
                int requestTimes, boolean next,
                ArrayList<ReqRecordsResp.RecordItem> result) {
            // Only callbacks with requestTimes of 1 are handled, and any other value is ignored.
            if (requestTimes == 1) {
                if (exception == null && result != null) {
                    // Stored before posting, because the handler reads recordList when it
                    // processes the message.
                    recordList = result;
                    hasNextPage = next;
                    mHandler.sendEmptyMessage(GET_RECORD_SUCCESS);
                } else {
                    mHandler.sendEmptyMessage(GET_RECORD_FAIL);
                }
            }

        }

        @Override
        public void deleteCallRecordCallback(MessagingException exception, int times, boolean result) {
             // Delete results follow the same rule: only times of 1 is handled.
             if (times == 1) {
            if (exception == null && result) {
                mHandler.sendEmptyMessage(DEL_RECORD_SUCCESS);
            } else {
                mHandler.sendEmptyMessage(DEL_RECORD_FAIL);
            }
             }

        }

    }

    /**
     * Runs the multi-select action bar: a title showing the selection count, and a delete icon
     * that is enabled only when something is selected.
     */
    class CallRecordEditModeCallBack implements ActionMode.Callback {
        TextView mTvEditTitle;
        TextView mTvSelected;
        ImageView btnDelRecords;
        private OptionsClickListener clickListener;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Pull-to-refresh and load-more are turned off while editing; onDestroyActionMode
            // turns them back on.
            if (mListView != null) {
                mPullToRefreshAttacher.setRefreshComplete();
                mPullToRefreshAttacher.setEnabled(false);
                mListView.setPullLoadEnable(false);
            }
            // getActionBarCustomView assigns btnDelRecords, so it must run before refreshMenu.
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
         * No menu items are handled here, because the delete icon is a custom view routed to the
         * fragment's onClick.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            return true;
        }

        /**
         * With an empty selection the delete icon is disabled and shows its greyed drawable.
         */
        private void refreshMenu() {
            if (mAdapter.getSelectedList().size() > 0) {
                btnDelRecords.setEnabled(true);
                btnDelRecords.setFocusable(true);
                btnDelRecords
                        .setImageResource(R.drawable.kb_ic_actionbar_delete_normal);
            } else {
                btnDelRecords.setEnabled(false);
                btnDelRecords.setFocusable(false);
                btnDelRecords
                        .setImageResource(R.drawable.kb_ic_actionbar_delete_disenable);
            }
        }

        private void refreshTitle() {
            // With no selection a fixed prompt is shown; otherwise the count is formatted in, for
            // example 3 selected fills the title_selectedcount format with 3.
            if (mAdapter.getSelectCount() == 0) {
                mTvEditTitle.setVisibility(View.VISIBLE);
                mTvSelected.setVisibility(View.GONE);
                String sTitleFormat = getStringRecource(R.string.callrecord_title_selected_default_title);
                mTvEditTitle.setText(String.format(sTitleFormat));
            } else {
                mTvSelected.setVisibility(View.VISIBLE);
                mTvEditTitle.setVisibility(View.GONE);
                String sTitleFormat = getStringRecource(R.string.title_selectedcount);
                mTvSelected.setText(String.format(sTitleFormat, mAdapter.getSelectCount()));
            }
        }

        /**
         * Inflated fresh each time edit mode starts, so the title and delete views are rebound on
         * every ActionMode.
         */
        private View getActionBarCustomView() {

            RelativeLayout sRelativeLayout = (RelativeLayout) LayoutInflater
                    .from(mMainActivity).inflate(
                            R.layout.kb_callrecord_actionbar_edit, null);
            clickListener = new OptionsClickListener();

            mTvEditTitle = (TextView) UiUtilities.getView(sRelativeLayout,
                    R.id.tv_record_actionbar_title_select_nothing);
            mTvSelected = (TextView) UiUtilities.getView(sRelativeLayout,
                    R.id.tv_record_actionbar_title_selected);
            mTvSelected.setOnClickListener(clickListener);

            // btn delete
            btnDelRecords = (ImageView) UiUtilities.getView(sRelativeLayout,
                    R.id.iv_call_record_actionbar_del);
            // Routes the delete icon to the fragment's onClick case for
            // iv_call_record_actionbar_del.
            btnDelRecords.setOnClickListener(CalledRecordsFragment.this);

            refreshTitle();
            return sRelativeLayout;
        }

        /**
         * Tapping the selected-count title opens the select all / select none popup.
         */
        class OptionsClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.tv_record_actionbar_title_selected:
                    showSelectedOptionPopupMenu(v);
                    break;
                default:
                    break;
                }
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // mActionMode is cleared first, so the activity receives null below.
            mActionMode = null;
            isEditMode = false;
            mPullToRefreshAttacher.setEnabled(true);
            mListView.setPullLoadEnable(true);
            // 编辑完成设置编辑按钮
            mMainActivity.setCallRecordMode(mActionMode);
            // 清楚选择状态
            mAdapter.getSelectedList().clear();
            mAdapter.setEditMode(false);
        }

    }

    @Override
    public void onRefreshStarted(View view) {
        // Without a network the spinner stops at once; otherwise isRefresh makes the next
        // successful load replace the list.
        if (com.nornevik.wp.util.Common.checkNetWorkStateWithToast(getActivity())) {
            isRefresh = true;
            NornevikLoadBackupDataController.getInstance().getCallRecord(false, 0, 0, limit, loadRecordDataListener);
        } else {
            mPullToRefreshAttacher.setRefreshComplete();
        }
    }

    private void showDetailDialog(ReqRecordsResp.RecordItem record) {
        // Dismisses any open detail dialog first, so only one is shown at a time.
        if (detailDialog != null) {
            detailDialog.dismiss();
        }
        detailDialog = CallRecordDetailsDialog.newInstance(this, record, Tag);
        detailDialog.show(getFragmentManager(), Tag);
    }

    class CallRecodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 刷新显示
            if (getView() != null) {
                initView(getView());
            }
        }

    }

    @Override
    public void onDetailDialogViewClick(View v) {
        switch (v.getId()) {
        case R.id.lin_record_detail_back:
            detailDialog.dismiss();
            break;
        case R.id.lin_record_detail_call:
            // ACTION_CALL dials the number directly, and Android gates it behind the CALL_PHONE
            // permission.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                    + selectRecords.getCaller_number()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            detailDialog.dismiss();
            break;
        case R.id.tv_callrecord_del_record:
            // Dialog 17001 confirms the delete of selectRecords.
            delDialog = NornevikDialogFragment.newInstance(
                    17001, getTag());
            delDialog.show(getActivity().getSupportFragmentManager(), Tag);
            detailDialog.dismiss();
            break;
        default:
            break;
        }

    }

    @Override
    public void onClick(DialogInterface dialog, int dialogId, int which) {
        switch (dialogId) {
        case 17001:
            if (which == DialogInterface.BUTTON_POSITIVE) {
                showProgressDialog();
                ArrayList<String> list = new ArrayList<String>();
                list.add(selectRecords.getRid());
                // Marks the record's row as selected so that DEL_RECORD_SUCCESS can remove it
                // through delSelectReocrd.
                mAdapter.addSelectionItem(selectPos);
                backupDataController.delCallRecordList(list, loadRecordDataListener);
            } else {
                dialog.dismiss();
            }
            break;
        case 17002:
            if (which == DialogInterface.BUTTON_POSITIVE) {
                showProgressDialog();
                // Copies the selection, so clearing it later in onDestroyActionMode leaves the
                // list sent for deletion unchanged.
                ArrayList<String> list = new ArrayList<String>(mAdapter.getSelectedList());
                backupDataController.delCallRecordList(list, loadRecordDataListener);
            } else {
                dialog.dismiss();
            }
            break;
        default:
            break;
        }
        // The base class still receives every dialog answer, known ids included.
        super.onClick(dialog, dialogId, which);
    }

    @Override
    public void onCancel(DialogInterface dialog, int dialogId) {
        super.onCancel(dialog, dialogId);
    }

    /**
     * Forwards RecordBackupManager events to mHandler; on finish or failure it unregisters itself.
     */
    class RecordBackupDataListener implements RecordBackupManager.RecordBackupListener {

        @Override
        public void onBackupStart() {
            mHandler.sendEmptyMessage(START_RECORD_BACKUP);
        }

        @Override
        public void onBackupProgress(int progress) {
            // Message.obtain reuses a pooled message that targets mHandler.
            Message msg = Message.obtain(mHandler, RECORD_BACKUP_UPDATE_PROGRESS);
            msg.arg1 = progress;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onBackupFinish() {
            RecordBackupManager.getInstance().removeListener(mBackupListener);
            mHandler.sendEmptyMessage(RECORD_BACKUP_FINISH);
        }

        @Override
        public void onBackupFailed(int errorCode) {
            // On failure it removes itself without posting anything to the handler.
            RecordBackupManager.getInstance().removeListener(mBackupListener);
        }
    }

}
