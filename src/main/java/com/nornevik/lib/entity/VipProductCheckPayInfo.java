package com.nornevik.lib.entity;

/**
 * The pay center's quote for a VIP product and period: price, resulting expiry and description,
 * or an error number (with the server's message for 0x90000).
 */
public class VipProductCheckPayInfo implements NornevikType {

    private int mErrno;
    public long mExpireDate;
    public String mOpenType;
    public String mTotalFee;
    public String mPayInfoDesc;
    public int moriginalVipType;
    public String mErrorMsg;

    @Override
    public int getErrno() {
        return mErrno;
    }

    public void setErrno(int errno) {
        mErrno = errno;
    }

}
