package com.nornevik.lib.entity.albums;

import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.NornevikType;

import java.util.List;

/**
 * The pictures of one album, as the server lists them.
 */
public class AlbumPhotoList implements NornevikType {

    private int mErrno;
    private List<AlbumsPicture> mPicList;
    private long mLastTime;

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

    /**
     * The album's change time on the server.
     */
    public long getLastTime() {
        return mLastTime;
    }

    public void setLastTime(long lastTime) {
        mLastTime = lastTime;
    }

}
