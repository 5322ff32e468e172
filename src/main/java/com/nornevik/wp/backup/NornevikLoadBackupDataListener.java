package com.nornevik.wp.backup;

import com.nornevik.lib.exception.MessagingException;
import com.samsung.multidevicecloud.contactssync.http.module.resp.ReqRecordsResp;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsChatterListResp;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsListResp;

import java.util.ArrayList;

/**
 * 从服务器加载数据的接口回调
 *
 */
public class NornevikLoadBackupDataListener {

    /**
     * 加载“联系人的短信”
     */
    public void getSmsListContactsCallback(final MessagingException nErr, final int nTaskId, final int operateType, final boolean isLoadSucc,
                                           final boolean bGetCount, final ArrayList<SmsListResp.SmsListRespItem> ent) {

    }


    /**
     * 加载“非联系人短信”
     */
    public void getSmsListUnknownCallback(final MessagingException nErr, final int nTaskId, final int operateType, final boolean isLoadSucc,
                                          final boolean bGetCount, final ArrayList<SmsListResp.SmsListRespItem> ent) {

    }


    /**
     * 加载“短信会话列表”
     */
    public void getSmsChatterListCallback(final MessagingException nErr, final int nTaskId, final boolean isLoadSucc,
                                          final boolean bGetCount,
                                          final ArrayList<SmsChatterListResp.SmsChatterListRespItem> ent) {

    }

    /**
     * 搜索短信
     */
    public void searchSmsCallback(final MessagingException nErr, final int nTaskId, final ArrayList<SmsListResp.SmsListRespItem> ent) {

    }

    /**
     * 删除短信回调
     */
    public void deleteSmsListCallback(final MessagingException nErr, final int operateType, final int nTaskId, final boolean isSucc) {

    }

    /**
     * 删除会话回调
     */
    public void deleteSmsChatterListCallback(final MessagingException nErr, final int nTaskId, final boolean isSucc) {

    }

    /**
     * 拉取通话记录
     */
    public void getCallRecordCallback(final MessagingException nErr, final int nTaskId, final boolean isSucc, final ArrayList<ReqRecordsResp.RecordItem> listItems){

    }

    /**
     * 删除通话记录
     */
    public void deleteCallRecordCallback(final MessagingException nErr, final int nTaskId, final boolean isSucc){

    }

}
