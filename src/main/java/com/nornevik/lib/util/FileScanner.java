/*
 * Singleton holding file-scan flags and a batch of content-provider operations. commit sends the
 * whole batch in one applyBatch call and clears it. isFilterFolder rejects null and hidden paths,
 * then checks the suffixes in filters, which is empty.
 */
package com.nornevik.lib.util;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.log.Log;

import java.io.File;
import java.util.ArrayList;

public class FileScanner {

    private boolean mCancel;
    private boolean scanning;

    private boolean scanOnGoing;

    /**
     * Read when the instance is built, so the application instance must exist before the first
     * getInstance call.
     */
    private Context mContext = NorneVikApp.getInstance().getApplicationContext();

    private ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    private static final String TAG = "FileScanner";
    private static FileScanner mFileScanner;
    
    private FileScanner() {
    }
    
    public static synchronized FileScanner getInstance() {
        if (mFileScanner == null) {
            mFileScanner = new FileScanner();
        }
        return mFileScanner;
    }

    public void cancel() {
        mCancel = true;
    }

    private static final String[] filters = new String[] {

    };

    private boolean checkFileType(String type) {
        // Matches exact lowercase strings only: "PDF" or ".pdf" returns false.
        if ("apk".equals(type) || "doc".equals(type) || "zip".equals(type) || "pdf".equals(type))
            return true;
        else
            return false;
    }

    private void commit() {
        if (ops != null) {
            try {
                if (ops.size() > 0) {
                    mContext.getContentResolver().applyBatch("com.samsung.multidevicecloud.provider", ops);
                    // The list is cleared only after a successful batch; on exception the
                    // operations stay and are sent again with the next commit.
                    ops.clear();
                }
            } catch (RemoteException e) {
                Log.error(TAG, "commit", e);
            } catch (OperationApplicationException e) {
                Log.error(TAG, "commit", e);
            }
        }
    }

    private boolean isFilterFolder(String path) {
        // hidden folders are always filtered
        if (path == null || path.contains("/.") || path.startsWith(".")) {
            return true;
        }

        if (filters == null || filters.length == 0) {
            return false;
        }

        // Suffix match: an entry "/cache" would filter "/sdcard/cache" but not "/sdcard/cache/x".
        for (String ext : filters) {
            if (path.endsWith(ext)) {
                return true;
            }
        }

        return false;
    }

    private boolean fileExist(File file) {
        // Returns false for null as well as for a missing file.
        if (file == null || !file.exists()) {
            return false;
        }
        return true;
    }
}
