package com.nornevik.lib.http;

import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.exception.NornevikCredentialsException;
import com.nornevik.lib.exception.NornevikException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.parsers.AbstractParser;
import com.nornevik.lib.parsers.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * NornevikHttp over an Apache DefaultHttpClient. Basic-auth challenges are answered by the client
 * itself, from the credentials on its provider.
 */
public class NornevikHttpWithBasicAuth implements NornevikHttp {

    private static final String TAG = "NornevikHttpWithBasicAuth";

    private static final int TIMEOUT_CONNECT = 30 * 1000;
    private static final int TIMEOUT_SOCKET = 60 * 1000;
    private static final int MAX_CONNECTIONS = 10;

    private final DefaultHttpClient mHttpClient;

    public NornevikHttpWithBasicAuth(DefaultHttpClient httpClient) {
        mHttpClient = httpClient;
    }

    /**
     * A client with connect and read timeouts whose connections are pooled, so the controller's
     * worker and other threads can send requests at the same time.
     */
    public static DefaultHttpClient createHttpClient() {
        HttpParams sParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(sParams, TIMEOUT_CONNECT);
        HttpConnectionParams.setSoTimeout(sParams, TIMEOUT_SOCKET);
        PoolingClientConnectionManager sManager = new PoolingClientConnectionManager();
        sManager.setMaxTotal(MAX_CONNECTIONS);
        sManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
        return new DefaultHttpClient(sManager, sParams);
    }

    @Override
    public HttpPost createHttpPost(String url, String body) {
        HttpPost sHttpPost = new HttpPost(url);
        sHttpPost.setEntity(new StringEntity(body, "UTF-8"));
        return sHttpPost;
    }

    @Override
    public HttpPost createHttpPost(String url, NameValuePair... nameValuePairs) {
        return createHttpPost(url, Arrays.asList(nameValuePairs));
    }

    @Override
    public HttpPost createHttpPost(String url, List<NameValuePair> nameValuePairs) {
        HttpPost sHttpPost = new HttpPost(url);
        try {
            sHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
        return sHttpPost;
    }

    @Override
    public HttpGet createHttpGet(String url) {
        return new HttpGet(url);
    }

    @Override
    public HttpResponse executeHttpRequest(HttpRequestBase httpRequest) throws IOException {
        try {
            return mHttpClient.execute(httpRequest);
        } catch (IOException e) {
            // The connection goes back to the pool instead of staying allocated.
            httpRequest.abort();
            throw e;
        }
    }

    @Override
    public String doHttpPost(String url, String body) throws NornevikCredentialsException,
            NornevikParseException, NornevikException, IOException {
        return doHttpText(createHttpPost(url, body));
    }

    @Override
    public String doHttpPost(String url) throws NornevikCredentialsException, NornevikParseException,
            NornevikException, IOException {
        return doHttpText(new HttpPost(url));
    }

    @Override
    public String doHttpGet(String url) throws NornevikCredentialsException, NornevikParseException,
            NornevikException, IOException {
        return doHttpText(createHttpGet(url));
    }

    @Override
    public NornevikType doHttpRequest(HttpRequestBase httpRequest, Parser<? extends NornevikType> parser)
            throws NornevikCredentialsException, NornevikParseException, NornevikException, IOException {
        HttpEntity sEntity = checkedEntity(httpRequest, executeHttpRequest(httpRequest));
        InputStream sInput = sEntity.getContent();
        try {
            return parser.parse(AbstractParser.createJsonArray(sInput));
        } finally {
            sInput.close();
        }
    }

    private String doHttpText(HttpRequestBase httpRequest) throws NornevikCredentialsException,
            NornevikException, IOException {
        HttpEntity sEntity = checkedEntity(httpRequest, executeHttpRequest(httpRequest));
        return EntityUtils.toString(sEntity, "UTF-8");
    }

    /**
     * The body of a 200 reply. Any other status releases the connection and throws.
     */
    private HttpEntity checkedEntity(HttpRequestBase httpRequest, HttpResponse response)
            throws NornevikCredentialsException, NornevikException, IOException {
        int sStatus = response.getStatusLine().getStatusCode();
        HttpEntity sEntity = response.getEntity();
        if (sStatus == HttpStatus.SC_OK && sEntity != null) {
            return sEntity;
        }
        EntityUtils.consume(sEntity);
        Log.error(TAG, httpRequest.getMethod() + " " + httpRequest.getURI().getPath() + " answered " + sStatus);
        if (sStatus == HttpStatus.SC_UNAUTHORIZED || sStatus == HttpStatus.SC_FORBIDDEN) {
            throw new NornevikCredentialsException(response.getStatusLine().toString());
        }
        throw new NornevikException(response.getStatusLine().toString());
    }

}
