/*
 * Shows one SMS conversation fetched from a server and pages it in both directions by send time.
 * onCreate reads the chatter number and a starting send time from the intent and posts a first
 * load or refresh message. Network requests, their results, the busy flags and UI updates then all
 * pass through EventHandler messages. RequestDataCallback turns backup-controller callbacks into
 * MSG_ON_LOAD, MSG_ON_REFRESH and MSG_ON_DELETE messages. Those handlers splice rows into
 * mDataSource, move the mLoadTime and mRefreshTime cursors, and post MSG_REFRESH_ADAPTER so
 * ChatContentAdapter redraws. Edit mode, started from the action bar, collects sms ids in
 * mEditModeSelectedItems for a confirmed batch delete.
 */
package com.nornevik.wp.activity;

import android.app.ActionBar;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.fragment.dialog.NornevikSmsDialogFragment;
import com.nornevik.wp.backup.NornevikLoadBackupDataController;
import com.nornevik.wp.backup.NornevikLoadBackupDataListener;
import com.nornevik.wp.view.sms.SmsChatterListView;
import com.samsung.multidevicecloud.R;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsChatterListResp;
import com.taobao.apache.http.util.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

public class SmsChatterActivity extends ActivityFragmentLoginBase implements SmsChatterListView.SmsChatterListViewListener, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, NornevikSmsDialogFragment.Callback, PopupMenu.OnMenuItemClickListener, View.OnLongClickListener {

    /**
     * Passed as the caller tag to every NornevikSmsDialogFragment this activity opens.
     */
    public static final String TAG = "SmsChatterActivity";

    /**
     * Intent extra keys. actionSmsChatter writes them and onCreate reads them back, so both sides
     * must use the same four constants.
     */
    private static final String ARG_CHATTER_NUMBER = "chatter_num";

    private static final String ARG_CHATTER_DISPLAY = "chatter_display";

    private static final String ARG_SEND_TIME = "send_time";

    private static final String ARG_FIX_TO_BOTTOM = "fix_to_bottom";

    /**
     * Message "what" codes handled by EventHandler. The two request codes carry a Long cursor in
     * obj. The state codes carry a Boolean, MSG_SHOW_TOAST a String, and the result codes the
     * result list or a Boolean.
     */
    private static final int MSG_LOAD_DATA_FROM_SERVER = 0;

    private static final int MSG_REFRESH_DATA_FROM_SERVER = 1;

    private static final int MSG_REFRESH_ADAPTER = 2;

    private static final int MSG_DELETE_SELECTED_ITEMS = 3;

    private static final int MSG_REFRESH_EDIT_MODE_ACTIONBAR_TITLE = 4;

    private static final int MSG_ON_DELETE = 5;

    private static final int MSG_ON_REFRESH = 6;

    private static final int MSG_ON_LOAD = 7;

    private static final int MSG_UPDATE_LOAD_STATE = 8;

    private static final int MSG_UPDATE_DELETE_STATE = 9;

    private static final int MSG_SHOW_TOAST = 10;

    private static final int MSG_SHOW_EMPTY = 11;

    private static final int MSG_UPDATE_REFRESH_STATE = 12;

    /**
     * arg1 markers. RequestDataCallback puts the load or refresh marker in arg1 only when the
     * server reports another page, and -1 otherwise. MSG_ARG1_EMPTY asks MSG_SHOW_EMPTY to show
     * the empty view, and MSG_ARG1_DELETE_SUCCESS selects the success toast.
     */
    private static final int MSG_ARG1_LOAD_HAS_NEXT = 1000;

    private static final int MSG_ARG1_REFRESH_HAS_NEXT = 1001;

    private static final int MSG_ARG1_EMPTY = 1002;

    private static final int MSG_ARG1_DELETE_SUCCESS = 1003;

    private static final int CHATTER_TYPE_RECEIVED = 1;

    /**
     * getView inflates the right-aligned item layout only for this type; every other chatter type
     * gets the left layout.
     */
    private static final int CHATTER_TYPE_SEND = 2;

    private RequestDataCallback mRequestDataCallback;

    private EventHandler mEventHandler;

    private EditModeCallback mEditModeCallback;

    /**
     * Set in onCreateActionMode and finished after a successful delete, which ends edit mode.
     */
    private ActionMode mActionMode;

    /**
     * Holds sms ids, not phone numbers. It is filled by edit-mode taps and select-all, and the
     * single-item delete dialog also overwrites it with one id. MSG_ON_DELETE removes every
     * matching row and then clears it.
     */
    private HashSet<String> mEditModeSelectedItems = new HashSet<String>();

    /**
     * Rows in display order, with index 0 at the top. ChatContentAdapter reads this list directly,
     * so it must only change on the handler thread, followed by a MSG_REFRESH_ADAPTER.
     */
    private ArrayList<SmsChatterListResp.SmsChatterListRespItem> mDataSource = new ArrayList<SmsChatterListResp.SmsChatterListRespItem>();

    private View mTVEmptyView;

    private View mEditModeActionBar;

    private TextView mTVEMActionBarTips;

    private TextView mTVEMActionBarTitle;

    private ChatContentAdapter mAdapter;

    private ImageView mIVActionbarEdit;

    private String mChatterNum;

    private String mChatterDisplay;

    /**
     * Cursor for pull-up (refresh-type) requests: the send time of the last row taken in by a
     * refresh. The value 0 means no refresh page is held, so the next refresh result replaces the
     * whole list.
     */
    private long mRefreshTime = 0;

    /**
     * Cursor for pull-down (load-type) requests: the send time of the first row in mDataSource.
     */
    private long mLoadTime = 0;

    /**
     * Taken from the last load result. MSG_LOAD_DATA_FROM_SERVER only sends a request while this
     * is true or while mRefreshTime is 0.
     */
    private boolean mLoadHasNext = true;

    private boolean mRefreshHasNext = true;

    private boolean mIsEditMode;

    private ImageView mIVActionbarTime;

    private boolean mIsDisplayTime;

    private SmsChatterListView mChatListView;

    private TextView mChatTitle;

    /**
     * Busy flags, set only through the MSG_UPDATE_*_STATE messages. While any of them or
     * mIsEditMode is set, onRefresh and onLoadMore refuse to start a request.
     */
    private boolean mIsLoading = false;

    private boolean mIsDeleting = false;

    private boolean mIsRefreshing = false;

    private ArrayAdapter<String> mOperateAdapter;

    /**
     * Makes the first MSG_REFRESH_ADAPTER position the list from mFirstFixToBottom instead of from
     * msg.obj.
     */
    private boolean mIsFirst = true;

    private boolean mFirstFixToBottom = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kb_sms_chatter);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.kb_sms_actionbar_custom_chatter);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mChatterNum = getIntent().getStringExtra(ARG_CHATTER_NUMBER);
        mChatterDisplay = getIntent().getStringExtra(ARG_CHATTER_DISPLAY);
        long sendTime = getIntent().getLongExtra(ARG_SEND_TIME, 0);
        mFirstFixToBottom = getIntent().getBooleanExtra(ARG_FIX_TO_BOTTOM, true);
        logD("onCreate fix to bottom: " + mFirstFixToBottom);
        mRefreshTime = 0;
        mLoadTime = 0;
        // A missing or empty number finishes the activity before initData runs. In that case no
        // handler, adapter or controller listener is created.
        if (TextUtils.isEmpty(mChatterNum)) {
            finish();
        } else {
            mIsFirst = true;
            // Must run before any message is posted, because it creates mEventHandler.
            initData();
            // Fix-to-bottom start: a load-type request with cursor sendTime + 10. For example,
            // 5000 is sent as 5010, while mLoadTime keeps 5000. mRefreshTime stays 0, so the load
            // gate passes whatever mLoadHasNext says.
            if (mFirstFixToBottom) {
                mLoadTime = sendTime;
                mEventHandler.sendMessageDelayed(Message.obtain(mEventHandler, MSG_LOAD_DATA_FROM_SERVER, mLoadTime + 10), 300);
            } else {
                // Otherwise both cursors start at sendTime and a refresh page is asked for from
                // sendTime - 10, clamped at 0. For example, 5000 gives 4990 and 4 gives 0. Both
                // requests are posted 300 ms later.
                mRefreshTime = sendTime;
                mLoadTime = sendTime;
                mEventHandler.sendMessageDelayed(Message.obtain(mEventHandler, MSG_REFRESH_DATA_FROM_SERVER, mRefreshTime - 10 >= 0 ? mRefreshTime - 10 : 0), 300);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initViews();
    }

    /**
     * Runs on every resume, so it looks up the views again and reattaches all listeners each time.
     */
    private void initViews() {
        mTVEmptyView = findViewById(R.id.kb_sms_chatter_empty);
        mTVEmptyView.setVisibility(View.GONE);

        mIVActionbarEdit = (ImageView) findViewById(R.id.kb_sms_chatter_actionbar_btn_edit);
        mIVActionbarTime = (ImageView) findViewById(R.id.kb_sms_chatter_actionbar_btn_time);
        // Restores the time button's state from mIsDisplayTime, so the toggle survives a pause and
        // resume.
        mIVActionbarTime.setActivated(mIsDisplayTime);
        mIVActionbarEdit.setOnClickListener(this);
        mIVActionbarTime.setOnClickListener(this);
        mIVActionbarEdit.setOnLongClickListener(this);
        mIVActionbarTime.setOnLongClickListener(this);

        mChatListView = (SmsChatterListView) findViewById(R.id.kb_sms_chatter_content_list);
        // The adapter is attached only once, so later resumes keep the existing one rather than
        // resetting the list.
        if (mChatListView.getAdapter() == null) {
            mChatListView.setAdapter(mAdapter);
        }
        LinearLayout llFooter = (LinearLayout) findViewById(R.id.kb_sms_chatter_footer);
        mChatListView.setFooterView(llFooter);
        mChatTitle = (TextView) findViewById(R.id.kb_sms_chatter_actionbar_tv);
        mChatTitle.setText(getString(R.string.kb_sms_chatter_content_list_title, mChatterDisplay));

        mChatListView.setPullLoadEnable(true);
        mChatListView.setPullRefreshEnable(true);
        mChatListView.setXListViewListener(this);
        mChatListView.setOnItemClickListener(this);
        mChatListView.setOnItemLongClickListener(this);
    }

    private void initData() {
        mRequestDataCallback = new RequestDataCallback();
        // Registers for controller results. onDestroy removes the same instance.
        NornevikLoadBackupDataController.getInstance().addListener(mRequestDataCallback);
        mDataSource.clear();
        mEditModeCallback = new EditModeCallback();
        mEventHandler = new EventHandler();
        mIsEditMode = false;
        mIsDisplayTime = false;
        mAdapter = new ChatContentAdapter();
        // The rows of this adapter are the operations offered on long-press. onContentItemClick
        // treats index 0 as delete and index 1 as copy, so the string array order must match.
        mOperateAdapter = new ArrayAdapter<String>(this, R.layout.kb_sms_list_dialog_operate, getResources().getStringArray(R.array.kb_sms_chatter_list_dialog_operate_list));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        NornevikLoadBackupDataController.getInstance().removeListener(mRequestDataCallback);
        mDataSource.clear();
        super.onDestroy();
    }

    @Override
    protected boolean checkWrappingSliding() {
        return true;
    }

    /**
     * Starts from the application context, which Android only allows with FLAG_ACTIVITY_NEW_TASK.
     * CLEAR_TOP removes any activities above an existing instance in the task.
     */
    public static void actionSmsChatter(String chatterNum, String display, long sendTime, boolean fixToBottom) {
        final Intent intent = new Intent(Nornevik.getInstance().getApplicationContext(), SmsChatterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ARG_CHATTER_NUMBER, chatterNum);
        intent.putExtra(ARG_CHATTER_DISPLAY, display);
        intent.putExtra(ARG_SEND_TIME, sendTime);
        intent.putExtra(ARG_FIX_TO_BOTTOM, fixToBottom);
        Nornevik.getInstance().getApplicationContext().startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Pull-down at the header. It asks for an older, load-type page from mLoadTime, and the
        // result is prepended to the list.
        Log.debug("smslist", "chatter onRefresh(load data): " + mIsDeleting + ", " + mIsLoading + ", " + mIsEditMode + ", " + mIsRefreshing);
        if (!mIsDeleting && !mIsLoading && !mIsEditMode && !mIsRefreshing && !mIsEditMode) {
            mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_LOAD_DATA_FROM_SERVER, mLoadTime));
        } else {
            // When refused, the header spinner is stopped here unless a load is running. A running
            // load stops the spinner itself through MSG_UPDATE_LOAD_STATE false.
            if (!mIsLoading) {
                onLoad();
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Pull-up at the footer. It asks for a refresh-type page from mRefreshTime, and the result
        // is appended to the list.
        Log.debug("smslist", "chatter onLoadMore(refresh data): " + mIsDeleting + ", " + mIsLoading + ", " + mIsEditMode + ", " + mIsRefreshing);
        if (!mIsDeleting && !mIsLoading && !mIsEditMode && !mIsRefreshing && !mIsEditMode) {
            mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_REFRESH_DATA_FROM_SERVER, mRefreshTime));
        } else {
            Log.debug("smslist", "chatter onLoadMore stopLoadMore");
            // Same rule for the footer: stop its spinner now unless a refresh is running and will
            // stop it when done.
            if (!mIsRefreshing) {
                onRefreshComplete();
            }
        }
    }

    private void onRefreshComplete() {
        mChatListView.stopLoadMore();
    }

    private void onLoad() {
        mChatListView.stopRefresh();
    }

    @Override
    public void onClick(View view) {
        // The edit title view gets this listener in getActionBarEditModeView, so this one method
        // handles both normal action-bar buttons and the edit-mode title.
        switch (view.getId()) {
            case R.id.kb_sms_chatter_actionbar_btn_edit:
                gotoEditActionMode();
                break;
            case R.id.kb_sms_actionbar_edit_title:
                showSelectedOptionPopupMenu(view);
                break;
            case R.id.kb_sms_chatter_actionbar_btn_time:
                // The flag flips even with no rows, but the button and the list only update when
                // data exists. An empty list picks the new value up on its next bind, or when
                // disableActionBar re-enables the button.
                mIsDisplayTime = !mIsDisplayTime;
                if (mDataSource != null && mDataSource.size() > 0) {
                    mIVActionbarTime.setActivated(mIsDisplayTime);
                    mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_REFRESH_ADAPTER, false));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Shows a tooltip toast under the action bar, offset from the right edge. The edit button
        // uses half its width and the time button one and a half widths; a 96 px button gives 48
        // and 144. Returning true consumes the long click.
        int toastOffset;
        int screenOffsetYtop = getActionBar().getHeight();
        switch (v.getId()) {
            case R.id.kb_sms_chatter_actionbar_btn_edit:
                toastOffset = (int) (v.getWidth() * 0.5);
                Toast mToastSearch = Toast.makeText(this, R.string.kb_sms_actionbar_edit, Toast.LENGTH_SHORT);
                mToastSearch.setGravity(Gravity.RIGHT | Gravity.TOP, toastOffset, screenOffsetYtop);
                mToastSearch.show();
                break;
            case R.id.kb_sms_chatter_actionbar_btn_time:
                toastOffset = (int) (v.getWidth() * 1.5);
                Toast mToastTime = Toast.makeText(this, R.string.kb_sms_actionbar_time, Toast.LENGTH_SHORT);
                mToastTime.setGravity(Gravity.RIGHT | Gravity.TOP, toastOffset, screenOffsetYtop);
                mToastTime.show();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Handles the select-all and unselect-all popup shown from the edit-mode title.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.menu_kanboxlist_select_all:
                handled = true;
                selectedAllItemsEditMode(true);
                break;
            case R.id.menu_kanboxlist_unselect_all:
                handled = true;
                selectedAllItemsEditMode(false);
                break;
        }
        return handled;
    }

    private void selectedAllItemsEditMode(boolean isSelected) {
        if (mDataSource != null && mDataSource.size() != 0) {
            logD("chatter contacts selected all adapter size= " + mAdapter.getCount());
            // The set is cleared first, so selecting then toggles each row's id in. If two rows
            // share an sms id, the second toggle removes it again.
            mEditModeSelectedItems.clear();
            if (isSelected) {
                for (SmsChatterListResp.SmsChatterListRespItem item:mDataSource) {
                    addOrRemoveItemToSelectedList(item.getSms_id());
                }
            }
            mEventHandler.sendEmptyMessage(MSG_REFRESH_EDIT_MODE_ACTIONBAR_TITLE);
            // Dropping any queued redraw leaves one adapter refresh for the new checkbox states.
            mEventHandler.removeMessages(MSG_REFRESH_ADAPTER);
            mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_REFRESH_ADAPTER, false));
        }
    }

    private void gotoEditActionMode() {
        // Edit mode only starts when there are rows. The action mode callback is reused across
        // sessions.
        if (mDataSource != null && mDataSource.size() != 0) {
            if (mEditModeCallback == null) {
                mEditModeCallback = new EditModeCallback();
            }
            startActionMode(mEditModeCallback);
            mIsEditMode = true;
            // Redraw so bindViewData shows the checkboxes now that mIsEditMode is true.
            mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_REFRESH_ADAPTER, false));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (mIsEditMode) {
            CheckBox cb = (CheckBox) view.findViewById(R.id.kb_sms_chatter_item_selected_cb);
            // Reads the chatter type, then the holder stored under that type's key, both tagged by
            // getView. This gives the row's sms id without using the position.
            int chatter_type = (Integer) view.getTag(R.drawable.icon);
            ViewHolder holder = (ViewHolder) view.getTag(2130837549 + chatter_type);
            // The checkbox is set to the toggle's result, so the row matches the set without
            // waiting for a redraw.
            cb.setChecked(addOrRemoveItemToSelectedList(holder.data.getString("sms_id")));
            mEventHandler.sendEmptyMessage(MSG_REFRESH_EDIT_MODE_ACTIONBAR_TITLE);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        boolean handled = false;
        if (mIsEditMode) {
            logD("chatter onItemLongClick: " + mIsEditMode + ", " + mIsLoading + ", " + mIsDeleting);
        } else {
            // Outside edit mode, a long press opens operations dialog 16002 with the row's content
            // and sms id, and consumes the press. In edit mode it returns false.
            int chatter_type = (Integer) view.getTag(R.drawable.icon);
            ViewHolder holder = (ViewHolder) view.getTag(2130837549 + chatter_type);
            Bundle data = holder.data;
            NornevikSmsDialogFragment dialogFragment = NornevikSmsDialogFragment.newInstance(16002, getString(R.string.kb_sms_chatter_list_operate_dialog_title), data.getString("content"), data.getString("sms_id"), TAG);
            dialogFragment.setAdapter(mOperateAdapter);
            dialogFragment.setCallback(this);
            dialogFragment.show(getSupportFragmentManager(), "smsDialog");
            handled = true;
        }
        return handled;
    }

    @Override
    public void onContentItemClick(DialogInterface dialog, int which, String title, String content, String sms_id) {
        String m;
        switch (which) {
            case 0:
                logD("sms chatter delete item id: " + sms_id);
                // Delete goes through confirmation dialog 16003, titled with a count of "1"; the
                // actual delete happens in the dialog's onClick.
                String t = getString(R.string.kb_sms_chatter_list_dialog_operate_del_title, "1");
                m = getString(R.string.kb_sms_chatter_list_dialog_operate_del_msg_one);
                NornevikSmsDialogFragment dialogFragment = NornevikSmsDialogFragment.newInstance(16003, t, m, sms_id, TAG);
                dialogFragment.setCallback(this);
                dialogFragment.show(getSupportFragmentManager(), "smsDialog");
                break;
            case 1:
                logD("sms chatter copy item msg: " + content);
                // Copy puts the message text on the clipboard and toasts through the handler.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(content);
                mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST, getString(R.string.kb_sms_chatter_list_copy)));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int dialogId, int which, String sms_id) {
        switch (dialogId) {
            // Single-row delete replaces whatever selection exists with this one id, so only that
            // row is sent and later removed.
            case 16003:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    logD("sms chatter click dialog delete one item: " + sms_id);
                    mEditModeSelectedItems.clear();
                    mEditModeSelectedItems.add(sms_id);
                    // Removing before posting means two confirmations within 50 ms still start
                    // only one delete.
                    mEventHandler.removeMessages(MSG_DELETE_SELECTED_ITEMS);
                    mEventHandler.sendEmptyMessageDelayed(MSG_DELETE_SELECTED_ITEMS, 50);
                }
                break;
            // Dialog 16005 is the edit-mode confirmation, and it deletes the current selection as
            // it stands.
            case 16005:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mEventHandler.removeMessages(MSG_DELETE_SELECTED_ITEMS);
                    mEventHandler.sendEmptyMessageDelayed(MSG_DELETE_SELECTED_ITEMS, 50);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns whether the controller took a request. When offline it toasts and returns false, and
     * the caller then clears its busy flag so the spinner stops.
     */
    private boolean loadDataFromServer(boolean isRefresh, long sendTime) {
        boolean hasRequest = false;
        if (AppInitializer.getInstance().getNetworkStatus().isConnected()) {
            hasRequest = NornevikLoadBackupDataController.getInstance().getSmsChatterList(isRefresh, sendTime, mChatterNum, null);
        } else {
            mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST, getString(R.string.net_error)));
        }
        return hasRequest;
    }

    /**
     * Turns off both action-bar buttons while the empty view shows. Re-enabling also restores the
     * time button's activated state, which may have changed while it was disabled.
     */
    private void disableActionBar(boolean disable) {
        if (disable) {
            if (mIVActionbarEdit.isEnabled()) {
                mIVActionbarEdit.setEnabled(false);
            }
            if (mIVActionbarTime.isEnabled()) {
                mIVActionbarTime.setEnabled(false);
            }
        } else {
            if (!mIVActionbarEdit.isEnabled()) {
                mIVActionbarEdit.setEnabled(true);
            }
            if (!mIVActionbarTime.isEnabled()) {
                mIVActionbarTime.setEnabled(true);
                mIVActionbarTime.setActivated(mIsDisplayTime);
            }
        }
    }

    /**
     * Date shown in a row's date header, as year-month-day.
     */
    private String formatDate(long sendTime) {
        return Common.formatDates(sendTime, "yyyy-MM-dd");
    }

    /**
     * Time shown when the time toggle is on, as 24-hour hours and minutes.
     */
    private String formatTime(long sendTime) {
        return Common.formatDate(sendTime, "HH:mm");
    }

    /**
     * Local midnight in the default time zone. For example, 14:35:20.500 on some day becomes
     * 00:00:00.000 of that day. bindViewData compares these values to decide whether two rows fall
     * on the same day.
     */
    private long beginOfTheDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long begin = cal.getTimeInMillis();
        return begin;
    }

    /**
     * With a selection, it enables delete and shows the "N selected" title. With none, it disables
     * delete and shows the tips text instead. It needs the views built by
     * getActionBarEditModeView, which is why the handler only calls it in edit mode.
     */
    private void refreshEditActionBarTitle() {
        int totalCount = mEditModeSelectedItems.size();
        if (totalCount > 0) {
            mEditModeCallback.setDelMenuItemEnabled(true);
            mTVEMActionBarTitle.setText(getString(R.string.kb_sms_chatter_actionbar_edit_selected_title, totalCount));
            mTVEMActionBarTips.setVisibility(View.GONE);
            mTVEMActionBarTitle.setVisibility(View.VISIBLE);
        } else {
            mEditModeCallback.setDelMenuItemEnabled(false);
            mTVEMActionBarTitle.setText(null);
            mTVEMActionBarTitle.setVisibility(View.GONE);
            mTVEMActionBarTips.setVisibility(View.VISIBLE);
            mTVEMActionBarTips.setText(R.string.kb_sms_chatter_actionbar_edit_tips);
        }
    }

    /**
     * Toggles one sms id in the selection and returns its new state, true when it was just added.
     */
    private boolean addOrRemoveItemToSelectedList(String chatter_number) {
        boolean isSelectedItem;
        if (isSelected(chatter_number)) {
            mEditModeSelectedItems.remove(chatter_number);
            isSelectedItem = false;
        } else {
            mEditModeSelectedItems.add(chatter_number);
            isSelectedItem = true;
        }
        logD("chatter contacts addOrRemoveItemToSelectedList isAdd: " + isSelectedItem);
        return isSelectedItem;
    }

    private boolean isSelected(String chatter_number) {
        return mEditModeSelectedItems.contains(chatter_number);
    }

    private void showSelectedOptionPopupMenu(View view) {
        // Anchored to the edit-mode title. Its items come back through onMenuItemClick.
        PopupMenu selectedPopupMenu = new PopupMenu(this, view);
        selectedPopupMenu.setOnMenuItemClickListener(this);
        MenuInflater inflater = selectedPopupMenu.getMenuInflater();
        inflater.inflate(R.menu.kanboxlist_menu_selected_file, selectedPopupMenu.getMenu());
        selectedPopupMenu.show();
    }

    /**
     * Sends a copy of the selection as a list. An empty selection or a refused request returns
     * false, so the caller clears the deleting state. The set itself stays until MSG_ON_DELETE
     * uses it.
     */
    private boolean deleteSelectedItems() {
        boolean hasRequest = false;
        if (mEditModeSelectedItems.size() > 0) {
            ArrayList<String> reqList = new ArrayList<String>();
            reqList.addAll(mEditModeSelectedItems);
            hasRequest = NornevikLoadBackupDataController.getInstance().deleteSmsChatterList(mChatterNum, reqList, null);
        }
        return hasRequest;
    }

    /**
     * Created in onCreate, so it runs on the main thread's looper. Every change to mDataSource,
     * the cursors and the busy flags happens here. Messages sent from inside handleMessage are
     * queued rather than run inline, so a case finishes before the state messages it posts take
     * effect.
     */
    private class EventHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_EDIT_MODE_ACTIONBAR_TITLE:
                    // Guarded because the title views exist only once edit mode has built its bar.
                    if (mIsEditMode) {
                        refreshEditActionBarTitle();
                    }
                    break;
                case MSG_REFRESH_ADAPTER:
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                        // The first redraw scrolls to position getCount() for fix-to-bottom, or to
                        // the top. Later redraws scroll to the bottom only when obj is true.
                        // Posting to the list lets the selection run after it has taken in the new
                        // data.
                        if (mIsFirst) {
                            mIsFirst = false;
                            final int pos;
                            if (mFirstFixToBottom) {
                                pos = mAdapter.getCount();
                            } else {
                                pos = 0;
                            }
                            logD("first refresh adapter fix to position: " + pos);
                            mChatListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mChatListView.setSelection(pos);
                                }
                            });
                        } else {
                            final boolean fixToBottom = (Boolean) msg.obj;
                            logD("refresh adapter fix to bottom: " + fixToBottom);
                            if (fixToBottom) {
                                mChatListView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mChatListView.setSelection(mAdapter.getCount());
                                    }
                                });
                            }
                        }
                    }
                    // With rows present, this posts MSG_SHOW_EMPTY with arg1 0. That hides the
                    // empty view and enables the action-bar buttons.
                    if (mDataSource.size() > 0) {
                        sendMessage(Message.obtain(mEventHandler, MSG_SHOW_EMPTY));
                    }
                    break;
                case MSG_SHOW_TOAST:
                    String m = (String) msg.obj;
                    showToast(m);
                    break;
                case MSG_ON_DELETE:
                    boolean del = (Boolean) msg.obj;
                    Log.debug("smslist", "chatter on delete success: " +del);
                    // On success it removes every row whose sms id is selected, clears the
                    // selection, and ends edit mode if it is active.
                    if (del) {
                        Iterator<SmsChatterListResp.SmsChatterListRespItem> iterator = mDataSource.iterator();
                        while (iterator.hasNext()) {
                            SmsChatterListResp.SmsChatterListRespItem item = iterator.next();
                            if (mEditModeSelectedItems.contains(item.getSms_id())) {
                                iterator.remove();
                            }
                        }
                        mEditModeSelectedItems.clear();
                        if (mActionMode != null) {
                            mActionMode.finish();
                        }
                        sendEmptyMessage(MSG_REFRESH_EDIT_MODE_ACTIONBAR_TITLE);

                        // Deleting the last row closes the screen.
                        if (mDataSource.size() == 0) {
                            mRefreshTime = 0;
                            mLoadTime = 0;
                            finish();
                        } else {
                            // Cursors move to the remaining rows, but a refresh cursor of 0 stays
                            // 0. For example, rows at 100, 200, 300 with mRefreshTime 300 and row
                            // 300 deleted give mRefreshTime 200 and mLoadTime 100.
                            mRefreshTime = mRefreshTime == 0 ? 0 : mDataSource.get(mDataSource.size() - 1).getSend_time();
                            mLoadTime = mDataSource.get(0).getSend_time();
                        }
                        // arg1 set to the success marker picks the success toast. The failure path
                        // leaves arg1 at 0, which picks the failed toast.
                        sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, MSG_ARG1_DELETE_SUCCESS, -1, false));
                        removeMessages(MSG_REFRESH_ADAPTER);
                        mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_REFRESH_ADAPTER, false));
                    } else {
                        sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, false));
                    }
                    break;
                case MSG_LOAD_DATA_FROM_SERVER:
                    logD("chatter handle message MSG_LOAD_DATA_FROM_SERVER hasNext : " + mLoadHasNext);
                    // Loads only while the server reported more older pages, or while no refresh
                    // page is held. The flag is marked busy first and cleared again if no request
                    // was made. Otherwise it is only cleared, which stops the header spinner.
                    if (mLoadHasNext || mRefreshTime == 0) {
                        sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_LOAD_STATE, true));
                        long loadTime = (Long) msg.obj;
                        logD("chatter load time: " + loadTime);
                        boolean reqLoad = loadDataFromServer(false, loadTime);
                        if (!reqLoad) {
                            sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_LOAD_STATE, false));
                        }
                    } else {
                        sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_LOAD_STATE, false));
                    }
                    break;
                case MSG_REFRESH_DATA_FROM_SERVER:
                    // A refresh request is always attempted, with the same busy and clear pattern
                    // on the refreshing flag.
                    sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_REFRESH_STATE, true));
                    long sendTime = (Long) msg.obj;
                    boolean reqRef = loadDataFromServer(true, sendTime);
                    if (!reqRef) {
                        sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_REFRESH_STATE, false));
                    }
                    break;
                case MSG_DELETE_SELECTED_ITEMS:
                    // The progress dialog is dismissed when MSG_UPDATE_DELETE_STATE false arrives,
                    // whether from a refused request, a failure callback or a result.
                    showProgressDialog();
                    sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, true));
                    boolean deleteReq = deleteSelectedItems();
                    if (!deleteReq) {
                        sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, false));
                    }
                    break;
                case MSG_ON_REFRESH:
                    ArrayList<SmsChatterListResp.SmsChatterListRespItem> rfResult = (ArrayList<SmsChatterListResp.SmsChatterListRespItem>) msg.obj;
                    // The next-page marker is present only when RequestDataCallback saw hasNext;
                    // -1 means no more refresh pages.
                    boolean hasRfNext = msg.arg1 == MSG_ARG1_REFRESH_HAS_NEXT;
                    boolean fixToBottom = false;
                    if (rfResult != null && rfResult.size()>0) {
                        // A refresh cursor of 0 means no refresh page has been taken. The result
                        // replaces the whole list, the view jumps to the bottom, the cursor moves
                        // to the last new row, and mLoadTime moves to the first new row so a later
                        // pull-down continues before it.
                        if (mRefreshTime == 0) {
                            fixToBottom = true;
                            mDataSource.clear();
                            mDataSource.addAll(rfResult);
                            mRefreshTime = rfResult.get(rfResult.size()-1).getSend_time();
                            if (mDataSource.size()>0) {
                                mLoadTime = rfResult.get(0).getSend_time();
                            } else {
                                mLoadTime = 0;
                            }
                        } else {
                            // A later refresh page is appended below the existing rows, and the
                            // cursor moves to its last row. The view does not jump.
                            mDataSource.addAll(rfResult);
                            mRefreshTime = rfResult.get(rfResult.size()-1).getSend_time();
                        }
                        removeMessages(MSG_REFRESH_ADAPTER);
                        mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_REFRESH_ADAPTER, fixToBottom));
                        // Empties the list the controller handed over, after its rows have been
                        // copied into mDataSource.
                        rfResult.clear();
                    } else {
                        // An empty result shows the empty view only when nothing is displayed yet.
                        if (mDataSource == null || mDataSource.size() == 0) {
                            sendMessage(Message.obtain(mEventHandler, MSG_SHOW_EMPTY, MSG_ARG1_EMPTY, -1));
                        }
                    }
                    // With no more refresh pages, the cursor resets to 0 and loading is allowed
                    // again. The next refresh result then replaces the list and jumps to the
                    // bottom, and the next pull-down loads even if the last load said there was
                    // nothing more.
                    if (!hasRfNext) {
                        mRefreshTime = 0;
                        mLoadHasNext = true;
                    }
                    mRefreshHasNext = hasRfNext;
                    // Always clears the refreshing flag, which stops the footer spinner.
                    sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_REFRESH_STATE, false));
                    break;
                case MSG_ON_LOAD:
                    ArrayList<SmsChatterListResp.SmsChatterListRespItem> ldResult = (ArrayList<SmsChatterListResp.SmsChatterListRespItem>) msg.obj;
                    // Set before the result is checked, so an empty last page still stops further
                    // loads until a refresh resets it.
                    mLoadHasNext = msg.arg1 == MSG_ARG1_LOAD_HAS_NEXT;
                    if (ldResult != null && ldResult.size()>0) {
                        // Older rows go in front. For example, existing [C, D] and result [A, B]
                        // give [A, B, C, D], and mLoadTime becomes A's send time. The redraw does
                        // not jump to the bottom.
                        ArrayList<SmsChatterListResp.SmsChatterListRespItem> temp = new ArrayList<SmsChatterListResp.SmsChatterListRespItem>();
                        temp.addAll(ldResult);
                        temp.addAll(mDataSource);
                        mDataSource.clear();
                        mDataSource.addAll(temp);
                        logD("chatter MSG_ON_LOAD mDataSource size1: " + mDataSource.size());
                        temp.clear();
                        mLoadTime = mDataSource.get(0).getSend_time();
                        logD("chatter MSG_ON_LOAD mDataSource size2: " + mDataSource.size());
                        removeMessages(MSG_REFRESH_ADAPTER);
                        mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_REFRESH_ADAPTER, false));
                    } else {
                        if (mDataSource == null || mDataSource.size() == 0) {
                            sendMessage(Message.obtain(mEventHandler, MSG_SHOW_EMPTY, MSG_ARG1_EMPTY, -1));
                        }
                    }
                    sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_LOAD_STATE, false));
                    break;
                case MSG_UPDATE_LOAD_STATE:
                    logD("chatter update load state " + msg.obj);
                    // Clearing the flag stops the header spinner.
                    mIsLoading = (Boolean) msg.obj;
                    if (!mIsLoading) {
                        onLoad();
                    }
                    break;
                case MSG_UPDATE_DELETE_STATE:
                    // Setting the flag to true only records it. Clearing it dismisses the progress
                    // dialog and toasts success or failure according to arg1.
                    mIsDeleting = (Boolean) msg.obj;
                    if (!mIsDeleting) {
                        dismissProgressDialog();
                        if (MSG_ARG1_DELETE_SUCCESS == msg.arg1) {
                            sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST, getString(R.string.kb_sms_delete_success)));
                        } else {
                            sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST, getString(R.string.kb_sms_delete_failed)));
                        }
                    }
                    break;
                case MSG_SHOW_EMPTY:
                    // Only the MSG_ARG1_EMPTY marker shows the empty view and disables the
                    // action-bar buttons; any other arg1 hides it and enables them.
                    boolean isEmpty = msg.arg1 == MSG_ARG1_EMPTY;
                    mTVEmptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                    disableActionBar(isEmpty);
                    break;
                case MSG_UPDATE_REFRESH_STATE:
                    // Clearing the flag stops the footer spinner.
                    mIsRefreshing = (Boolean) msg.obj;
                    logD("chatter update refresh state mIsRefreshing " + mIsRefreshing);
                    if (!mIsRefreshing) {
                        onRefreshComplete();
                    }
                    break;
            }
        }
    }

    /**
     * Bridges controller callbacks into handler messages, so the list and flag changes run in
     * EventHandler. Only results with progress 1 are forwarded; other progress values without an
     * error are ignored.
     */
    private class RequestDataCallback extends NornevikLoadBackupDataListener {

        @Override
        public void getSmsChatterListCallback(MessagingException e, int progress, boolean isRefresh, boolean hasNext, ArrayList<SmsChatterListResp.SmsChatterListRespItem> result) {
            if (e == null) {
                if (progress == 1) {
                    final int msg = isRefresh ? MSG_ON_REFRESH : MSG_ON_LOAD;
                    final int arg1 = isRefresh ? MSG_ARG1_REFRESH_HAS_NEXT : MSG_ARG1_LOAD_HAS_NEXT;
                    logD("chatter get list callback msg : " + msg + ", arg1: " + arg1 + ", next: " + hasNext);
                    // For example, a load with hasNext true becomes MSG_ON_LOAD with arg1 1000. A
                    // refresh with hasNext false becomes MSG_ON_REFRESH with arg1 -1. In both
                    // cases the result list travels in obj.
                    mEventHandler.sendMessage(Message.obtain(mEventHandler, msg, hasNext ? arg1 : -1, -1, result));
                }
            } else {
                // On error it clears the matching busy flag, which stops that spinner, and toasts
                // a load failure.
                mEventHandler.sendMessage(Message.obtain(mEventHandler, isRefresh ? MSG_UPDATE_REFRESH_STATE : MSG_UPDATE_LOAD_STATE, false));
                mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST, getString(R.string.kb_sms_load_failed)));
            }
        }

        @Override
        public void deleteSmsChatterListCallback(MessagingException e, int progress, boolean result) {
            if (e == null) {
                if (progress == 1) {
                    logD("chatter deleteSmsChatterListCallback1 : " + result);
                    // Forwards the server's Boolean outcome. MSG_ON_DELETE removes rows only when
                    // it is true.
                    mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_ON_DELETE, result));
                }
            } else {
                logD("chatter deleteSmsChatterListCallback3 : " + result + " , " + progress);
                // On error it only clears the deleting flag. arg1 stays 0, so the failed toast is
                // shown.
                mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, false));
            }
        }
    }

    /**
     * Drives edit mode. Creating the mode turns off both pulls so no page lands while rows are
     * being selected. Destroying it turns them back on, clears the selection and redraws without
     * checkboxes.
     */
    private class EditModeCallback implements ActionMode.Callback {

        private MenuItem mDelMenuItem;

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater menuInflater = actionMode.getMenuInflater();
            menuInflater.inflate(R.menu.kanboxlist_menu_sms_edit, menu);
            // Delete starts disabled until refreshEditActionBarTitle sees a selection.
            // setDelMenuItemEnabled relies on this field being set here first.
            mDelMenuItem = menu.findItem(R.id.menu_kanboxlist_sms_edit_delete);
            mDelMenuItem.setEnabled(false);
            actionMode.setCustomView(getActionBarEditModeView());
            mActionMode = actionMode;
            mChatListView.setPullLoadEnable(false);
            mChatListView.setPullRefreshEnable(false);
            return true;
        }

        /**
         * The edit bar view and its two text views are inflated once and reused by later action
         * modes.
         */
        private View getActionBarEditModeView() {
            if (mEditModeActionBar == null) {
                LayoutInflater inflater = LayoutInflater.from(SmsChatterActivity.this);
                mEditModeActionBar = inflater.inflate(R.layout.kb_sms_actionbar_custom_edit, null);
            }
            if (mTVEMActionBarTips == null) {
                mTVEMActionBarTips = (TextView) mEditModeActionBar.findViewById(R.id.kb_sms_actionbar_edit_tips);
                mTVEMActionBarTips.setText(R.string.kb_sms_chatter_actionbar_edit_tips);
            }
            if (mTVEMActionBarTitle == null) {
                mTVEMActionBarTitle = (TextView) mEditModeActionBar.findViewById(R.id.kb_sms_actionbar_edit_title);
                mTVEMActionBarTitle.setOnClickListener(SmsChatterActivity.this);
            }
            refreshEditActionBarTitle();
            return mEditModeActionBar;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean handled = false;
            switch (menuItem.getItemId()) {
                case R.id.menu_kanboxlist_sms_edit_delete:
                    // Opens confirmation dialog 16005, titled with the number of selected ids. The
                    // delete itself starts from the dialog's onClick.
                    NornevikSmsDialogFragment dialogFragment = NornevikSmsDialogFragment.newInstance(16005, String.valueOf(mEditModeSelectedItems.size()), "", "", TAG);
                    dialogFragment.setCallback(SmsChatterActivity.this);
                    dialogFragment.show(getSupportFragmentManager(), "smsDialog");
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            Animation sAnimation_in = AnimationUtils.loadAnimation(SmsChatterActivity.this, android.R.anim.fade_in);
            sAnimation_in.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // The redraw is queued, so it runs after the selection is cleared and binds every
            // checkbox unchecked and hidden.
            mIsEditMode = false;
            mChatListView.setPullLoadEnable(true);
            mChatListView.setPullRefreshEnable(true);
            mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_REFRESH_ADAPTER, false));
            mEditModeSelectedItems.clear();
        }

        public void setDelMenuItemEnabled(boolean enable) {
            mDelMenuItem.setEnabled(enable);
        }
    }

    /**
     * The data bundle carries the row's sms_id and content for the click and long-click handlers.
     */
    private class ViewHolder {
        TextView tvDate;
        TextView tvTime;
        TextView tvContent;
        CheckBox cbSelected;
        View llDate;
        Bundle data;
    }

    /**
     * Adapter positions are the same as mDataSource indices. getItem returns null for any index
     * outside the list.
     */
    private class ChatContentAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ChatContentAdapter() {
            mInflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return mDataSource == null ? 0 : mDataSource.size();
        }

        @Override
        public SmsChatterListResp.SmsChatterListRespItem getItem(int i) {
            if (mDataSource != null && mDataSource.size() != 0 && i >= 0 && i < mDataSource.size()) {
                return mDataSource.get(i);
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Returns the previous row's send time, or 0 for row 0. The first row therefore shows its
         * date header unless it falls on the same local day as time 0.
         */
        public long getPreTime(int position) {
            SmsChatterListResp.SmsChatterListRespItem item = getItem(position - 1);
            return item == null ? 0 : item.getSend_time();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View v;
            SmsChatterListResp.SmsChatterListRespItem chatItem = getItem(position);
            // A null row yields a null view.
            if (chatItem == null) {
                v = null;
            } else {
                ViewHolder holder;
                int chatter_type = chatItem.getChatter_type();
                // each chatter type keeps its holder under its own tag key
                if (convertView != null && convertView.getTag(2130837549 + chatter_type) != null) {
                    holder = (ViewHolder) convertView.getTag(2130837549 + chatter_type);
                } else {
                    int layout_id;
                    if (chatter_type == CHATTER_TYPE_SEND) {
                        layout_id = R.layout.kb_sms_chatter_item_right;
                    } else {
                        layout_id = R.layout.kb_sms_chatter_item_left;
                    }
                    convertView = mInflater.inflate(layout_id, viewGroup, false);
                    holder = buildHolder(convertView);
                }
                bindViewData(holder, getPreTime(position), chatItem.getSend_time(), chatItem.getContent(), chatItem.getSms_id());
                // A fresh bundle is built on each bind, so a recycled row never keeps another
                // row's id.
                Bundle data = new Bundle();
                data.putString("sms_id", chatItem.getSms_id());
                data.putString("content", chatItem.getContent());
                holder.data = data;
                // Both tags are rewritten on each bind, so onItemClick and onItemLongClick read
                // the current row's type and holder.
                convertView.setTag(R.drawable.icon, chatter_type);
                convertView.setTag(2130837549 + chatter_type, holder);
                v = convertView;
            }
            return v;
        }
    }

    /**
     * The checkbox is reset, then shown and checked from the selection only in edit mode. The time
     * is shown only when the toggle is on.
     */
    private void bindViewData(ViewHolder holder, long pre_time, long send_time, String content, String sms_id) {
        holder.tvDate.setText(formatDate(send_time));
        holder.tvTime.setText(formatTime(send_time));
        holder.tvContent.setText(content);
        holder.cbSelected.setChecked(false);
        holder.cbSelected.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
        if (mIsEditMode) {
            holder.cbSelected.setChecked(isSelected(sms_id));
        }
        if (mIsDisplayTime) {
            holder.tvTime.setVisibility(View.VISIBLE);
        } else {
            holder.tvTime.setVisibility(View.GONE);
        }
        // The date header shows when this row's local day differs from the previous row's. For
        // example, 23:50 followed by 00:10 the next day shows a header on the second row, while
        // two rows on the same day hide it.
        long today = beginOfTheDay(send_time);
        long preDate = beginOfTheDay(pre_time);
        if (today != preDate) {
            holder.llDate.setVisibility(View.VISIBLE);
        } else {
            holder.llDate.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the five views both item layouts are expected to contain.
     */
    private ViewHolder buildHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.tvDate = (TextView) convertView.findViewById(R.id.kb_sms_chatter_item_date);
        holder.tvTime = (TextView) convertView.findViewById(R.id.kb_sms_chatter_item_time);
        holder.tvContent = (TextView) convertView.findViewById(R.id.kb_sms_chatter_item_content);
        holder.cbSelected = (CheckBox) convertView.findViewById(R.id.kb_sms_chatter_item_selected_cb);
        holder.llDate = convertView.findViewById(R.id.kb_sms_chatter_item_date_ll);
        return holder;
    }

    /**
     * Adds a chatter prefix under the shared smslist log tag.
     */
    private void logD(String msg) {
        Log.debug("smslist", "## chatter ## " + msg);
    }
}
