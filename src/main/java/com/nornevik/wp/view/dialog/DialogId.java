/*
 * Holds integer identifiers for the app's dialogs, grouped by feature into blocks of thousands.
 * 10xxx covers general file actions, app exit and update prompts, 11xxx auto upload, 12xxx upload
 * and download prompts, 13xxx sharing results, 14xxx contacts, 15xxx picture streams and albums,
 * 16xxx SMS and 17xxx records. No two constants share a value, so each ID names one dialog, and a
 * new constant should take an unused number inside its feature's block.
 */
package com.nornevik.wp.view.dialog;

public class DialogId {

    /**
     * 开启自动上传赠送空间
     */
    public static final int DIALOG_AUTOUPLOAD_REWARD_SPACE = 11001;

    /**
     * 未启用联网
     */
    public static final int DIALOG_AUTOUPLOAD_CONNECT_NET = 11002;

    /**
     * 开启自动上传
     */
    public static final int DIALOG_AUTOUPLOAD_OPEN = 11003;

    /**
     * 启用自动提交提示
     */
    public static final int DIALOG_AUTOUPLOAD_PROMPT = 11004;

    /**
     * 短信操作对话
     */
    public static final int DIALOG_SMS_LIST_OPERATE = 16000;

    /**
     * 短信聊天联系人列表操作对话
     */
    public static final int DIALOG_SMS_CHATTER_LIST_OPERATE = 16002;

    /**
     * 短信联系人列表删除联系人短信提示对话
     */
    public static final int DIALOG_SMS_CHATTER_LIST_DELETE = 16003;

    /**
     * 短信联系人列表删除多联系人短信提示对话
     */
    public static final int DIALOG_SMS_CHATTER_LIST_MULTI_DELETE = 16005;

    /**
     * 短信列表删除单条短信提示对话
     */
    public static final int DIALOG_SMS_LIST_DELETE = 16001;

    /**
     * 短信列表删除多条短信提示对话
     */
    public static final int DIALOG_SMS_LIST_MULTI_DELETE = 16004;

    /**
     * 删除图片流，家庭相册无照片删除相册
     */
    public static final int DIALOG_DELETE_PICTRUE_STREAM = 15000;
    /**
     * Takes the next number after 15000 in the picture and album block.
     */
    public static final int DIALOG_NO_ALBUMS_NOTICE = 15001;

    /**
     * 联系人备份还原导引提示
     */
    public static final int DIALOG_CONTACT_GUIDE = 14001;

    /**
     * 联系人同步提示
     */
    public static final int DIALOG_CONTACT_SYNC = 14002;
    /**
     * 联系人备份提示
     */
    public static final int DIALOG_CONTACT_BACKUP = 14003;
    /**
     * 联系人还原提示
     */
    public static final int DIALOG_CONTACT_RECOVER = 14004;

    /**
     * The contacts block skips 14005, so 14006 to 14009 continue it after the recover prompt at
     * 14004.
     */
    public static final int DIALOG_CONTACT_CHANGE = 14006;

    public static final int DIALOG_CONTACT_CANCEL_WARN = 14007;

    public static final int DIALOG_CONTACT_BACKUP_PROGRESS = 14008;
    
    public static final int DIALOG_CONTACT_LOCAL_CONTACT_NULL = 14009;

    /**
     * 创建文件夹共享成功
     */
    public static final int DIALOG_FOLDERSHARED = 13001;

    /**
     * 发送邮件成功
     */
    public static final int DIALOG_EMAILSHARED = 13002;

    /**
     * 创建文件夹共享失败
     */
    public static final int DIALOG_SHAREDFOLDER_FAILURE = 13003;

    /**
     * 记录删除
     */
    public static final int DIALOG_RECORD_DELETE = 17001;
    /**
     * Second ID in the record block, next to the single-record delete at 17001.
     */
    public static final int DIALOG_RECORD_DELETE_LIST = 17002;
    
    /**
     * 覆盖提示
     */
    public static final int DIALOG_UPLOAD_FILE_EXISTS = 12001;
    
    /**
     * 使用手机流量
     */
    public static final int DIALOG_UPLOAD_GPRS = 12002;
    
    /**
     * 使用手机流量
     */
    public static final int DIALOG_DOWNLOAD_GPRS = 12003;
    
	/**
	 * 复制
	 */
	public static final int DIALOG_COPY = 10003;

	/**
	 * 移动
	 */
	public static final int DIALOG_MOVE = 10004;

	/**
	 * 删除
	 */
	public static final int DIALOG_DELETE = 10005;

	/**
	 * 删除本地文件
	 */
	public static final int DIALOG_DELETE_LOCAL_FILE = 10007;
	
	/**
	 * 10008 and 10009 sit between the local-file delete at 10007 and the exit prompt at 10010.
	 */
	public static final int DIALOG_SERVER_NO_MORE_SPACE = 10008;
	public static final int DIALOG_LOCAL_NO_MORE_SPACE = 10009;

	/**
	 * 退出
	 */
	public static final int DIALOG_EXIT_APP = 10010;

	/**
	 * 有更新版本
	 */
	public static final int DIALOG_HAVE_NEW_VERSION = 10012;

	/**
	 * 10011 is skipped, so 10013 to 10016 follow the new-version prompt at 10012.
	 */
	public static final int DIALOG_LOCAL_FILE_MODIFYED = 10013;

	public static final int DIALOG_UPDATE_CONTENT = 10014;

	public static final int DIALOG_PCLOGIN_MESSAGE = 10015;

	public static final int DIALOG_NET_ERROR = 10016;

	/**
	 * 10101 to 10105 form their own sub-block inside the 10xxx range. They are declared out of
	 * numeric order (10103, 10105, 10101, 10102, 10104), and the order of declaration has no
	 * effect on the values.
	 */
	public static final int DIALOG_LOGIN_ERROR = 10103;

	public static final int DIALOG_PHONEREG_BACK_WARN = 10105;

	public static final int DIALOG_REG_ERROR = 10101;

	public static final int DIALOG_REG_OK = 10102;

	public static final int DIALOG_REG_USER_EXISTS = 10104;

}
