package com.nornevik.lib.sharepreference;

import com.nornevik.lib.entity.AutoBackupContactSettingInfo;
import com.nornevik.lib.entity.AutoBackupSettingInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSettingInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.entity.hawana.HawanaReturnedTokenInfo;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The signed-in user's state: the account and session (UserInfo), the account's space, the photo,
 * SMS/call-record/contact backup settings, the app settings and the Hawana tokens. It is kept in
 * NornevikConfiguration's file ("nornevikPref"): load() reads every value from it, save() writes
 * and commits them all. Changes made through the getters stay in memory until save(). The password
 * is never written.
 */
public class UserInfoPreference extends AbstractSharePreference {

    private static UserInfoPreference mInstance;

    private final NornevikConfiguration mConfiguration;
    private UserInfo mUserInfo = new UserInfo();
    private UserSpaceInfo mUserSpaceInfo = new UserSpaceInfo();
    private AutoBackupSettingInfo mAutoBackupSettingInfo = AutoBackupSettingInfo.getInstances();
    private AutoBackupContactSettingInfo mAutoBackupContactSettingInfo = new AutoBackupContactSettingInfo();
    private UserSettingInfo mUserSettingInfo = new UserSettingInfo();
    private HawanaReturnedTokenInfo mHawanaReturnedTokenInfo = new HawanaReturnedTokenInfo();

    private UserInfoPreference(NornevikConfiguration configuration) {
        mConfiguration = configuration;
        load();
    }

    /**
     * The instance for the given configuration, loaded from it when first asked for. A new
     * configuration (after NornevikConfiguration.dispose) gets a new instance.
     */
    public static synchronized UserInfoPreference getInstance(NornevikConfiguration configuration) {
        if (mInstance == null || mInstance.mConfiguration != configuration) {
            mInstance = new UserInfoPreference(configuration);
        }
        return mInstance;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public UserSpaceInfo getUserspaceInfo() {
        return mUserSpaceInfo;
    }

    public AutoBackupSettingInfo getAutoBackupSettingInfo() {
        return mAutoBackupSettingInfo;
    }

    public AutoBackupContactSettingInfo getAutoBackupContactSettingInfo() {
        return mAutoBackupContactSettingInfo;
    }

    public UserSettingInfo getUserSettingInfo() {
        return mUserSettingInfo;
    }

    public HawanaReturnedTokenInfo getHawanaReturnedTokenInfo() {
        return mHawanaReturnedTokenInfo;
    }

    /**
     * Forgets everything in memory: a new, signed-out user with default settings. The store keeps
     * its values until the next save().
     */
    public void clearPreference() {
        mUserInfo = new UserInfo();
        mUserSpaceInfo = new UserSpaceInfo();
        // The photo backup settings are one instance for the whole process, so they are reset in
        // place.
        mAutoBackupSettingInfo.logout();
        mAutoBackupContactSettingInfo = new AutoBackupContactSettingInfo();
        mUserSettingInfo = new UserSettingInfo();
        mHawanaReturnedTokenInfo = new HawanaReturnedTokenInfo();
    }

    /**
     * Reads every value from the store into the objects already handed out; a missing value
     * reads as its default.
     */
    public void load() {
        UserInfo sUser = mUserInfo;
        sUser.setUid(loadStringKey("uid", null));
        sUser.setSid(loadStringKey("sid", null));
        sUser.setloginName(loadStringKey("loginName", null));
        sUser.setUserDir(loadStringKey("userDir", null));
        sUser.setUsername(loadStringKey("username", null));
        sUser.setphone(loadStringKey("phone", null));
        sUser.setphoneStatus(loadIntKey("phoneStatus", 0));
        sUser.setEmailStatus(loadIntKey("emailStatus", 0));
        sUser.setOptCode(loadStringKey("optCode", null));
        sUser.setUpUrl(loadStringKey("upUrl", null));
        sUser.setUpUrlIp(loadStringKey("upUrlIp", null));
        sUser.setDownLoadUrl(loadStringArray("downLoadUrl"));
        sUser.setUploadUrlList(loadStringArray("uploadUrlList"));
        sUser.setUpgradeUrl(loadStringKey("upgradeUrl", null));
        sUser.setUpgradeDownloadUrl(loadStringKey("upgradeDownloadUrl", null));
        sUser.setUpgradeFileSize(loadLongKey("upgradeFileSize", 0));
        sUser.setUpgradeMd5(loadStringKey("upgradeMd5", null));
        sUser.setUpgradeNote(loadStringKey("upgradeNote", null));
        sUser.setUpgradeToVer(loadStringKey("upgradeToVer", null));
        sUser.setUpgradeType(loadIntKey("upgradeType", 0));
        sUser.setPicCount(loadLongKey("picCount", 0));
        sUser.setPicSpace(loadLongKey("picSpace", 0));
        sUser.albumReadying = loadBooleanKey("albumReadying", false);
        sUser.mIsVip = loadBooleanKey("isVip", false);
        sUser.mVipType = loadIntKey("vipType", 0);
        sUser.mVipLevel = loadIntKey("vipLevel", 0);
        sUser.mVipEndTime = loadLongKey("vipEndTime", 0);
        sUser.mOpenXpVip = loadBooleanKey("openXpVip", false);
        sUser.mLinked = loadBooleanKey("linked", false);
        sUser.mGroth = loadIntKey("groth", 0);
        sUser.mIsPreVip = loadBooleanKey("isPreVip", false);
        sUser.mDaygrow = loadIntKey("dayGrow", 0);
        sUser.mHistoryDay = loadIntKey("historyDay", 0);
        sUser.mDelDay = loadIntKey("delDay", 0);
        sUser.mMonthSpace = loadIntKey("monthSpace", 0);
        sUser.mMonthVip = loadIntKey("monthVip", 0);
        sUser.mMedal_Year = loadBooleanKey("medalYear", false);
        sUser.mMedal_File = loadBooleanKey("medalFile", false);
        sUser.mMedal_Found = loadBooleanKey("medalFound", false);
        sUser.mMedal_SapceType = loadIntKey("medalSpaceType", 0);
        sUser.mbOpenFound = loadBooleanKey("openFound", false);
        sUser.mexprieDayHint = loadIntKey("expireDayHint", 0);

        mUserSpaceInfo.setTotal(loadLongKey("spaceTotal", 0));
        mUserSpaceInfo.setUsed(loadLongKey("spaceUsed", 0));

        AutoBackupSettingInfo sBackup = mAutoBackupSettingInfo;
        sBackup.setOpenAutoBackup(loadBooleanKey("openAutoBackup", false));
        sBackup.setNotifyBackup(loadBooleanKey("notifyBackup", true));
        sBackup.setNetLimit(loadIntKey("netLimit", AutoBackupSettingInfo.NET_LIMIT_WIFI));
        sBackup.setElectricLimit(loadIntKey("electricLimit", AutoBackupSettingInfo.DEFAULT_ELECTRIC_LIMIT));
        sBackup.setAutoUploadDir(loadStringKey("autoUploadDir", null));
        sBackup.setVersion(loadIntKey("photoVersion", 0));
        sBackup.setRewardSpace(loadLongKey("rewardSpace", 0));
        sBackup.setServerRewardSpace(loadLongKey("serverRewardSpace", 0));
        sBackup.setPromptRewardSpace(loadBooleanKey("promptRewardSpace", false));
        sBackup.setServerCloseAutoBackup(loadBooleanKey("serverCloseAutoBackup", false));
        sBackup.setServerClosePrompt(loadBooleanKey("serverClosePrompt", false));
        sBackup.setServerElectricLimit(loadIntKey("serverElectricLimit", 0));

        AutoBackupContactSettingInfo sContact = mAutoBackupContactSettingInfo;
        sContact.setOpenAutoBackupSms(loadBooleanKey("openAutoBackupSms", false));
        sContact.setOpenAutoBackupCallRecord(loadBooleanKey("openAutoBackupCallRecord", false));
        sContact.setOpenAutoBackupContact(loadBooleanKey("openAutoBackupContact", false));
        sContact.setLastBackupSmsId(loadLongKey("lastBackupSmsId", 0));
        sContact.setLastBackupCallRecordId(loadLongKey("lastBackupCallRecordId", 0));

        UserSettingInfo sSetting = mUserSettingInfo;
        sSetting.setBatchDownload(loadBooleanKey("batchDownload", false));
        sSetting.setPromptFirstDownload(loadBooleanKey("promptFirstDownload", false));
        sSetting.setPin_open(loadBooleanKey("pinOpen", false));
        sSetting.setCloseService(loadBooleanKey("closeService", false));

        HawanaReturnedTokenInfo sToken = mHawanaReturnedTokenInfo;
        sToken.setAccess_token(loadStringKey("accessToken", null));
        sToken.setRefresh_token(loadStringKey("refreshToken", null));
        sToken.setExpire_in(loadLongKey("expireIn", 0));
        sToken.setRe_expire_in(loadLongKey("reExpireIn", 0));
        sToken.setMember_id(loadStringKey("memberId", null));
        sToken.setUsername(loadStringKey("tokenUsername", null));
    }

    /**
     * Writes every value and commits.
     */
    public void save() {
        UserInfo sUser = mUserInfo;
        saveStringKey("uid", sUser.getUid());
        saveStringKey("sid", sUser.getSid());
        saveStringKey("loginName", sUser.getloginName());
        saveStringKey("userDir", sUser.getUserDir());
        saveStringKey("username", sUser.getUsername());
        saveStringKey("phone", sUser.getphone());
        saveIntKey("phoneStatus", sUser.getphoneStatus());
        saveIntKey("emailStatus", sUser.getEmailStatus());
        saveStringKey("optCode", sUser.getOptCode());
        saveStringKey("upUrl", sUser.getUpUrl());
        saveStringKey("upUrlIp", sUser.getUpUrlIp());
        saveStringArray("downLoadUrl", sUser.getDownLoadUrl());
        saveStringArray("uploadUrlList", sUser.getUploadUrlList());
        saveStringKey("upgradeUrl", sUser.getUpgradeUrl());
        saveStringKey("upgradeDownloadUrl", sUser.getUpgradeDownloadUrl());
        saveLongKey("upgradeFileSize", sUser.getUpgradeFileSize());
        saveStringKey("upgradeMd5", sUser.getUpgradeMd5());
        saveStringKey("upgradeNote", sUser.getUpgradeNote());
        saveStringKey("upgradeToVer", sUser.getUpgradeToVer());
        saveIntKey("upgradeType", sUser.getUpgradeType());
        saveLongKey("picCount", sUser.getPicCount());
        saveLongKey("picSpace", sUser.getPicSpace());
        saveBooleanKey("albumReadying", sUser.albumReadying);
        saveBooleanKey("isVip", sUser.mIsVip);
        saveIntKey("vipType", sUser.mVipType);
        saveIntKey("vipLevel", sUser.mVipLevel);
        saveLongKey("vipEndTime", sUser.mVipEndTime);
        saveBooleanKey("openXpVip", sUser.mOpenXpVip);
        saveBooleanKey("linked", sUser.mLinked);
        saveIntKey("groth", sUser.mGroth);
        saveBooleanKey("isPreVip", sUser.mIsPreVip);
        saveIntKey("dayGrow", sUser.mDaygrow);
        saveIntKey("historyDay", sUser.mHistoryDay);
        saveIntKey("delDay", sUser.mDelDay);
        saveIntKey("monthSpace", sUser.mMonthSpace);
        saveIntKey("monthVip", sUser.mMonthVip);
        saveBooleanKey("medalYear", sUser.mMedal_Year);
        saveBooleanKey("medalFile", sUser.mMedal_File);
        saveBooleanKey("medalFound", sUser.mMedal_Found);
        saveIntKey("medalSpaceType", sUser.mMedal_SapceType);
        saveBooleanKey("openFound", sUser.mbOpenFound);
        saveIntKey("expireDayHint", sUser.mexprieDayHint);

        saveLongKey("spaceTotal", mUserSpaceInfo.getTotal());
        saveLongKey("spaceUsed", mUserSpaceInfo.getUsed());

        AutoBackupSettingInfo sBackup = mAutoBackupSettingInfo;
        saveBooleanKey("openAutoBackup", sBackup.isOpenAutoBackup());
        saveBooleanKey("notifyBackup", sBackup.isNotifyBackup());
        saveIntKey("netLimit", sBackup.getNetLimit());
        saveIntKey("electricLimit", sBackup.getElectricLimit());
        saveStringKey("autoUploadDir", sBackup.getAutoUploadDir());
        saveIntKey("photoVersion", sBackup.getVersion());
        saveLongKey("rewardSpace", sBackup.getRewardSpace());
        saveLongKey("serverRewardSpace", sBackup.getServerRewardSpace());
        saveBooleanKey("promptRewardSpace", sBackup.isPromptRewardSpace());
        saveBooleanKey("serverCloseAutoBackup", sBackup.getServerCloseAutoBackup());
        saveBooleanKey("serverClosePrompt", sBackup.isServerClosePrompt());
        saveIntKey("serverElectricLimit", sBackup.getServerElectricLimit());

        AutoBackupContactSettingInfo sContact = mAutoBackupContactSettingInfo;
        saveBooleanKey("openAutoBackupSms", sContact.isOpenAutoBackupSms());
        saveBooleanKey("openAutoBackupCallRecord", sContact.isOpenAutoBackupCallRecord());
        saveBooleanKey("openAutoBackupContact", sContact.isOpenAutoBackupContact());
        saveLongKey("lastBackupSmsId", sContact.getLastBackupSmsId());
        saveLongKey("lastBackupCallRecordId", sContact.getLastBackupCallRecordId());

        UserSettingInfo sSetting = mUserSettingInfo;
        saveBooleanKey("batchDownload", sSetting.isBatchDownload());
        saveBooleanKey("promptFirstDownload", sSetting.isPromptFirstDownload());
        saveBooleanKey("pinOpen", sSetting.isPin_open());
        saveBooleanKey("closeService", sSetting.isCloseService());

        HawanaReturnedTokenInfo sToken = mHawanaReturnedTokenInfo;
        saveStringKey("accessToken", sToken.getAccess_token());
        saveStringKey("refreshToken", sToken.getRefresh_token());
        saveLongKey("expireIn", sToken.getExpire_in());
        saveLongKey("reExpireIn", sToken.getRe_expire_in());
        saveStringKey("memberId", sToken.getMember_id());
        saveStringKey("tokenUsername", sToken.getUsername());
        commit();
    }

    /**
     * Kept as a JSON array of strings; null when the key is missing or unreadable.
     */
    private String[] loadStringArray(String key) {
        String sValue = loadKey(key);
        if (sValue == null) {
            return null;
        }
        try {
            JSONArray sArray = new JSONArray(sValue);
            String[] sResult = new String[sArray.length()];
            for (int i = 0; i < sResult.length; i++) {
                sResult[i] = sArray.getString(i);
            }
            return sResult;
        } catch (JSONException e) {
            return null;
        }
    }

    private void saveStringArray(String key, String[] values) {
        if (values == null) {
            removeKey(key);
            return;
        }
        JSONArray sArray = new JSONArray();
        for (String value : values) {
            sArray.put(value);
        }
        saveKey(key, sArray.toString());
    }

    @Override
    protected String loadKey(String key) {
        return mConfiguration.loadKey(key);
    }

    @Override
    protected void saveKey(String key, String value) {
        mConfiguration.saveKey(key, value);
    }

    @Override
    protected void removeKey(String key) {
        mConfiguration.removeKey(key);
    }

    @Override
    public boolean commit() {
        return mConfiguration.commit();
    }

}
