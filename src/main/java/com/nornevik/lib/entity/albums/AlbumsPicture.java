package com.nornevik.lib.entity.albums;

import com.nornevik.lib.entity.NornevikType;

/**
 * One picture of an album or of the photo stream.
 */
public class AlbumsPicture implements NornevikType {

    private String mPath;
    private long mPicSize;
    private long mLastTime;
    private String mGcid;
    private int mHostId;
    private String mDisplayTime;
    private int mIsExifType;
    private String mDjangoId;

    /**
     * A list element carries no error number of its own.
     */
    @Override
    public int getErrno() {
        return 0;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public long getPicSize() {
        return mPicSize;
    }

    public void setPicSize(long picSize) {
        mPicSize = picSize;
    }

    public long getLastTime() {
        return mLastTime;
    }

    public void setLastTime(long lastTime) {
        mLastTime = lastTime;
    }

    public String getGcid() {
        return mGcid;
    }

    public void setGcid(String gcid) {
        mGcid = gcid;
    }

    public int getHostId() {
        return mHostId;
    }

    public void setHostId(int hostId) {
        mHostId = hostId;
    }

    /**
     * The day the picture was taken, "yyyy-MM-dd" first.
     */
    public String getDisplayTime() {
        return mDisplayTime;
    }

    public void setDisplayTime(String displayTime) {
        mDisplayTime = displayTime;
    }

    /**
     * Whether the display time came from the picture's EXIF data.
     */
    public int getIsExifType() {
        return mIsExifType;
    }

    public void setExifType(int exifType) {
        mIsExifType = exifType;
    }

    public String getDjangoId() {
        return mDjangoId;
    }

    public void setDjangoId(String djangoId) {
        mDjangoId = djangoId;
    }

}
