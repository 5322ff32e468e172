/*
 * Models a paged response of call records: an array of RecordItem entries, plus meta with the page
 * limit and whether more pages follow. RecordItem is Parcelable, so a single record can be passed
 * between Android components. Its parcel constructor and writeToParcel must stay in step. The
 * outer response and its meta are plain beans without Parcelable support.
 */
package com.samsung.multidevicecloud.contactssync.http.module.resp;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.multidevicecloud.contactssync.http.module.BaseResp;

public class ReqRecordsResp extends BaseResp {
    private RecordItem[] items;
    private ReqRecordsRespMeta meta;

    public RecordItem[] getItems() {
        return items;
    }

    public void setItems(RecordItem[] items) {
        this.items = items;
    }

    public ReqRecordsRespMeta getMeta() {
        return meta;
    }

    public void setMeta(ReqRecordsRespMeta meta) {
        this.meta = meta;
    }

    public static class RecordItem implements Parcelable {
        /**
         * Values for call_type: 0 is missed, 1 is outgoing and 2 is incoming. The field itself
         * accepts any int.
         */
        public static final int MISSED_TYPE = 0;
        public static final int OUTGOING_TYPE = 1;
        public static final int INCOMING_TYPE = 2;
        private String rid;
        private String caller_avatar;
        private int call_type;
        private long call_time;
        private int spend_time;
        private String caller_displayname;
        private String caller_number;

        /**
         * Public no-argument constructor for code that builds a record field by field. The private
         * constructor below is reached only through CREATOR.
         */
        public RecordItem() {}

        /**
         * Reads the fields in exactly the order writeToParcel wrote them: int call_type, int
         * spend_time, then caller_avatar and rid as strings, long call_time, then caller_number
         * and caller_displayname. A parcel carries no field names. Swapping two reads of the same
         * type, such as rid and caller_avatar, would silently exchange their values. A read of the
         * wrong type would misalign every read after it.
         */
        private RecordItem(Parcel in) {
            call_type = in.readInt();
            spend_time = in.readInt();
            caller_avatar = in.readString();
            rid = in.readString();
            call_time = in.readLong();
            caller_number = in.readString();
            caller_displayname = in.readString();
        }

        public String getRid() {
            return rid;
        }

        public void setRid(String rid) {
            this.rid = rid;
        }

        public String getCaller_number() {
            return caller_number;
        }

        public void setCaller_number(String caller_number) {
            this.caller_number = caller_number;
        }

        public String getCaller_avatar() {
            return caller_avatar;
        }

        public void setCaller_avatar(String caller_avatar) {
            this.caller_avatar = caller_avatar;
        }

        public int getCall_type() {
            return call_type;
        }

        public void setCall_type(int call_type) {
            this.call_type = call_type;
        }

        public long getCall_time() {
            return call_time;
        }

        public void setCall_time(long call_time) {
            this.call_time = call_time;
        }

        public int getSpend_time() {
            return spend_time;
        }

        public void setSpend_time(int spend_time) {
            this.spend_time = spend_time;
        }

        public String getCaller_displayname() {
            return caller_displayname;
        }

        public void setCaller_displayname(String caller_displayname) {
            this.caller_displayname = caller_displayname;
        }

        @Override
        public int describeContents() {
            // Returns 0 because a record holds only primitives and strings, with no file
            // descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(call_type);
            dest.writeInt(spend_time);
            dest.writeString(caller_avatar);
            dest.writeString(rid);
            dest.writeLong(call_time);
            dest.writeString(caller_number);
            dest.writeString(caller_displayname);
        }

        /**
         * Android looks up this static CREATOR field to rebuild records from a Parcel; newArray
         * lets it create typed arrays of records.
         */
        public static final Creator<RecordItem> CREATOR = new Creator<RecordItem>() {

            @Override
            public RecordItem[] newArray(int size) {
                return new RecordItem[size];
            }

            @Override
            public RecordItem createFromParcel(Parcel source) {
                return new RecordItem(source);
            }
        };
    }

    public static class ReqRecordsRespMeta {
        private int limit;
        private boolean next;

        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public boolean isNext() {
            return next;
        }

        public void setNext(boolean next) {
            this.next = next;
        }
    }
}
