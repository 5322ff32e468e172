/*
 * Loader callbacks that count local contacts and the contacts held on the sync server in the
 * background, then report to a Handler. Results arrive as message what 101 carrying a
 * ContactsCount, failures as message what 100 carrying a localized error string. A load that fails
 * returns null and onLoadFinished forwards nothing, so only the error message is seen, whereas a
 * server error after login still yields a count message with a server count of -1.
 */
package com.samsung.multidevicecloud.contactssync.tasks;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.alibaba.commons.app.AsyncLoader;
import com.nornevik.lib.log.Log;
import com.samsung.multidevicecloud.contactssync.R;
import com.samsung.multidevicecloud.contactssync.common.AccountPlus;
import com.samsung.multidevicecloud.contactssync.http.SyncServiceClient;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SyncContactResp;
import com.samsung.multidevicecloud.contactssync.manager.ContactAgent;
import com.samsung.multidevicecloud.contactssync.utils.ContactsSyncUtils;

public class QueryContactsCountLoaderCallback implements LoaderManager.LoaderCallbacks<QueryContactsCountLoaderCallback.ContactsCount> {
    private Context mContext;
    /**
     * Receives both message types; Handler.sendMessage may be called from the loader's background
     * thread and delivers on the Handler's own looper.
     */
    private Handler mHandler;

    public QueryContactsCountLoaderCallback(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public static class ContactsCount {
        public int localCount;
        public int serverCount;

        public ContactsCount() {

        }

        /**
         * count is stored as localCount; the no-argument constructor leaves both counts at 0.
         */
        public ContactsCount(int count, int serverCount) {
            this.localCount = count;
            this.serverCount = serverCount;
        }
    }

    @Override
    public Loader<ContactsCount> onCreateLoader(int id, Bundle args) {
        return new AsyncLoader<ContactsCount>(mContext) {
            @Override
            public ContactsCount loadInBackground() {
                try {
                    //query local contacts count
                    AccountPlus account = null;
                    // On a first sync the account passed to the local count stays null; otherwise
                    // the default phone account is used.
                    boolean isFirstSync = ContactsSyncUtils.isFirstContactsSync(mContext);
                    if (!isFirstSync) {
                        account = ContactsSyncUtils.getDefaultPhoneAccount(mContext);
                    }
                    int localCount = ContactAgent.countSpecificAccContacts(mContext, account, false);
                    //query server contacts count
                    SyncServiceClient client = SyncServiceClient.getInstance(mContext);
                    // The server is queried only if already logged in or the token request returns
                    // code 0. Otherwise an error message is sent and null is returned, with no
                    // count message.
                    if (client.getAccountApi().isAccountLogin() || client.getAccountApi().reqAccountToken().getCode() == 0) {
                        SyncContactResp resp = client.getSyncContactApi().reqContactsCount();
                        // Stays -1 when the response is null or its code is non-zero, so a
                        // receiver can tell an unknown server count from an empty one.
                        int serverCount = -1;
                        if (resp != null) {
                            if (resp.getCode() == 0) { //success
                                serverCount = resp.getMeta().getTotal();
                            } else {
                                // Codes -11 and -10 pick the socket and host error strings and any
                                // other non-zero code the unknown one; the count message still
                                // follows.
                                switch (resp.getCode()) {
                                    case -11:
                                        sendMsgUseResId(R.string.sync_adapter_query_contact_count_err_socket);
                                        break;
                                    case -10:
                                        sendMsgUseResId(R.string.sync_adapter_query_contact_count_err_host);
                                        break;
                                    default:
                                        sendMsgUseResId(R.string.sync_adapter_query_contact_count_err_unknown);
                                        break;
                                }
                            }
                        }
                        // With 120 local contacts and a reply code of -10, the Handler first gets
                        // the host error string as what 100, then ContactsCount(120, -1) as what
                        // 101.
                        return new ContactsCount(localCount, serverCount);
                    } else {
                        sendMsgUseResId(R.string.sync_adapter_query_contact_count_failed);
                    }
                } catch (Exception e) {
                    Log.error("QueryContactsCountLoaderCallback", "query contacts count encountered exception !", e);
                    // Any exception, including one from the local count, ends the load with the
                    // generic failure string and a null result.
                    sendMsgUseResId(R.string.sync_adapter_query_contact_count_failed);
                }
                return null;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<ContactsCount> loader, ContactsCount data) {
        // A null result means an error message was already sent, so nothing more is posted.
        if (data != null) {
            mHandler.sendMessage(mHandler.obtainMessage(101, data));
        }
    }

    @Override
    public void onLoaderReset(Loader<ContactsCount> loader) {

    }

    /**
     * Resolves the string resource here, so the Handler gets ready text as the obj of message what
     * 100.
     */
    private void sendMsgUseResId(int resId) {
        mHandler.sendMessage(mHandler.obtainMessage(100, mContext.getString(resId)));
    }
}
