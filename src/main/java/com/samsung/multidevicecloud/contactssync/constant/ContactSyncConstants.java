/*
 * Compile-time settings for contact sync: debug and service-start switches, a signing key, a photo
 * download URL template, result codes for batch operations, HTTP error codes for local and server
 * failures, UI message identifiers 100 to 105 and a retry limit.
 */
package com.samsung.multidevicecloud.contactssync.constant;

/**
 * Final, so it cannot be subclassed. The local and batch codes are all negative (-1, -10, -11,
 * -100, -101), while the token and request-time codes are four-digit positives (4006, 4010, 4031,
 * 4032), so the two groups cannot collide. CONTACTS_PHOTO takes positional arguments:
 * String.format(CONTACTS_PHOTO, host, ids) puts host before /rest/1.0/file and ids after fileIds=.
 */
public final class ContactSyncConstants {

    /**
     * 是否开启debug模式
     */
    public static final boolean DEBUG = false;

    /**
     * 签名用的key
     */
    public static final String SIGN_KEY = "YOUR_SIGN_KEY";

    /**
     * 联系人头像下载地址
     */
    public static final String CONTACTS_PHOTO = "http://%1$s/rest/1.0/file?fileIds=%2$s";

    /**
     * 批量操作执行出错的返回码
     */
    public static final int CONTACT_BATCH_EXE_ERROR_CODE = -100;

    /**
     * 批量操作没有返回结果的返回码
     */
    public static final int CONTACT_BATCH_NO_RETURN_CODE = -101;

    /**
     * 是否启动同步联系人服务标志
     */
    public static final boolean START_SYNC_CONTACTS_SERVICE_FLAG = true;

    /**
     * 本地原生错误：服务器不可达
     */
    public static final int HTTP_ERROR_CODE_NATIVE_HTTP_HOST = -10;

    /**
     * 本地原生错误：socket超时
     */
    public static final int HTTP_ERROR_CODE_NATIVE_SOCKET_TIMEOUT = -11;

    /**
     * access_token失效
     */
    public static final int HTTP_ERROR_CODE_ACCESS_TOKEN = 4031;

    /**
     * access_token即将过期
     */
    public static final int HTTP_ERROR_CODE_ACCESS_TOKEN_OVERDUE = 4032;

    /**
     * refresh_token失效(提示用户重新登录)
     */
    public static final int HTTP_ERROR_CODE_REFRESH_TOKEN = 4006;

    /**
     * 请求时间错误
     */
    public static final int HTTP_ERROR_CODE_REQUEST_TIME = 4010;

    /**
     * 本地错误
     */
    public static final int HTTP_ERROR_CODE_NATIVE = -1;

    /**
     * message显示提示
     */
    public static final int MSG_SHOW_TIP = 100;

    /**
     * message 获取联系人总数后
     */
    public static final int MSG_AFTER_GET_CONTACTS_COUNT = 101;

    /**
     * message 刷新进度tip
     */
    public static final int MSG_UPDATE_PROGRESS_TIP = 102;

    /**
     * message 刷新进度条
     */
    public static final int MSG_UPDATE_PROGRESS = 103;

    /**
     * message 更新完成
     */
    public static final int MSG_UPDATE_FINISH = 104;

    /**
     * message 更新出错
     */
    public static final int MSG_UPDATE_ERROR = 105;

    /**
     * 服务端最大重试次数
     */
    public static final int HTTP_RETRY_MAX_COUNT = 3;

}
