package com.samsung.multidevicecloud.contactssync.http.module;

/**
 * Envelope shared by every sync-server reply: {"code":n,"msg":"..."}. Code 0 is success whatever
 * the HTTP status; the client sets negative codes itself for local failures (-1 exception, -10 host
 * unreachable, -11 socket timeout).
 */
public class BaseResp {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
