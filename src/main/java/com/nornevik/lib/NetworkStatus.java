package com.nornevik.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The current network connection.
 */
public class NetworkStatus {

    /** No network. */
    public static final int NETWORK_NONE = -1;
    /** Wi-Fi. */
    public static final int NETWORK_WIFI = 1;
    /** Mobile data. */
    public static final int NETWORK_MOBILE = 2;
    /** Any other connection (e.g. Ethernet). */
    public static final int NETWORK_OTHER = 3;

    private static NetworkStatus sInstance;

    private final ConnectivityManager mConnectivityManager;

    private NetworkStatus(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized NetworkStatus getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkStatus(context);
        }
        return sInstance;
    }

    public boolean isConnected() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isWiFiConnected() {
        return getNetWorkState() == NETWORK_WIFI;
    }

    /**
     * NETWORK_NONE (-1), NETWORK_WIFI (1), NETWORK_MOBILE (2) or NETWORK_OTHER (3).
     */
    public int getNetWorkState() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NETWORK_MOBILE;
            default:
                return NETWORK_OTHER;
        }
    }
}
