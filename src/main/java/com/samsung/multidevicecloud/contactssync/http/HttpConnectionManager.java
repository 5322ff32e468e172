/*
 * Builds signed, token-bearing HTTP requests and clients for the sync service, all drawing on one
 * static connection pool. The constructor sets up the pool, then starts a thread that fetches the
 * server time and a timer that advances it each minute. getSign uses that time, and getHttpRequest
 * attaches device, sign, access-token and user headers, refreshing the token first when the stored
 * expiry has passed. After a failed call, handlingErrorCode rewrites the sign or token header on
 * the same request object so the caller can send it again.
 */
package com.samsung.multidevicecloud.contactssync.http;

import android.content.Context;

import com.alibaba.commons.utils.MD5Utils;
import com.samsung.multidevicecloud.contactssync.common.Preferences;
import com.samsung.multidevicecloud.contactssync.http.impl.AccountTokenApiImpl;
import com.samsung.multidevicecloud.contactssync.http.module.resp.AccountTokenResp;
import com.samsung.multidevicecloud.contactssync.utils.ContactsSyncUtils;
import com.taobao.apache.http.config.ConnectionConfig;
import com.taobao.apache.http.config.Registry;
import com.taobao.apache.http.config.RegistryBuilder;
import com.taobao.apache.http.config.SocketConfig;
import com.taobao.apache.http.conn.socket.ConnectionSocketFactory;
import com.taobao.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.taobao.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.taobao.apache.http.impl.client.HttpClientBuilder;
import com.taobao.apache.http.impl.client.HttpClients;
import com.taobao.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.taobao.django.client.util.DjangoConstant;
import com.taobao.django.client.util.DjangoUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpConnectionManager implements Runnable {
    public static final String sTAG = "HttpConnectionManager";
    /**
     * Pool limits applied in init: at most 10 open connections in total and 2 per route, so a
     * third concurrent request to one host waits for a free connection.
     */
    protected int maxConnection = 10;
    protected int maxRouteConnection = 2;
    /**
     * Socket read timeout in milliseconds: 1000 * 1000 = 1,000,000 ms, about 16.7 minutes, applied
     * by getConnection.
     */
    protected int socketTimeout = 1000 * 1000;

    /**
     * Static, so every instance and every client from getConnection shares one pool; each new
     * instance's init replaces it, and release or setTscc act on whichever pool is current.
     */
    private static PoolingHttpClientConnectionManager tscc = null;
    /**
     * Per instance, so it only keeps init from building a second pool for the same object.
     */
    private boolean inited;
    protected Context mContext;
    /**
     * Server time in milliseconds used by getSign; it is 0 until the background thread stores a
     * value, so signatures made before then carry 0.
     */
    public long mReqTime = 0;

    /**
     * Header names set by getHttpRequest; handlingErrorCode removes and re-adds the sign and token
     * headers by these same names.
     */
    public static final String HTTP_HEADER_SIGN = "X-REQUEST-SIGN";
    public static final String HTTP_ACCESS_TOKEN = "X-ACCESS-TOKEN";//accessToken
    public static final String HTTP_HEADER_DEVICE_ID = "X-DEVICE-ID";
    public static final String HTTP_HEADER_USER_ID = "X-USER-ID";

    public HttpConnectionManager(Context context) {
        mContext = context;
        init();
        // The pool is built synchronously above, while the server-time request runs on its own
        // thread so the constructor does not wait on reqServerTime.
        new Thread(this).start();
    }

    @Override
    public void run() {
        recordTime();
    }

    /**
     * 每分钟累加一次服务器时间
     */
    private void recordTime() {

        // Stored even when zero or negative; only a positive value starts the timer, and otherwise
        // the value stays until handlingErrorCode gets a positive time.
        mReqTime = SyncServiceClient.getInstance(mContext).getSyncContactApi().reqServerTime();
        if (mReqTime > 0) {
            Timer mTimer = new Timer();
            // The task first runs with no delay, then every 60,000 ms; from a server time of
            // 1,000,000 the value becomes 1,060,000 at once and 1,120,000 a minute later.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mReqTime = mReqTime + 60 * 1000;
                }
            }, 0, 60 * 1000);//N秒后 每隔M秒执行一次
        }

    }

    private void init() {
        if (!inited) {
            // Any exception while building the pool ends the whole process with status 1.
            try {
                SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();

                // Maps the "http" scheme to plain sockets and "https" to the SSL factory; URLs
                // with other schemes have no socket factory in the pool.
                Registry<ConnectionSocketFactory> socketFactoryRegistry =
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.INSTANCE).register("https", sslsf).build();

                tscc = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
                tscc.setMaxTotal(maxConnection);
                tscc.setDefaultMaxPerRoute(maxRouteConnection);

                inited = true;
            } catch (Exception e) {
                System.exit(1);
            }
        }
    }

    /**
     * Builds a new client on each call, but every client leases connections from the shared static
     * pool, so the pool limits hold across all of them.
     */
    public HttpClient getConnection() {

        HttpClientBuilder clientBuilder = HttpClients.custom();
        clientBuilder.setConnectionManager(tscc);
        SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(socketTimeout).setSoReuseAddress(true).setTcpNoDelay(true).setSoKeepAlive(false).build();
        // Read buffer of 256 * 1024 = 262,144 bytes per connection.
        ConnectionConfig connectionConfig = ConnectionConfig.custom().setBufferSize(256 * 1024).setCharset(DjangoConstant.DEFAULT_CHARSET).build();
        clientBuilder.setDefaultSocketConfig(socketConfig);
        clientBuilder.setDefaultConnectionConfig(connectionConfig);
        return clientBuilder.build();
    }

    /**
     * Shuts down the current static pool; a later new instance's init or setTscc installs a fresh
     * one.
     */
    public static void release() {
        if (null != tscc) {
            tscc.shutdown();
        }
    }

    public static PoolingHttpClientConnectionManager getTscc() {
        return tscc;
    }

    public static void setTscc(PoolingHttpClientConnectionManager tscc) {
        HttpConnectionManager.tscc = tscc;
    }

    public String getUid() {
        return ContactsSyncUtils.getUid(mContext);
    }

    public String getSessionId() {
        return ContactsSyncUtils.getSid(mContext);
    }

    public String getDeviceId() {
        return DjangoUtils.getDeviceId(mContext);
    }

    /**
     * Returns the cached token without a network request; getHttpRequest uses it only while the
     * stored expiry has not passed.
     */
    public String getAccessToken() {
        return SyncServiceClient.getInstance(mContext).getAccountApi().getAccountToken();
    }

    /**
     * Only Post, Put and DeleteWithBody attach httpEntity; for Get and Delete it is ignored.
     */
    public HttpRequestBase getHttpRequest(HttpRequestType requestType, String url, HttpEntity httpEntity) {
        HttpRequestBase httpRequest = null;

        switch (requestType) {
            case Post:
                httpRequest = new HttpPost(url);
                HttpPost httpPost = (HttpPost) httpRequest;
                httpPost.setEntity(httpEntity);
                break;
            case Get:
                httpRequest = new HttpGet(url);
                break;
            case Put:
                httpRequest = new HttpPut(url);
                HttpPut httpPut = (HttpPut) httpRequest;
                httpPut.setEntity(httpEntity);
                break;
            case Delete:
                httpRequest = new HttpDelete(url);
                break;
            case DeleteWithBody:
                httpRequest = new HttpDeleteWithBody(url);
                ((HttpDeleteWithBody) httpRequest).setEntity(httpEntity);

            default:
                break;
        }

        httpRequest.addHeader(HTTP_HEADER_DEVICE_ID, getDeviceId());
        // The sign is computed at this moment from the current mReqTime, so it reflects the
        // timer's latest step.
        httpRequest.addHeader(HTTP_HEADER_SIGN, getSign());
        long accessTokenDueTime = Preferences.getPreferences(mContext).getAccessTokenOverdueTime();

        // An expiry of 0 counts as unknown and keeps the cached token; with an expiry of 1,000 and
        // a current time of 1,500, a refresh is made first.
        if (accessTokenDueTime != 0 && System.currentTimeMillis() > accessTokenDueTime) {
            // The cast means the account API must be an AccountTokenApiImpl, which
            // SyncServiceClient always creates.
            AccountTokenResp accessTokenResp = ((AccountTokenApiImpl) SyncServiceClient.getInstance(mContext).getAccountApi()).reqRefreshAccountToken();
            httpRequest.addHeader(HTTP_ACCESS_TOKEN, accessTokenResp.getAccessToken());

        } else {

            httpRequest.addHeader(HTTP_ACCESS_TOKEN, getAccessToken());
        }
        httpRequest.addHeader(HTTP_HEADER_USER_ID, getUid());
        return httpRequest;
    }

    public enum HttpRequestType {Post, Get, Put, Delete, DeleteWithBody}

    /**
     * 获取消息签名
     * 消息签名 = MD5(nonce + 设备ID + 服务器时间 + nonce) + "," + 服务器时间
     */
    public String getSign() {
        String nonce = "YOUR_SIGN_SECRET";

        // mReqTime is appended as plain decimal digits with no separator; for device ID "D" and
        // time 5, the MD5 input is nonce + "D5" + nonce and the result ends in ",5".
        String sign = nonce + getDeviceId() + mReqTime + nonce;

        sign = MD5Utils.getMD5String(sign) + "," + mReqTime;
        return sign;
    }

    /**
     * Mutates and returns the same request object; codes not listed below return it unchanged.
     */
    public HttpRequestBase handlingErrorCode(int code, HttpRequestBase httpRequestBase) {
        switch (code) {
            // Fetches the server time again and re-signs only if it is positive; the running timer
            // then continues advancing from the new value.
            case 4010:
                long serverTime = SyncServiceClient.getInstance(mContext).getSyncContactApi().reqServerTime();
                if (serverTime > 0) {
                    //之前存的正常工作UTC时间戳要更新
                    mReqTime = serverTime;
                    //sync是要更新一个时间缓存到本地后继续重发
                    httpRequestBase.removeHeaders(HTTP_HEADER_SIGN);
                    httpRequestBase.addHeader(HTTP_HEADER_SIGN, getSign());

                }
                break;
            case 4006:
            case 4031:
                // Makes up to three token requests; a result code of 0 replaces the header and
                // exits the loop.
                int sRetryCount = 0;
                do {
                    sRetryCount++;
                    AccountTokenResp accountTokenResp = SyncServiceClient.getInstance(mContext).getAccountApi().reqAccountToken();
                    int codeAccount = accountTokenResp.getCode();
                    if (codeAccount == 0) {
                        httpRequestBase.removeHeaders(HTTP_ACCESS_TOKEN);
                        httpRequestBase.addHeader(HTTP_ACCESS_TOKEN, accountTokenResp.getAccessToken());
                        break;
                    } else if (codeAccount == 4001) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception exception) {
                        }
                    }
                } while (sRetryCount < 3);
                break;
            // A single refresh attempt with no retry; the header changes only when the response
            // code is 0.
            case 4032:
                //直接重复获取一个refreshToken;
                AccountTokenResp accountTokenResp = SyncServiceClient.getInstance(mContext).getAccountApi().reqRefreshAccountToken();
                if (accountTokenResp.getCode() == 0) {
                    httpRequestBase.removeHeaders(HTTP_ACCESS_TOKEN);
                    httpRequestBase.addHeader(HTTP_ACCESS_TOKEN, accountTokenResp.getAccessToken());
                }
                break;
        }
        return httpRequestBase;
    }
}
