/*
 * Names the SMS messages to delete by their ids, together with the chatter number they belong to.
 * The setter keeps the list reference it is given, so later changes to that list show through the
 * getter.
 */
package com.samsung.multidevicecloud.contactssync.http.module.req;

import java.util.ArrayList;

public class SmsChatterListDeleteReq {
    private ArrayList<String> sms_ids;
    private String chatter_number;

    public String getChatter_number() {
        return chatter_number;
    }

    public void setChatter_number(String chatter_number) {
        this.chatter_number = chatter_number;
    }

    public ArrayList<String> getSms_ids() {
        return sms_ids;
    }

    public void setSms_ids(ArrayList<String> sms_ids) {
        this.sms_ids = sms_ids;
    }
}
