package com.nornevik.lib.pushmessage;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.SharedInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.message.MessageController;

/**
 * Polls the server for messages meant for the signed-in user and stores them in the message box.
 * The messages the server hands out are the pending share invitations.
 */
public class PushMessage {

    private static final String TAG = "PushMessage";

    /**
     * Loads the pending share invitations (type "2") and replaces the share messages with them.
     * Runs the request on the calling thread; does nothing when no user is signed in.
     */
    public void loadMessage() {
        UserInfo userInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        if (!userInfo.isLogin()) {
            return;
        }
        try {
            SharedInfo sharedInfo = NornevikClientHttpApi.getInstance().getSharedInfoList(
                    userInfo.getUid(), userInfo.getSid(), "2");
            MessageController.getInstance().insertFileShareMessage(sharedInfo);
        } catch (Exception e) {
            Log.error(TAG, "loadMessage", e);
        }
    }
}
