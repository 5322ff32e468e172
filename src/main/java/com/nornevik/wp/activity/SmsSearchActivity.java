/*
 * Provides a screen that searches backed-up text messages for a typed keyword and lists the
 * matching conversations. A search starts from the keyboard's search action: it empties the list
 * and asks the shared backup data controller to search. Results come back through a registered
 * listener, which hands them to a main-thread Handler. That handler copies them into the shared
 * data source, hides the empty view and posts a delayed adapter refresh that also updates the
 * result count. Tapping a row opens the conversation screen using the number, name and send time
 * stored in that row's tag.
 */
package com.nornevik.wp.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.backup.NornevikLoadBackupDataController;
import com.nornevik.wp.backup.NornevikLoadBackupDataListener;
import com.nornevik.wp.statistices.Statistices;
import com.samsung.multidevicecloud.R;
import com.samsung.multidevicecloud.contactssync.http.module.req.SmsItem;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsListResp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SmsSearchActivity extends ActivityFragmentLoginBase implements TextView.OnEditorActionListener,
        View.OnFocusChangeListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Message codes handled by EventHandler; each is one more than the last, so the values are 0,
     * 1 and 2 and stay distinct.
     */
    private static final int MSG_REFRESH_ADAPTER = 0;
    private static final int MSG_UPDATE_DATASOURCE = MSG_REFRESH_ADAPTER + 1;
    private static final int MSG_SHOW_EMPTY_VIEW = MSG_UPDATE_DATASOURCE + 1;;
    
    /**
     * Backing list read directly by the adapter; in this class it is changed only on the main
     * thread (gotoSearch, clearKeyContent and the handler), each time followed by an adapter
     * notify or a posted refresh.
     */
    private ArrayList<SmsItem> mDataSource = new ArrayList<SmsItem>();
    private SmsListAdapter mAdapter;
    private SmsSearchCallback mSearchCallback;
    /**
     * Built as a field, so the Handler binds to the looper of the thread creating the activity,
     * the main thread; that lets the search listener post results from any thread.
     */
    private EventHandler mEventHandler = new EventHandler();
    
    private EditText mETActionbarSearchKey;
    private ImageView mIVActionbarDelKeyIcon;
    private ListView mLVSearchList;
    private ProgressBar mProgressBar;
    private View  mEmptyView;
    private TextView mTVSearchResult;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kb_sms_search);
        getActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.kb_sms_actionbar_custom_search);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mSearchCallback = new SmsSearchCallback();
        // Registered here and removed in onDestroy, so search results can arrive for the whole
        // life of the activity, including while it is paused.
        NornevikLoadBackupDataController.getInstance().addListener(mSearchCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume looks up the views again and attaches a new adapter over the same
        // mDataSource, so the rows already found are still shown afterwards.
        initViews();
    }

    private void initViews() {
        // The search field and the clear icon belong to the action bar's custom view set in
        // onCreate, so they are found there rather than with findViewById.
        mETActionbarSearchKey = (EditText) UiUtilities.getView(getActionBar().getCustomView(),R.id.kb_sms_search_keycontent_et);
        mIVActionbarDelKeyIcon = (ImageView) UiUtilities.getView(getActionBar().getCustomView(),R.id.kb_sms_search_delcontent_iv);
        mEmptyView = findViewById(R.id.kb_sms_search_empty);
        mTVSearchResult = (TextView) findViewById(R.id.kb_sms_search_result_count);
        mLVSearchList = (ListView) findViewById(R.id.kb_sms_search_list);
        mAdapter = new SmsListAdapter();
        mLVSearchList.setAdapter(mAdapter);
        mLVSearchList.setOnItemClickListener(this);
        mIVActionbarDelKeyIcon.setOnClickListener(this);
        mETActionbarSearchKey.setOnEditorActionListener(this);
        mETActionbarSearchKey.setOnFocusChangeListener(this);
        mETActionbarSearchKey.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying the field restores the search background and hides both the
                // empty-results view and the clear icon; any text switches to the white background
                // and shows the icon. The list itself is emptied only in clearKeyContent.
                if(editable.length() == 0){
                    /* restore edit text input background */
                    mETActionbarSearchKey.setBackgroundResource(R.drawable.kb_bg_search_edittext);
                    mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_SHOW_EMPTY_VIEW, Boolean.valueOf(false)));
                    showDelIconInActionBar(false);
                }else{
                    /* change edit text input background to white */
                    mETActionbarSearchKey.setBackgroundResource(R.drawable.kb_bg_white_edittext);
                    showDelIconInActionBar(true);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        NornevikLoadBackupDataController.getInstance().removeListener(mSearchCallback);
        super.onDestroy();
    }

    private void actionSearch() {
        // Records the action with fixed codes before the key is checked, so an empty search is
        // counted too.
        Statistices.getInstance().nornevikUIActions("E2052", "P200", "V2043");
        // Trimming means a key of only spaces counts as empty and shows the hint toast instead of
        // searching.
        final String key = mETActionbarSearchKey.getText().toString().trim();
        if (key == null || key.length() <= 0) {
            showToast(R.string.search_key_hint);
            return;
        }
        gotoSearch(key);
    }

    /**
     * Starts from the application context, which is not an Activity, so FLAG_ACTIVITY_NEW_TASK is
     * required; CLEAR_TOP removes activities above an existing instance instead of stacking a
     * second one.
     */
    public static void actionSmsSearch() {
        Intent intent = new Intent(Nornevik.getInstance().getApplicationContext(),
                SmsSearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Nornevik.getInstance().getApplicationContext().startActivity(intent);
    }

    @Override
    protected boolean checkWrappingSliding() {
        return true;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        switch (textView.getId()) {
        case R.id.kb_sms_search_keycontent_et:
            // Only the IME search action runs a search and hides the keyboard, yet every editor
            // action on this field is reported as handled, so default handling of other actions is
            // skipped.
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                actionSearch();
                hideIme();
            }
            handled = true;
            break;
        
        default:
            break;
        }
        
        return handled;
    }

    @Override
    public void onFocusChange(View view, boolean isfocus) {
        switch (view.getId()) {
        case R.id.kb_sms_search_keycontent_et:
            // Gaining focus opens the soft keyboard; losing it hides the clear icon even when text
            // remains.
            if (isfocus) {
                showIme(view);
            }else {
                showDelIconInActionBar(false);
            }
            break;
            
        default:
            break;
        }
        
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.kb_sms_search_delcontent_iv:
            clearKeyContent();
            break;

        default:
            break;
        }
        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // The tag is the Bundle that getView stores after binding an item; a null tag means no
        // item was bound to this view, so the click does nothing.
        Bundle chatter = (Bundle) view.getTag();
        if (chatter != null) {
            SmsChatterActivity.actionSmsChatter(chatter.getString("number"), 
                    chatter.getString("display"), chatter.getLong("send_time", 0L), false);
        }
    }
    
    private void clearKeyContent() {
        // Setting empty text fires afterTextChanged, which hides the empty view and the clear
        // icon; the list is then emptied and the refresh message hides the result count.
        mETActionbarSearchKey.setText("");
        mDataSource.clear();
        mEventHandler.sendEmptyMessage(MSG_REFRESH_ADAPTER);
    }
    
    private void showIme(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    private void hideIme() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
        // Hides the keyboard through the window token of whichever view currently holds focus.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);  
    }
    
    private void showDelIconInActionBar(boolean isShow) {
        // The guard lets this run before initViews has found the icon.
        if (mIVActionbarDelKeyIcon != null) {
            mIVActionbarDelKeyIcon.setVisibility(isShow?View.VISIBLE:View.GONE);
        }
    }
    
    private void gotoSearch(String key) {
        // Results arrive only through SmsSearchCallback. The view is told at once that the list
        // was cleared.
        mDataSource.clear();
        mAdapter.notifyDataSetChanged();
        NornevikLoadBackupDataController.getInstance().searchSms(key, null);
    }
    
    private String formatTime(long time) {
        return Common.formatDate(time);
    }

    
    /**
     * Rows come straight from mDataSource; getItemId is fixed at 0 because rows are identified
     * through the tag Bundle rather than by id.
     */
    private class SmsListAdapter extends BaseAdapter {
        
        private LayoutInflater mInflater;
        public SmsListAdapter() {
            mInflater = getLayoutInflater();
        }
        @Override
        public int getCount() {
            return mDataSource.size();
        }

        @Override
        public SmsListResp.SmsListRespItem getItem(int position) {
            // Returns null when the list is empty, which getView checks before binding; the
            // position itself is not range-checked.
            return mDataSource != null && mDataSource.size() != 0 ? (SmsListResp.SmsListRespItem) mDataSource.get(position) : (SmsListResp.SmsListRespItem) null;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }
        
        /**
         * Gives the row's chatter number as a string identity, since getItemId always returns 0.
         */
        public String getItemIdStr(int position) {
            return ((SmsItem) mDataSource.get(position)).getChatter_number();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated with the parent so its layout params apply, but not attached, because
                // ListView adds the row itself.
                convertView = mInflater.inflate(R.layout.kb_sms_session_list_item, parent, false);
            }
            
            TextView tvDisplay = (TextView) convertView.findViewById(R.id.kb_sms_session_list_item_name);
            TextView tvTime = (TextView) convertView.findViewById(R.id.kb_sms_session_list_item_time);
            TextView tvContent = (TextView) convertView.findViewById(R.id.kb_sms_session_list_item_content);
            ImageView ivAvatar = (ImageView) convertView.findViewById(R.id.kb_sms_session_list_item_avatar);
            
            SmsListResp.SmsListRespItem session = getItem(position);
            if (session != null) {
                String display = session.getChatter_displayname();
                // A blank display name falls back to the number, and that same fallback goes into
                // the tag's "display" value for the conversation screen.
                if (TextUtils.isEmpty(display)) {
                    display = session.getChatter_number();
                }
                Log.debug("smslist", "search getView display:" + display);
                tvDisplay.setText(display);
                tvTime.setText(formatTime(session.getSend_time()));
                tvContent.setText(session.getContent());
                final String avatarUri = session.getChatter_avatar();
                // With an avatar URI, Picasso shows the placeholder and then the loaded image;
                // without one, any pending load for this recycled ImageView is cancelled first, so
                // an earlier row's image cannot arrive later, and the placeholder is set.
                if (!TextUtils.isEmpty(avatarUri)) {
                    logD("avatar uri: " + avatarUri + ", display : " + session.getChatter_displayname());
                    Picasso.with(SmsSearchActivity.this)
                    .load(avatarUri)
                    .placeholder(R.drawable.kb_sms_session_list_item_avatar)
                    .into(ivAvatar);
                }else {
                    Picasso.with(SmsSearchActivity.this).cancelRequest(ivAvatar);
                    ivAvatar.setImageResource(R.drawable.kb_sms_session_list_item_avatar);
                }
                
                // The keys "number", "display" and "send_time" must match the ones onItemClick
                // reads back.
                Bundle chatter = new Bundle();
                chatter.putString("number", session.getChatter_number());
                chatter.putString("display", display);
                chatter.putLong("send_time", session.getSend_time());
                convertView.setTag(chatter);
            }else {
                Log.debug("smslist", "search getView session is null");
            }
            return convertView;
        }
        
    }
    
    /**
     * Listener attached to the backup data controller; it only forwards results and never touches
     * views itself.
     */
    private class SmsSearchCallback extends NornevikLoadBackupDataListener {

        @Override
        public void searchSmsCallback(MessagingException exception,
                int progress,
                ArrayList<SmsListResp.SmsListRespItem> result) {
            // Forwards only when there is no exception, progress equals 1 and a list is present;
            // every other call is dropped, so neither the list nor the empty view changes.
            if (exception == null && progress == 1 && result != null) {
                mEventHandler.sendMessage(Message.obtain(mEventHandler, MSG_UPDATE_DATASOURCE, result));
            }
        }
        
    }
    
    private class EventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Rebinds the rows and fills the count text; for example 3 items format
            // kb_sms_search_result with 3 and show it, while 0 items hide the count.
            case MSG_REFRESH_ADAPTER:
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                    if(mAdapter.getCount() > 0) {
                        mTVSearchResult.setText(getResources().getString
                                (R.string.kb_sms_search_result,mAdapter.getCount()));
                        mTVSearchResult.setVisibility(View.VISIBLE);
                    }else{
                        mTVSearchResult.setVisibility(View.GONE);
                    }
                }
                break;
                
            case MSG_UPDATE_DATASOURCE:
                ArrayList<SmsListResp.SmsListRespItem> result = (ArrayList<SmsListResp.SmsListRespItem>) msg.obj;
                // A non-empty result replaces the whole list rather than appending to it.
                if (result != null && result.size() > 0) {
                    mDataSource.clear();
                    mDataSource.addAll(result);
                    Log.debug("smslist", "search datasource size: " + mDataSource.size());
                    sendMessage(Message.obtain(mEventHandler, MSG_SHOW_EMPTY_VIEW, Boolean.valueOf(false)));
                    // Any pending refresh is dropped and a new one posted 100 ms later, so several
                    // result batches arriving close together cause a single refresh.
                    removeMessages(MSG_REFRESH_ADAPTER);
                    sendEmptyMessageDelayed(MSG_REFRESH_ADAPTER, 100);
                }else {
                    // An empty result leaves mDataSource as it was, which gotoSearch has already
                    // emptied before searching, and shows the empty view instead of a count.
                    mTVSearchResult.setVisibility(View.GONE);
                    sendMessage(Message.obtain(mEventHandler, MSG_SHOW_EMPTY_VIEW, Boolean.valueOf(true)));
                }
                break;
                
            case MSG_SHOW_EMPTY_VIEW:
                // Every sender in this class puts a Boolean in obj, which is unboxed here and must
                // not be null.
                boolean isShow = (Boolean) msg.obj;
                mEmptyView.setVisibility(isShow?View.VISIBLE:View.GONE);
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Prefixes debug messages so search logging can be told apart under the shared "smslist" tag.
     */
    private void logD(String msg) {
        com.nornevik.lib.log.Log.debug("smslist", "## search ## " + msg);
    }

    
}
