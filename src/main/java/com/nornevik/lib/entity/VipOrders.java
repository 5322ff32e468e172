package com.nornevik.lib.entity;

/**
 * A VIP purchase order from the pay center: the payment parameters, or mError (and for error
 * 0x90000 the server's message) when it could not be made.
 */
public class VipOrders {

    public String mBody;
    public String mNotifyUrl;
    public String mOutTradeNo;
    public String mPartner;
    public String mSeller;
    public String mSign;
    public String mSignType;
    public String mSubject;
    public String mTotalFee;
    public int mError;
    public String mErrorMsg;

}
