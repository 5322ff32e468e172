/*
 * Builds NornevikContent.Message rows and inserts them through the application's content resolver,
 * with one public method per kind of message. Alert and confirm rows are always added. Upgrade
 * rows are added only while none exists. File-share rows are replaced as a set, and each
 * SharedInfo child is written by a FileShare helper. FileShare and PushMessage also round-trip a
 * few fields through small JSON strings; the FileShare string is stored in the row's detail
 * column. All instance methods go through one lazily created instance.
 */
package com.nornevik.lib.message;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.entity.SharedInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;

import org.json.JSONObject;

/**
 * Singleton that writes in-app rows into the NornevikContent message table. Each insert method tags
 * its row with a fixed msgType: 4 alert, 5 confirm, 3 file share, 1 upgrade.
 */
public class MessageController {
    private static final String TAG = MessageController.class.getSimpleName();
    private static MessageController mInstance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MessageController getInstance() {
        if (mInstance == null) {
            mInstance = new MessageController();
        }
        return mInstance;
    }

    private MessageController() {

    }

    public void insertAlertHint(String title, String msg) {
        NornevikContent.Message sMessage = new NornevikContent.Message();
        sMessage.dateTime = System.currentTimeMillis();
        sMessage.title = title;
        sMessage.twotitle = msg;
        sMessage.msgType = 4;

        insertMessage(sMessage);
    }

    public void insertConfirmHint(String title, String msg,String confirmText) {
        NornevikContent.Message sMessage = new NornevikContent.Message();
        sMessage.dateTime = System.currentTimeMillis();
        sMessage.title = title;
        sMessage.twotitle = msg;
        sMessage.msgType = 5;
        // confirmText goes into detail, which is the only difference from an alert row apart from
        // msgType.
        sMessage.detail = confirmText;
        insertMessage(sMessage);
    }

    public void insertFileShareMessage(SharedInfo info) {
        // Returns without touching the table when there is no list or the list is empty, so
        // existing file-share rows survive an empty update.
        if (info == null || info.getSharedInfo() == null || info.getSharedInfo().size() <= 0) {
            return;
        }
        // All msgtype=3 rows are deleted before inserting, so afterwards the table holds only the
        // share rows from this list, not any stored earlier.
        int scount = NornevikContent.count(NorneVikApp.getInstance().getApplicationContext(), NornevikContent.Message.CONTENT_URI, "msgtype=3", null);
        if (scount > 0) {
            NorneVikApp.getInstance().getApplicationContext().getContentResolver().delete(NornevikContent.Message.CONTENT_URI, "msgtype=3", null);
        }
        final int sCount = info.getSharedInfo().size();
        for (int i = 0; i < sCount; i++) {
            FileShare fileshareinfo = new FileShare();
            // Each child is cast to SharedInfo, and a fresh FileShare per child keeps each row's
            // sId separate.
            fileshareinfo.insertFileShareMessage((SharedInfo) info.getSharedInfo().get(i));
        }
    }

    public void insertUpgradeMessage(NornevikUpgrade upgrade) {
        NornevikContent.Message sMessage = new NornevikContent.Message();
        sMessage.dateTime = System.currentTimeMillis();
        sMessage.title = upgrade.mTitle;
        sMessage.twotitle = upgrade.mTwoTitle;
        sMessage.msgType = 1;
        sMessage.level = 10002;
        // The upgrade row is inserted only when no msgtype=1 row exists, so a second call leaves
        // the first row in place and drops the new title.
        int scount = NornevikContent.count(NorneVikApp.getInstance().getApplicationContext(), NornevikContent.Message.CONTENT_URI, "msgtype=1", null);
        if (scount == 0) {
            insertMessage(sMessage);
        }
    }

    private static void insertMessage(NornevikContent.Message message) {
        // Uses the application's resolver; the row's columns come from Message.toContentValues.
        NorneVikApp.getInstance().getContentResolver().insert(NornevikContent.Message.CONTENT_URI, message.toContentValues());
    }


    public static class NornevikUpgrade {
        public String mTitle;
        public String mTwoTitle;
    }

    public static class PushMessage {
        public long msgId;
        public long startTime;
        public long endTime;
        public String content;
        public String webUrl;
        public String title;
        public String imgUrl;
        public int ver;
        public long msgTime;

        /**
         * Serializes only msgId, title, content and webUrl, under the keys sId, title, content and
         * weburl; the time fields, imgUrl and ver are not included.
         */
        public String converContent() {
            JSONObject sjsonContent = new JSONObject();
            try {
                sjsonContent.put("sId", msgId);
                sjsonContent.put("title", title);
                sjsonContent.put("content", content);
                sjsonContent.put("weburl", webUrl);
            } catch (Exception e) {
                Log.info(TAG, "PushMessage converContent json error");
            }
            return sjsonContent.toString();
        }

        /**
         * Reads back the four keys that converContent writes. A missing or mistyped key throws
         * inside the try, is logged, and the partly filled message is returned: if title is
         * absent, msgId is set but title, content and webUrl stay null.
         */
        public static PushMessage parserContent(String content) {
            PushMessage msg = new PushMessage();
            try {
                JSONObject sjsonContent = new JSONObject(content);
                msg.msgId = sjsonContent.getLong("sId");
                msg.title = sjsonContent.getString("title");
                msg.content = sjsonContent.getString("content");
                msg.webUrl = sjsonContent.getString("weburl");
            } catch (Exception e) {
                Log.info(TAG, "PushMessage converContent json error");
            }
            return msg;
        }
    }

    public static class Contact {

    }

    public static class FileShare {
        /**
         * Must be set from the SharedInfo before converContent runs, because converContent reads
         * it.
         */
        public String mnSId;

        public void insertFileShareMessage(SharedInfo info) {
            NornevikContent.Message sMessage = new NornevikContent.Message();
            sMessage.dateTime = info.getcreateTime();
            sMessage.title = info.getServerPath();
            sMessage.twotitle = info.getInviteName();
            sMessage.msgType = 3;
            mnSId = info.getnsid();
            // detail holds {"sId":<nsid>}, which parserContent turns back into a FileShare.
            sMessage.detail = converContent();
            insertMessage(sMessage);
        }

        public String converContent() {
            JSONObject sjsonContent = new JSONObject();
            try {
                sjsonContent.put("sId", mnSId);
            } catch (Exception e) {
                Log.info(TAG, "FileShare converContent json error");
            }
            return sjsonContent.toString();
        }

        /**
         * On malformed input or a missing sId, the returned FileShare has mnSId null.
         */
        public static FileShare parserContent(String content) {
            FileShare sFileShare = new FileShare();
            try {
                JSONObject sjsonContent = new JSONObject(content);
                sFileShare.mnSId = sjsonContent.getString("sId");
            } catch (Exception e) {
                Log.info(TAG, "FileShare converContent json error");
            }
            return sFileShare;
        }
    }
}
