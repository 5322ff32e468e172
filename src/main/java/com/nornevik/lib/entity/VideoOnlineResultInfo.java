package com.nornevik.lib.entity;

/**
 * The result of asking the stream service for a video's preview: the playable URLs, or why there
 * are none.
 */
public class VideoOnlineResultInfo {

    /**
     * The stream service cannot transcode the video's codec (its code 525).
     */
    public static final int VIDEO_CODEC_NOT_SUPPURT = 525;

    private int mErrNo;
    private String[] mPreVideoUrl;

    public VideoOnlineResultInfo() {
    }

    public VideoOnlineResultInfo(int errNo) {
        mErrNo = errNo;
    }

    /**
     * 0 when the URLs are set.
     */
    public int getErrNo() {
        return mErrNo;
    }

    /**
     * The preview URLs; with more than one, the first suits Wi-Fi and the second slower networks.
     */
    public String[] getPreVideoUrl() {
        return mPreVideoUrl;
    }

    public void setPreVideoUrl(String[] preVideoUrl) {
        mPreVideoUrl = preVideoUrl;
    }

}
