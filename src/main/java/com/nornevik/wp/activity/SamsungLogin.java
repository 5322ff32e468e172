package com.nornevik.wp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.log.Log;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.Common;
import com.samsung.multidevicecloud.R;

/**
 * Sign-in screen. The sign-in button asks the Samsung account app for an access token (the same
 * broadcast NornevikService sends to sign in again in the background). NornevikReceiver takes the
 * reply, keeps the token and signs in with it (Common.autoLogin, which ends in
 * NornevikController.loginBySamsungToken); this screen hears the result from the controller. On
 * success it goes on to AutoBackupContactSetting, which opens the main screen; on failure it shows
 * the error and stays.
 */
public class SamsungLogin extends ActivityFragmentBase implements View.OnClickListener {
	private static final String TAG = "SamsungLogin";

	private static final String ACTION_TOKEN_REQUEST = "com.msc.action.ACCESSTOKEN_V02_REQUEST";
	private static final String ACTION_TOKEN_RESPONSE = "com.msc.action.ACCESSTOKEN_V02_RESPONSE";
	/** result_code of a token reply that carries a token. */
	private static final int RESULT_TOKEN_OK = -1;

	private SamsungLoginListener mListener;
	private TokenReceiver mTokenReceiver;
	/** true from a tap on the sign-in button until the sign-in has ended, either way. */
	private boolean mSigningIn;

	/**
	 * NEW_TASK allows starting from a non-activity context.
	 */
	public static void actionSamsungLogin(Context context) {
		Intent sIntent = new Intent(context, SamsungLogin.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(sIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_samsung_login);

		Button sBtnLogin = (Button) UiUtilities.getView(this, R.id.btn_login);
		sBtnLogin.setOnClickListener(this);

		// Registered for the whole life of the screen and removed in onDestroy.
		mListener = new SamsungLoginListener();
		NornevikController.getInstance().addListener(mListener);
		mTokenReceiver = new TokenReceiver();
		registerReceiver(mTokenReceiver, new IntentFilter(ACTION_TOKEN_RESPONSE));
	}

	@Override
	protected void onDestroy() {
		NornevikController.getInstance().removeListener(mListener);
		unregisterReceiver(mTokenReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_login && !mSigningIn) {
			if (!Common.checkNetWorkState()) {
				showToast(R.string.net_error);
				return;
			}
			mSigningIn = true;
			showProgressDialog(R.string.progressdialog_login);
			requestAccessToken();
		}
	}

	/**
	 * Asks the Samsung account app for a token, with the extras NornevikService.autoLogin sends.
	 */
	private void requestAccessToken() {
		String[] additional = { "user_id", "birthday", "email_id", "mcc", "server_url",
				"api_server_url", "auth_server_url", "cc" };
		String expiredAccessToken = AppInitializer.getInstance().getNornevikPreference()
				.loadStringKey("samsungAccessToken", null);

		Intent intent = new Intent(ACTION_TOKEN_REQUEST);
		intent.setPackage("com.osp.app.signin");
		intent.putExtra("client_id", Common.getSamsungClientId());
		intent.putExtra("client_secret", Common.getSamsungClientSecret());
		intent.putExtra("mypackage", getPackageName());
		intent.putExtra("OSP_VER", "OSP_02");
		intent.putExtra("MODE", "BACKGROUND");
		intent.putExtra("additional", additional);
		if (!TextUtils.isEmpty(expiredAccessToken)) {
			intent.putExtra("expired_access_token", expiredAccessToken);
		}
		sendBroadcast(intent);
		Log.info(TAG, "token requested");
	}

	/**
	 * Runs on the main thread. A null result with progress 100 is a finished sign-in.
	 */
	private void onSignInResult(MessagingException result, int progress) {
		if (result == null && progress == 100) {
			mSigningIn = false;
			dismissProgressDialog();
			// Sets the user's local directory, passing the last user's: another account gets its own
			// local data and settings.
			Common.initUserConf(AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUserDir());
			AutoBackupContactSetting.actionAutoBackupContactSetting(this, "samsungLogin");
			finish();
		} else if (result != null && mSigningIn) {
			// Only a failure while signing in ends the sign-in.
			mSigningIn = false;
			dismissProgressDialog();
			showToast(result.getExceptionType() == 10 ? R.string.net_error : R.string.login_other_err);
		}
	}

	class SamsungLoginListener extends NornevikListener {
		@Override
		public void loginBySamsungTokenCallback(final MessagingException result, final int progress) {
			// Called on the controller's thread.
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					onSignInResult(result, progress);
				}
			});
		}
	}

	/**
	 * A token reply without a token ends the sign-in here; NornevikReceiver, which gets the same
	 * reply, shows why (or signs the user out for a refused token).
	 */
	class TokenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mSigningIn && intent.getIntExtra("result_code", -999) != RESULT_TOKEN_OK) {
				mSigningIn = false;
				dismissProgressDialog();
			}
		}
	}
}
