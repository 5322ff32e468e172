// Stand-in for the maker's storage client: reply of a call that streams a body.
package com.taobao.django.client.module;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Reply of a download-style call. On success (code 0) {@link #getResp()} holds the unread HTTP
 * response whose entity is the body; the caller reads it and then releases it, through
 * {@code DjangoClient.release} or by aborting {@link #getMethod()}. On failure the code is the
 * server's error code, or the client's when nothing was read, and the body has been consumed.
 */
public class BaseDownResp {

    private final int code;
    private final String msg;
    private final HttpRequestBase method;
    private final HttpResponse resp;

    /**
     * @param method the request sent, null if none was
     * @param resp   the HTTP response, null if none came
     */
    public BaseDownResp(int code, String msg, HttpRequestBase method, HttpResponse resp) {
        this.code = code;
        this.msg = msg;
        this.method = method;
        this.resp = resp;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public HttpResponse getResp() {
        return resp;
    }

    public HttpRequestBase getMethod() {
        return method;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[code=" + code + ", msg=" + msg + ", status="
                + (resp == null ? null : resp.getStatusLine()) + "]";
    }
}
