package com.nornevik.lib.entity;

/**
 * A public link to a file: its key, state and URL, or an error number (with the server's message
 * for 0x90000).
 */
public class SharedOutsideLink implements NornevikType {

    private int mErrno;
    public String mSharedKey;
    public String mSharedStatus;
    public String mSharedUrl;
    public String mErrorMsg;

    @Override
    public int getErrno() {
        return mErrno;
    }

    public void setErrno(int errno) {
        mErrno = errno;
    }

}
