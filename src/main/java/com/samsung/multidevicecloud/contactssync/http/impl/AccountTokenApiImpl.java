/*
 * Gets and refreshes the account's access token from the sync server's auth endpoint and stores
 * the result in Preferences. reqAccountToken and reqRefreshAccountToken differ only in their
 * credential and grant_type form fields. Both go through requestAccountToken, which posts the
 * fields with device-id, sign and client-version headers. On HTTP 200 it writes the access token,
 * refresh token and expiry to Preferences. The getters read those stored values first and call the
 * server only when the stored value is empty, so a successful request is what fills them.
 */
package com.samsung.multidevicecloud.contactssync.http.impl;

import android.content.Context;
import android.text.TextUtils;

import com.nornevik.lib.manager.ConfigManager;
import com.nornevik.lib.util.Common;
import com.samsung.multidevicecloud.contactssync.common.Preferences;
import com.samsung.multidevicecloud.contactssync.http.HttpConnectionManager;
import com.samsung.multidevicecloud.contactssync.http.api.AccountTokenApi;
import com.samsung.multidevicecloud.contactssync.http.module.resp.AccountTokenResp;
import com.taobao.apache.http.util.EntityUtilsHC4;
import com.taobao.django.client.util.DjangoConstant;
import com.taobao.django.client.util.DjangoUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class AccountTokenApiImpl extends AbstractApiImpl implements AccountTokenApi {
    public static final String sTAG = "AccountTokenApiImpl";
    public String mClientVersion = "defalut";

    public AccountTokenApiImpl(Context context, HttpConnectionManager connectionManager) {
        super(context, connectionManager);
        // Overwrites the initial string with the app's software version name, which every token
        // request sends in the client-version header.
        mClientVersion = Common.getSoftwareVersionName(context);
    }

    @Override
    public AccountTokenResp reqAccountToken() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("session_id", connectionManager.getSessionId()));
        params.add(new BasicNameValuePair("uid", connectionManager.getUid()));
        // The auth_data grant authenticates with the connection manager's session id and uid
        // rather than a refresh token.
        params.add(new BasicNameValuePair("grant_type", "auth_data"));
        return this.requestAccountToken(params);
    }

    @Override
    public AccountTokenResp reqRefreshAccountToken() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // getRefreshToken may itself run a full reqAccountToken first when no refresh token is
        // stored, so this call can make two requests.
        params.add(new BasicNameValuePair("refresh_token", this.getRefreshToken()));
        params.add(new BasicNameValuePair("uid", connectionManager.getUid()));
        params.add(new BasicNameValuePair("grant_type", "refresh_token"));
        return this.requestAccountToken(params);
    }

    /**
     * 执行请求后获取到AccountToken等认证信息
     *
     * @param params 需要提交到服务器的参数
     */
    private AccountTokenResp requestAccountToken(List<NameValuePair> params) {
        HttpPost method = null;
        HttpResponse httpResponse = null;
        AccountTokenResp resp = null;
        try {
            // Parameters are sent form-encoded as UTF-8, not as JSON like the records API.
            HttpEntity reqEntity = new UrlEncodedFormEntity(params, "UTF-8");
            method = new HttpPost(ConfigManager.API.SYNC_SERVER_AUTH.getURL());
            method.setEntity(reqEntity);
            method.addHeader("X-DEVICE-ID", connectionManager.getDeviceId());
            method.addHeader("X-REQUEST-SIGN", connectionManager.getSign());
            method.addHeader("client-version", mClientVersion);
            // Up to three attempts: the loop ends early on HTTP 200 or body code 4001, and
            // otherwise tries again with the request handlingErrorCode returns.
            int retryCount = 0;
            do {
                retryCount++;
                httpResponse = connectionManager.getConnection().execute(method);
                HttpEntity httpEntity = httpResponse.getEntity();
                String jsonText = EntityUtilsHC4.toString(httpEntity, DjangoConstant.DEFAULT_CHARSET);
                // The body is parsed before the status is checked, so an error response still
                // yields its code and message to the caller. Any parse failure or null access
                // below jumps to the catch block.
                resp = gson.fromJson(jsonText, AccountTokenResp.class);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    // Only this branch stores tokens, so getAccountToken and isAccountLogin see a
                    // value only after an HTTP 200.
                    Preferences.getPreferences(mContext).setAccessToken(resp.getAccessToken());
                    Preferences.getPreferences(mContext).setRefreshToken(resp.getRefreshToken());
                    Preferences.getPreferences(mContext).setAccessTokenOverdueTime(resp
                            .getExpiresIn());
                    break;
                } else if (resp.getCode() == 4001) {
                    Common.autoLogin();
                    break;
                } else {
                    // The failed attempt's connection is released before handlingErrorCode
                    // supplies the request for the next pass.
                    DjangoUtils.releaseConnection(method, httpResponse);
                    method = (HttpPost) connectionManager.handlingErrorCode(resp.getCode(), method);
                }
            } while (retryCount < 3);
        } catch (Exception e) {
            // Any exception is reported as a response with code -1 and the exception message
            // instead of being thrown.
            resp = new AccountTokenResp();
            resp.setCode(-1);
            resp.setMsg(e.getMessage());
        } finally {
            // Runs on every exit, releasing the last request and response, including after a
            // break.
            DjangoUtils.releaseConnection(method, httpResponse);
        }
        // After three failed attempts this is the last parsed response, carrying the server's
        // error code.
        return resp;
    }

    /**
     * 获取AccountToken
     */
    @Override
    public String getAccountToken() {
        String token = Preferences.getPreferences(mContext).getAccessToken();//从sp中取出AccessToken令牌
        // Only an empty stored token triggers a server request; a stored token is returned without
        // checking its expiry time.
        if (TextUtils.isEmpty(token)) {
            AccountTokenResp resp = this.reqAccountToken();
            // Taken from the response whether or not the request succeeded.
            token = resp.getAccessToken();
        }
        return token;
    }

    /**
     * 获取刷新AccountToken所需的refreshToken
     */
    @Override
    public String getRefreshToken() {
        String token = Preferences.getPreferences(mContext).getRefreshToken();
        if (TextUtils.isEmpty(token)) {
            // A missing refresh token is obtained through the full auth_data request, not the
            // refresh grant.
            AccountTokenResp resp = this.reqAccountToken();
            token = resp.getRefreshToken();
        }
        return token;
    }

    /**
     * 判断是否是登录状态
     */
    @Override
    public boolean isAccountLogin() {
        Preferences preferences = Preferences.getPreferences(mContext);
        String mAccessToken = preferences.getAccessToken();
        boolean flag = false;
        // Login means only that a non-empty access token is stored; expiry is not considered.
        if (!TextUtils.isEmpty(mAccessToken)) {
            flag = true;
        }
        return flag;
    }
}
