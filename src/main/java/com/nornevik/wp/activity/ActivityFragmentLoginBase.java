/*
 * Base for screens that need a logged-in user: onCreate finishes this activity, and asks
 * ActivityMonitor to finish others, when stored user info reports no login. If the subclass's
 * checkWrappingSliding returns true and mEnableActivitySliding is set, onPostCreate moves the
 * window content into a KbWrappingSlidingLayout. In that case finish and back open the pane
 * instead of closing, and onPanelOpened performs the real finish. finish(false) bypasses the pane.
 * Resume and pause also update contact auto-sync and notify LockScreen.
 */
package com.nornevik.wp.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.wp.LockScreen;
import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.view.KbWrappingSlidingLayout;

public abstract class ActivityFragmentLoginBase extends ActivityFragmentBase
		implements KbWrappingSlidingLayout.PanelSlideListener {
	protected UserInfoPreference mUserInfoPre;

	private KbWrappingSlidingLayout mSlidingLayout;
	private boolean mEnableActivitySliding = false;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		mUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();
		// A null preference skips the check. finish(false) only marks the activity for closing, so
		// subclass onCreate code after super.onCreate still runs.
		if (mUserInfoPre != null && !mUserInfoPre.getUserInfo().isLogin()) {
			ActivityMonitor.getInstance().finishActivity();
			finish(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AutoUploadUtil
				.updateAutoSyncContact(getApplicationContext());
		LockScreen.getInstance().onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		LockScreen.getInstance().onPause(this);
	}

	/**
	 * true goes through the overridden finish and its sliding-pane path; false calls the Activity
	 * finish directly.
	 */
	public void finish(boolean isAnimation) {
		if (isAnimation) {
			finish();
		} else {
			super.finish();
		}
	}

	@Override
	public void finish() {
		// Must give the same answer as in onPostCreate, because mSlidingLayout is only created
		// there when this condition holds.
		if (this.checkWrappingSliding() && this.mEnableActivitySliding) {
			mSlidingLayout.openPane();
		} else {
			super.finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (this.checkWrappingSliding() && this.mEnableActivitySliding) {
			mSlidingLayout.openPane();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		if (this.checkWrappingSliding() && this.mEnableActivitySliding) {
			// wrap the content view in a sliding layout
			ViewGroup sDecorView = (ViewGroup) getWindow().getDecorView();
			// The decor view's first child is taken as the whole content. It is detached before
			// being re-added because a view can have only one parent.
			View sContent = sDecorView.getChildAt(0);
			sDecorView.removeView(sContent);

			mSlidingLayout = new KbWrappingSlidingLayout(this);
			mSlidingLayout.setPanelSlideListener(this);

			// Alpha 0, so the fade color is fully transparent.
			mSlidingLayout.setSliderFadeColor(0X00000000);

			View sShadowView = new View(this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			// Order matters: the empty full-size view goes in first and the original content
			// second.
			mSlidingLayout.addView(sShadowView, params);
			mSlidingLayout.addView(sContent);
			sDecorView.addView(mSlidingLayout);
		}

		// Wrapping happens before super.onPostCreate runs.
		super.onPostCreate(savedInstanceState);
	}

	protected abstract boolean checkWrappingSliding();

	@Override
	public void onPanelSlide(View arg0, float arg1) {
		 
	}

	@Override
	public void onPanelOpened(View arg0) {
		// Calls the inherited finish, skipping this class's override, which would otherwise open
		// the pane again.
		super.finish();
	}

	@Override
	public void onPanelClosed(View arg0) {
		
	}
}
