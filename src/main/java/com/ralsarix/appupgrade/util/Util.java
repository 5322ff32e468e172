/*
 * Static helpers for upgrades. One reads the app's own versionCode and returns 0 when the package
 * lookup fails. The other builds a VIEW intent that hands an APK file to the package installer.
 */
package com.ralsarix.appupgrade.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralsarix.appupgrade.AppUpgrade;

import java.io.File;

public class Util {
	
	public static int getSoftwareVersionCode(Context ctx) {
		int versionCode = 0;
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			if (pi != null)
				versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			BisonLog.e(e,"getSoftwareVersioncode NameNotFoundException %s", e.toString());
		}
		return versionCode;
	}
	
	/**
	 * Needs AppUpgrade.mContext to be set before the call; FLAG_ACTIVITY_NEW_TASK lets the intent
	 * start from a non-Activity context, and the data is a file URI for apkPath.
	 */
	public static Intent getInstallApkIntent(String apkPath) {
		Intent sIntent = new Intent();
		sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sIntent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, AppUpgrade.mContext.getPackageName());
		sIntent.setAction(Intent.ACTION_VIEW);
		sIntent.setDataAndType(Uri.fromFile(new File(apkPath)),
				"application/vnd.android.package-archive");
		return sIntent;
	}
}
