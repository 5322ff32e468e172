package com.nornevik.lib.entity.albums;

/**
 * The cover picture of a shared album.
 */
public class CoverInfo {

    private String mPath;
    private long mSize;
    private long mTime;
    private String mGcid;
    private int mHostid;
    private String mDjangoid;

    public void setPath(String path) {
        mPath = path;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public void setGcid(String gcid) {
        mGcid = gcid;
    }

    public void setHostid(int hostid) {
        mHostid = hostid;
    }

    public void setDjangoid(String djangoid) {
        mDjangoid = djangoid;
    }

}
