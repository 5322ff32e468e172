package com.nornevik.wp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.wp.LockScreen;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.samsung.multidevicecloud.R;

/**
 * The PIN screen: a four-digit PIN typed on its own keypad. It works in one of three modes:
 * <ul>
 * <li>unlock (actionStartNornevikLockScreen, or started by LockScreen over a locked screen): the
 * right PIN unlocks the app and opens the intent given as "next", if any; a wrong one is refused.
 * Back leaves the app locked and closes its screens.</li>
 * <li>config (actionConfigLockScreen): the PIN is typed twice; when both match it is kept and the
 * lock is switched on.</li>
 * <li>cancel (actionCancelLockScreen): the right PIN switches the lock off.</li>
 * </ul>
 * The PIN is kept by LockScreen; the on/off switch is UserSettingInfo.isPin_open.
 */
public class LockScreenActivity extends ActivityFragmentBase implements View.OnClickListener {
	private static final String EXTRA_MODE = "mode";
	private static final String EXTRA_NEXT = "next";

	private static final int MODE_UNLOCK = 0;
	private static final int MODE_CONFIG = 1;
	private static final int MODE_CANCEL = 2;

	private static final int PIN_LENGTH = 4;

	private static final int[] DIGIT_VIEWS = { R.id.lock_digit_1, R.id.lock_digit_2,
			R.id.lock_digit_3, R.id.lock_digit_4 };
	/** The keypad keys, index = digit. */
	private static final int[] KEYS = { R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4,
			R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9 };

	private int mMode;
	private Intent mNextIntent;
	/** The digits typed so far. */
	private final StringBuilder mPin = new StringBuilder();
	/** Config mode: the PIN typed the first time, null while it is being typed. */
	private String mFirstPin;
	private TextView mPrompt;

	/**
	 * Asks for the PIN; when it is right, next is started. flags are those of the lock screen's own
	 * intent.
	 */
	public static void actionStartNornevikLockScreen(Activity activity, Intent next, int flags) {
		Intent sIntent = new Intent(activity, LockScreenActivity.class);
		sIntent.setFlags(flags);
		sIntent.putExtra(EXTRA_MODE, MODE_UNLOCK);
		sIntent.putExtra(EXTRA_NEXT, next);
		activity.startActivity(sIntent);
	}

	/**
	 * Sets a new PIN and switches the lock on.
	 */
	public static void actionConfigLockScreen(Context context) {
		Intent sIntent = new Intent(context, LockScreenActivity.class);
		sIntent.putExtra(EXTRA_MODE, MODE_CONFIG);
		context.startActivity(sIntent);
	}

	/**
	 * Switches the lock off once the PIN is confirmed.
	 */
	public static void actionCancelLockScreen(Context context) {
		Intent sIntent = new Intent(context, LockScreenActivity.class);
		sIntent.putExtra(EXTRA_MODE, MODE_CANCEL);
		context.startActivity(sIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kb_pin_lock);

		mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_UNLOCK);
		mNextIntent = getIntent().getParcelableExtra(EXTRA_NEXT);

		mPrompt = (TextView) UiUtilities.getView(this, R.id.lock_code_prompt);
		for (int sKey : KEYS) {
			UiUtilities.getView(this, sKey).setOnClickListener(this);
		}
		UiUtilities.getView(this, R.id.pin_del).setOnClickListener(this);

		mPrompt.setText(mMode == MODE_CONFIG ? R.string.pin_set_password : R.string.pin_input_password);
		refreshDigits();
	}

	@Override
	public void onClick(View v) {
		int sId = v.getId();
		if (sId == R.id.pin_del) {
			if (mPin.length() > 0) {
				mPin.deleteCharAt(mPin.length() - 1);
				refreshDigits();
			}
			return;
		}
		for (int i = 0; i < KEYS.length; i++) {
			if (KEYS[i] == sId && mPin.length() < PIN_LENGTH) {
				mPin.append(i);
				refreshDigits();
				if (mPin.length() == PIN_LENGTH) {
					onPinEntered(mPin.toString());
				}
				return;
			}
		}
	}

	/**
	 * Back does not get past the lock: in unlock mode the app's screens close and the app stays
	 * locked. Setting or cancelling a PIN is simply abandoned.
	 */
	@Override
	public void onBackPressed() {
		if (mMode == MODE_UNLOCK) {
			ActivityMonitor.getInstance().finishActivity();
			finish();
		} else {
			super.onBackPressed();
		}
	}

	private void onPinEntered(String pin) {
		clearPin();
		switch (mMode) {
		case MODE_CONFIG:
			if (mFirstPin == null) {
				mFirstPin = pin;
				mPrompt.setText(R.string.pin_set_password_again);
			} else if (mFirstPin.equals(pin)) {
				LockScreen.getInstance().setPin(pin);
				savePinOpen(true);
				LockScreen.getInstance().enabledLockScreen(true);
				showToast(R.string.pin_setting_success);
				finish();
			} else {
				// Both entries start over.
				mFirstPin = null;
				mPrompt.setText(R.string.pin_set_password);
				showToast(R.string.pin_not_match);
			}
			break;
		case MODE_CANCEL:
			if (LockScreen.getInstance().unlock(pin)) {
				savePinOpen(false);
				LockScreen.getInstance().enabledLockScreen(false);
				finish();
			} else {
				showToast(R.string.pin_err_password);
			}
			break;
		default:
			if (LockScreen.getInstance().unlock(pin)) {
				if (mNextIntent != null) {
					startActivity(mNextIntent);
				}
				finish();
			} else {
				showToast(R.string.pin_err_password);
			}
			break;
		}
	}

	private void savePinOpen(boolean open) {
		UserInfoPreference sUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();
		sUserInfoPre.getUserSettingInfo().setPin_open(open);
		sUserInfoPre.save();
	}

	private void clearPin() {
		mPin.setLength(0);
		refreshDigits();
	}

	/**
	 * One mark per place: filled for a typed digit, hollow for one still to type.
	 */
	private void refreshDigits() {
		for (int i = 0; i < DIGIT_VIEWS.length; i++) {
			UiUtilities.setText(this, DIGIT_VIEWS[i], i < mPin.length() ? "\u25CF" : "\u25CB");
		}
	}
}
