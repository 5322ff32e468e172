/*
 * Carries one SMS message: the other party (number, display name, avatar and type), the text, the
 * send time and a message key. The SMS list response items extend this class and add only an
 * sms_id, so they share every getter, setter and toString here.
 */
package com.samsung.multidevicecloud.contactssync.http.module.req;

public class SmsItem {
    private String chatter_number;
    private String content;
    private long send_time;
    private String chatter_avatar;
    private String chatter_displayname;
    private int chatter_type;
    private String msg_key;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getChatter_number() {
        return chatter_number;
    }

    public void setChatter_number(String chatter_number) {
        this.chatter_number = chatter_number;
    }

    public String getChatter_avatar() {
        return chatter_avatar;
    }

    public void setChatter_avatar(String chatter_avatar) {
        this.chatter_avatar = chatter_avatar;
    }

    public String getChatter_displayname() {
        return chatter_displayname;
    }

    public void setChatter_displayname(String chatter_displayname) {
        this.chatter_displayname = chatter_displayname;
    }

    public int getChatter_type() {
        return chatter_type;
    }

    public void setChatter_type(int chatter_type) {
        this.chatter_type = chatter_type;
    }

    public long getSend_time() {
        return send_time;
    }

    public void setSend_time(long send_time) {
        this.send_time = send_time;
    }

    /**
     * @return the msg_key
     */
    public String getMsg_key() {
        return msg_key;
    }

    /**
     * @param msg_key the msg_key to set
     */
    public void setMsg_key(String msg_key) {
        this.msg_key = msg_key;
    }

    /**
     * Builds one pipe-separated line for logging. For example, it gives "chatter_number:123 |
     * content : hi | type : 1 | send_time : 5 | name : null | avatar : null | msg_key : k". Null
     * strings print as null, and a subclass's sms_id is not included.
     */
    @Override
    public String toString() {
        StringBuilder smsBuilder = new StringBuilder();
        smsBuilder.append("chatter_number:");
        smsBuilder.append(chatter_number).append(" | ");
        smsBuilder.append("content : ").append(content).append(" | ");
        smsBuilder.append("type : ").append(chatter_type).append(" | ");
        smsBuilder.append("send_time : ").append(send_time).append(" | ");
        smsBuilder.append("name : ").append(chatter_displayname).append(" | ");
        smsBuilder.append("avatar : ").append(chatter_avatar).append(" | ");
        smsBuilder.append("msg_key : ").append(msg_key);
        return smsBuilder.toString();
    }
}
