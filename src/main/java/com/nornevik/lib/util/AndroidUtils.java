package com.nornevik.lib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.format.DateUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Android helpers: storage state, paths, sizes, async tasks.
 */
public class AndroidUtils {

    /** Sort orders of local file lists. */
    public enum SortMethod {
        name, size, date, type
    }

    private static final double KB = 1024;
    private static final double MB = KB * 1024;
    private static final double GB = MB * 1024;

    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * true when the external storage is mounted and writable.
     */
    public static boolean isSDCardReady() {
        return isSDCardMounted() && Environment.getExternalStorageDirectory().canWrite();
    }

    /**
     * Joins two path parts with one separator: ("/a", "b"), ("/a/", "b") and ("/a", "/b") all
     * give "/a/b".
     */
    public static String makePath(String path1, String path2) {
        if (path1.endsWith(File.separator)) {
            return path2.startsWith(File.separator) ? path1 + path2.substring(1) : path1 + path2;
        }
        return path2.startsWith(File.separator) ? path1 + path2 : path1 + File.separator + path2;
    }

    /** The extension after the last ".", "" when there is none. */
    public static String getExtFromFilename(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot < 0 ? "" : filename.substring(dot + 1);
    }

    /** The name without its extension. */
    public static String getNameFromFilename(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot < 0 ? filename : filename.substring(0, dot);
    }

    /** The last segment of a path. */
    public static String getNameFromFilepath(String filepath) {
        int slash = filepath.lastIndexOf('/');
        return slash < 0 ? filepath : filepath.substring(slash + 1);
    }

    /**
     * A size in bytes with one unit and up to two decimals, e.g. "12.5 MB".
     */
    public static String convertStorage(long size) {
        DecimalFormat format = new DecimalFormat("#.##");
        if (size >= GB) {
            return format.format(size / GB) + " GB";
        } else if (size >= MB) {
            return format.format(size / MB) + " MB";
        } else if (size >= KB) {
            return format.format(size / KB) + " KB";
        }
        return size + " B";
    }

    /**
     * A size in bytes as gigabytes with two decimals, e.g. "1.50GB".
     */
    public static String convertStorageToGB(long size) {
        return new DecimalFormat("0.00").format(size / GB) + "GB";
    }

    /**
     * A time in ms as the numeric date and the time of day in the device's format.
     */
    public static String formatDateString(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    public static long[] toPrimitiveLongArray(Collection<Long> values) {
        long[] result = new long[values.size()];
        int i = 0;
        for (Long value : values) {
            result[i++] = value;
        }
        return result;
    }

    /**
     * The root paths of the storage volumes that are mounted.
     */
    public static String[] getVolumePaths(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        ArrayList<String> paths = new ArrayList<String>();
        if (sm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            List<StorageVolume> volumes = sm.getStorageVolumes();
            for (StorageVolume volume : volumes) {
                File dir = volume.getDirectory();
                if (dir != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    paths.add(dir.getAbsolutePath());
                }
            }
        } else {
            paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * The icon of the apk file at path, or null when it is no readable apk.
     */
    public static Drawable getApkIcon(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        appInfo.sourceDir = path;
        appInfo.publicSourceDir = path;
        return appInfo.loadIcon(pm);
    }

    /**
     * Runs the task on the thread pool, so that tasks run side by side.
     */
    @SafeVarargs
    public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Cancels a task; a null task (none started yet) is ignored.
     */
    public static void cancelTask(AsyncTask<?, ?, ?> task, boolean mayInterruptIfRunning) {
        if (task != null) {
            task.cancel(mayInterruptIfRunning);
        }
    }

    /**
     * Cancels a task (may be null), interrupting it when it runs.
     */
    public static void cancelTaskInterrupt(AsyncTask<?, ?, ?> task) {
        cancelTask(task, true);
    }
}
