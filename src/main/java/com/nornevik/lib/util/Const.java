package com.nornevik.lib.util;

import android.os.Environment;

import com.nornevik.lib.NorneVikApp;

import java.io.File;

/**
 * Fixed paths and tables of the app.
 */
public class Const {

    /** Root of the external storage. */
    public static final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Local root of the users' data: the app's external cache directory, the directory that
     * AppInitializer.getLocalCacheDir() resolves, so that files downloaded there are found under
     * PATH_DIR_ROOT/&lt;user dir&gt;. Read from the application when this class is first used;
     * the usual place on the external storage when the application cannot tell.
     */
    public static final String PATH_DIR_ROOT = getCacheRoot();

    /** Per-user copies of the preferences and the database, kept across a logout. */
    public static final String PATH_DIR_BACKUP = PATH_DIR_ROOT + "/.backup";

    /** Temporary copies, e.g. an apk handed to the installer. */
    public static final String PATH_DIR_TEMP = PATH_DIR_ROOT + "/.temp";

    /** User information file removed at logout. */
    public static final String PATH_FILE_USERINFO = PATH_DIR_ROOT + "/.userinfo";

    /** Server path of the root folder. */
    public static final String ROOT_DIR = "/";

    /**
     * Growth needed for VIP level 1, 2, 3 and 4 (ascending); see wp.util.Common.getVipLevel.
     */
    public static final int[] VIP_LEVEL_GROTH = {1, 600, 3600, 10800};

    private static String getCacheRoot() {
        File dir = null;
        try {
            dir = NorneVikApp.getInstance().getExternalCacheDir();
        } catch (RuntimeException e) {
            // No application context yet.
        }
        return dir != null ? dir.getAbsolutePath() : SDCARD + "/Android/data/com.samsung.multidevicecloud/cache";
    }
}
