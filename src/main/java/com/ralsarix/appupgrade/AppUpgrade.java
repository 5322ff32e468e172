/*
 * Holds process-wide static settings read by the upgrade classes: the context, Volley queue, Otto
 * bus, service URL, cache path and notification icon. init must run before any request is built.
 */
package com.ralsarix.appupgrade;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.squareup.otto.Bus;

public class AppUpgrade {
	public static Bus mBus;
	public static Context mContext;
	public static com.android.volley.RequestQueue mRequestQueue;
	public static String mBisonUrl;
	public static String mAppLocalPath;
	public static int notifictionIcon;
	
	public static void init(Context pContext, String pBisonUrl, int pNotifitionIcon) {
		init(pContext, Volley.newRequestQueue(pContext.getApplicationContext()), new Bus(), pBisonUrl, pNotifitionIcon);
	}

	public static void init(Context pContext, RequestQueue pRequestQueue, Bus pBus, String pBisonUrl, int pNotifitionIcon) {
		// Stores the application context so the static field does not keep the caller's activity
		// alive.
		mContext = pContext.getApplicationContext();
		mBus = pBus;
		mRequestQueue = pRequestQueue;
		mBisonUrl = pBisonUrl;
		mAppLocalPath = mContext.getExternalCacheDir().getPath(); 
		notifictionIcon = pNotifitionIcon;
	}
}
