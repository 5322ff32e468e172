package com.nornevik.lib.contentobserver;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.nornevik.lib.NorneVikApp;

/**
 * Watches one content URI and sends one broadcast on each change. Each subclass keeps one
 * instance, registered while the user is signed in.
 */
abstract class BroadcastObserver extends ContentObserver {

    private final Uri mUri;
    private final String mAction;
    private boolean mRegistered;

    BroadcastObserver(Handler handler, Uri uri, String action) {
        super(handler);
        mUri = uri;
        mAction = action;
    }

    /** Starts watching; a second call while registered does nothing. */
    synchronized void startWatching(Context context) {
        if (!mRegistered) {
            context.getContentResolver().registerContentObserver(mUri, true, this);
            mRegistered = true;
        }
    }

    synchronized void stopWatching(Context context) {
        if (mRegistered) {
            context.getContentResolver().unregisterContentObserver(this);
            mRegistered = false;
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        NorneVikApp.getInstance().getApplicationContext().sendBroadcast(new Intent(mAction));
    }
}
