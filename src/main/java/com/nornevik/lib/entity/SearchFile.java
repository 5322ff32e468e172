package com.nornevik.lib.entity;

/**
 * The reply of a cloud search: the matching files and folders, each a FileInfo.
 */
public class SearchFile implements NornevikType {

    private int mErrno;
    private int mTotalNumber;
    private Group mSearchFile;

    @Override
    public int getErrno() {
        return mErrno;
    }

    public void setErrno(int errno) {
        mErrno = errno;
    }

    public void setTotalNumber(int totalNumber) {
        mTotalNumber = totalNumber;
    }

    public Group getSearchFile() {
        return mSearchFile;
    }

    public void setSearchFile(Group searchFile) {
        mSearchFile = searchFile;
    }

}
