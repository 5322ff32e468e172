package com.nornevik.lib.entity.albums;

import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.NornevikType;

import java.util.List;

/**
 * One page of the photo stream: its pictures, the stream's change time and the total number of
 * pictures in it.
 */
public class PhotoStream implements NornevikType {

    private int mErrno;
    private List<AlbumsPicture> mPicList;
    private long mLastTime;
    private long mPicCount;

    @Override
    public int getErrno() {
        return mErrno;
    }

    public void setErrno(int errno) {
        mErrno = errno;
    }

    public List<AlbumsPicture> getPicList() {
        return mPicList;
    }

    /**
     * Takes the group AlbumsPictureParser filled, whose elements are all AlbumsPicture.
     */
    @SuppressWarnings("unchecked")
    public void setPicList(Group picList) {
        mPicList = picList;
    }

    public long getLastTime() {
        return mLastTime;
    }

    public void setLastTime(long lastTime) {
        mLastTime = lastTime;
    }

    public long getPicCount() {
        return mPicCount;
    }

    public void setPicCount(long picCount) {
        mPicCount = picCount;
    }

}
