package com.nornevik.lib.parsers.hawana;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.hawana.HawanaReturnedTokenInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.parsers.AbstractParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads the Hawana OAuth token reply, a flat object: on success access_token, refresh_token,
 * expire_in, re_expire_in, member_id and username; on failure error, error_code and
 * error_description. The tokens go into the HawanaReturnedTokenInfo that UserInfoPreference
 * keeps, which is returned, so saving the preferences afterwards stores them. A failure keeps the
 * stored tokens and sets the errno to error_code, or to -1 when the reply names no code.
 */
public class HawanaReturnedTokenInfoParser extends AbstractParser<HawanaReturnedTokenInfo> {

    @Override
    protected HawanaReturnedTokenInfo parseInner(final JsonParser parser) throws IOException,
            NornevikErrorException, NornevikParseException {
        HawanaReturnedTokenInfo sTokenInfo = AppInitializer.getInstance().getUserInfoPreference()
                .getHawanaReturnedTokenInfo();
        boolean sError = false;
        int sErrorCode = 0;
        String sAccessToken = null;
        String sRefreshToken = null;
        long sExpireIn = 0;
        long sReExpireIn = 0;
        String sMemberId = null;
        String sUsername = null;
        parser.nextToken();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String skeyname = parser.getCurrentName();
            if (skeyname == null) {
                break;
            }
            JsonToken stempToken = parser.nextToken();
            if (skeyname.equals("access_token")) {
                sAccessToken = parser.getText();
            } else if (skeyname.equals("refresh_token")) {
                sRefreshToken = parser.getText();
            } else if (skeyname.equals("expire_in")) {
                sExpireIn = Long.parseLong(parser.getText());
            } else if (skeyname.equals("re_expire_in")) {
                sReExpireIn = Long.parseLong(parser.getText());
            } else if (skeyname.equals("member_id")) {
                sMemberId = parser.getText();
            } else if (skeyname.equals("username")) {
                sUsername = parser.getText();
            } else if (skeyname.equals("error")) {
                sError = true;
            } else if (skeyname.equals("error_code")) {
                sError = true;
                sErrorCode = Integer.parseInt(parser.getText());
            } else if (stempToken == JsonToken.START_ARRAY || stempToken == JsonToken.START_OBJECT) {
                parser.skipChildren();
            }
        }
        if (sError) {
            sTokenInfo.setErrno(sErrorCode != 0 ? sErrorCode : -1);
        } else if (sAccessToken == null) {
            throw new NornevikParseException("token reply without access_token");
        } else {
            sTokenInfo.setErrno(0);
            sTokenInfo.setAccess_token(sAccessToken);
            sTokenInfo.setRefresh_token(sRefreshToken);
            sTokenInfo.setExpire_in(sExpireIn);
            sTokenInfo.setRe_expire_in(sReExpireIn);
            sTokenInfo.setMember_id(sMemberId);
            sTokenInfo.setUsername(sUsername);
        }
        return sTokenInfo;
    }

}
