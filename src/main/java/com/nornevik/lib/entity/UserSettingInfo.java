package com.nornevik.lib.entity;

/**
 * The user's own app settings: what a tap on a cloud file does, the PIN lock switch and whether
 * leaving the app stops its service.
 */
public class UserSettingInfo {

    private boolean mBatchDownload;
    private boolean mPromptFirstDownload;
    private boolean mPin_open;
    private boolean mCloseService;

    /**
     * Back to the defaults.
     */
    public void logout() {
        mBatchDownload = false;
        mPromptFirstDownload = false;
        mPin_open = false;
        mCloseService = false;
    }

    /**
     * A tap on a file adds it to the favorites (true) rather than downloading it.
     */
    public boolean isBatchDownload() {
        return mBatchDownload;
    }

    public void setBatchDownload(boolean batchDownload) {
        mBatchDownload = batchDownload;
    }

    /**
     * The user has already chosen what a tap on a file does.
     */
    public boolean isPromptFirstDownload() {
        return mPromptFirstDownload;
    }

    public void setPromptFirstDownload(boolean promptFirstDownload) {
        mPromptFirstDownload = promptFirstDownload;
    }

    public boolean isPin_open() {
        return mPin_open;
    }

    public void setPin_open(boolean pin_open) {
        mPin_open = pin_open;
    }

    public boolean isCloseService() {
        return mCloseService;
    }

    /**
     * Only UserInfoPreference calls this, when it restores the stored value.
     */
    public void setCloseService(boolean closeService) {
        mCloseService = closeService;
    }

}
