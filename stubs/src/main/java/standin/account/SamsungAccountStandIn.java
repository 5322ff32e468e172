package standin.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the Samsung account app (package com.osp.app.signin), the phone's sign-in
 * service: it answers the access-token request broadcast with a token that the account
 * service of the server stand-in issues for the phone's signed-in account.
 */
public class SamsungAccountStandIn extends BroadcastReceiver {

	public static final String PACKAGE = "com.osp.app.signin";
	private static final String REQUEST = "com.msc.action.ACCESSTOKEN_V02_REQUEST";
	private static final String RESPONSE = "com.msc.action.ACCESSTOKEN_V02_RESPONSE";

	private final String mServerUrl;
	private final String mAccount;

	/**
	 * @param serverUrl the server stand-in's base URL
	 * @param account the account signed in on the phone
	 */
	public SamsungAccountStandIn(String serverUrl, String account) {
		mServerUrl = serverUrl;
		mAccount = account;
	}

	/** Listens for token requests in the given (application) context. */
	public void install(Context context) {
		context.registerReceiver(this, new IntentFilter(REQUEST), Context.RECEIVER_EXPORTED);
	}

	@Override
	public void onReceive(final Context context, Intent request) {
		final PendingResult pending = goAsync();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent response = new Intent(RESPONSE);
				try {
					JSONObject token = issueToken();
					response.putExtra("result_code", -1);
					response.putExtra("access_token", token.getString("access_token"));
					response.putExtra("user_id", token.getString("user_id"));
					response.putExtra("api_server_url", token.getString("api_server_url"));
				} catch (Exception e) {
					// the account service could not be reached
					response.putExtra("result_code", 3);
				}
				context.sendBroadcast(response);
				pending.finish();
			}
		}, "SamsungAccount").start();
	}

	private JSONObject issueToken() throws Exception {
		URL url = new URL(mServerUrl + "/account/token?user=" + URLEncoder.encode(mAccount, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}
}
