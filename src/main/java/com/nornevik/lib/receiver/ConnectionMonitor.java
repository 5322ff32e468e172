package com.nornevik.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nornevik.lib.NetworkStatus;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.log.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receiver of the connectivity broadcasts (registered by the application for
 * "android.net.conn.CONNECTIVITY_CHANGE"). Each broadcast tells every registered
 * ConnectionListener the current NetworkStatus.getNetWorkState() value.
 */
public class ConnectionMonitor extends BroadcastReceiver {

    private static final String TAG = "ConnectionMonitor";

    private static final CopyOnWriteArrayList<ConnectionListener> sListeners =
            new CopyOnWriteArrayList<ConnectionListener>();

    /** Adds a listener; one already registered is not added twice. */
    public static void registerConnectionMonitor(ConnectionListener listener) {
        sListeners.addIfAbsent(listener);
    }

    public static void unregisterConnectionMonitor(ConnectionListener listener) {
        sListeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = NetworkStatus.getInstance(context).getNetWorkState();
        Log.info(TAG, "network state " + state);
        for (ConnectionListener listener : sListeners) {
            listener.connectionStateChanged(state);
        }
    }
}
