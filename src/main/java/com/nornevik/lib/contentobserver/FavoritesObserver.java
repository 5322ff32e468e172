package com.nornevik.lib.contentobserver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nornevik.lib.provider.NornevikContent;

/**
 * Watches the favorites table, so that the favorites count refreshes.
 */
public class FavoritesObserver extends BroadcastObserver {

    public static final String ACTION_CHANGE = "com.samsung.broadcast.favoriteschange";

    private static FavoritesObserver sInstance;

    public FavoritesObserver(Handler handler) {
        super(handler, NornevikContent.Favorites.CONTENT_URI, ACTION_CHANGE);
    }

    public static synchronized FavoritesObserver getInstance() {
        if (sInstance == null) {
            sInstance = new FavoritesObserver(new Handler(Looper.getMainLooper()));
        }
        return sInstance;
    }

    public static void register(Context context) {
        getInstance().startWatching(context);
    }

    public static void unRegister(Context context) {
        getInstance().stopWatching(context);
    }
}
