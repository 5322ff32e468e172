package com.nornevik.lib.entity.albums;

import com.nornevik.lib.entity.NornevikType;

import java.util.List;

/**
 * The album list reply and also one album of it. The reply holds the list's time, the notice flag
 * and the albums; an album holds its id, name, picture count, cover picture and share state.
 */
public class Albums implements NornevikType {

    private int mErrno;
    private long mAlbumsListLastTime;
    private boolean mNotice;
    private List<Albums> mPicList;

    private long mAlbumsId;
    private String mAlbumsName;
    private int mAlbumsPicCount;
    private long mLastTime;
    private String mPath;
    private String mGcid;
    private int mHostId;
    private int mIsShare;
    private String mShareKey;
    private long mShareTime;
    private String mDjangoId;

    @Override
    public int getErrno() {
        return mErrno;
    }

    public void setErrno(int errno) {
        mErrno = errno;
    }

    public void setAlbumsListLastTime(long lastTime) {
        mAlbumsListLastTime = lastTime;
    }

    /**
     * The server has something to tell about the albums ("notice" was "1").
     */
    public boolean isNotice() {
        return mNotice;
    }

    public void setNotice(boolean notice) {
        mNotice = notice;
    }

    public List<Albums> getPicList() {
        return mPicList;
    }

    public void setPicList(List<Albums> picList) {
        mPicList = picList;
    }

    public long getAlbumsId() {
        return mAlbumsId;
    }

    public void setAlbumsId(long albumsId) {
        mAlbumsId = albumsId;
    }

    public String getAlbumsName() {
        return mAlbumsName;
    }

    public void setAlbumsName(String albumsName) {
        mAlbumsName = albumsName;
    }

    public int getAlbumsPicCount() {
        return mAlbumsPicCount;
    }

    public void setAlbumsPicCount(int albumsPicCount) {
        mAlbumsPicCount = albumsPicCount;
    }

    public long getLastTime() {
        return mLastTime;
    }

    public void setLastTime(long lastTime) {
        mLastTime = lastTime;
    }

    /**
     * The cover picture's server path.
     */
    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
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
     * 1 when the album is shared by a link.
     */
    public int getIsShare() {
        return mIsShare;
    }

    public void setShare(int isShare) {
        mIsShare = isShare;
    }

    public String getShareKey() {
        return mShareKey;
    }

    public void setShareKey(String shareKey) {
        mShareKey = shareKey;
    }

    public long getShareTime() {
        return mShareTime;
    }

    public void setShareTime(long shareTime) {
        mShareTime = shareTime;
    }

    public String getDjangoId() {
        return mDjangoId;
    }

    public void setDjangoId(String djangoId) {
        mDjangoId = djangoId;
    }

}
