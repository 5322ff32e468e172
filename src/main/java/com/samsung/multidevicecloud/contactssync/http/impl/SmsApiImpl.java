/*
 * Wraps the sync server's SMS endpoints: backing up messages, listing conversations and the
 * messages in one conversation, keyword search, and deleting whole conversations or chosen
 * messages within one. Each method builds its URL from a ConfigManager API entry plus query
 * parameters or a UTF-8 JSON body, and obtains requests and the client from the shared connection
 * manager. The method then makes at most three attempts. The backup, list and search calls parse
 * the reply with Gson into a response object and stop on code 0; failures are reported as a
 * response whose code is -1. The delete calls instead look only at the HTTP status and return a
 * boolean.
 */
package com.samsung.multidevicecloud.contactssync.http.impl;

import android.content.Context;

import com.nornevik.lib.log.Log;
import com.nornevik.lib.manager.ConfigManager;
import com.samsung.multidevicecloud.contactssync.http.HttpConnectionManager;
import com.samsung.multidevicecloud.contactssync.http.HttpDeleteWithBody;
import com.samsung.multidevicecloud.contactssync.http.api.SmsApi;
import com.samsung.multidevicecloud.contactssync.http.module.req.SmsChatterListDeleteReq;
import com.samsung.multidevicecloud.contactssync.http.module.req.SmsItem;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsBackupResp;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsChatterListResp;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsListResp;
import com.taobao.apache.http.client.utils.URIBuilder;
import com.taobao.apache.http.util.EntityUtilsHC4;
import com.taobao.django.client.util.DjangoConstant;
import com.taobao.django.client.util.DjangoUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class SmsApiImpl extends AbstractApiImpl implements SmsApi{
    /**
     * Tag passed to Log.debug by the methods below.
     */
    public static final String sTAG = "SyncsMSApiImpl";

    public SmsApiImpl(final Context context,final HttpConnectionManager connectionManager) {
        super(context, connectionManager);
    }
	
	@Override
	public SmsBackupResp reqBackupSms(List<SmsItem> req) {
		// Stays null until a reply is parsed. If every attempt fails, the last parsed reply is
		// returned, which may itself be null.
		SmsBackupResp baseResp = null;
        HttpResponse response = null;
        HttpPost request = null;
        try {
            String url = ConfigManager.API.SYNC_SERVER_SYNC_SMS.getURL();
            String jsonString = gson.toJson(req);
            // Serialises the whole item list into one JSON body, so the full batch is sent in
            // every attempt.
            StringEntity httpentity = new StringEntity(jsonString, "UTF-8");
            int tryCount = 0;
            // The POST is built once, before the loop. Later attempts reuse it unless
            // handlingErrorCode hands back a replacement.
            request = (HttpPost) connectionManager.getHttpRequest(HttpConnectionManager.HttpRequestType.Post, url, httpentity);
            // The post-increment lets tryCount values 0, 1 and 2 through, so there are exactly
            // three attempts.
            while (tryCount++ < 3) {
                response = connectionManager.getConnection().execute(request);
                HttpEntity entity = response.getEntity();
                String result = EntityUtilsHC4.toString(entity,
                        DjangoConstant.DEFAULT_CHARSET);
                baseResp = gson.fromJson(result, SmsBackupResp.class);
                // A backup counts as successful only when the code is 0 and getErrors() is false.
                // A reply with code 0 but errors set is retried as it stands.
                if (baseResp == null || (baseResp.getCode() !=0 || baseResp.getErrors())) {
                    // Releases this attempt's connection before the next execute, so the retry
                    // does not run on a response that is still open.
                    DjangoUtils.releaseConnection(request, response);
                    // Only a nonzero code is handed to handlingErrorCode. An unparseable reply or
                    // an errors-only failure keeps the current request.
                    if (baseResp != null && baseResp.getCode() !=0) {
                        request = (HttpPost) connectionManager.handlingErrorCode(baseResp.getCode(), request);
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception, including a Gson parse failure, is turned into a synthetic response
            // with code -1 and the exception message, so callers always check getCode instead of
            // catching.
            baseResp = new SmsBackupResp();
            baseResp.setCode(-1);
            baseResp.setMsg(e.getMessage());
        } finally {
        	// Runs on every path, including after the break, so the connection from the last
        	// attempt is released as well.
        	DjangoUtils.releaseConnection(request, response);
        }
        return baseResp;
	}
	
	@Override
	public SmsListResp reqSmsList(int contactType, int limit, long send_time) {
		SmsListResp baseResp = null;
        HttpResponse response = null;
        HttpGet request = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("contact_type", String.valueOf(contactType)));
        params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        Log.debug(sTAG, "reqSmsList() -- contacts reqSmsList time: " + send_time);
        // send_time is sent only when it is positive. With 0 or a negative value the parameter is
        // left out of the query.
        if (send_time > 0) {
            params.add(new BasicNameValuePair("send_time", String.valueOf(send_time)));
        }
        try {
            // URIBuilder encodes the parameters into the query string, for example
            // contact_type=1&limit=20&send_time=1234.
            String url = new URIBuilder(ConfigManager.API.SYNC_SERVER_SMS_SESSION.getURL())
            		.setParameters(params).build().toString();
            int tryCount = 0;
            request = (HttpGet) connectionManager.getHttpRequest(HttpConnectionManager.HttpRequestType.Get, url, null);
            while (tryCount++ < 3) {
            	  response = connectionManager.getConnection().execute(request);
                  HttpEntity entity = response.getEntity();
                  String result = EntityUtilsHC4.toString(entity,
                          DjangoConstant.DEFAULT_CHARSET);
                  baseResp = gson.fromJson(result, SmsListResp.class);
                  // Unlike the backup call, only the code is checked here; getErrors is not
                  // consulted.
                  if (baseResp == null || !(baseResp.getCode() ==0)) {
                      DjangoUtils.releaseConnection(request, response);
                      if (baseResp != null) {
                          request = (HttpGet) connectionManager.handlingErrorCode(baseResp.getCode(), request);
                      }
                  } else {
                      break;
                  }
            }
        } catch (Exception e) {
            baseResp = new SmsListResp();
            baseResp.setCode(-1);
            baseResp.setMsg(e.getMessage());
        } finally {
        	 DjangoUtils.releaseConnection(request, response);
        }
        return baseResp;
	}
	@Override
	public SmsChatterListResp reqSmsChatterList(String operation, int limit, long send_time, String chatter_number) {
		SmsChatterListResp baseResp = null;
		HttpResponse response = null;
        HttpGet request = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("chatter_number", chatter_number));
        params.add(new BasicNameValuePair("operate", operation));
        params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        // send_time is always included here, even when it is 0, unlike in reqSmsList.
        params.add(new BasicNameValuePair("send_time", String.valueOf(send_time)));
        try {
            // Uses the same URL entry as the backup POST; the GET method and the query parameters
            // pick out this operation.
            String url = new URIBuilder(ConfigManager.API.SYNC_SERVER_SYNC_SMS.getURL())
            		.setParameters(params).build().toString();
            int tryCount = 0;
            while (tryCount++ < 3) {
            	// The GET is rebuilt from the same URL at the start of every attempt.
            	request = (HttpGet) connectionManager.getHttpRequest(HttpConnectionManager.HttpRequestType.Get, url, null);
            	response = connectionManager.getConnection().execute(request);
                HttpEntity entity = response.getEntity();
                String result = EntityUtilsHC4.toString(entity,
                          DjangoConstant.DEFAULT_CHARSET);
                baseResp = gson.fromJson(result, SmsChatterListResp.class);
                // Any nonzero code or unparseable body leads to another attempt, up to three in
                // all.
                if (baseResp == null || !(baseResp.getCode() ==0)) {
                    DjangoUtils.releaseConnection(request, response);
                    if (baseResp != null) {
                        request = (HttpGet) connectionManager.handlingErrorCode(baseResp.getCode(), request);
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
        	baseResp = new SmsChatterListResp();
            baseResp.setCode(-1);
            baseResp.setMsg(e.getMessage());
        } finally {
            DjangoUtils.releaseConnection(request, response);
        }
        return baseResp;
	}

	@Override
	public SmsListResp searchSms(String searchContent) {
		SmsListResp baseResp = null;
        HttpResponse response = null;
        HttpGet request = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("keywords",searchContent));
        // The result count is fixed at 200 per search; callers cannot change it.
        params.add(new BasicNameValuePair("limit", "200"));
        try {
            // searchContent goes in as the keywords parameter. URIBuilder percent-encodes it, so
            // spaces and non-ASCII text survive in the query.
            String url = new URIBuilder(ConfigManager.API.SYNC_SERVER_SMS_SEARCH.getURL())
            		.setParameters(params).build().toString();
            int tryCount = 0;
            request = (HttpGet) connectionManager.getHttpRequest(HttpConnectionManager.HttpRequestType.Get, url, null);
            while (tryCount++ < 3) {
            	  response = connectionManager.getConnection().execute(request);
                  HttpEntity entity = response.getEntity();
                  String result = EntityUtilsHC4.toString(entity,
                		  DjangoConstant.DEFAULT_CHARSET);
                  baseResp = gson.fromJson(result, SmsListResp.class);
                  if (baseResp == null || !(baseResp.getCode() ==0)) {
                      DjangoUtils.releaseConnection(request, response);
                      if (baseResp != null) {
                          request = (HttpGet) connectionManager.handlingErrorCode(baseResp.getCode(), request);
                      }
                  } else {
                      break;
                  }
            }
        } catch (Exception e) {
        	baseResp = new SmsListResp();
            baseResp.setCode(-1);
            baseResp.setMsg(e.getMessage());
        } finally {
        	DjangoUtils.releaseConnection(request, response);
        }
        return baseResp;
	}
	
	@Override
	public boolean deleteSmsList(ArrayList<String> chatterNumberList) {
		  HttpResponse response = null;
		  HttpDeleteWithBody request = null;
	        try {
	            String url = ConfigManager.API.SYNC_SERVER_SMS_SESSION.getURL();
	            // The body is the chatter number list serialised as a plain JSON array, for
	            // example ["123","456"].
	            String jsonString = gson.toJson(chatterNumberList);
	            StringEntity httpentity = new StringEntity(jsonString, "UTF-8");
	            int tryCount = 0;
	            while (tryCount++ < 3) {
	            	// A new DELETE-with-body request is built each attempt around the same
	            	// StringEntity. This works because a StringEntity is backed by a string and
	            	// can be written more than once.
	            	request = (HttpDeleteWithBody) connectionManager.getHttpRequest(HttpConnectionManager.HttpRequestType.DeleteWithBody, url, httpentity);
	            	Log.debug(sTAG, "deleteSmsList() -- ReqMethod : "
	            			+ request.getMethod());
	                response = connectionManager.getConnection().execute(request);
	                HttpEntity entity = response.getEntity();
	                // consume the response body
	                EntityUtilsHC4.toString(entity,
	                		DjangoConstant.DEFAULT_CHARSET);
	                // Success is judged only by the HTTP status; the response body is read but
	                // never parsed.
	                int code = response.getStatusLine().getStatusCode();
	                if (code == 200) {
	                	// Returning from inside try still runs the finally block, so the
	                	// connection is released before true reaches the caller.
	                	return true;
	                } else {
	                	// Any status other than 200, including other 2xx codes, counts as a
	                	// failure and uses up one of the three attempts.
	                	continue;
	                }
	            }
	        } catch (Exception e) {
	        	// Exceptions are printed and swallowed, so a network error and three non-200
	        	// replies both surface as false.
	        	e.printStackTrace();
	        } finally {
	        	DjangoUtils.releaseConnection(request, response);
	        }
	        return false;
	}
	@Override
	public boolean deleteSmsChatterList(String chatter_number, ArrayList<String> sidList) {
		// Builds the request object that Gson turns into the JSON body, holding the conversation
		// number and the message ids to delete from it.
		SmsChatterListDeleteReq smsChatterListDeleteReq = new SmsChatterListDeleteReq();
		smsChatterListDeleteReq.setChatter_number(chatter_number);
		smsChatterListDeleteReq.setSms_ids(sidList);
		HttpResponse response = null;
		HttpDeleteWithBody request = null;
        try {
            String url = ConfigManager.API.SYNC_SERVER_SYNC_SMS.getURL();
            String jsonString = gson.toJson(smsChatterListDeleteReq);
            StringEntity httpentity = new StringEntity(jsonString, "UTF-8");
            int tryCount = 0;
            while (tryCount++ < 3) {
            	request = (HttpDeleteWithBody) connectionManager.getHttpRequest(HttpConnectionManager.HttpRequestType.DeleteWithBody, url, httpentity);
            	// Logs the request's toString on every attempt, which helps trace retries in debug
            	// builds.
            	Log.debug(sTAG, "deleteSmsChatterList() -- Req : "+request.toString());
                response = connectionManager.getConnection().execute(request);
                HttpEntity entity = response.getEntity();
                // consume the response body
                EntityUtilsHC4.toString(entity,
                		DjangoConstant.DEFAULT_CHARSET);
                // Same rule as deleteSmsList: only an exact 200 returns true.
                int code = response.getStatusLine().getStatusCode();
                if (code == 200) {
                	return true;
                } else {
                	continue;
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	DjangoUtils.releaseConnection(request, response);
        }
	    // Reached after three non-200 replies or after an exception.
	    return false;
	}
}
