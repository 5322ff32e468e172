package com.nornevik.lib.service;

/**
 * Holds the bound NornevikService (set by NornevikBindService when the service connects, null
 * while it is not bound).
 */
public class NornevikServiceManager {

    private static NornevikServiceManager sInstance;

    private NornevikService mNornevikService;

    private NornevikServiceManager() {
    }

    public static synchronized NornevikServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new NornevikServiceManager();
        }
        return sInstance;
    }

    /** The bound service, or null. */
    public NornevikService getNornevikService() {
        return mNornevikService;
    }

    public void setNornevikService(NornevikService service) {
        mNornevikService = service;
    }
}
