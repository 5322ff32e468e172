package com.nornevik.wp.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.nornevik.lib.log.Log;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Field;

/**
 * Base of the main screen: an activity whose content lies above a sliding menu. The content view
 * (setContentView) and the menu view (setBehindContentView) are handed to one SlidingMenu, which
 * becomes the activity's view. Back while the menu is open closes the menu.
 */
public abstract class MainBaseActivity extends ActivityFragmentBase {
	private static final String TAG = "MainBaseActivity";

	private SlidingMenu mSlidingMenu;
	/** Whether mSlidingMenu is already the activity's view. */
	private boolean mSlidingMenuAttached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built here, so that subclasses can set it up before they set their content.
		mSlidingMenu = new SlidingMenu(this);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	/**
	 * Puts view above the menu.
	 */
	@Override
	public void setContentView(View view) {
		mSlidingMenu.setContent(view);
		if (!mSlidingMenuAttached) {
			mSlidingMenuAttached = true;
			super.setContentView(mSlidingMenu);
		}
	}

	/**
	 * Puts the layout layoutResID behind the content, as the menu.
	 */
	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	/**
	 * Shows the action bar's overflow menu even on devices with a menu key, by clearing the
	 * framework's record of that key (a private field; a failure is only logged).
	 */
	public void forceShowActionBarOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
			Log.error(TAG, "forceShowActionBarOverflowMenu failed " + e);
		}
	}

	/**
	 * The Back key (subclasses may not pass its key down on to the framework while the menu is
	 * open) closes an open menu.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.showContent();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		if (mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.showContent();
		} else {
			super.onBackPressed();
		}
	}
}
