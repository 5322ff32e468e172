package com.nornevik.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * Main-thread handler of the application: shows toasts asked for from any thread.
 */
public class NorneVikHandler extends Handler {

    private static final int MSG_TOAST_RES = 1;
    private static final int MSG_TOAST_TEXT = 2;

    private final Context mContext;

    public NorneVikHandler(Context context) {
        super(Looper.getMainLooper());
        mContext = context;
    }

    public void sendToastMsg(int resId) {
        obtainMessage(MSG_TOAST_RES, resId, 0).sendToTarget();
    }

    public void sendToastMsg(String text) {
        obtainMessage(MSG_TOAST_TEXT, text).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_TOAST_RES:
                Toast.makeText(mContext, msg.arg1, Toast.LENGTH_SHORT).show();
                break;
            case MSG_TOAST_TEXT:
                Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
