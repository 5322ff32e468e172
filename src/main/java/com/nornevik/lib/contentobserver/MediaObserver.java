package com.nornevik.lib.contentobserver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

/**
 * Watches the phone's images (MediaStore), so that automatic upload looks for new photos.
 */
public class MediaObserver extends BroadcastObserver {

    public static final String ACTION_CHANGE = "com.samsung.broadcast.mediachange";

    private static MediaObserver sInstance;

    public MediaObserver(Handler handler) {
        super(handler, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ACTION_CHANGE);
    }

    public static synchronized MediaObserver getInstance() {
        if (sInstance == null) {
            sInstance = new MediaObserver(new Handler(Looper.getMainLooper()));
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
