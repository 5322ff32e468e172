/*
 * Declares token operations: HttpConnectionManager reads getAccountToken for the request header
 * and calls reqAccountToken or reqRefreshAccountToken after certain error codes.
 */
package com.samsung.multidevicecloud.contactssync.http.api;

import com.samsung.multidevicecloud.contactssync.http.module.resp.AccountTokenResp;

/**
 * The implementation must be AccountTokenApiImpl, because getHttpRequest casts to it.
 */
public interface AccountTokenApi {

    /**
     * 请求accessToken 接口
     */
    public AccountTokenResp reqAccountToken();

    /**
     * 获取accessToken值
     */
    public String getAccountToken();


    /**
     * 请求refreshToken 接口
     */
    public AccountTokenResp reqRefreshAccountToken();

    /**
     * 获取refreshAccessToken值
     */
    public String getRefreshToken();


    /**
     * 账户是否可用
     */
    public boolean isAccountLogin();

}
