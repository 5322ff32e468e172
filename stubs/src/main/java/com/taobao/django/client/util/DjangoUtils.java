// Stand-in for the maker's storage client: device id and connection release helpers.
package com.taobao.django.client.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

/**
 * Helpers shared by the storage client and the sync HTTP code.
 */
public class DjangoUtils {

    /**
     * The device's ANDROID_ID, or the {@link Installation} id when the device has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = Installation.id(context);
        }
        return id;
    }

    /**
     * Reads what is left of the response body and gives the connection back to its pool. Either
     * argument may be null (a request that was never sent or never answered).
     */
    public static void releaseConnection(HttpRequestBase method, HttpResponse response) {
        if (response != null) {
            EntityUtils.consumeQuietly(response.getEntity());
        }
        if (method != null) {
            method.releaseConnection();
        }
    }
}
