/*
 * Holds one release entry and drives the check. getBisonVersionUpgrade queues the request, stores
 * the newest build in BisonVersionPreference along with whether it is newer than the installed
 * build, and posts a BisonUpgradeEvent with success or failure on AppUpgrade's bus. checkUpgrade
 * reads only those stored values, so it reflects the last successful check.
 */
package com.ralsarix.appupgrade.bison;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarix.appupgrade.AppUpgrade;
import com.ralsarix.appupgrade.preference.BisonVersionPreference;
import com.ralsarix.appupgrade.ui.UpgradeNotification;
import com.ralsarix.appupgrade.util.BisonLog;
import com.ralsarix.appupgrade.util.Util;

public class BisonVersionModel {
	public boolean auto_update;
	public boolean recommend_update;
	public boolean force_update;
	public long build;
	public String changelog;
	public long file_length;
	public String name;
	public boolean pre;
	public String released_at;
	public String file_url;
	public String addition_file_url;

	public static void getBisonVersionUpgrade() {
		BisonUpgradeRequest request = new BisonUpgradeRequest(AppUpgrade.mContext,
				new Response.Listener<BisonUpgradeResponse>() {
					@Override
					public void onResponse(BisonUpgradeResponse response) {
						BisonVersionModel model = response.getHigestVersion();
						// A build equal to the installed version code counts as no update.
						if (model.build > Util.getSoftwareVersionCode(AppUpgrade.mContext)) {
							BisonVersionPreference.getInstance().setNeedUpdate(true);
						} else {
							BisonVersionPreference.getInstance().setNeedUpdate(false);
						}

						// Saved on every successful reply, whether or not an update is needed, so
						// the stored model matches the latest reply.
						BisonVersionPreference.getInstance().setBisonVersionModel(model.force_update, model.file_url, model.name, model.changelog, model.file_length, model.released_at, model.build);

						BisonLog.v("volley request bison success");
						BisonUpgradeEvent event = new BisonUpgradeEvent(true);
						AppUpgrade.mBus.post(event);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						BisonLog.e(error, "volleyError %s", error.toString());
						BisonUpgradeEvent event = new BisonUpgradeEvent(false);
						// Failure leaves the preference values stored earlier untouched.
						AppUpgrade.mBus.post(event);
					}
				});

		AppUpgrade.mRequestQueue.add(request);
	}

	/**
	 * 检查是否需要升级
	 */
	public static boolean checkUpgrade() {
		boolean needUpgrade = true;
		// Forced updates are checked first, so they prompt regardless of the recommend flags.
		if (BisonVersionPreference.getInstance().isForceUpdate()) {
			BisonLog.v("force upgrade");
		} else if (BisonVersionPreference.getInstance().isNeedUpdate()
				&& BisonVersionPreference.getInstance().isNextRecommend()) {
			BisonLog.v("recommend upgrade");
		} else {
			BisonLog.v("no upgrade");
			needUpgrade = false;
		}
		return needUpgrade;
	}

	public static void cancelAppUpgradeNotification() {
		UpgradeNotification.getInstance().cancelUpgradeNotification();
	}
}
