package com.nornevik.lib.entity.albums;

import com.nornevik.lib.entity.NornevikType;

/**
 * The reply to sharing photos or an album: the shared album's id and share key, its cover, and
 * whether sharing is forbidden (and until when).
 */
public class SharePhotosList implements NornevikType {

    private int mErrno;
    private int mForbiddenType;
    private long mForbiddenTime;
    private String mAlbumId;
    private String mShareKey;
    private CoverInfo mCoverInfo;

    @Override
    public int getErrno() {
        return mErrno;
    }

    public void setErrno(int errno) {
        mErrno = errno;
    }

    public void setForbiddenType(int forbiddenType) {
        mForbiddenType = forbiddenType;
    }

    public void setForbiddenTime(long forbiddenTime) {
        mForbiddenTime = forbiddenTime;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(String albumId) {
        mAlbumId = albumId;
    }

    public void setShareKey(String shareKey) {
        mShareKey = shareKey;
    }

    public void setCoverInfo(CoverInfo coverInfo) {
        mCoverInfo = coverInfo;
    }

}
