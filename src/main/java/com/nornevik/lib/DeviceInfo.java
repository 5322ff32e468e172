package com.nornevik.lib;

import android.content.Context;
import android.os.Build;

import com.nornevik.lib.util.Common;

/**
 * Device facts for logs and crash reports.
 */
public class DeviceInfo {

    private final Context mContext;

    public DeviceInfo(Context context) {
        mContext = context;
    }

    /** The telephony device id (IMEI), or null when it cannot be read. */
    public String getDeviceId() {
        return Common.getIMEI(mContext);
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }
}
