// Stand-in for the maker's storage client: the HTTP client that talks to the storage server.
package com.taobao.django.client.impl;

import android.content.Context;
import android.util.Log;

import com.taobao.django.client.DjangoClient;
import com.taobao.django.client.api.FileApi;
import com.taobao.django.client.api.ImageApi;
import com.taobao.django.client.api.StreamApi;
import com.taobao.django.client.config.Env;
import com.taobao.django.client.config.ServerAddress;
import com.taobao.django.client.exception.DjangoClientException;
import com.taobao.django.client.exception.TransferCanceledException;
import com.taobao.django.client.module.BaseDownResp;
import com.taobao.django.client.util.DjangoConstant;
import com.taobao.django.client.util.DjangoUtils;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Storage client over HTTP (Apache HttpClient 4.5, pooled connections). Every call builds its URL
 * from {@link Env#getServerAddress()} at call time, so the system property
 * {@value Env#SERVER_PROPERTY} takes effect even when set after registration. The stand-in server
 * needs no credentials: the keys given to {@link #regeisterClient} are not sent.
 * <p>
 * Codes made by the client when no server code was read: {@link #CODE_NO_REPLY} (I/O failure,
 * e.g. connection refused or timeout), {@link #CODE_CANCELED} (a progress listener threw
 * {@link TransferCanceledException}; the request is aborted), -1 (a JSON reply without "code").
 * A reply whose body is not JSON gets its HTTP status as code.
 */
public class HttpDjangoClient extends DjangoClient {

    private static final String TAG = "DjangoClient";

    /**
     * No reply could be read. The preview code treats it as "no network".
     */
    public static final int CODE_NO_REPLY = 521;

    /**
     * A progress listener canceled the transfer.
     */
    public static final int CODE_CANCELED = 499;

    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int SOCKET_TIMEOUT = 60 * 1000;

    private final Env env;
    private final HttpClient httpClient;
    private final FileApi fileApi;
    private final ImageApi imageApi;
    private final StreamApi streamApi;

    /**
     * Server time minus local time, measured on the first successful time call; null before.
     */
    private volatile Long serverTimeOffset;

    /**
     * Makes the client for the given environment.
     *
     * @param appKey    application key (not needed by the stand-in server, not sent)
     * @param appSecret application secret (idem)
     * @param clientACL client ACL name (idem)
     * @param uidSecret uid secret (idem)
     */
    public static DjangoClient regeisterClient(Context context, String appKey, String appSecret,
            String clientACL, String uidSecret, Env env) {
        return new HttpDjangoClient(env);
    }

    private HttpDjangoClient(Env env) {
        this.env = env;
        // The served HttpClient's own SSL factory cannot initialise next to the old Apache
        // classes of android-all, hence a small TLS factory of our own.
        Registry<ConnectionSocketFactory> registry =
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory())
                        .build();
        PoolingHttpClientConnectionManager connectionManager =
                new PoolingHttpClientConnectionManager(registry);
        connectionManager.setMaxTotal(20);
        connectionManager.setDefaultMaxPerRoute(10);
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();
        // Callers retry on their own, so the client sends each request once.
        httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .disableAutomaticRetries()
                .build();
        fileApi = new HttpFileApi(this);
        imageApi = new HttpImageApi(this);
        streamApi = new HttpStreamApi(this);
    }

    @Override
    public FileApi getFileApi() {
        return fileApi;
    }

    @Override
    public ImageApi getImageApi() {
        return imageApi;
    }

    @Override
    public StreamApi getStreamApi() {
        return streamApi;
    }

    @Override
    public void release(BaseDownResp resp) {
        DjangoUtils.releaseConnection(resp.getMethod(), resp.getResp());
    }

    /**
     * GET /rest/1.0/time on the API host, once; later calls reuse the measured offset.
     */
    @Override
    public long getCorrectServerTime() throws DjangoClientException {
        if (serverTimeOffset == null) {
            JSONObject reply = executeJson(new HttpGet(
                    url(ServerAddress.ServerType.API, "/rest/1.0/time", null, null)));
            if (reply.optInt("code", -1) != 0 || !reply.has("data")) {
                throw new DjangoClientException("server time failed: " + reply);
            }
            serverTimeOffset = reply.optLong("data") - System.currentTimeMillis();
        }
        return System.currentTimeMillis() + serverTimeOffset;
    }

    /**
     * scheme://host/path?query for the host of the given type. The parameters are URL-encoded;
     * extraQuery (already encoded, a leading '&' is dropped) is appended as it is.
     */
    String url(ServerAddress.ServerType type, String path, List<NameValuePair> params,
            String extraQuery) {
        ServerAddress address = env.getServerAddress();
        String host;
        switch (type) {
            case UPLOAD:
                host = address.getUploadServerAddr();
                break;
            case DOWNLOAD:
                host = address.getDownloadServerAddr();
                break;
            default:
                host = address.getApiServerAddr();
                break;
        }
        StringBuilder url = new StringBuilder(address.getScheme()).append("://").append(host)
                .append(path);
        String query = params == null ? ""
                : URLEncodedUtils.format(params, DjangoConstant.DEFAULT_CHARSET);
        if (extraQuery != null) {
            String extra = extraQuery.startsWith("&") ? extraQuery.substring(1) : extraQuery;
            if (extra.length() > 0) {
                query = query.length() == 0 ? extra : query + "&" + extra;
            }
        }
        if (query.length() > 0) {
            url.append('?').append(query);
        }
        return url.toString();
    }

    /**
     * Adds name=value when the value is set.
     */
    static void addParam(List<NameValuePair> params, String name, Object value) {
        if (value != null) {
            params.add(new BasicNameValuePair(name, String.valueOf(value)));
        }
    }

    /**
     * Sends the request and returns its JSON reply, reading the whole body and freeing the
     * connection. When nothing usable came back, a reply {"code": client code, "msg": reason} is
     * made up (see the class comment), so the result is never null.
     */
    JSONObject executeJson(HttpRequestBase request) {
        HttpResponse response = null;
        try {
            response = httpClient.execute(request);
            log(request, response);
            return readJson(response);
        } catch (TransferCanceledException e) {
            request.abort();
            return clientReply(CODE_CANCELED, e.toString());
        } catch (IOException e) {
            log(request, e);
            return clientReply(CODE_NO_REPLY, e.toString());
        } finally {
            DjangoUtils.releaseConnection(request, response);
        }
    }

    /**
     * Sends a request whose successful reply (HTTP 200 or 206) is a body for the caller: code 0
     * and the unread response. For any other status the JSON error body is read and the
     * connection freed.
     */
    DownReply executeDownload(HttpRequestBase request) {
        HttpResponse response = null;
        try {
            response = httpClient.execute(request);
            log(request, response);
            int status = response.getStatusLine().getStatusCode();
            if (status == 200 || status == 206) {
                return new DownReply(0, null, response);
            }
            JSONObject error = readJson(response);
            DjangoUtils.releaseConnection(request, response);
            return new DownReply(error.optInt("code", -1), error.optString("msg", null), response);
        } catch (IOException e) {
            log(request, e);
            DjangoUtils.releaseConnection(request, response);
            return new DownReply(CODE_NO_REPLY, e.toString(), response);
        }
    }

    /**
     * Parses the body as a JSON object; a body that is not one gives {"code": HTTP status,
     * "msg": reason phrase}.
     */
    private JSONObject readJson(HttpResponse response) throws IOException {
        String body = response.getEntity() == null ? ""
                : EntityUtils.toString(response.getEntity(), DjangoConstant.DEFAULT_CHARSET);
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return clientReply(response.getStatusLine().getStatusCode(),
                    response.getStatusLine().getReasonPhrase());
        }
    }

    private static JSONObject clientReply(int code, String msg) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("code", code);
            reply.put("msg", msg);
        } catch (JSONException e) {
            // only thrown for a null key or a non-finite number
            throw new IllegalStateException(e);
        }
        return reply;
    }

    private static void log(HttpRequestBase request, HttpResponse response) {
        if (DEBUG) {
            Log.d(TAG, request.getMethod() + " " + request.getURI() + " -> "
                    + response.getStatusLine());
        }
    }

    private static void log(HttpRequestBase request, IOException e) {
        if (DEBUG) {
            Log.d(TAG, request.getMethod() + " " + request.getURI() + " -> " + e);
        }
    }

    /**
     * Outcome of {@link #executeDownload}: the code, a message on failure, and the HTTP response
     * (null when none came).
     */
    static final class DownReply {
        final int code;
        final String msg;
        final HttpResponse response;

        DownReply(int code, String msg, HttpResponse response) {
            this.code = code;
            this.msg = msg;
            this.response = response;
        }
    }

    /**
     * https sockets from the platform's default TLS factory, with host name checking.
     */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {

        private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                HttpContext context) throws IOException {
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port,
                HttpContext context) throws IOException {
            SSLSocket ssl = (SSLSocket) factory.createSocket(socket, target, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            ssl.startHandshake();
            return ssl;
        }
    }
}
