/*
 * Models a paged list of SMS messages: each item extends SmsItem with an sms_id, and meta carries
 * the page limit and a flag for a further page.
 */
package com.samsung.multidevicecloud.contactssync.http.module.resp;

import com.samsung.multidevicecloud.contactssync.http.module.BaseResp;
import com.samsung.multidevicecloud.contactssync.http.module.req.SmsItem;

public class SmsListResp extends BaseResp {
    private SmsListRespItem[] items;
    private SmsListRespMeta meta;

    public SmsListRespMeta getMeta() {
        return meta;
    }

    public void setMeta(SmsListRespMeta meta) {
        this.meta = meta;
    }

    public SmsListRespItem[] getItems() {
        return items;
    }

    public void setItems(SmsListRespItem[] items) {
        this.items = items;
    }

    public static class SmsListRespMeta {
        private int limit;
        private boolean next;

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public int getLimit() {
            return limit;
        }

        /**
         * Writes the field next, which callers read back through hasNext.
         */
        public void setHasNext(boolean next) {
            this.next = next;
        }

        public boolean hasNext() {
            return this.next;
        }
    }

    /**
     * Inherits every message field and toString from SmsItem. Only sms_id is added here, and the
     * inherited toString leaves it out.
     */
    public static class SmsListRespItem extends SmsItem {
        private String sms_id;

        public String getSms_id() {
            return sms_id;
        }

        public void setSms_id(String sid) {
            this.sms_id = sid;
        }
    }
}
