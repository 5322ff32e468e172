/*
 * Models a paged list of SMS entries for a chatter. Each item is an SmsItem plus an sms_id, and
 * meta gives the page limit and whether another page exists. It has the same shape as SmsListResp
 * but uses its own nested types.
 */
package com.samsung.multidevicecloud.contactssync.http.module.resp;

import com.samsung.multidevicecloud.contactssync.http.module.BaseResp;
import com.samsung.multidevicecloud.contactssync.http.module.req.SmsItem;

public class SmsChatterListResp extends BaseResp {
    private SmsChatterListRespItem[] items;
    private SmsChatterListRespMeta meta;

    public SmsChatterListRespMeta getMeta() {
        return meta;
    }

    public void setMeta(SmsChatterListRespMeta meta) {
        this.meta = meta;
    }

    public SmsChatterListRespItem[] getItems() {
        return items;
    }

    public void setItems(SmsChatterListRespItem[] items) {
        this.items = items;
    }

    public static class SmsChatterListRespMeta {
        private int limit;
        private boolean next;

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public int getLimit() {
            return limit;
        }

        /**
         * The flag is stored in the field next, but it is exposed as setHasNext and hasNext rather
         * than the setNext/isNext pair used by ReqRecordsRespMeta.
         */
        public void setHasNext(boolean next) {
            this.next = next;
        }

        public boolean hasNext() {
            return this.next;
        }
    }

    public static class SmsChatterListRespItem extends SmsItem {
        private String sms_id;

        public String getSms_id() {
            return sms_id;
        }

        public void setSms_id(String sid) {
            this.sms_id = sid;
        }
    }
}
