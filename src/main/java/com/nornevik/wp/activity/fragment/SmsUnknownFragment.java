/*
 * Shows a paged list of SMS sessions fetched through NornevikLoadBackupDataController, with
 * load-more, refresh, single-row delete from a long-press dialog, and an edit mode for selecting
 * and deleting many rows. Every change to the list and to the loading, deleting and refreshing
 * flags goes through EventHandler messages on the thread that ran onCreate, which for a fragment
 * is the main thread. LoadDataCallback turns controller results into those messages. The handler
 * then changes mDataSource, moves the paging cursor and tells SmsListAdapter to redraw. Selection
 * is a set of chatter numbers, and a parent fragment is told of selection, delete, refresh and
 * empty-state changes through SmsUnknownFragmentCallback.
 */
package com.nornevik.wp.activity.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.SmsChatterActivity;
import com.nornevik.wp.activity.fragment.dialog.NornevikSmsDialogFragment;
import com.nornevik.wp.backup.NornevikLoadBackupDataController;
import com.nornevik.wp.backup.NornevikLoadBackupDataListener;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.view.sms.SmsListView;
import com.samsung.multidevicecloud.R;
import com.samsung.multidevicecloud.contactssync.http.module.req.SmsItem;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsListResp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class SmsUnknownFragment extends FragmentBase 
    implements SmsListView.SmsListViewListener, AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener, NornevikSmsDialogFragment.Callback {
    public static final String TAG = "SmsUnknownFragment";
    
    /**
     * Message codes handled by EventHandler. Each state change is posted as one of these, so the
     * changes run one after another in queue order.
     */
    private static final int MSG_REFRESH_ADAPTER = 0;
    private static final int MSG_ON_LOAD = 1;
    private static final int MSG_ON_DELETE = 2;
    private static final int MSG_SHOW_TOAST = 3;
    private static final int MSG_ON_REFRESH = 4;
    private static final int MSG_UPDATE_LOAD_STATE = 5;
    private static final int MSG_UPDATE_DELETE_STATE = 6;
    private static final int MSG_LOAD_DATA_FROM_SERVER = 7;
    private static final int MSG_DELETE = 8;
    private static final int MSG_UPDATE_REFRESH_STATE = 9;
    private static final int MSG_SHOW_EMPTY = 10;
    
    /**
     * Registered with the controller in onCreate and removed in onDestroy, so list results are
     * only delivered while the fragment exists.
     */
    private LoadDataCallback mLoadDataCallback;
    private EventHandler mEventHandler;
    /**
     * Busy flags are set and cleared only through MSG_UPDATE_LOAD_STATE, MSG_UPDATE_DELETE_STATE
     * and MSG_UPDATE_REFRESH_STATE. onLoadMore uses them to refuse overlapping requests.
     */
    private boolean mIsLoading = false;
    private boolean mIsDeleting = false;
    private boolean mIsRefreshing = false;
    
    /**
     * Holds chatter numbers rather than positions, so one number selects every row that shares it,
     * and duplicates collapse into one entry.
     */
    private HashSet<String> mEditModeSelectedItems = new HashSet<String>();
    /**
     * Holds SmsListResp.SmsListRespItem objects added from server responses.
     * SmsListAdapter.getItem casts them back to that type.
     */
    private ArrayList<SmsItem> mDataSource = new ArrayList<SmsItem>();
    private boolean mIsEditMode = false;
    /**
     * Paging cursor: the send time of the last item received, passed to getSmsList so the next
     * page starts after it. It is 0 before the first page.
     */
    private long mTimestamp = 0;
    /**
     * Set from the "next" flag of each load-more response and reset to true by a refresh. While it
     * is false, a load-more request only shows the no-more toast.
     */
    private boolean mHasNext = true;
    
    private SmsUnknownFragmentCallback mSmsUnknownFragmentCallback;
    
    private View mEmptyView;
    private SmsListView mSmsListView;
    private SmsListAdapter mAdapter;
    private ArrayAdapter<String> mOperateDialogAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logD("onCreate");
        // initData must run before addListener, because it creates mLoadDataCallback; registering
        // first would pass null.
        initData();
        NornevikLoadBackupDataController.getInstance().addListener(mLoadDataCallback);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logD("onActivityCreated");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        logD("onCreateView");
        View root = inflater.inflate(R.layout.kb_sms_session_list_unknown, container, false);
        return root;
    }
    
    /**
     * Runs on every onResume, so views are looked up again and the list is registered with the
     * parent's pull-to-refresh each time; onPause undoes that registration. mEmptyView is assigned
     * before showEmptyView needs it. On the first resume mSmsListView is still null at that point,
     * so that call's setPullLoadEnable does nothing until the explicit call below.
     */
    private void initViews(View rootView) {
        mEmptyView = rootView.findViewById(R.id.kb_sms_unknown_empty);
        if (mDataSource == null || mDataSource.size() == 0) {
            showEmptyView(true);
        } else {
            showEmptyView(false);
        }
        mSmsListView = (SmsListView) rootView.findViewById(R.id.kb_sms_unknown_listView);
        LinearLayout footer = (LinearLayout) rootView.findViewById(R.id.kb_sms_list_footer);
        mSmsListView.setFooterView(footer);
        setPullLoadEnable(true);
        mSmsListView.setSmsListViewListener(this);
        mSmsListView.setOnItemClickListener(this);
        mSmsListView.setOnItemLongClickListener(this);
        mSmsListView.setAdapter(mAdapter);
       
        if (getParentFragment() != null && getParentFragment() instanceof SmsListFragment) {
            ((SmsListFragment) getParentFragment()).registerPullToRefreshAttacher(mSmsListView);
        }
    }
    
    /**
     * Called from onCreate, so getActivity() and getResources() must already be available. The
     * adapter's constructor also takes its inflater from the activity.
     */
    private void initData() {
        mDataSource.clear();
        mLoadDataCallback = new LoadDataCallback();
        mEventHandler = new EventHandler();
        mAdapter = new SmsListAdapter();
        mOperateDialogAdapter = new ArrayAdapter<String>(getActivity(),
            R.layout.kb_sms_list_dialog_operate,
            getResources().getStringArray(R.array.kb_sms_list_dialog_operate_list));

    }
    
    @Override
    public void onResume() {
        super.onResume();
        initViews(getView());
        logD("onResume");
    }

    @Override
    public void onPause() {
        // Mirrors the registration in initViews so the parent does not keep a list view of a
        // paused child.
        if (getParentFragment() != null && getParentFragment() instanceof SmsListFragment) {
            ((SmsListFragment) getParentFragment()).unregisterPullToRefreshAttacher(mSmsListView);
        }
        super.onPause();
        logD("onPause");
    }

    @Override
    public void onDestroy() {
        // Removing the listener first stops later controller callbacks from posting into a
        // fragment that is being destroyed.
        NornevikLoadBackupDataController.getInstance().removeListener(mLoadDataCallback);
        mSmsUnknownFragmentCallback = null;
        mDataSource.clear();
        logD("onDestroy");
        super.onDestroy();
    }
 
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logD("onSaveInstanceState");
    }
    
    /**
     * While deleting, loading, refreshing or in edit mode, no request is made. The footer spinner
     * is stopped unless a load is already running, because that load will stop it itself.
     * Otherwise any pending load message is replaced with one due 50 ms later, so repeated calls
     * within that window make one request.
     */
    @Override
    public void onLoadMore() {
        logD("onLoadMore: " + mIsDeleting + ", " + mIsLoading + ", " + mIsEditMode + ", " + mIsRefreshing);
        if (mIsDeleting || mIsLoading || mIsEditMode || mIsRefreshing) {
            if (!mIsLoading) {
                onLoad();
            }
            return;
        }
        mEventHandler.removeMessages(MSG_LOAD_DATA_FROM_SERVER);
        mEventHandler.sendEmptyMessageDelayed(MSG_LOAD_DATA_FROM_SERVER, 50);
    }

    /**
     * Returns true only when the controller accepted a request; the handler then clears the
     * loading flag itself if this returns false. When offline, it posts the empty state (empty
     * only if nothing is loaded yet) and a network-error toast instead.
     */
    private boolean loadMoreDataFromServer() {
        boolean requested = false;
        if (AppInitializer.getInstance().getNetworkStatus().isConnected()) {
            logD("loadMoreDataFromServer time: " + mTimestamp);
            requested = NornevikLoadBackupDataController.getInstance()
                .getSmsList(mTimestamp, 0, null);
        } else {
            mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_EMPTY, 
                mDataSource.size() == 0));
            mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST, 
                getString(R.string.net_error)));
        }
        return requested;
    }
    
    private void onLoad() {
        mSmsListView.stopLoadMore();
    }

    private void onRefreshComplete() {
        if (mSmsUnknownFragmentCallback != null) {
            mSmsUnknownFragmentCallback.onSmsUnknownRefresh();
        }
    }
    
    /**
     * In edit mode the parent handles the outcome, so only the callback runs. Otherwise the
     * progress dialog shown by MSG_DELETE is closed and a success or failure toast is queued.
     */
    private void onDelete(boolean success) {
        if (mIsEditMode) {
            if (mSmsUnknownFragmentCallback != null) {
                mSmsUnknownFragmentCallback.onSmsUnknownDeleted(success);
            }
        } else {
            if (success) {
                dismissProgressDialog();
                mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST,
                    Nornevik.getInstance().getString(R.string.kb_sms_delete_success)));
            } else {
                dismissProgressDialog();
                mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST,
                    Nornevik.getInstance().getString(R.string.kb_sms_delete_failed)));
            }
        }
    }
    
    /**
     * Runs on whatever thread the controller calls back on, so it only posts messages and never
     * touches the list or views directly.
     */
    private class LoadDataCallback extends NornevikLoadBackupDataListener {
        @Override
        public void getSmsListUnknownCallback(MessagingException ex, int progress, int type,
            boolean isRefresh, boolean next, ArrayList<SmsListResp.SmsListRespItem> smsList) {
            // Only responses with progress 1 and type 0 are applied. arg1 carries the has-next
            // flag as 1 or 0, and the list is passed as obj. For example, a refresh with
            // next=false posts MSG_ON_REFRESH with arg1 0, then a refresh-state false.
            if (ex == null) {
                if (progress == 1) {
                    int msg = isRefresh ? MSG_ON_REFRESH : MSG_ON_LOAD;
                    if (type == 0) {
                        mEventHandler.sendMessage(Message.obtain(mEventHandler, msg, next ? 1 : 0, -1, smsList));
                        mEventHandler.sendMessage(Message.obtain(mEventHandler, 
                            isRefresh ? MSG_UPDATE_REFRESH_STATE : MSG_UPDATE_LOAD_STATE, false));
                    }
                }
            } else {
                // On an error the matching busy flag is still cleared, so the fragment does not
                // stay stuck in loading or refreshing, and a load-failed toast follows.
                mEventHandler.sendMessage(Message.obtain(mEventHandler, 
                    isRefresh ? MSG_UPDATE_REFRESH_STATE : MSG_UPDATE_LOAD_STATE, false));
                mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST, 
                    getString(R.string.kb_sms_load_failed)));
            }
        }
        
        @Override
        public void deleteSmsListCallback(MessagingException ex, int type, int progress,
            boolean result) {
            // Types 0 and 2 forward the boolean result to MSG_ON_DELETE. On an exception only type
            // 0 clears the deleting flag directly.
            if (ex == null) {
                if (progress == 1) {
                    logD("deleteSmsListCallback type = " + type);
                    if (type == 0 || type == 2) {
                        mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_ON_DELETE, result));
                    }
                }
            } else {
                if (type == 0) {
                    mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, false));
                }
            }
        }
    }
    
    /**
     * Reads mDataSource from the enclosing fragment. Redraws are requested through
     * MSG_REFRESH_ADAPTER rather than being called here.
     */
    private class SmsListAdapter extends BaseAdapter {
        
        private LayoutInflater mInflater;

        public SmsListAdapter() {
            mInflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getCount() {
            return mDataSource.size();
        }

        @Override
        public SmsListResp.SmsListRespItem getItem(int position) {
            // Returns null for an empty list or an out-of-range position instead of throwing, and
            // getView treats null as nothing to bind.
            if (mDataSource == null || mDataSource.size() == 0 || position >= mDataSource.size()) {
                return null;
            }
            return (SmsListResp.SmsListRespItem) mDataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. Every bound field, including the checkbox state, is
            // therefore reset below, so no value is left over from an earlier row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.kb_sms_session_list_item,
                    parent, false);
            }
            TextView tvDisplay = (TextView) convertView.findViewById(R.id.kb_sms_session_list_item_name);
            TextView tvTime = (TextView) convertView.findViewById(R.id.kb_sms_session_list_item_time);
            TextView tvContent = (TextView) convertView.findViewById(R.id.kb_sms_session_list_item_content);
            CheckBox cbSelected = (CheckBox) convertView.findViewById(R.id.kb_sms_session_list_item_selected_cb);
            SmsListResp.SmsListRespItem session = getItem(position);
            if (session == null) {
                return convertView;
            }
            tvDisplay.setText(session.getChatter_number());
            tvTime.setText(formatTime(session.getSend_time()));
            tvContent.setText(session.getContent());
            // Unchecked first, then set from the selection set only in edit mode. This keeps a
            // recycled row from showing an old check.
            cbSelected.setChecked(false);
            cbSelected.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
            if (mIsEditMode) {
                cbSelected.setChecked(isSelected(session.getChatter_number()));
            }
            
            // The tag bundle is what the click and long-click handlers read. Both "number" and
            // "display" hold the chatter number, and "send_time" is the row's send time.
            Bundle bundle = new Bundle();
            bundle.putString("number", session.getChatter_number());
            bundle.putString("display", session.getChatter_number());
            bundle.putLong("send_time", session.getSend_time());
            convertView.setTag(bundle);
            return convertView;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without a tag bundle, such as one returned unbound because its item was null,
        // ignore clicks.
        Bundle bundle = (Bundle) view.getTag();
        if (bundle != null) {
            if (mIsEditMode) {
                CheckBox cb = (CheckBox) view.findViewById(R.id.kb_sms_session_list_item_selected_cb);
                String chatter_number = bundle.getString("number");
                // Toggles the row's number in the selection and shows the new state on the
                // checkbox directly, with no full adapter redraw. The parent is then told so it
                // can update its selection count.
                if (cb != null && !TextUtils.isEmpty(chatter_number)) {
                    cb.setChecked(addOrRemoveItemToSelectedList(bundle.getString("number")));
                    logD("onItemClick selected count: " + mEditModeSelectedItems.size());
                    if (mSmsUnknownFragmentCallback != null) {
                        mSmsUnknownFragmentCallback.onSmsUnknownItemSelectedInEditMode();
                    }
                }
            } else {
                // Outside edit mode a UI action is recorded first, and then the chat screen for
                // this number is opened with the row's send time.
                Statistices.getInstance().nornevikUIActions("E2052", "P200", "V2040");
                SmsChatterActivity.actionSmsChatter(bundle.getString("number"),
                    bundle.getString("display"), 
                    bundle.getLong("send_time", 0), true);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = (Bundle) view.getTag();
        if (bundle == null) {
            return false;
        }
        // Opens the operations dialog (id 16000) with the row's number as its data. A choice there
        // arrives in onContentItemClick.
        NornevikSmsDialogFragment dialogFragment = NornevikSmsDialogFragment.newInstance(16000,
            bundle.getString("display"),
            bundle.getString("display"), bundle.getString("number"),
            TAG);
        dialogFragment.setAdapter(mOperateDialogAdapter);
        dialogFragment.setCallback(this);
        dialogFragment.show(getFragmentManager(), "smsDialog");
        return true;
    }

    /**
     * Every choice from the operations dialog opens a second dialog with id 16001 that carries the
     * same title, message and data forward. onClick acts on it.
     */
    @Override
    public void onContentItemClick(DialogInterface dialog, int which,
        String title, String message, String data) {
        logD("onContentItemClick which : " + which + ", msg: " + message);
        NornevikSmsDialogFragment dialogFragment = NornevikSmsDialogFragment.newInstance(16001, 
            title, message, data, TAG);
        dialogFragment.setCallback(this);
        dialogFragment.show(getFragmentManager(), "smsDialog");
    }

    @Override
    public void onClick(DialogInterface dialog, int id, int which, String data) {
        // Only a positive answer to dialog 16001 deletes. The selection is replaced by the single
        // returned number, which drops any earlier edit-mode selection, and then MSG_DELETE is
        // posted so the shared delete path runs.
        switch (id) {
            case 16001:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    logD("click dialog delete one item : " + data);
                    if (!TextUtils.isEmpty(data)) {
                        mEditModeSelectedItems.clear();
                        mEditModeSelectedItems.add(data);
                        mEventHandler.sendEmptyMessage(MSG_DELETE);
                    }
                }
                break;

            default:
                break;
        }
    }
    
    private class EventHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A false value means a refresh finished: the parent is notified and the empty
                // state is re-checked against the current list size.
                case MSG_UPDATE_REFRESH_STATE:
                    mIsRefreshing = (Boolean) msg.obj;
                    if (!mIsRefreshing) {
                        onRefreshComplete();
                        sendMessage(Message.obtain(mEventHandler, MSG_SHOW_EMPTY, mDataSource.size() == 0));
                    }
                    break;
                case MSG_REFRESH_ADAPTER:
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                // A false value means a load finished: the footer spinner is stopped and the empty
                // state is re-checked.
                case MSG_UPDATE_LOAD_STATE:
                    mIsLoading = (Boolean) msg.obj;
                    if (!mIsLoading) {
                        onLoad();
                        sendMessage(Message.obtain(mEventHandler, MSG_SHOW_EMPTY, mDataSource.size() == 0));
                    }
                    break;
                // arg1 1011 is set only by the success branch of MSG_ON_DELETE. Other senders use
                // Message.obtain without arg1, which leaves it 0 and reports a failure. For
                // example, multiDelete(false) reaches onDelete(false).
                case MSG_UPDATE_DELETE_STATE:
                    mIsDeleting = (Boolean) msg.obj;
                    if (!mIsDeleting) {
                        onDelete(msg.arg1 == 1011);
                        sendMessage(Message.obtain(mEventHandler, MSG_SHOW_EMPTY, mDataSource.size() == 0));
                    }
                    break;
                // The loading flag is set by a queued message rather than directly. If the request
                // is refused, the false message queued after it clears the flag again in order.
                case MSG_LOAD_DATA_FROM_SERVER:
                    if (mHasNext) {
                        sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_LOAD_STATE, true));
                        boolean reqLoad = loadMoreDataFromServer();
                        if (!reqLoad) {
                            sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_LOAD_STATE, false));
                        }
                    } else {
                        mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST, 
                            getString(R.string.kb_sms_load_no_more)));
                        sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_LOAD_STATE, false));
                    }
                    break;
                // The progress dialog and deleting flag come before the request. If delete() sends
                // nothing, for example because the selection is empty, the flag is cleared
                // straight away.
                case MSG_DELETE:
                    showProgressDialog();
                    sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, true));
                    boolean reqDel = delete();
                    if (!reqDel) {
                        sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, false));
                    }
                    break;
                // On success every row whose number is selected is removed, so deleting one number
                // removes all its rows. The selection is then cleared and a redraw is queued. The
                // success flag 1011 is passed on through arg1 when the deleting flag is cleared.
                case MSG_ON_DELETE:
                    boolean del = (Boolean) msg.obj;
                    logD("MSG_ON_DELETE del = " + del);
                    if (del) {
                        logD("MSG_ON_DELETE datasource1 = " + mDataSource.size() + ", " + mEditModeSelectedItems.size());
                        for (Iterator<SmsItem> iterator = mDataSource.iterator(); iterator.hasNext();) {
                            SmsItem item = iterator.next();
                            if (mEditModeSelectedItems.contains(item.getChatter_number())) {
                                iterator.remove();
                            }
                        }
                        mEditModeSelectedItems.clear();
                        removeMessages(MSG_REFRESH_ADAPTER);
                        sendEmptyMessage(MSG_REFRESH_ADAPTER);
                        if (mIsEditMode && mSmsUnknownFragmentCallback != null) {
                            mSmsUnknownFragmentCallback.onSmsUnknownItemSelectedInEditMode();
                        }
                        logD("MSG_ON_DELETE datasource2 = " + mDataSource.size() + ", " + mEditModeSelectedItems.size());
                        sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, 1011, -1, false));
                    } else {
                        sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, false));
                    }
                    break;
                // New rows are appended and the cursor moves to the last row's send time. For
                // example, a page whose last item has send time T makes the next getSmsList start
                // from T. An empty or null page only shows the no-more toast, and the loading flag
                // is cleared either way.
                case MSG_ON_LOAD:
                    mHasNext = msg.arg1 == 1;
                    ArrayList<SmsListResp.SmsListRespItem> loadResult = (ArrayList<SmsListResp.SmsListRespItem>) msg.obj;
                    if (loadResult != null && loadResult.size() > 0) {
                        mDataSource.addAll(loadResult);
                        removeMessages(MSG_REFRESH_ADAPTER);
                        sendEmptyMessage(MSG_REFRESH_ADAPTER);
                        mTimestamp = loadResult.get(loadResult.size() - 1).getSend_time();
                    } else {
                        mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST, 
                            getString(R.string.kb_sms_load_no_more)));
                    }
                    
                    sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_LOAD_STATE, false));
                    break;
                // A non-null result replaces the whole list and re-enables paging. The cursor
                // moves only when rows arrived; otherwise the old cursor is kept. The delivered
                // list is emptied after its items are copied. A null result leaves the current
                // data as it is, but the refresh flag is still cleared.
                case MSG_ON_REFRESH:
                    ArrayList<SmsListResp.SmsListRespItem> result = (ArrayList<SmsListResp.SmsListRespItem>) msg.obj;
                    if (result != null) {
                        mDataSource.clear();
                        mDataSource.addAll(result);
                        mHasNext = true;
                        removeMessages(MSG_REFRESH_ADAPTER);
                        sendEmptyMessage(MSG_REFRESH_ADAPTER);
                        if (mDataSource.size() > 0) {
                            mTimestamp = mDataSource.get(mDataSource.size() - 1).getSend_time();
                        }
                        result.clear();
                    }
                    sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_REFRESH_STATE, false));
                    break;
                    
                case MSG_SHOW_TOAST:
                    String message = (String) msg.obj;
                    showToast(message);
                    break;
                case MSG_SHOW_EMPTY:
                    boolean isEmpty = (Boolean) msg.obj;
                    showEmptyView(isEmpty);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies the selection into a list for the request. It returns false without calling the
     * controller when nothing is selected.
     */
    private boolean delete() {
        boolean requested = false;
        if (mEditModeSelectedItems.size() > 0) {
            ArrayList<String> reqList = new ArrayList<String>();
            reqList.addAll(mEditModeSelectedItems);
            requested = NornevikLoadBackupDataController.getInstance().deleteSmsList(reqList, 0, null);
        }
        return requested;
    }
    
    public void setSmsUnknownEditModeItemClickCallback(SmsUnknownFragmentCallback callback) {
        mSmsUnknownFragmentCallback = callback;
    }
    
    /**
     * Entering or leaving edit mode redraws every row so checkboxes appear or disappear. Leaving
     * also clears the selection, so a later edit session starts empty.
     */
    public void gotoEditMode() {
        if (!mIsEditMode) {
            mIsEditMode = true;
            mEventHandler.removeMessages(MSG_REFRESH_ADAPTER);
            mEventHandler.sendEmptyMessage(MSG_REFRESH_ADAPTER);
        }
    }
    
    public void finishEditMode() {
        if (mIsEditMode) {
            mIsEditMode = false;
            mEventHandler.removeMessages(MSG_REFRESH_ADAPTER);
            mEventHandler.sendEmptyMessage(MSG_REFRESH_ADAPTER);
            mEditModeSelectedItems.clear();
        }
    }
    
    public int getEditModeSelectedItemsCount() {
        return mEditModeSelectedItems.size();
    }
    
    /**
     * Pull-to-load is enabled only when asked for and at least one row is loaded. The call does
     * nothing before the list view exists.
     */
    public void setPullLoadEnable(boolean enable) {
        if (mSmsListView != null) {
            mSmsListView.setPullLoadEnable(enable
                    && mDataSource.size() > 0);
        }
    }
    
    /**
     * Selecting all adds each row's number to the set, so the count can be smaller than the row
     * count. For example, three rows with two distinct numbers give a count of 2. Deselecting just
     * clears the set.
     */
    public void selectedAllItemsEditMode(boolean selected) {
        logD("selected all adapter size= " + mAdapter.getCount());
        mEditModeSelectedItems.clear();
        if (selected) {
            for (Iterator<SmsItem> iterator = mDataSource.iterator(); iterator.hasNext();) {
                SmsItem item = iterator.next();
                mEditModeSelectedItems.add(item.getChatter_number());
            }
        }
        if (mSmsUnknownFragmentCallback != null) {
            mSmsUnknownFragmentCallback.onSmsUnknownItemSelectedInEditMode();
        }
        mEventHandler.removeMessages(MSG_REFRESH_ADAPTER);
        mEventHandler.sendEmptyMessage(MSG_REFRESH_ADAPTER);
    }
    
    public int getListCount() {
        return mDataSource != null ? mDataSource.size() : 0;
    }
    
    /**
     * Only marks the fragment as refreshing; the list is replaced when a refresh response arrives
     * as MSG_ON_REFRESH.
     */
    public void refresh() {
        mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_REFRESH_STATE, true));
    }
    
    /**
     * Returns the live selection set itself, so changes made by the caller change what delete()
     * sends.
     */
    public HashSet<String> getSelectedItems() {
        return mEditModeSelectedItems;
    }
    
    /**
     * Lets the parent drive the deleting flag for multi-delete. Passing false runs onDelete with
     * arg1 0, which reports failure.
     */
    public void multiDelete(boolean delState) {
        mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, delState));
    }
    
    public boolean isDeleting() {
        return mIsDeleting;
    }
    
    public boolean isLoading() {
        return mIsLoading;
    }
    
    /**
     * Unlike the guard in onLoadMore, this does not count edit mode as busy.
     */
    public boolean isBusying() {
        return mIsDeleting || mIsLoading || mIsRefreshing;
    }
    
    public boolean isRefreshing() {
        return mIsRefreshing;
    }
    
    /**
     * Returns true when the number was added and false when it was removed, and the caller uses
     * that as the checkbox state.
     */
    private boolean addOrRemoveItemToSelectedList(String chatter_number) {
        boolean isAdd = false;
        if (isSelected(chatter_number)) {
            mEditModeSelectedItems.remove(chatter_number);
        } else {
            mEditModeSelectedItems.add(chatter_number);
            isAdd = true;
        }
        logD("addOrRemoveItemToSelectedList isAdd: " + isAdd);
        return isAdd;
    }
    
    private boolean isSelected(String chatter_number) {
        return mEditModeSelectedItems.contains(chatter_number);
    }
    
    private String formatTime(long time) {
        return Common.formatDate(time);
    }
    
    /**
     * Acts only when the visibility actually changes, so repeated MSG_SHOW_EMPTY messages do not
     * call the parent again. It needs mEmptyView, which is set in initViews.
     */
    private void showEmptyView(boolean show) {
        if (show && mEmptyView.getVisibility() != View.VISIBLE) {
            mEmptyView.setVisibility(View.VISIBLE);
            setPullLoadEnable(false);
            if (mSmsUnknownFragmentCallback != null) {
                mSmsUnknownFragmentCallback.onSmsUnknownRefreshActionBar(true);
            }
        } else if (!show && mEmptyView.getVisibility() == View.VISIBLE) {
            mEmptyView.setVisibility(View.GONE);
            setPullLoadEnable(true);
            if (mSmsUnknownFragmentCallback != null) {
                mSmsUnknownFragmentCallback.onSmsUnknownRefreshActionBar(false);
            }
        }
    }

    private void logD(String msg) {
        Log.debug("smslist", "## unknown ## " + msg);
    }
    
    /**
     * Implemented by the parent. onSmsUnknownRefreshActionBar receives true when the list has
     * become empty and false when it stops being empty.
     */
    public interface SmsUnknownFragmentCallback {
        void onSmsUnknownItemSelectedInEditMode();
        void onSmsUnknownDeleted(boolean result);
        void onSmsUnknownRefresh();
        void onSmsUnknownRefreshActionBar(boolean isEmpty);
    }
}
