package com.nornevik.lib.controller;

import android.graphics.Bitmap;

import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.entity.SharedInfo;
import com.nornevik.lib.entity.SharedOutsideLink;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.entity.VideoOnlineResultInfo;
import com.nornevik.lib.entity.VipOrders;
import com.nornevik.lib.entity.VipProductCheckPayInfo;
import com.nornevik.lib.entity.VipProductInfo;
import com.nornevik.lib.entity.albums.PhotoStream;
import com.nornevik.lib.entity.albums.SharePhotosList;
import com.nornevik.lib.exception.MessagingException;

import java.util.ArrayList;

/**
 * Receives the results of NornevikController's commands on its worker thread. Every callback does
 * nothing here; a screen overrides the ones it needs. Each command calls back with progress 0 and
 * no exception when it starts, then with 100 and no exception on success, or with a
 * MessagingException on failure.
 */
public class NornevikListener {

    public void loadFileListCallback(MessagingException result, UserSpaceInfo userSpaceInfo, int progress) {
    }

    /**
     * One entry of a file list or search result, as soon as it is parsed.
     */
    public void newFileInfoCallback(FileInfo fileInfo) {
    }

    public void searchNetworkCallback(MessagingException result, SearchFile searchFile, int progress) {
    }

    public void registerCallback(MessagingException result, int progress) {
    }

    public void sendRegisterCodeCallBack(MessagingException result, int progress) {
    }

    public void checkRegisterCodeCallBack(MessagingException result, int progress) {
    }

    public void logoutCallback(MessagingException result, int progress) {
    }

    public void accountInfoCallback(MessagingException result, int progress) {
    }

    public void authCodeCallback(MessagingException result, String authCode, int progress) {
    }

    public void checkUserCallBack(MessagingException result, int progress) {
    }

    public void getUserInfoCallBack(MessagingException result, int progress) {
    }

    public void renameFileCallBack(MessagingException result, int progress) {
    }

    public void deleteFileCallBack(MessagingException result, int progress) {
    }

    public void moveFileCallBack(MessagingException result, int progress) {
    }

    public void copyFileCallBack(MessagingException result, int progress) {
    }

    public void makeDirCallBack(MessagingException result, int progress) {
    }

    public void expressFileCallback(MessagingException result, int progress) {
    }

    public void createShareGroupCallback(MessagingException result, int progress) {
    }

    public void getSharedInfoListCallback(MessagingException result, int progress, SharedInfo sharedInfo) {
    }

    /**
     * type is the action sent (accept or refuse).
     */
    public void acceptShareGroupCallback(MessagingException result, int progress, int type) {
    }

    public void checkSharedFolderCallback(MessagingException result, int progress, boolean isShared) {
    }

    public void setPhotoPathCallBack(MessagingException result, int progress) {
    }

    public void vipObtainOrdersCallBack(MessagingException result, int progress, VipOrders orders) {
    }

    public void checkVipOrdersPayCallBack(MessagingException result, int progress) {
    }

    public void getVipProductListCallBack(MessagingException result, int progress,
            ArrayList<VipProductInfo> productList) {
    }

    public void checkProductPayInfoCallBack(MessagingException result, int progress,
            VipProductCheckPayInfo payInfo) {
    }

    /**
     * flag is handed back as the caller gave it.
     */
    public void getSharedOutsideLinkCallBack(MessagingException result, int progress,
            SharedOutsideLink sharedLink, String flag) {
    }

    public void setXpVipCallBack(MessagingException result, int progress) {
    }

    public void cancelSharedOutsideLinkCallBack(MessagingException result, int progress) {
    }

    public void reNameAlbumCallBack(MessagingException result, int progress) {
    }

    public void delAlbumCallBack(MessagingException result, int progress) {
    }

    public void addAlbumPhotoCallBack(MessagingException result, int progress) {
    }

    public void addAlbumAndAddPhotoCallBack(MessagingException result, int progress, long albumId) {
    }

    public void delAlbumPhotoCallBack(MessagingException result, int progress) {
    }

    public void getPhotoListCallBack(MessagingException result, int progress, boolean update) {
    }

    public void getAlbumListCallBack(MessagingException result, int progress, boolean update, boolean notice) {
    }

    public void delPhotoStreamCallBack(MessagingException result, int progress) {
    }

    public void getPhotoStreamPageCallBack(MessagingException result, int progress, PhotoStream photo) {
    }

    public void loginBySamsungTokenCallback(MessagingException result, int progress) {
    }

    public void loginByTokenCallback(MessagingException result, int progress) {
    }

    public void loginToGetTokenCallback(MessagingException result, int progress) {
    }

    public void mergeAccountCallback(MessagingException result, int progress) {
    }

    public void activeNornevikServiceCallback(MessagingException result, int progress) {
    }

    public void refreshTokenToHavanaCallback(MessagingException result, int progress) {
    }

    public void applyProxyTokenCallback(MessagingException result, int progress, String proxyToken) {
    }

    public void sharePhotosCallBack(MessagingException result, int progress, SharePhotosList photosList) {
    }

    public void shareAlbumCallBack(MessagingException result, int progress, SharePhotosList photosList) {
    }

    public void cancleAlbumShareCallBack(MessagingException result, int progress) {
    }

    public void setPhotosToAlbumCallBack(MessagingException result, int progress) {
    }

    public void loginByDevIdCallback(MessagingException result, int progress) {
    }

    public void getInputStreamCallback(MessagingException result, Bitmap bitmap, int progress) {
    }

    public void getVideoPreviewURlCallback(MessagingException result, int progress,
            VideoOnlineResultInfo videoOnlineResultInfo) {
    }

    public void getDocPreviewUrlCallback(MessagingException result, int progress, String url) {
    }

    /**
     * After each command; hasMore tells whether others are still waiting.
     */
    public void controllerCommandCompleted(boolean hasMore) {
    }

}
