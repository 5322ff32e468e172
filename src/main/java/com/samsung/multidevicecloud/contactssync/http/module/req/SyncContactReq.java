/*
 * Builds the body of a contact sync request: a request timestamp, a list of per-contact items that
 * each carry a vCard, and paging and clear options. Gson annotations map the camelCase fields
 * requestAt, lookupKey and editTime to request_at, lookup_key and edit_time. The other fields keep
 * their own names. Both toString methods print every field, including the full vCard text.
 */
package com.samsung.multidevicecloud.contactssync.http.module.req;

import com.taobao.google.gson.annotations.SerializedName;

import java.util.List;

public class SyncContactReq {
    /**
     * Page size used when setLimit is never called; the limit field starts at this value, 100.
     */
    public static final int DEFAULT_LIMIT = 100;
    @SerializedName("request_at")
    private String requestAt;
    private List<SyncContactReqItems> items;
    private int limit = DEFAULT_LIMIT;
    /**
     * Starts false and stays false unless setClear(true) is called.
     */
    private boolean clear = false;

    public void setRequestAt(String requestAt) {
        this. requestAt = requestAt;
    }

    public String getRequestAt() {
        return requestAt;
    }

    public void setItems(List<SyncContactReqItems> items) {
        this.items = items;
    }

    public List<SyncContactReqItems> getItems() {
        return items;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isClear() {
        return clear;
    }

    public void setClear(boolean clear) {
        this.clear = clear;
    }

    @Override
    public String toString() {
        // Prints items through List.toString, which calls each SyncContactReqItems.toString in
        // turn, so the output grows with every vCard in the list.
        return "SyncContactReq{" +
                "requestAt='" + requestAt + '\'' +
                ", items=" + items +
                ", limit=" + limit +
                ", clear=" + clear +
                '}';
    }

    /**
     * One contact entry in the request list, pairing the vCard text with its cid, lookup key, edit
     * time and deleted flag.
     */
    public static class SyncContactReqItems {
        private boolean deleted;
        private String vcard;
        private String cid;
        @SerializedName("lookup_key")
        private String lookupKey;
        @SerializedName("edit_time")
        private long editTime;

        public void setEditTime(long editTime) {
            this.editTime = editTime;
        }

        public long getEditTime() {
            return editTime;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public void setVcard(String vcard) {
            this.vcard = vcard;
        }

        public String getVcard() {
            return vcard;
        }

        public String getCid() {
            return cid;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        public String getLookupKey() {
            return lookupKey;
        }

        public void setLookupKey(String lookupKey) {
            this.lookupKey = lookupKey;
        }

        @Override
        public String toString() {
            return "SyncContactReqItems{" +
                    "deleted=" + deleted +
                    ", vcard='" + vcard + '\'' +
                    ", cid='" + cid + '\'' +
                    ", lookupKey='" + lookupKey + '\'' +
                    ", editTime=" + editTime +
                    '}';
        }
    }
}
