/*
 * Volley GET request to the configured service URL, whose body is parsed into a
 * BisonUpgradeResponse. Parsing runs on Volley's worker thread, and the listener gets the result
 * through deliverResponse; decoding or JSON failures become a ParseError for the error listener.
 */
package com.ralsarix.appupgrade.bison;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ralsarix.appupgrade.AppUpgrade;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class BisonUpgradeRequest extends Request<BisonUpgradeResponse> {
	private final Response.Listener<BisonUpgradeResponse> mListener;
	private Context mContext;

	public BisonUpgradeRequest(Context context, Response.Listener<BisonUpgradeResponse> pListener, Response.ErrorListener pErrListener) {
		// The URL is read from AppUpgrade when the request is built, so init must already have
		// run.
		super(Method.GET, AppUpgrade.mBisonUrl, pErrListener);
		mContext = context;
		mListener = pListener;
	}

	@Override
	protected Response<BisonUpgradeResponse> parseNetworkResponse(NetworkResponse response) {
		Response<BisonUpgradeResponse> result;
		try {
			// The charset comes from the Content-Type header; Volley falls back to ISO-8859-1 when
			// none is given.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// A null cache entry keeps the parsed result out of Volley's cache.
			result = Response.success(BisonUpgradeResponseParser.parser(jsonString), null);
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JSONException je) {
			result = Response.error(new ParseError(je));
		}
		return result;
	}

	@Override
	protected void deliverResponse(BisonUpgradeResponse response) {
		mListener.onResponse(response);
	}

}
