package com.nornevik.lib.entity.hawana;

import com.nornevik.lib.entity.NornevikType;

/**
 * The tokens the Hawana OAuth service hands out at sign-in or refresh. UserInfoPreference keeps
 * one instance and stores it; HawanaReturnedTokenInfoParser fills that same instance. Times are
 * in seconds.
 */
public class HawanaReturnedTokenInfo implements NornevikType {

    private int mErrno;
    private String mAccess_token;
    private String mRefresh_token;
    private long mExpire_in;
    private long mRe_expire_in;
    private String mMember_id;
    private String mUsername;

    /**
     * The service's error_code, 0 when tokens were granted.
     */
    @Override
    public int getErrno() {
        return mErrno;
    }

    public void setErrno(int errno) {
        mErrno = errno;
    }

    /**
     * Drops every token.
     */
    public void logout() {
        mErrno = 0;
        mAccess_token = null;
        mRefresh_token = null;
        mExpire_in = 0;
        mRe_expire_in = 0;
        mMember_id = null;
        mUsername = null;
    }

    public String getAccess_token() {
        return mAccess_token;
    }

    public void setAccess_token(String access_token) {
        mAccess_token = access_token;
    }

    public String getRefresh_token() {
        return mRefresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        mRefresh_token = refresh_token;
    }

    /**
     * How long the access token lasts.
     */
    public long getExpire_in() {
        return mExpire_in;
    }

    public void setExpire_in(long expire_in) {
        mExpire_in = expire_in;
    }

    /**
     * How long the refresh token lasts.
     */
    public long getRe_expire_in() {
        return mRe_expire_in;
    }

    public void setRe_expire_in(long re_expire_in) {
        mRe_expire_in = re_expire_in;
    }

    public String getMember_id() {
        return mMember_id;
    }

    public void setMember_id(String member_id) {
        mMember_id = member_id;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

}
