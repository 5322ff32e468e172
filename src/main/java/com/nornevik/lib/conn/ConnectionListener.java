package com.nornevik.lib.conn;

/**
 * Told by ConnectionMonitor when the network changes.
 */
public interface ConnectionListener {

    /**
     * @param state the NetworkStatus.getNetWorkState() value: -1 no network, 1 Wi-Fi, 2 mobile,
     *              3 another connection
     */
    void connectionStateChanged(int state);
}
