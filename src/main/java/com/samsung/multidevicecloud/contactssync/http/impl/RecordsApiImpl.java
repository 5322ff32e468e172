/*
 * Talks to one record sync endpoint, with the HTTP verb choosing the operation. POST uploads a
 * JSON list of records, GET fetches records filtered by query parameters, and a DELETE with a JSON
 * body removes the records listed as strings. Each method builds its request through the
 * connection manager and makes up to three attempts. After a failed attempt it releases the
 * connection and lets handlingErrorCode return the request to send next. The POST and GET methods
 * return the parsed response object, the DELETE method returns an int code, and any exception
 * becomes code -1.
 */
package com.samsung.multidevicecloud.contactssync.http.impl;

import android.content.Context;

import com.nornevik.lib.manager.ConfigManager;
import com.samsung.multidevicecloud.contactssync.http.HttpConnectionManager;
import com.samsung.multidevicecloud.contactssync.http.HttpDeleteWithBody;
import com.samsung.multidevicecloud.contactssync.http.api.RecordsApi;
import com.samsung.multidevicecloud.contactssync.http.module.BaseResp;
import com.samsung.multidevicecloud.contactssync.http.module.req.BackupRecordsReq;
import com.samsung.multidevicecloud.contactssync.http.module.resp.BackupRecordsResp;
import com.samsung.multidevicecloud.contactssync.http.module.resp.ReqRecordsResp;
import com.taobao.apache.http.client.utils.URIBuilder;
import com.taobao.apache.http.util.EntityUtilsHC4;
import com.taobao.django.client.util.DjangoConstant;
import com.taobao.django.client.util.DjangoUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class RecordsApiImpl extends AbstractApiImpl implements RecordsApi {
    public static final String sTAG = "RecordsApiImpl";

    public RecordsApiImpl(Context ct, HttpConnectionManager connectionManager) {
        super(ct, connectionManager);
    }

    /**
     * 同步记录
     *
     * @param reqRecords 需要提交到服务器的参数
     */
    @Override
    public BackupRecordsResp reqBackupRecords(ArrayList<BackupRecordsReq> reqRecords) {
        HttpPost method = null;
        HttpResponse httpResponse = null;
        BackupRecordsResp resp = null;
        try {
            String url = ConfigManager.API.SYNC_SERVER_SYNC_RECORD.getURL();
            // The list is serialised with the shared Gson, so the body is pretty-printed and HTML
            // characters stay unescaped.
            String params = gson.toJson(reqRecords);
            StringEntity httpEntity = new StringEntity(params, "UTF-8");
            // The cast relies on the manager returning an HttpPost for the Post type; otherwise a
            // ClassCastException is caught below as code -1.
            method = (HttpPost) connectionManager.getHttpRequest(HttpConnectionManager.HttpRequestType.Post, url, httpEntity);
            int retryCount = 0;
            do {
                retryCount++;
                httpResponse = connectionManager.getConnection().execute(method);
                HttpEntity responseEntity = httpResponse.getEntity();
                String resultJson = EntityUtilsHC4.toString(responseEntity, DjangoConstant.DEFAULT_CHARSET);
                resp = gson.fromJson(resultJson, BackupRecordsResp.class);
                // Success is judged only by body code 0; the HTTP status is not checked. A body
                // that parses to null counts as a failure.
                if (resp == null || resp.getCode() != 0) {
                    DjangoUtils.releaseConnection(method, httpResponse);
                    // With a null response there is no code to hand to handlingErrorCode, so the
                    // same request is sent again unchanged.
                    if (resp != null) {
                        method = (HttpPost) connectionManager.handlingErrorCode(resp.getCode(), method);
                    }
                } else {
                    break;
                }
            } while (retryCount < 3);
        } catch (Exception e) {
            // Exceptions are turned into a response with code -1 and the exception message.
            resp = new BackupRecordsResp();
            resp.setCode(-1);
            resp.setMsg(e.getMessage());
        } finally {
            // Releases the final request and response on every exit path, including after the
            // break.
            DjangoUtils.releaseConnection(method, httpResponse);
        }

        // If all three attempts fail, this is the last parsed response, which is null when every
        // body parsed to null.
        return resp;
    }

    /**
     * 获取记录
     *
     * @param operate  操作类型
     * @param type     记录类型
     * @param callTime 时间标记
     * @param limit    每次获取的数量
     */
    @Override
    public ReqRecordsResp reqRecords(String operate, int type, long callTime, int limit) {
        HttpGet method = null;
        HttpResponse httpResponse = null;
        ReqRecordsResp resp = null;
        // The four filters become query parameters. For example operate "x", type 1, callTime 0
        // and limit 50 produce ?operate=x&record_type=1&call_time=0&limit=50.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("operate", operate));
        params.add(new BasicNameValuePair("record_type", String.valueOf(type)));
        params.add(new BasicNameValuePair("call_time", String.valueOf(callTime)));
        params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        try {
            String apiUrl = ConfigManager.API.SYNC_SERVER_SYNC_RECORD.getURL();
            // URIBuilder appends the parameters to the endpoint URL and encodes their values.
            String url = new URIBuilder(apiUrl).addParameters(params).toString();
            // A GET carries no body, so the entity passed is null.
            method = (HttpGet) connectionManager.getHttpRequest(HttpConnectionManager.HttpRequestType.Get, url, null);
            int retryCount = 0;
            do {
                retryCount++;
                httpResponse = connectionManager.getConnection().execute(method);
                HttpEntity responseEntity = httpResponse.getEntity();
                String resultJson = EntityUtilsHC4.toString(responseEntity, DjangoConstant.DEFAULT_CHARSET);
                resp = gson.fromJson(resultJson, ReqRecordsResp.class);
                // Same rule as the upload: only body code 0 ends the loop, and a null body retries
                // the same request.
                if (resp == null || resp.getCode() != 0) {
                    DjangoUtils.releaseConnection(method, httpResponse);
                    if (resp != null) {
                        method = (HttpGet) connectionManager.handlingErrorCode(resp.getCode(), method);
                    }
                } else {
                    break;
                }
            } while (retryCount < 3);
        } catch (Exception e) {
            // Failures surface as code -1 with the exception message rather than as a thrown
            // exception.
            resp = new ReqRecordsResp();
            resp.setCode(-1);
            resp.setMsg(e.getMessage());
        } finally {
            DjangoUtils.releaseConnection(method, httpResponse);
        }
        return resp;
    }

    /**
     * 删除记录
     *
     * @param reqRecords 需要提交到服务器的参数
     */
    @Override
    public int reqDelRecords(ArrayList<String> reqRecords) {
        // Returns 0 when a response has HTTP 200, the non-200 HTTP status when the body code is 0,
        // the last nonzero body code when every attempt fails, and -1 when an exception is thrown.
        HttpDeleteWithBody method = null;
        HttpResponse httpResponse = null;
        BaseResp resp = null;
        // Stays 0 unless a later branch changes it.
        int result = 0;
        try {
            String url = ConfigManager.API.SYNC_SERVER_SYNC_RECORD.getURL();
            String params = gson.toJson(reqRecords);
            StringEntity httpEntity = new StringEntity(params, "UTF-8");
            method = (HttpDeleteWithBody) connectionManager.getHttpRequest(HttpConnectionManager.HttpRequestType.DeleteWithBody, url, httpEntity);
            int retryCount = 0;
            do {
                retryCount++;
                httpResponse = connectionManager.getConnection().execute(method);
                // The status is checked before the body is read, so the body of a 200 response is
                // never parsed.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {//返回正常码200后退出循环
                    result = 0;
                    break;
                }
                HttpEntity responseEntity = httpResponse.getEntity();
                String resultJson = EntityUtilsHC4.toString(responseEntity, DjangoConstant.DEFAULT_CHARSET);
                // A body that parses to null makes the next line throw, which the catch turns into
                // -1.
                resp = gson.fromJson(resultJson, BaseResp.class);
                int code = resp.getCode();
                if (code == 0) {//服务器返回0
                    // Example: a 204 response whose body code is 0 returns 204, not 0.
                    result = httpResponse.getStatusLine().getStatusCode();
                    break;
                } else {
                    DjangoUtils.releaseConnection(method, httpResponse);
                    // Keeps the latest failing code, so after the third failure that code is what
                    // the method returns.
                    result = code;
                    method = (HttpDeleteWithBody) connectionManager.handlingErrorCode(code, method);
                }
            } while (retryCount < 3);
        } catch (Exception e) {
            // Any exception, including a failed cast or parse, gives -1.
            result = -1;
        } finally {
            DjangoUtils.releaseConnection(method, httpResponse);
        }
        return result;
    }

}
