package com.nornevik.lib.entity;

/**
 * One VIP product of the pay center's list.
 */
public class VipProductInfo {

    public String mVipProductType;
    /**
     * The unit the product is sold in.
     */
    public int mBuyType;
    /**
     * Price per month.
     */
    public long mFee;
    public String mintroUrl;
    public String mVipProductDesc;

}
