package com.nornevik.lib.parsers;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.util.Base64;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads {"ERRNO":n,"DATA":{...}} into the signed-in user's UserInfo, the instance that
 * UserInfoPreference keeps, and returns that instance, so that saving the preferences afterwards
 * stores the reply. USERINFO_LOGIN (the default) reads a login reply: the session, the servers and
 * the upgrade offer as well as the profile. USERINFO_BY_ID reads the reply of a lookup by uid,
 * which carries no session, so only the profile keys are taken and the session stays as it was.
 * username and upgradeNote are Base64; flags are "1" for true.
 */
public class UserInfoParser extends AbstractParser<UserInfo> {

    public final static int USERINFO_BY_ID = 0;
    public final static int USERINFO_LOGIN = 1;

    public UserInfoParser() {
        mType = USERINFO_LOGIN;
    }

    @Override
    protected UserInfo parseInner(final JsonParser parser) throws IOException, NornevikErrorException,
            NornevikParseException {
        UserInfo sUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        // The instance outlives the reply, so an errno left by an earlier reply is cleared first.
        sUserInfo.setErrno(0);
        parser.nextToken();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String skeyname = parser.getCurrentName();
            if (skeyname == null) {
                break;
            }
            JsonToken stempToken = parser.nextToken();
            if (skeyname.equals("ERRNO")) {
                sUserInfo.setErrno(Integer.parseInt(parser.getText()));
            } else if (skeyname.equals("DATA") && stempToken == JsonToken.START_OBJECT) {
                parseData(parser, sUserInfo);
            } else if (stempToken == JsonToken.START_ARRAY || stempToken == JsonToken.START_OBJECT) {
                parser.skipChildren();
            }
        }
        return sUserInfo;
    }

    /**
     * Reads DATA's keys up to its closing brace. Keys this layout does not take are skipped,
     * arrays and objects whole.
     */
    private void parseData(final JsonParser parser, UserInfo userInfo) throws IOException {
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String skeyData = parser.getCurrentName();
            if (skeyData == null) {
                break;
            }
            JsonToken stempDataToken = parser.nextToken();
            boolean sTaken = parseProfile(skeyData, parser, userInfo);
            if (!sTaken && mType == USERINFO_LOGIN) {
                sTaken = parseLogin(skeyData, parser, userInfo);
            }
            if (!sTaken && (stempDataToken == JsonToken.START_ARRAY || stempDataToken == JsonToken.START_OBJECT)) {
                parser.skipChildren();
            }
        }
    }

    /**
     * The session, the servers and the upgrade offer; only a login reply holds them.
     */
    private boolean parseLogin(String key, final JsonParser parser, UserInfo userInfo) throws IOException {
        if (key.equals("uid")) {
            userInfo.setUid(parser.getText());
        } else if (key.equals("sid")) {
            userInfo.setSid(parser.getText());
        } else if (key.equals("loginName")) {
            userInfo.setloginName(parser.getText());
        } else if (key.equals("optCode")) {
            userInfo.setOptCode(parser.getText());
        } else if (key.equals("upUrl")) {
            userInfo.setUpUrl(parser.getText());
        } else if (key.equals("downUrlList")) {
            // Position in the list is the host id that file entries name.
            userInfo.setDownLoadUrl(readStrings(parser));
        } else if (key.equals("upUrlList")) {
            userInfo.setUploadUrlList(readStrings(parser));
        } else if (key.equals("upgradeType")) {
            userInfo.setUpgradeType(Integer.parseInt(parser.getText()));
        } else if (key.equals("upgradeToVer")) {
            userInfo.setUpgradeToVer(parser.getText());
        } else if (key.equals("upgradeUrl")) {
            userInfo.setUpgradeUrl(parser.getText());
        } else if (key.equals("upgradeDownloadUrl")) {
            userInfo.setUpgradeDownloadUrl(parser.getText());
        } else if (key.equals("upgradeFileSize")) {
            userInfo.setUpgradeFileSize(Long.parseLong(parser.getText()));
        } else if (key.equals("upgradeMd5")) {
            userInfo.setUpgradeMd5(parser.getText());
        } else if (key.equals("upgradeNote")) {
            userInfo.setUpgradeNote(new String(Base64.decode(parser.getText(), 0)));
        } else {
            return false;
        }
        return true;
    }

    /**
     * The profile, the VIP state and the medals; both layouts hold them.
     */
    private boolean parseProfile(String key, final JsonParser parser, UserInfo userInfo) throws IOException {
        if (key.equals("username")) {
            userInfo.setUsername(new String(Base64.decode(parser.getText(), 0)));
        } else if (key.equals("phone")) {
            userInfo.setphone(parser.getText());
        } else if (key.equals("phoneStatus")) {
            userInfo.setphoneStatus(Integer.parseInt(parser.getText()));
        } else if (key.equals("emailStatus")) {
            userInfo.setEmailStatus(Integer.parseInt(parser.getText()));
        } else if (key.equals("picCount")) {
            userInfo.setPicCount(Long.parseLong(parser.getText()));
        } else if (key.equals("picSpace")) {
            userInfo.setPicSpace(Long.parseLong(parser.getText()));
        } else if (key.equals("isVip")) {
            userInfo.mIsVip = parser.getText().equals("1");
        } else if (key.equals("vipType")) {
            userInfo.mVipType = Integer.parseInt(parser.getText());
        } else if (key.equals("vipLevel")) {
            userInfo.mVipLevel = Integer.parseInt(parser.getText());
        } else if (key.equals("vipEndTime")) {
            userInfo.mVipEndTime = Long.parseLong(parser.getText());
        } else if (key.equals("isPreVip")) {
            userInfo.mIsPreVip = parser.getText().equals("1");
        } else if (key.equals("openXpVip")) {
            userInfo.mOpenXpVip = parser.getText().equals("1");
        } else if (key.equals("linked")) {
            userInfo.mLinked = parser.getText().equals("1");
        } else if (key.equals("groth")) {
            userInfo.mGroth = Integer.parseInt(parser.getText());
        } else if (key.equals("dayGrow")) {
            userInfo.mDaygrow = Integer.parseInt(parser.getText());
        } else if (key.equals("historyDay")) {
            userInfo.mHistoryDay = Integer.parseInt(parser.getText());
        } else if (key.equals("delDay")) {
            userInfo.mDelDay = Integer.parseInt(parser.getText());
        } else if (key.equals("monthSpace")) {
            userInfo.mMonthSpace = Integer.parseInt(parser.getText());
        } else if (key.equals("monthVip")) {
            userInfo.mMonthVip = Integer.parseInt(parser.getText());
        } else if (key.equals("medalYear")) {
            userInfo.mMedal_Year = parser.getText().equals("1");
        } else if (key.equals("medalFile")) {
            userInfo.mMedal_File = parser.getText().equals("1");
        } else if (key.equals("medalFound")) {
            userInfo.mMedal_Found = parser.getText().equals("1");
        } else if (key.equals("openFound")) {
            userInfo.mbOpenFound = parser.getText().equals("1");
        } else if (key.equals("medalSpaceType")) {
            userInfo.mMedal_SapceType = Integer.parseInt(parser.getText());
        } else {
            return false;
        }
        return true;
    }

    /**
     * Reads a flat array of strings; the parser sits on its opening bracket.
     */
    private String[] readStrings(final JsonParser parser) throws IOException {
        ArrayList<String> sList = new ArrayList<String>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            sList.add(parser.getText());
        }
        return sList.toArray(new String[sList.size()]);
    }

}
