package com.nornevik.lib.contentobserver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nornevik.lib.provider.NornevikContent;

/**
 * Watches the message box table, so that the message count and notifications refresh.
 */
public class MessageBoxObserver extends BroadcastObserver {

    public static final String ACTION_CHANGE = "com.samsung.broadcast.messageboxchange";

    private static MessageBoxObserver sInstance;

    public MessageBoxObserver(Handler handler) {
        super(handler, NornevikContent.Message.CONTENT_URI, ACTION_CHANGE);
    }

    public static synchronized MessageBoxObserver getInstance() {
        if (sInstance == null) {
            sInstance = new MessageBoxObserver(new Handler(Looper.getMainLooper()));
        }
        return sInstance;
    }

    public static void register(Context context) {
        getInstance().startWatching(context);
    }

    public static void unregister(Context context) {
        getInstance().stopWatching(context);
    }
}
