/*
 * Talks to the contacts sync server over HTTP and uploads contact photos to a file service,
 * mapping each contact to a download URL. The three sync request methods share one pattern. Each
 * builds its request through the connection manager and tries it up to three times, parsing the
 * JSON body into SyncContactResp. On code 0 it stores the server's request_at marker in
 * Preferences and stops; otherwise it releases the connection and lets handlingErrorCode supply
 * the request for the next attempt. reqSyncContacts and reqContacts read that stored marker back,
 * so a successful response sets the value the next call sends, and exceptions become responses
 * with negative codes instead of being thrown.
 */
package com.samsung.multidevicecloud.contactssync.http.impl;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.Environment;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.manager.ConfigManager;
import com.samsung.multidevicecloud.contactssync.common.Preferences;
import com.samsung.multidevicecloud.contactssync.http.HttpConnectionManager;
import com.samsung.multidevicecloud.contactssync.http.api.SyncContactsApi;
import com.samsung.multidevicecloud.contactssync.http.module.req.SyncContactReq;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SyncContactResp;
import com.samsung.multidevicecloud.contactssync.manager.ContactAgent;
import com.samsung.multidevicecloud.contactssync.tasks.SyncContactsProcedure;
import com.samsung.multidevicecloud.contactssync.tasks.SyncProgressCalculator;
import com.taobao.apache.http.client.utils.URIBuilder;
import com.taobao.apache.http.util.EntityUtilsHC4;
import com.taobao.django.client.DjangoClient;
import com.taobao.django.client.api.FileApi;
import com.taobao.django.client.config.Env;
import com.taobao.django.client.io.TransferredListener;
import com.taobao.django.client.module.req.InputStreamUpReq;
import com.taobao.django.client.module.req.SetExtReq;
import com.taobao.django.client.module.resp.FileUpResp;
import com.taobao.django.client.module.resp.SetExtResp;
import com.taobao.django.client.util.DjangoConstant;
import com.taobao.django.client.util.DjangoUtils;
import com.taobao.django.client.util.MD5Utils;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * <code>SyncContactsApiImpl</code>
 *
 */
public class SyncContactsApiImpl extends AbstractApiImpl implements SyncContactsApi {

    /**
     * Log tag used by every Log call in this class.
     */
    public static final String sTAG = "SyncContactsApiImpl";

    /**
     * Cached file-service environment, chosen on the first call of getContactsPhotoUrl and reused
     * by every later call.
     */
    private Env djangoEnv = null;

    /**
     * Context and connection manager go to the base class; mContext, connectionManager and gson
     * used below are not declared here and come from it.
     */
    public SyncContactsApiImpl(Context context, HttpConnectionManager httpConnectionManager) {
        super(context, httpConnectionManager);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SyncContactResp reqSyncContacts(SyncContactReq syncReq) {
        HttpPost httpPost = null;
        HttpResponse httpResponse = null;
        SyncContactResp resp = null;
        String url = null;
        String request_at = null;
        try {
            url = ConfigManager.API.SYNC_SERVER_SYNC_CONTACTS.getURL();
            // A non-empty stored marker overrides any request_at the caller set on syncReq; an
            // empty one leaves syncReq's own value in place.
            request_at = Preferences.getPreferences(mContext).getRequestAt();
            if (!TextUtils.isEmpty(request_at)) {
                syncReq.setRequestAt(request_at);
            }

            String reqStr = gson.toJson(syncReq);
            StringEntity entity = new StringEntity(reqStr, "UTF-8");

            // The entity is built once, and the same request object is sent again on each attempt
            // unless handlingErrorCode returns a replacement.
            httpPost = (HttpPost) connectionManager.getHttpRequest(
                    HttpConnectionManager.HttpRequestType.Post, url, entity);
            // sRetryCount runs 1, 2, 3, so there are at most three executions before the loop ends
            // without success.
            int sRetryCount = 0;
            do {
                sRetryCount++;
                httpResponse = connectionManager.getConnection().execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                String response = EntityUtilsHC4.toString(httpEntity,
                        DjangoConstant.DEFAULT_CHARSET);
                // gson yields null for an empty body; in that case no error handler is consulted
                // and the next attempt resends the same request.
                resp = gson.fromJson(response, SyncContactResp.class);
                // Only code 0 counts as success, and only then is request_at saved, so a failed
                // call never moves the stored marker.
                if(resp != null && resp.getCode() == 0){
                    if (null != resp.getMeta()
                            && !TextUtils.isEmpty(resp.getMeta().getRequestAt())) {
                        String requestAtStr = resp.getMeta().getRequestAt();
                        Preferences.getPreferences(mContext).setRequestAt(requestAtStr);
                    }
                    break;
                } else {
                    // The connection is released before the next attempt; the finally block
                    // releases whatever is left from the last one.
                    DjangoUtils.releaseConnection(httpPost, httpResponse);
                    if(resp != null)httpPost = (HttpPost)connectionManager.handlingErrorCode(resp.getCode(), httpPost);
                }
            } while (sRetryCount < 3);
        } catch (Exception e) {
            // Every exception, including a JSON parse failure, becomes a response with code -1 and
            // the exception message.
            Log.error(sTAG, "reqSyncContacts encountered exception !", e);
            resp = new SyncContactResp();
            resp.setCode(-1);
            resp.setMsg(e.getMessage());
        } finally {
            DjangoUtils.releaseConnection(httpPost, httpResponse);
        }

        // After three failures the last parsed response is returned as it is, which can be null if
        // that body parsed to null.
        return resp;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SyncContactResp reqContactsCount(){
        // Passes a page size of 0, which makes reqContacts send limit=0 and leave request_at out
        // of the query.
        return reqContacts(0);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public SyncContactResp reqContacts(int pageSize) {
        HttpGet httpRequest = null;
        HttpResponse httpResponse = null;
        SyncContactResp resp = null;
        int sRetryCount = 0;
        String request_at = Preferences.getPreferences(mContext).getRequestAt();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // request_at is added only for real page requests; for example pageSize 50 with a stored
        // marker gives ?request_at=<marker>&limit=50, while pageSize 0 gives just ?limit=0.
        if(pageSize != 0 && !TextUtils.isEmpty(request_at)){
            params.add(new BasicNameValuePair("request_at",request_at));
        }
        params.add(new BasicNameValuePair("limit",String.valueOf(pageSize)));
        try {
            // URIBuilder appends and encodes the parameters onto the configured sync URL in list
            // order.
            URI uri = new URIBuilder(ConfigManager.API.SYNC_SERVER_SYNC_CONTACTS.getURL())
                    .addParameters(params).build();
            String url = uri.toString();
            httpRequest = (HttpGet) connectionManager.getHttpRequest(
                    HttpConnectionManager.HttpRequestType.Get, url, null);
            do {
                sRetryCount++;
                httpResponse = connectionManager.getConnection().execute(httpRequest);
                HttpEntity httpEntity = httpResponse.getEntity();
                String response = EntityUtilsHC4.toString(httpEntity,
                        DjangoConstant.DEFAULT_CHARSET);
                resp = gson.fromJson(response, SyncContactResp.class);
                if(resp != null && resp.getCode() == 0){
                    if (null != resp.getMeta()
                            && !TextUtils.isEmpty(resp.getMeta().getRequestAt())) {
                        String requestAtStr = resp.getMeta().getRequestAt();
                        Preferences.getPreferences(mContext).setRequestAt(requestAtStr);
                    }
                    break;
                } else {
                    DjangoUtils.releaseConnection(httpRequest, httpResponse);
                    if(resp != null)httpRequest = (HttpGet)connectionManager.handlingErrorCode(resp.getCode(), httpRequest);
                }
            } while (sRetryCount < 3);
        }catch (HttpHostConnectException e) {
            // Connection failures map to -10 and timeouts to -11, so callers can tell these
            // network errors apart from the generic -1 below.
            Log.error(sTAG,"reqContacts encountered exception HttpHostConnectException !", e);
            resp = new SyncContactResp();
            resp.setCode(-10);
            resp.setMsg(e.getMessage());
        }catch(SocketTimeoutException e) {
            Log.error(sTAG,"reqContacts() encountered exception SocketTimeoutException !", e);
            resp = new SyncContactResp();
            resp.setCode(-11);
            resp.setMsg(e.getMessage());
        } catch (Exception e) {
            Log.error(sTAG, "reqContacts() encountered exception !", e);
            resp = new SyncContactResp();
            resp.setCode(-1);
            resp.setMsg(e.getMessage());
        } finally {
            DjangoUtils.releaseConnection(httpRequest, httpResponse);
        }
        return resp;
    }
    
       
    /**
     * {@inheritDoc}
     */
    @Override
    public SyncContactResp reqNextContacts(String url) {
        HttpGet httpRequest = null;
        HttpResponse httpResponse = null;
        SyncContactResp resp = null;
        int sRetryCount = 0;
        try {
            Log.debug(sTAG, "reqNextContacts url=" + url);
            // The url is sent unchanged; no request_at or limit is added here, unlike reqContacts.
            httpRequest = (HttpGet) connectionManager.getHttpRequest(
                    HttpConnectionManager.HttpRequestType.Get, url, null);
            do {
                sRetryCount++;
                httpResponse = connectionManager.getConnection().execute(httpRequest);
                HttpEntity httpEntity = httpResponse.getEntity();
                String response = EntityUtilsHC4.toString(httpEntity,
                        DjangoConstant.DEFAULT_CHARSET);
                resp = gson.fromJson(response, SyncContactResp.class);
                // As in the other two requests, a successful response here also advances the
                // stored request_at.
                if(resp != null && resp.getCode() == 0){
                    if (null != resp.getMeta()
                            && !TextUtils.isEmpty(resp.getMeta().getRequestAt())) {
                        String requestAtStr = resp.getMeta().getRequestAt();
                        Preferences.getPreferences(mContext).setRequestAt(requestAtStr);
                    }
                    break;
                } else {
                    DjangoUtils.releaseConnection(httpRequest, httpResponse);
                    if(resp != null)httpRequest = (HttpGet)connectionManager.handlingErrorCode(resp.getCode(), httpRequest);
                }
            } while (sRetryCount < 3);
        } catch (Exception e) {
            // No separate network codes here: every exception maps to -1.
            Log.error(sTAG, "reqNextContacts encountered exception !", e);
            resp = new SyncContactResp();
            resp.setCode(-1);
            resp.setMsg(e.getMessage());
        } finally {
            DjangoUtils.releaseConnection(httpRequest, httpResponse);
        }

        return resp;
    }

    /**
     * Sends the map as a JSON object by PUT to the sync URL and returns 0 on HTTP 200, -1 on any
     * failure.
     */
    @Override
    public int updateLookupKey(Map<String, String> map){
        HttpPut httpPut = null;
        HttpResponse httpResponse = null;
        SyncContactResp resp = null;
        String url = null;
        String str = null;
        try {
            url = ConfigManager.API.SYNC_SERVER_SYNC_CONTACTS.getURL();
            str = gson.toJson(map);
            StringEntity entity = new StringEntity(str, "UTF-8");

            httpPut = (HttpPut) connectionManager.getHttpRequest(
                    HttpConnectionManager.HttpRequestType.Put, url, entity);
            int sRetryCount = 0;
            do {
                sRetryCount++;
                httpResponse = connectionManager.getConnection().execute(httpPut);
                // Success is judged by the HTTP status, not by a code in the body; a 200 returns
                // before the body is read, and the finally block still releases the connection.
                if(httpResponse.getStatusLine().getStatusCode() == 200){
                    return 0;
                }else{
                    HttpEntity httpEntity = httpResponse.getEntity();
                    String response = EntityUtilsHC4.toString(httpEntity,
                            DjangoConstant.DEFAULT_CHARSET);
                    resp = gson.fromJson(response, SyncContactResp.class);
                    // A body that parses to null is reported as failure.
                    if(resp == null){
                        return -1;
                    }
                    DjangoUtils.releaseConnection(httpPut, httpResponse);
                    // resp is non-null at this point, so the connection manager always gets the
                    // body's code to build the request for the next attempt.
                    httpPut = (HttpPut)connectionManager.handlingErrorCode(resp.getCode(), httpPut);
                }
            } while (sRetryCount < 3);
        } catch (Exception e) {
            Log.error(sTAG, "updateLookupKey encountered exception !", e);
            return -1;
        } finally{
            DjangoUtils.releaseConnection(httpPut, httpResponse);
        }
        // Reached after three failed attempts, which are reported as failure.
        return -1;
    }


    /**
     * Returns null for a null or empty id list; otherwise the map holds only the ids whose upload
     * and public marking both succeeded.
     */
    @Override
    public Map<Long, String> uploadContactPhotos(List<Long> contactsIdList,
            TransferredListener l) {
        Map<Long, String> contactsPhotosMap = null;
        Uri uri = null;
        InputStream photoStream = null;
        ContentResolver resolver = null;
        if (null != contactsIdList && contactsIdList.size() > 0) {
            contactsPhotosMap = new HashMap<Long, String>();
            resolver = mContext.getContentResolver();
            FileApi api = AppInitializer.getInstance().getDjangoClient().getFileApi();
            try {
                for (Long id : contactsIdList) {
                    // The contact URI is CONTENT_URI with the id appended, e.g. id 42 gives
                    // .../contacts/42.
                    uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                    photoStream = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
                    InputStreamUpReq req = new InputStreamUpReq(photoStream, String.valueOf(id), l);
                    req.setExt("jpg");

                    // set md5
                    String md5 = MD5Utils.getInputStreamMD5String(ContactsContract.Contacts
                            .openContactPhotoInputStream(resolver, uri));
                    // The hash is read from a second stream opened on the same photo, so the
                    // stream given to req is still unread when it is uploaded; an empty hash
                    // leaves md5 unset.
                    if (!TextUtils.isEmpty(md5)) {
                        req.setMd5(md5);
                    }

                    FileUpResp fileUpResp = api.uploadDirect(req);
                    if (null != fileUpResp && fileUpResp.isSuccess()) {
                        // The file id returned by the upload is the target of the extension
                        // request.
                        SetExtReq setExtReq = new SetExtReq(fileUpResp.getFileInfo().getId());
                        Map<String, Map<String, String>> ext = new HashMap<String, Map<String, String>>();
                        Map<String, String> privilege = new HashMap<String, String>();

                        // The extension data sent is {"privilege":{"public":"1"}}.
                        privilege.put("public", "1");
                        ext.put("privilege", privilege);
                        setExtReq.setExt(ext);

                        SetExtResp setExtResp = api.setExt(setExtReq);
                        // setExt is tried once here; an entry is added only on its success, keyed
                        // by contact id, with a URL built from the file id setExt returns.
                        if (null != setExtResp && setExtResp.isSuccess()) {
                            contactsPhotosMap.put(id, getContactsPhotoUrl(setExtResp.getFileInfo()
                                    .getId()));
                        }
                    }
                }
            } catch (Exception e) {
                // An exception ends the whole loop; entries already added stay in the returned
                // map.
                Log.error(sTAG, "uploadContactPhotos encountered exception !", e);
            }
        }

        return contactsPhotosMap;
    }

    /**
     * Same upload and public marking as uploadContactPhotos, but for raw contact ids, with no MD5,
     * up to three setExt attempts per photo, and progress reports to procedure.
     */
    @Override
    public Map<Long, String> uploadRawContactPhotos(List<Long> rawContactsIdList,
            SyncContactsProcedure procedure) {
        Map<Long, String> contactsPhotosMap = null;
        InputStream photoStream = null;
        InputStreamUpReq req = null;

        if (null != rawContactsIdList && rawContactsIdList.size() > 0) {
            contactsPhotosMap = new HashMap<Long, String>();
            DjangoClient djangoClient = AppInitializer.getInstance().getDjangoClient();
            FileApi api = djangoClient.getFileApi();

            // i counts every processed id, including those without a photo, so progress still
            // advances for them.
            int i = 0;
            // spread 20 progress points evenly over the photos
            double everytimeAdd = 20.0 / rawContactsIdList.size();
            int lastProgress = 0;

            try {
                for (Long id : rawContactsIdList) {
                    i++;
                    photoStream = ContactAgent.queryRawContactPhotoStream(mContext, id);
                    // A raw contact with no photo stream is skipped without an upload but still
                    // counts toward progress.
                    if (null != photoStream) {
                        req = new InputStreamUpReq(photoStream, String.valueOf(id), null);
                        req.setExt("jpg");

                        FileUpResp fileUpResp = api.uploadDirect(req);
                        if (null != fileUpResp && fileUpResp.isSuccess()) {
                            SetExtReq setExtReq = new SetExtReq(fileUpResp.getFileInfo().getId());
                            Map<String, Map<String, String>> ext = new HashMap<String, Map<String, String>>();
                            Map<String, String> privilege = new HashMap<String, String>();

                            privilege.put("public", "1");
                            ext.put("privilege", privilege);
                            setExtReq.setExt(ext);

                            SetExtResp setExtResp = null;
                            int sRetryCount = 0;
                            // Only setExt is retried, up to three times; the upload itself is
                            // attempted once per photo.
                            do {
                                sRetryCount++;
                                setExtResp = api.setExt(setExtReq);
                                if (null != setExtResp && setExtResp.isSuccess()) {
                                    contactsPhotosMap.put(id,
                                            getContactsPhotoUrl(setExtResp.getFileInfo().getId()));
                                    break;
                                }
                            } while (sRetryCount < 3);
                        }
                    }

                    // Progress is ceil(i * 20 / n); for n = 3 it reports 7, 14 and 20.
                    int currentNewAdd = (int)Math.ceil((double)i * everytimeAdd);
                    // Only increases are reported; with n = 40 (0.5 per id) the values are 1, 1,
                    // 2, 2, ..., so updates go out on i = 1, 3, 5 and so on.
                    if(lastProgress < currentNewAdd){
                        lastProgress = currentNewAdd;
                        procedure.updateProgress(lastProgress, SyncProgressCalculator.PhasePercent.SYNC_UPLOAD);
                    }
                }
            } catch (Exception e) {
                // An exception ends the loop; photos already mapped are returned, and progress may
                // stop short of 20.
                Log.error(sTAG, "uploadRawContactPhotos encountered exception !", e);
            }
        }

        return contactsPhotosMap;
    }

    /**
     * Returns the server time parsed from the plain response body, or -1 if no attempt produced a
     * value.
     */
    @Override
    public long reqServerTime() {
        HttpGet httpGet = null;
        HttpResponse httpResponse = null;
        long serverMills = -1;
        String url = ConfigManager.API.SYNC_SERVER_TIME.getURL();
        int sRetryCount = 0;
        try {
            do {
                sRetryCount++;
                try {
                    // A fresh HttpGet is built for each attempt directly, not through
                    // connectionManager.getHttpRequest as the other calls do.
                    httpGet = new HttpGet(url);
                    httpResponse = connectionManager.getConnection().execute(httpGet);
                    HttpEntity httpEntity = httpResponse.getEntity();
                    String response = EntityUtilsHC4.toString(httpEntity,
                            DjangoConstant.DEFAULT_CHARSET);
                    // The body is parsed as a decimal and truncated, e.g. "1.5E12" gives
                    // 1500000000000; a result of zero or less leads to another attempt.
                    serverMills = Double.valueOf(response).longValue();
                } catch (Exception e) {
                    // Any exception ends the attempts at once, keeping the value from the previous
                    // attempt, or -1 on the first.
                    Log.error(sTAG, "reqServerTime encountered exception !", e);
                    break;
                }
                if(serverMills > 0){
                    break;
                }
            } while (sRetryCount < 3);
        } finally {
            DjangoUtils.releaseConnection(httpGet, httpResponse);
        }

        return serverMills;
    }

    /**
     * Maps the app environment once: DAILY to DAILY, PRERELEASE to PRE_RELEASE, anything else to
     * ONLINE; because the result is cached, later environment changes are not picked up.
     */
    private String getContactsPhotoUrl(String imgDjangoId) {
        if (null == djangoEnv) {
            Environment env = NorneVikApp.getConfigManager().getEnvironment();
            switch (env) {
                case DAILY:
                    djangoEnv = Env.DAILY;
                    break;
                case PRERELEASE:
                    djangoEnv = Env.PRE_RELEASE;
                    break;
                default:
                    djangoEnv = Env.ONLINE;
                    break;
            }
        }
        return String.format("http://%1$s/rest/1.0/file?fileIds=%2$s", djangoEnv
                .getServerAddress().getDownloadServerAddr(), imgDjangoId);
    }

}
