package com.nornevik.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Reads facts of apk files.
 */
public class PackageUtil {

    /** Label and version of an apk file. */
    public static class AppSnippet {
        public final String label;
        public final String versionName;

        public AppSnippet(String label, String versionName) {
            this.label = label;
            this.versionName = versionName;
        }
    }

    /**
     * The label and version name of the apk at the file path of uri; null when it is no readable
     * apk.
     */
    public static AppSnippet getAppSnippet(Context context, Uri uri) {
        String path = uri.getPath();
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        info.applicationInfo.sourceDir = path;
        info.applicationInfo.publicSourceDir = path;
        CharSequence label = info.applicationInfo.loadLabel(pm);
        return new AppSnippet(label == null ? "" : label.toString(),
                info.versionName == null ? "" : info.versionName);
    }
}
