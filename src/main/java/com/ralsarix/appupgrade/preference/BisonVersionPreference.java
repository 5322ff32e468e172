package com.ralsarix.appupgrade.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsarix.appupgrade.AppUpgrade;

/**
 * The newest version that the update server offers, and the user's "remind me next time"
 * choice, kept across launches.
 */
public class BisonVersionPreference {
	private static final String NAME = "appupgrade";
	private static BisonVersionPreference mInstance;
	private final SharedPreferences mPreferences;

	public static synchronized BisonVersionPreference getInstance() {
		if (mInstance == null) {
			mInstance = new BisonVersionPreference(AppUpgrade.mContext);
		}
		return mInstance;
	}

	private BisonVersionPreference(Context context) {
		mPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public void setNeedUpdate(boolean needUpdate) {
		mPreferences.edit().putBoolean("need_update", needUpdate).commit();
	}

	public boolean isNeedUpdate() {
		return mPreferences.getBoolean("need_update", false);
	}

	public void setBisonVersionModel(boolean forceUpdate, String fileUrl, String versionName, String changelog,
			long fileLength, String releasedAt, long build) {
		mPreferences.edit().putBoolean("force_update", forceUpdate).putString("file_url", fileUrl)
				.putString("version_name", versionName).putString("changelog", changelog)
				.putLong("file_length", fileLength).putString("released_at", releasedAt).putLong("build", build)
				.commit();
	}

	public boolean isForceUpdate() {
		return mPreferences.getBoolean("force_update", false);
	}

	/** True until the user unticks "recommend" in the upgrade dialog. */
	public boolean isNextRecommend() {
		return mPreferences.getBoolean("next_recommend", true);
	}

	public void setNextRecommend(boolean nextRecommend) {
		mPreferences.edit().putBoolean("next_recommend", nextRecommend).commit();
	}

	public String getVersionName() {
		return mPreferences.getString("version_name", "");
	}

	public String getChangLog() {
		return mPreferences.getString("changelog", "");
	}

	public String getFileUrl() {
		return mPreferences.getString("file_url", null);
	}

	public long getFileLength() {
		return mPreferences.getLong("file_length", 0);
	}
}
