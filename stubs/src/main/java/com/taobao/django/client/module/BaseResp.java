// Stand-in for the maker's storage client: common part of the storage server's JSON replies.
package com.taobao.django.client.module;

import org.json.JSONObject;

/**
 * A JSON reply of the storage server: {"code": int, "msg": text, ...}. Code 0 is success; any
 * other value is an error code of the server, or of the client when no reply was read (see
 * HttpDjangoClient).
 */
public class BaseResp {

    private final int code;
    private final String msg;

    /**
     * Reads "code" and "msg"; a reply without "code" counts as failure (-1).
     */
    public BaseResp(JSONObject json) {
        code = json.optInt("code", -1);
        msg = json.optString("msg", null);
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[code=" + code + ", msg=" + msg + "]";
    }
}
