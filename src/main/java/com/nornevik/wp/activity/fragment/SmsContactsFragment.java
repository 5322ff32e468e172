/*
 * Shows a paged list of backed-up SMS conversations, one row per chatter, and lets the user open,
 * select and delete them. Server requests go through the backup data controller singleton, whose
 * listener callbacks post messages to EventHandler. The handler updates the shared mDataSource,
 * the selection set and the loading, deleting and refreshing flags, then redraws the adapter and
 * the empty view. Paging continues from mTimestamp, the send time of the last loaded row. The host
 * hears about selection, delete, refresh and empty-state changes through
 * SmsContactsFragmentCallback, and views are wired only when onResume runs initViews.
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
import android.widget.ImageView;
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
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsListResp.SmsListRespItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class SmsContactsFragment extends FragmentBase implements SmsListView.SmsListViewListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, NornevikSmsDialogFragment.Callback{

    public static final String TAG = "SmsContactsFragment";

    /**
     * Events the host receives. Each call is guarded by a null check, so hosts that never register
     * one are simply not told.
     */
    public interface SmsContactsFragmentCallback {
        /**
         * Fired after an edit-mode row toggle, after select-all or deselect-all, and after rows
         * are removed by a delete in edit mode.
         */
        public void onSmsContactsItemSelectedInEditMode();
        /**
         * Fired only when a delete finishes while edit mode is on. Outside edit mode the fragment
         * shows a toast itself.
         */
        public void onSmsContactsDeleted(boolean ok);
        /**
         * Receives true when the empty view becomes visible and false when it is hidden. It fires
         * only on a change of visibility.
         */
        public void onSmsContactsRefreshActionBar(boolean isRefresh);
        public void onSmsContactsRefresh();
    }

    /**
     * Cleared in onDestroy, so callbacks that arrive later reach no host.
     */
    private SmsContactsFragmentCallback mSmsContactsFragmentCallback;

    /**
     * Message codes for EventHandler. All list, flag and view changes are posted through it, so
     * they run in queue order on one thread.
     */
    private static final int MSG_REFRESH_ADAPTER = 0;
    private static final int MSG_ON_DELETE = 1;
    private static final int MSG_SHOW_TOAST = 2;
    private static final int MSG_ON_LOAD = 3;
    private static final int MSG_ON_REFRESH = 4;
    private static final int MSG_UPDATE_LOAD_STATE = 5;
    private static final int MSG_UPDATE_DELETE_STATE = 6;
    private static final int MSG_LOAD_DATA_FROM_SERVER = 7;
    private static final int MSG_DELETE = 8;
    private static final int MSG_UPDATE_REFRESH_STATE = 9;
    private static final int MSG_SHOW_EMPTY = 10;

    /**
     * Built in onCreate with the default constructor, so it runs on the looper of that thread.
     * Controller callbacks hop onto it by posting messages.
     */
    private EventHandler mEventHandler;
    private SmsListView mSmsListView;
    private LoadDataCallback mLoadDataCallback;
    private SmsListAdapter mAdapter;
    private ArrayAdapter<String> mOperateDialogAdapter;

    /**
     * The three busy flags change only inside EventHandler, when MSG_UPDATE_LOAD_STATE,
     * MSG_UPDATE_DELETE_STATE or MSG_UPDATE_REFRESH_STATE is handled.
     */
    private boolean mIsLoading = false;
    private boolean mIsDeleting = false;
    private boolean mIsRefreshing = false;

    /**
     * Holds chatter numbers, not positions, so every row sharing a number is selected and deleted
     * together.
     */
    private HashSet<String> mEditModeSelectedItems = new HashSet<String>();
    private ArrayList<SmsItem> mDataSource = new ArrayList<SmsItem>();
    private boolean mIsEditMode = false;

    /**
     * Paging cursor: the send time of the last row in mDataSource, passed to the next getSmsList
     * call. It starts at 0.
     */
    private long mTimestamp = 0;
    /**
     * Becomes false when a load reports no next page. A refresh sets it back to true.
     */
    private boolean mHasNext = true;

    private View mEmptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logD("onCreate");
        // Must run before the listener is added, because initData creates mLoadDataCallback.
        initData();
        NornevikLoadBackupDataController.getInstance().addListener(mLoadDataCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logD("onCreateView");
        // Only inflates the layout. Views are looked up and wired later, in initViews from
        // onResume.
        return inflater.inflate(R.layout.kb_sms_session_list_contacts, container, false);
    }

    /**
     * Runs on every onResume, so views, listeners and the pull-to-refresh registration are set up
     * again each time the fragment returns. onPause undoes the registration.
     */
    private void initViews(View contentView) {
        mEmptyView = contentView.findViewById(R.id.kb_sms_contacts_empty);
        // On the first resume mSmsListView is still null, so the setPullLoadEnable call inside
        // showEmptyView does nothing there; the call below sets it once the list view is found.
        if (mDataSource == null || mDataSource.size() == 0) {
            showEmptyView(true);
        } else {
            showEmptyView(false);
        }

        mSmsListView = (SmsListView) contentView.findViewById(R.id.kb_sms_contacts_listView);
        LinearLayout footer = (LinearLayout)contentView.findViewById(R.id.kb_sms_list_footer);
        mSmsListView.setFooterView(footer);
        setPullLoadEnable(true);
        
        mSmsListView.setSmsListViewListener(this);
        mSmsListView.setOnItemClickListener(this);
        mSmsListView.setOnItemLongClickListener(this);
        mSmsListView.setAdapter(mAdapter);

        if (getParentFragment() != null && getParentFragment() instanceof SmsListFragment) {
            ((SmsListFragment)getParentFragment()).registerPullToRefreshAttacher(mSmsListView);
        }
    }

    private void initData() {
        mDataSource.clear();
        mLoadDataCallback = new LoadDataCallback();
        mEventHandler = new EventHandler();
        mAdapter = new SmsListAdapter();
        // Needs getActivity() and resources, so it can only run once the fragment is attached, as
        // it is in onCreate.
        mOperateDialogAdapter = new ArrayAdapter<String>(getActivity(), R.layout.kb_sms_list_dialog_operate, getResources().getStringArray(R.array.kb_sms_list_dialog_operate_list));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logD("onActivityCreated");
    }

    @Override
    public void onResume() {
        super.onResume();
        logD("onResume");
        initViews(getView());
    }

    @Override
    public void onPause() {
        if (getParentFragment() != null && getParentFragment() instanceof SmsListFragment) {
            ((SmsListFragment)getParentFragment()).unregisterPullToRefreshAttacher(mSmsListView);
        }
        super.onPause();
        logD("onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        logD("onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logD("onDestroyView");
    }

    @Override
    public void onDestroy() {
        // Removes the same listener object that onCreate added, so the controller stops posting to
        // this fragment's handler.
        NornevikLoadBackupDataController.getInstance().removeListener(mLoadDataCallback);
        mSmsContactsFragmentCallback=null;
        mDataSource.clear();
        super.onDestroy();
        logD("onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logD("onSaveInstanceState");
    }

    @Override
    public void onLoadMore() {
        logD("onLoadMore: " + mIsDeleting + ", " + mIsLoading + ", " + mIsEditMode + ", " + mIsRefreshing );
        // While busy or in edit mode no request is made. The footer's spinner is still stopped
        // unless a load is really running, so a pull cannot leave it spinning.
        if (mIsDeleting || mIsLoading || mIsEditMode || mIsRefreshing ) {
            if (!mIsLoading)
                onLoad();
            return;
        }
        // Removing the pending message first collapses rapid pulls into a single load, run 50 ms
        // after the last one.
        mEventHandler.removeMessages(MSG_LOAD_DATA_FROM_SERVER);
        mEventHandler.sendEmptyMessageDelayed(MSG_LOAD_DATA_FROM_SERVER, 50);
    }

    /**
     * Returns the controller's result; when it is false, the caller resets the loading flag.
     * Offline, it posts the empty check and a network-error toast and returns false without a
     * request.
     */
    private boolean loadMoreDataFromServer() {
        if (AppInitializer.getInstance().getNetworkStatus().isConnected()) {
            logD("loadMoreDataFromServer time: " + mTimestamp);
            boolean hasToken = NornevikLoadBackupDataController.getInstance().getSmsList(mTimestamp, 1, null);
            return hasToken;
        } else {
            mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_EMPTY, mDataSource.size() == 0));
            mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST, getString(R.string.net_error)));
        }
        return false;
    }

    private void onLoad() {
        mSmsListView.stopLoadMore();
    }

    private void onRefreshComplete() {
        if (mSmsContactsFragmentCallback != null) {
            mSmsContactsFragmentCallback.onSmsContactsRefresh();
        }
    }

    /**
     * Gets true only when the delete state arrives with arg1 1011. In edit mode the host decides
     * what to show; otherwise this closes the progress dialog and posts a success or failure
     * toast.
     */
    private void onDelete(boolean isSuccess) {
        if (mIsEditMode) {
            if (mSmsContactsFragmentCallback != null) {
                mSmsContactsFragmentCallback.onSmsContactsDeleted(isSuccess);
            }
        } else {
            if (isSuccess) {
                dismissProgressDialog();
                mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST, Nornevik.getInstance().getString(R.string.kb_sms_delete_success)));
            } else {
                dismissProgressDialog();
                mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST, Nornevik.getInstance().getString(R.string.kb_sms_delete_failed)));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The Bundle tag is set by SmsListAdapter.getView. A row without one is ignored.
        Bundle chatter = (Bundle) view.getTag();
        if (chatter == null)
            return;
        if (mIsEditMode) {
            CheckBox cb = (CheckBox) view.findViewById(R.id.kb_sms_session_list_item_selected_cb);
            String chatter_number = chatter.getString("number");

            if (cb != null && !TextUtils.isEmpty(chatter_number)) {
                // The checkbox follows the set: it is checked when the number was just added and
                // cleared when it was just removed.
                cb.setChecked(addOrRemoveItemToSelectedList(chatter_number));
                logD("onItemClick selected count: " + mEditModeSelectedItems.size());

                if (mSmsContactsFragmentCallback != null) {
                    mSmsContactsFragmentCallback.onSmsContactsItemSelectedInEditMode();
                }
            }
        } else {
            Statistices.getInstance().nornevikUIActions("E2052", "P200", "V2040");
            SmsChatterActivity.actionSmsChatter(chatter.getString("number"), chatter.getString("display"), chatter.getLong("send_time", 0), true);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns false with no tag, so the click is not consumed; true otherwise, so no item
        // click follows the long press.
        Bundle chatter = (Bundle) view.getTag();
        if (chatter == null)
            return false;
        // 16000: operation list dialog for a chatter
        NornevikSmsDialogFragment dialogFragment = NornevikSmsDialogFragment.newInstance(16000, chatter.getString("display"), chatter.getString("display"), chatter.getString("number"), "SmsContactsFragment");
        dialogFragment.setAdapter(mOperateDialogAdapter);
        dialogFragment.setCallback(this);
        dialogFragment.show(getFragmentManager(), "smsDialog");
        return true;
    }

    @Override
    public void onContentItemClick(DialogInterface dialog, int which, String title, String msg, String id) {
        logD("onContentItemClick which : " + which + ", msg: " + msg);
        // 16001: confirm deleting one item
        NornevikSmsDialogFragment dialogFragment = NornevikSmsDialogFragment.newInstance(16001, title, msg, id, "SmsContactsFragment");
        dialogFragment.setCallback(this);
        dialogFragment.show(getFragmentManager(), "smsDialog");
    }

    @Override
    public void onClick(DialogInterface dialog, int dialogType, int which, String contentIdOrNumber) {
        switch (dialogType) {
            case 16001:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    logD("click dialog delete one item : " + contentIdOrNumber);
                    if (!TextUtils.isEmpty(contentIdOrNumber)) {
                        // A single-item delete replaces the whole selection, so any edit-mode
                        // selection is dropped before MSG_DELETE is posted.
                        mEditModeSelectedItems.clear();
                        mEditModeSelectedItems.add(contentIdOrNumber);
                        mEventHandler.sendEmptyMessage(MSG_DELETE);
                    }
                }
                break;
            default:
                break;
        }
    }

    public void setSmsContactsEditModeItemClickCallback(SmsContactsFragmentCallback callback) {
        mSmsContactsFragmentCallback = callback;
    }

    /**
     * Only acts on a change. The redraw makes getView show the checkboxes.
     */
    public void gotoEditMode() {
        if (!mIsEditMode) {
            mIsEditMode = true;
            mEventHandler.removeMessages(MSG_REFRESH_ADAPTER);
            mEventHandler.sendEmptyMessage(MSG_REFRESH_ADAPTER);
        }
    }

    /**
     * The set is cleared after the redraw is posted, yet the redraw runs later on the handler, so
     * it sees the empty set and draws unchecked rows.
     */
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
     * Enables load-more only if asked and the list has rows. For example, setPullLoadEnable(true)
     * with 0 rows still disables it.
     */
    public void setPullLoadEnable(boolean pullLoadAble) {
        if (mSmsListView != null) {
            mSmsListView.setPullLoadEnable(pullLoadAble && mDataSource.size() > 0);
        }
    }

    public void selectedAllItemsEditMode(boolean selAll) {
        logD("selected all adapter size= " + mAdapter.getCount());
        // Starts from an empty set. Each row's number is then added to it.
        mEditModeSelectedItems.clear();
        if (selAll) {
            // Duplicate numbers collapse in the set. Three rows where two share a number give a
            // selected count of 2.
            for (Iterator<SmsItem> itr = mDataSource.iterator(); itr.hasNext(); ) {
                SmsItem item = itr.next();
                mEditModeSelectedItems.add(item.getChatter_number());
            }
        }

        if (mSmsContactsFragmentCallback != null) {
            mSmsContactsFragmentCallback.onSmsContactsItemSelectedInEditMode();
        }
        mEventHandler.removeMessages(MSG_REFRESH_ADAPTER);
        mEventHandler.sendEmptyMessage(MSG_REFRESH_ADAPTER);
    }

    public int getListCount() {
        return mDataSource != null ? mDataSource.size() : 0;
    }

    /**
     * Only marks a refresh as running. The data comes later through the listener callback with
     * isEmpty true.
     */
    public void refresh() {
        mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_REFRESH_STATE, true));
    }

    /**
     * Posts showDialog as the new deleting flag, with arg1 left at 0. Passing false therefore runs
     * the finish path, and onDelete gets false.
     */
    public void multiDelete(boolean showDialog) {
        mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, showDialog));
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller change what delete() will
     * remove.
     */
    public HashSet<String> getSelectedItems() {
        return mEditModeSelectedItems;
    }

    public boolean isDeleting() {
        return mIsDeleting;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Unlike the check in onLoadMore, this leaves edit mode out.
     */
    public boolean isBusying() {
        return (mIsDeleting || mIsLoading || mIsRefreshing);
    }

    public boolean isRefreshing() {
        return mIsRefreshing;
    }

    /**
     * Copies the selected numbers into a list for the request. With nothing selected, no request
     * is made and false comes back, so MSG_DELETE resets the state right away.
     */
    private boolean delete() {
        if (mEditModeSelectedItems.size() > 0) {
            ArrayList<String> reqList = new ArrayList<String>();
            reqList.addAll(mEditModeSelectedItems);
            boolean hasToken = NornevikLoadBackupDataController.getInstance().deleteSmsList(reqList, 1, null);
            return hasToken;
        }
        return false;
    }

    private boolean addOrRemoveItemToSelectedList(String chatter_number) {
        boolean isAdd;
        if (isSelected(chatter_number)) {
            mEditModeSelectedItems.remove(chatter_number);
            isAdd = false;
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
     * Acts only when visibility really changes, so repeated posts of MSG_SHOW_EMPTY with the same
     * value do nothing and the action bar callback fires once per change. It relies on mEmptyView
     * set in initViews.
     */
    private void showEmptyView(boolean show) {
        if (show && mEmptyView.getVisibility() != View.VISIBLE) {
            mEmptyView.setVisibility(View.VISIBLE);
            setPullLoadEnable(false);
            
            if (mSmsContactsFragmentCallback != null) {
                mSmsContactsFragmentCallback.onSmsContactsRefreshActionBar(true);
            }
        } else if (!show && mEmptyView.getVisibility() == View.VISIBLE) {
            mEmptyView.setVisibility(View.GONE);
            setPullLoadEnable(true);
            
            if (mSmsContactsFragmentCallback != null) {
                mSmsContactsFragmentCallback.onSmsContactsRefreshActionBar(false);
            }
        }
    }

    /**
     * Runs in the controller's context and touches shared state only by posting to mEventHandler.
     */
    public class LoadDataCallback extends NornevikLoadBackupDataListener {
        @Override
        public void getSmsListContactsCallback(MessagingException me, int type, int from, boolean isEmpty, boolean next,
                ArrayList<SmsListRespItem> result) {
            
            if (me == null) {
                if (type == 1) {
                    // isEmpty picks the path: true routes the rows to MSG_ON_REFRESH, which
                    // replaces the list, and false routes them to MSG_ON_LOAD, which appends. arg1
                    // carries next as 1 or 0.
                    int msg = isEmpty ? MSG_ON_REFRESH : MSG_ON_LOAD;
                    if (from == 1) {
                        mEventHandler.sendMessage(Message.obtain(mEventHandler, msg, next ? 1 : 0, -1, result));
                        mEventHandler.sendMessage(Message.obtain(mEventHandler, isEmpty ? MSG_UPDATE_REFRESH_STATE : MSG_UPDATE_LOAD_STATE, false));
                    }
                }
            } else {
                // On error, isEmpty chooses which busy flag to clear, and the failure toast is
                // shown.
                mEventHandler.sendMessage(Message.obtain(mEventHandler, isEmpty ? MSG_UPDATE_REFRESH_STATE : MSG_UPDATE_LOAD_STATE, false));
                mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST, getString(R.string.kb_sms_load_failed)));
            }
        }

        @Override
        public void deleteSmsListCallback(MessagingException me, int type, int from, boolean next) {
            if (me == null) {
                if (from == 1 && (type == 1 || type == 2)) {
                    // The next argument is posted as msg.obj, and MSG_ON_DELETE reads it as the
                    // success flag.
                    mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_ON_DELETE, next));
                }
            } else {
                if (type == 1) {
                    mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, -1, -1, false));
                }
            }
        }
    }
    
    private class SmsListAdapter extends BaseAdapter {

        /**
         * Takes the inflater from the activity when the adapter is built, in initData.
         */
        private LayoutInflater mInflater = getActivity().getLayoutInflater();

        @Override
        public int getCount() {
            return mDataSource.size();
        }

        @Override
        public SmsListRespItem getItem(int position) {
            // Positions past the end, or any position while the list is empty, give null. getView
            // then leaves that row's fields unset.
            if (mDataSource != null && mDataSource.size() != 0 && position < mDataSource.size()) {
                // mDataSource is typed as SmsItem. This cast holds because only SmsListRespItem
                // lists are added to it.
                return (SmsListRespItem) mDataSource.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.kb_sms_session_list_item, parent, false);
            }
            TextView tvDisplay = (TextView) convertView.findViewById(R.id.kb_sms_session_list_item_name);
            TextView tvTime = (TextView) convertView.findViewById(R.id.kb_sms_session_list_item_time);
            TextView tvContent = (TextView) convertView.findViewById(R.id.kb_sms_session_list_item_content);
            CheckBox cbSelected = (CheckBox) convertView.findViewById(R.id.kb_sms_session_list_item_selected_cb);
            ImageView ivAvatar = (ImageView) convertView.findViewById(R.id.kb_sms_session_list_item_avatar);
            SmsListResp.SmsListRespItem session = getItem(position);
            if (session != null) {
                tvDisplay.setText(session.getChatter_displayname());
                tvTime.setText(formatTime(session.getSend_time()));
                tvContent.setText(session.getContent());

                String avatarUri = session.getChatter_avatar();
                if (!TextUtils.isEmpty(avatarUri)) {
                    logD("avatar uri: " + avatarUri + ", display : " + session.getChatter_displayname());
                    Picasso.with(getNornevikAppContext()).load(avatarUri).placeholder(R.drawable.kb_sms_session_list_item_avatar).into(ivAvatar);
                } else {
                    Picasso.with(getNornevikAppContext()).cancelRequest(ivAvatar);
                    ivAvatar.setImageResource(R.drawable.kb_sms_session_list_item_avatar);
                }

                // Recycled views keep the old checked state, so it is reset and then set again
                // from the selection set.
                cbSelected.setChecked(false);
                cbSelected.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
                if (mIsEditMode) {
                    cbSelected.setChecked(isSelected(session.getChatter_number()));
                }

                // The click handlers read number, display and send_time from this tag. It is
                // rebuilt on every bind, so a recycled view never keeps another row's data.
                Bundle chatter = new Bundle();
                chatter.putString("number", session.getChatter_number());
                chatter.putString("display", session.getChatter_displayname());
                chatter.putLong("send_time", session.getSend_time());
                convertView.setTag(chatter);
            }
            return convertView;
        }
    }
    
    private void logD(String text) {
        Log.debug("smslist", "## contacts ## " + text);
    }
    
    private class EventHandler extends Handler {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_ADAPTER:
                    // Callers remove pending copies before posting this, so a burst of changes
                    // leads to one redraw.
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                    break;
                case MSG_ON_DELETE:
                    boolean isSuccess = (Boolean) msg.obj;
                    if (isSuccess) {
                        // Removes every row whose number is in the selection, through the iterator
                        // so the list is not changed during the loop.
                        for (Iterator<SmsItem> itr = mDataSource.iterator(); itr.hasNext(); ) {
                            SmsItem item = itr.next();
                            if (mEditModeSelectedItems.contains(item.getChatter_number())) {
                                itr.remove();
                            }
                        }
                        mEditModeSelectedItems.clear();
                        removeMessages(MSG_REFRESH_ADAPTER);
                        sendEmptyMessage(MSG_REFRESH_ADAPTER);
                        if (mIsEditMode && mSmsContactsFragmentCallback != null) {
                            mSmsContactsFragmentCallback.onSmsContactsItemSelectedInEditMode();
                        }
                        // arg1 1011 marks a successful delete
                        sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, 1011, -1, false));
                    } else {
                        sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, -1, -1, false));
                    }
                    break;
                case MSG_SHOW_TOAST:
                    String toast = (String) msg.obj;
                    showToast(toast);
                    break;
                case MSG_ON_LOAD:
                    // arg1 is 1 when the callback reported a next page.
                    mHasNext = msg.arg1 == 1;
                    ArrayList<SmsListRespItem> loadResult = (ArrayList<SmsListRespItem>) msg.obj;
                    if (loadResult != null && loadResult.size() > 0) {
                        mDataSource.addAll(loadResult);
                        removeMessages(MSG_REFRESH_ADAPTER);
                        sendEmptyMessage(MSG_REFRESH_ADAPTER);
                        // The cursor moves to the last row of this page. A page whose last
                        // send_time is 100 makes the next request start from 100.
                        mTimestamp = loadResult.get(loadResult.size() - 1).getSend_time();
                        logD("MSG_ON_LOAD time: " + mTimestamp);
                    } else {
                        // A null or empty page leaves the list and the cursor unchanged and only
                        // shows the no-more toast.
                        mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST, getString(R.string.kb_sms_load_no_more)));
                    }
                    sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_LOAD_STATE, false));
                    break;
                case MSG_ON_REFRESH:
                    ArrayList<SmsListRespItem> result = (ArrayList<SmsListRespItem>) msg.obj;
                    // A non-null result replaces the list, even when it is empty; mTimestamp then
                    // keeps its old value.
                    if (result != null) {
                        mDataSource.clear();
                        mDataSource.addAll(result);
                        mHasNext = true;
                        removeMessages(MSG_REFRESH_ADAPTER);
                        sendEmptyMessage(MSG_REFRESH_ADAPTER);
                        if (mDataSource.size() > 0) {
                            mTimestamp = mDataSource.get(mDataSource.size() - 1).getSend_time();
                        }
                        // The rows were already copied by addAll, so clearing the list the
                        // controller passed does not touch mDataSource.
                        result.clear();
                        logD("MSG_ON_REFRESH time: " + mTimestamp);
                    }
                    sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_REFRESH_STATE, false));
                    break;
                case MSG_UPDATE_LOAD_STATE:
                    mIsLoading = (Boolean) msg.obj;
                    // Each time loading ends, the footer spinner stops and the empty view is
                    // checked again.
                    if (!mIsLoading) {
                        onLoad();
                        sendMessage(Message.obtain(mEventHandler, MSG_SHOW_EMPTY, mDataSource.size() == 0));
                    }
                    break;
                case MSG_LOAD_DATA_FROM_SERVER:
                    if (mHasNext) {
                        // The flag is posted before the request, so it is handled first; a failed
                        // request's reset is queued after it and ends the state as not loading.
                        sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_LOAD_STATE, true));
                        boolean reqLoad = loadMoreDataFromServer();
                        if (!reqLoad) {
                            sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_LOAD_STATE, false));
                        }
                    } else {
                        mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_TOAST, getString(R.string.kb_sms_load_no_more)));
                        sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_LOAD_STATE, false));
                    }
                    break;
                case MSG_UPDATE_DELETE_STATE:
                    mIsDeleting = (Boolean) msg.obj;
                    if (!mIsDeleting) {
                        // Only arg1 1011, posted after rows are removed, counts as success. Every
                        // other arg1 reports failure.
                        onDelete(msg.arg1 == 1011);
                        sendMessage(Message.obtain(mEventHandler, MSG_SHOW_EMPTY, mDataSource.size() == 0));
                    }
                    break;
                case MSG_SHOW_EMPTY:
                    boolean isEmpty = (Boolean) msg.obj;
                    showEmptyView(isEmpty);
                    break;
                case MSG_DELETE:
                    // The deleting flag is set through the queue, then the request is sent. If it
                    // is not sent, the reset follows the set, so the final state is not deleting.
                    showProgressDialog();
                    sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, true));
                    boolean reqDel = delete();
                    if (!reqDel) {
                        sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DELETE_STATE, -1, -1, false));
                    }
                    break;
                case MSG_UPDATE_REFRESH_STATE:
                    mIsRefreshing = (Boolean) msg.obj;
                    if (!mIsRefreshing) {
                        // The host is told the refresh ended, and then the empty view is checked
                        // against the current list.
                        onRefreshComplete();
                        sendMessage(Message.obtain(mEventHandler, MSG_SHOW_EMPTY, mDataSource.size() == 0));
                    }
                    break;
            }
        };
    }
}
