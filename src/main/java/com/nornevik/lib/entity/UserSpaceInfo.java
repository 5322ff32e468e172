package com.nornevik.lib.entity;

/**
 * The reply of the storage calls (getInfo, getAcInfo, delete, copy): the account's space and, for
 * a folder listing, whether it changed since the given time and its entries.
 */
public class UserSpaceInfo implements NornevikType {

    private int mErrno;
    private int mStatus;
    private long mModiTime;
    private long mTotal;
    private long mUsed;
    private Group<FileInfo> mFileInfo;

    @Override
    public int getErrno() {
        return mErrno;
    }

    public void setErrno(int errno) {
        mErrno = errno;
    }

    /**
     * 0 when the folder is unchanged since the time sent, so the reply holds no entries.
     */
    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    /**
     * The folder's own modification time, in seconds.
     */
    public long getModiTime() {
        return mModiTime;
    }

    public void setModiTime(long modiTime) {
        mModiTime = modiTime;
    }

    /**
     * The account's space in bytes.
     */
    public long getTotal() {
        return mTotal;
    }

    public void setTotal(long total) {
        mTotal = total;
    }

    /**
     * Bytes in use.
     */
    public long getUsed() {
        return mUsed;
    }

    public void setUsed(long used) {
        mUsed = used;
    }

    public Group<FileInfo> getFileInfo() {
        return mFileInfo;
    }

    public void setFileInfo(Group<FileInfo> fileInfo) {
        mFileInfo = fileInfo;
    }

}
