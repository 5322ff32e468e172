package com.nornevik.lib.entity.hawana;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A password sign-in at the Hawana OAuth service. check_code and cc_id are sent only when set:
 * they answer a check-code challenge (error 20014) of an earlier attempt.
 */
public class LoginToHawanaInfo {

    /**
     * The site id of this client at the service.
     */
    static final String SITE = "11";

    private final String mUsername;
    private final String mPassword;
    private String mCheck_code;
    private String mCc_id;

    public LoginToHawanaInfo(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public void setCheck_code(String check_code) {
        mCheck_code = check_code;
    }

    public void setCc_id(String cc_id) {
        mCc_id = cc_id;
    }

    /**
     * The form body of the token request, for example
     * "grant_type=password&username=a%40b.c&password=secret&site=11".
     */
    public String getLoginFormUrlEncodeStr() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("grant_type=password");
        sBuilder.append("&username=").append(encode(mUsername));
        sBuilder.append("&password=").append(encode(mPassword));
        sBuilder.append("&site=").append(SITE);
        if (mCheck_code != null) {
            sBuilder.append("&check_code=").append(encode(mCheck_code));
        }
        if (mCc_id != null) {
            sBuilder.append("&cc_id=").append(encode(mCc_id));
        }
        return sBuilder.toString();
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

}
