/*
 * Models one page of a contact sync response: an array of contact items, and a meta block with a
 * total, a next-page value and a request timestamp. Paging goes through the outer class.
 * hasNextPage treats a null meta, or a null or empty next, as the last page. getNexPageUrl returns
 * the next value. Gson annotations map lookupKey and requestAt to their snake_case keys.
 */
package com.samsung.multidevicecloud.contactssync.http.module.resp;

import android.text.TextUtils;

import com.samsung.multidevicecloud.contactssync.http.module.BaseResp;
import com.taobao.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class SyncContactResp extends BaseResp {
    private SyncContactRespItems[] items;
    private SyncContactRespMeta meta;

    public SyncContactRespMeta getMeta() {
        return meta;
    }

    public void setMeta(SyncContactRespMeta meta) {
        this.meta = meta;
    }

    public void setItems(SyncContactRespItems[] items) {
        this.items = items;
    }

    public SyncContactRespItems[] getItems() {
        return items;
    }

    /**
     * Returns null when meta is missing, but passes meta.next through unchanged, so an empty
     * string comes back empty. For example, next = "" gives getNexPageUrl() == "" while
     * hasNextPage() is false, so check hasNextPage first.
     */
    public String getNexPageUrl() {
        return meta != null ? meta.getNext(): null;
    }

    public boolean hasNextPage() {
        // TextUtils.isEmpty is true for both null and zero-length strings, so only a non-empty
        // next counts as another page.
        return meta != null && !TextUtils.isEmpty(meta.getNext());
    }

    @Override
    public String toString() {
        // Arrays.toString prints each item through its toString, and prints null rather than
        // throwing when items was never set.
        return "SyncContactResp{" +
                "items=" + Arrays.toString(items) +
                ", meta=" + meta +
                '}';
    }

    public static class SyncContactRespItems {
        private String cid;
        private boolean deleted;
        @SerializedName("lookup_key")
        private String lookupKey;
        private String vcard;
        @SerializedName("request_at")
        private String requestAt;

        public void setCid(String cid) {
            this.cid = cid;
        }

        public String getCid() {
            return cid;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public void setLookupKey(String lookupKey) {
            this.lookupKey = lookupKey;
        }

        public String getLookupKey() {
            return lookupKey;
        }

        public void setVcard(String vcard) {
            this.vcard = vcard;
        }

        public String getVcard() {
            return vcard;
        }

        public String getRequestAt() {
            return requestAt;
        }

        public void setRequestAt(String requestedAt) {
            this.requestAt = requestedAt;
        }

        @Override
        public String toString() {
            return "SyncContactRespItems{" +
                    "cid='" + cid + '\'' +
                    ", deleted=" + deleted +
                    ", lookupKey='" + lookupKey + '\'' +
                    ", requestAt='" + requestAt + '\'' +
                    ", vcard='" + vcard + '\'' +
                    '}';
        }
    }

    /**
     * Paging data for the response; hasNextPage and getNexPageUrl read next, and requestAt maps to
     * request_at.
     */
    public static class SyncContactRespMeta {
        private int total;
        private String next;
        @SerializedName("request_at")
        private String requestAt;

        public void setRequestAt(String requestAt) {
            this.requestAt = requestAt;
        }

        public String getRequestAt() {
            return requestAt;
        }

        public String getNext() {
            return next;
        }

        public void setNext(String next) {
            this.next = next;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        @Override
        public String toString() {
            return "SyncContactRespMeta{" +
                    "requestAt='" + requestAt + '\'' +
                    ", next='" + next + '\'' +
                    ", total=" + total +
                    '}';
        }
    }
}
