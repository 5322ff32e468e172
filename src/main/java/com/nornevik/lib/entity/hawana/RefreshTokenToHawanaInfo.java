package com.nornevik.lib.entity.hawana;

/**
 * A request to the Hawana OAuth service for a new access token in exchange for a refresh token.
 */
public class RefreshTokenToHawanaInfo {

    private final String mRefreshToken;

    public RefreshTokenToHawanaInfo(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    /**
     * The form body, "grant_type=refresh_token&refresh_token=...&site=11".
     */
    public String getFormUrlEncodeStr() {
        return "grant_type=refresh_token&refresh_token=" + LoginToHawanaInfo.encode(mRefreshToken)
                + "&site=" + LoginToHawanaInfo.SITE;
    }

}
