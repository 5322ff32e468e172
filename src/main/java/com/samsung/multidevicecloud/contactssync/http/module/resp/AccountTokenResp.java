package com.samsung.multidevicecloud.contactssync.http.module.resp;

import com.samsung.multidevicecloud.contactssync.http.module.BaseResp;
import com.taobao.google.gson.annotations.SerializedName;

/**
 * Reply of the sync-server auth call. expires_in is the absolute time (epoch ms) at which the
 * access token runs out: the client stores it as the overdue time and compares it with the clock.
 */
public class AccountTokenResp extends BaseResp {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
