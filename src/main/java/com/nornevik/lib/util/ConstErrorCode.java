/*
 * Defines the numeric result codes used across the library as public static final int constants,
 * grouped by value range: 400xx for account and login, 401xx for handset transfer timeouts, 100xx
 * to 129xx for request, user, session, host, file, capacity and node checks, 14xxx for sharing,
 * plus a few three-digit codes and the user status values 0 to 3. Because these are compile-time
 * constants, their values are copied into every class that uses them, so any class comparing
 * against one must be recompiled when a value changes.
 */
package com.nornevik.lib.util;

/**
 * Holds only constants and has no lookup from a number back to a name, so logs and responses carry
 * the bare integer.
 */
public class ConstErrorCode {
    /**
     * Account and login group, 400xx; 40007, 40009, 40013 and 40015 are not assigned here.
     */
    public static final int ERROR_ACCOUNT_EXCEPTION = 40001;
        /*
     * the acount has exceeded the max times of password error,
     * and you must wait for several minutes.
     */
    public static final int ERROR_PASSWORD_ERROR_TIMES = 40002;
    public static final int ERROR_ACCOUNT_NOT_EXIST = 40003;
    /*
     * there are two accounts with the same email realname and password in
     * protocol service and upanel service, but the passport_id is different
     * EXCEPTION+GLOBAL
     */
    public static final int ERROR_ACCOUNT_EXCEPTION_GLOBAL = 40004;
    /*
     * the email and passport_id exists in the related database, and the times of
     * password error has been exceeded.
     */
    public static final int ERROR_PASSWORD_ERROR_TIMES_GLOBAL = 40005;
    public static final int ERROR_AFTER_REGISTER_TO_LOGIN = 40006;
    public static final int ERROR_INVALID_REFRESH_TOKEN = 40008;
    public static final int ERROR_AUTHCODE_ERROR = 40010;
    public static final int ERROR_INVALID_TOKEN = 40011;
    public static final int ERROR_CHANGE_HAWANA_ID = 40012;
    public static final int ERROR_PASSWORD_ERROR = 40014;
    public static final int ERROR_PASSWORD_ERROR_NOT_SURPORT_SITE = 40016;

    /**
     * Handset timeout group, 401xx, in connect/socket pairs for protocol, upload and download: for
     * example, upload is 40103 for connect and 40104 for socket.
     */
    public static final int ERROR_HANDSET_PROTOCAL_CONNECT_TIMEOUT = 40101;
    public static final int ERROR_HANDSET_PROTOCAL_SOCKET_TIMEOUT = 40102;
    public static final int ERROR_HANDSET_UPLOAD_CONNECT_TIMEOUT = 40103;
    public static final int ERROR_HANDSET_UPLOAD_SOCKET_TIMEOUT = 40104;
    public static final int ERROR_HANDSET_DOWNLOAD_CONNECT_TIMEOUT = 40105;
    public static final int ERROR_HANDSET_DOWNLOAD_SOCKET_TIMEOUT = 40106;

    /**
     * Sits outside every other range declared here, so a range check on 100xx or 400xx will not
     * catch it.
     */
    public static final int ERROR_SYSTEM_EXCEPTION = 60000;
    // ==================100xx=========================
    public static final int ERROR_BASE_NO = 10000;

    public static final int ERROR_INPUT_PARA_WRONG = 10001;
    public static final int ERROR_PARA_VALUE_ZERO = 10002;
    public static final int ERROR_PARA_VALUE_BELOW_ZERO = 10003;

    // server
    public static final int ERROR_SERVER = 10101;

    // webcon
    public static final int ERROR_WEBCON_RECEIVE_RES_ERROR = 10021;
    public static final int ERROR_WEBCON_RES_LEN_INVALID = 10022;

    // user
    public static final int ERROR_USER_EXIST = 10201;
    public static final int ERROR_USER_NAME_LEN_INVALID = 10202;
    public static final int ERROR_USER_NOT_EXIST = 10203;
    public static final int ERROR_USER_ID_INVALID = 10204;
    public static final int ERROR_USER_NAME_INVALID = 10205;
    public static final int ERROR_PASSWD_LEN = 10212;
    public static final int ERROR_WRONG_PASSWD = 10211;
    public static final int ERROR_PASSWD_NOT_EXIST = 10213;

    // session
    public static final int ERROR_SESSIONID_TIMEOUT = 10301;
    public static final int ERROR_SESSIONID_INVALID = 10302;
    public static final int ERROR_SESSIONID_LEN_INVALID = 10303;
    public static final int ERROR_SESSIONID_NOT_EXIST = 10304;

    // authcode
    public static final int ERROR_AUTHCODE_TIMEOUT = 10311;
    public static final int ERROR_AUTHCODE_INVALID = 10312;
    public static final int ERROR_AUTHCODE_LEN_INVALID = 10313;
    /**
     * Declared with the authcode codes and numbered 10314 among them.
     */
    public static final int ERROR_MAX_NUM_NOT_EXIST = 10314;

    /**
     * These three values belong to the 102xx user range even though they are declared after the
     * session and authcode blocks.
     */
    public static final int ERROR_DECRYPT_ERROR = 10231;
    public static final int ERROR_LOGIN_REFUSED = 10221;
    public static final int ERROR_USER_ACCOUNT_NOT_ACTIVED = 10245;

    // host
    public static final int ERROR_IP_NOT_MATCHED = 10401;
    public static final int ERROR_IP_NULL = 10402;
    public static final int ERROR_PORT_INVALID = 10411;

    // GCID
    public static final int ERROR_GCID_NOT_FOUND = 10601;
    public static final int ERROR_OLD_GCID_NOT_MATCHED = 10602;// gcid
    public static final int ERROR_GCID_NOT_FFFFF = 10603;
    public static final int ERROR_GCID_LEN = 10604;

    /**
     * 109xx codes for re-upload and second-kill results; the GCID and CID variants sit side by
     * side at 10903/10904 and 10906/10907.
     */
    public static final int ERROR_NEED_REUPLOAD_BLOCK = 10901;
    public static final int ERROR_NEED_REUPLOAD_FILE = 10902;
    public static final int ERROR_GCID_NOT_SEC_KILLED = 10903;
    public static final int ERROR_CID_NOT_SEC_KILLED = 10904;
    public static final int ERROR_FILE_FATAL_ERROR = 10905;
    public static final int ERROR_GCID_SEC_KILL_AGAIN = 10906;
    public static final int ERROR_CID_SEC_KILL_AGAIN = 10907;


    // actions
    public static final int ERROR_COMMIT_TYPE_ERROR = 10012;

    // file related
    public static final int ERROR_SRC_FILE_NUM_TOO_MUCH = 10713;
    public static final int ERROR_FILE_DIR_SAME = 10715;
    public static final int ERROR_SRC_DEST_SAME_TOO_MUCH = 10716;
    public static final int ERROR_SRC_DEST_SAME_PARENT = 10717;
    public static final int ERROR_SRC_DEST_PARENT = 10714;
    public static final int ERROR_OPERATE_NUM_TOO_MUCH = 10711;
    public static final int ERROR_OPERATE_NUM_ZERO = 10712;
    public static final int ERROR_SELF_PATH_EMPTY = 10727;
    public static final int ERROR_PATH_NOT_ALLOWED = 10725;
    public static final int ERROR_TOTAL_PATH_EMPTY = 10726;
    public static final int ERROR_PATH_EXIST = 10724;
    public static final int ERROR_SELF_NAME_TOOLONG = 10722;
    public static final int ERROR_ALL_NAME_TOOLONG = 10721;
    public static final int ERROR_PATH_NOT_EXIST = 10723;
    public static final int ERROR_EXIST_SAME_DIR_NAME = 10730;
    public static final int ERROR_EXIST_SAME_FILE_NAME = 10731;
    /**
     * Has the same value as ERROR_FILE_DIR_SAME (10715), so the two compare equal and cannot both
     * be case labels in one switch.
     */
    public static final int ERROR_SRC_DEST_SAME = 10715;
    public static final int ERROR_NAME_NOT_ALLOWED = 10729;

    /**
     * Node-id codes continue the 107xx range at 10732 to 10735, apart from 10741 for a non-empty
     * directory.
     */
    public static final int ERROR_SRC_DEST_NODEID_SAME = 10735;
    public static final int ERROR_NODEID_NOT_EXIST = 10732;
    public static final int ERROR_NODEID_EMPTY = 10733;
    public static final int ERROR_DIR_NOT_EMPTY = 10741;


    // capacity
    public static final int ERROR_CAPABITY_NOT_ENOUGH = 10801;
    public static final int ERROR_OVER_MAX_EXTRA_SIZE = 10802;
    public static final int ERROR_UPLOAD_CAPA_NOT_ENOUGH = 10803;


    //节点ID错误
    public static final int ERROR_STRING_TO_NODE = 12301;
    //搜索关键字的个数超过最大值
    public static final int ERROR_SEARCH_KEY_NUM_TOO_MUCH = 11201;
    //事件id不存在
    public static final int ERROR_EVENT_NOT_FOUND = 11001;
    //历史版本nodeid不存在
    public static final int ERROR_HISTORY_NOT_FOUND = 11101;

    // =================200xx havana===================
    public static final int ERROR_HAVANA_ERROR = 20000;
    /**
     * Declared under the 200xx heading, but its value 10011 lies in the 100xx block; the name is
     * spelled as it stands.
     */
    public static final int ERORR_SERVER_INNER_ERROR = 10011;
    public static final int ERROR_NEED_AUTHCODE = 20014;

    // samsung token
    public static final int ERROR_SAMSUNG_TOKEN_INVALID = 16801;
    public static final int ERROR_SAMSUNG_TOKEN_RESULT_FAILD = 16802;


    //邮箱注册相关
    public static final int ERROR_EMAIL_REGISTER_USER_VIOLATE = 201;
    public static final int ERROR_EMAIL_REGISTER_USER_BLACKLIST = 202;
    public static final int ERROR_EMAIL_REGISTER_USER_EXIST = 203;

    public static final int ERROR_CLIENT_VERSION = 213;
    // error occur on server
    public static final int ERROR_SERVER_MSG = 589824;

    //用户状态不存在
    public static final int USER_STATUS_NOT_EXIST = 0;
    //用户已经存在 没有综合服务UE
    public static final int USER_STATUS_EXIST_ACTIVE = 1;
    //用户已经存在 已经和综合服务UE绑定
    public static final int USER_STATUS_EXIST_NOT_ACTIVE = 2;
    //taobao 用户和综合服务用户邮箱名冲突
    public static final int USER_STATUS_CONFLICT_TAOBAO = 3;

    //容量
    public static final int ERROR_MAX_SHARED_FOLDER = 14601;         //创建的共享组数超过最大值
    public static final int ERROR_MAX_SHARE_GROUP_USER = 14602;      //每个共享组的用户数超过最大值
    //共享
    public static final int ERROR_SHARE_ID_EXIT_SHARED = 14101;       //共享组已经绑定该文件
    public static final int ERROR_SHARE_ID_NOT_EXIST = 14102;        //共享组不存在
    public static final int ERROR_SHARE_USER_NUM_TOO_MUCH = 14103;      //共享组用户人数超过最大值
    public static final int ERROR_SHARE_ID_INVALID = 14104;          //共享Id无效
    public static final int ERROR_SHARE_STATUS_NOT_EXIST = 14105;      //共享状态不存在
    public static final int ERROR_SHARE_NOT_SHARE_PATH = 14106;       //路径不是共享路径
    public static final int ERROR_SHARE_PATH_NOT_DEL = 14107;             //无法删除子路径，主要指上传或下载
    public static final int ERROR_SHARE_BREAKUP_NOT_ALLOW = 14109;    //对某人执行断绝关系时操作类型不是3
    public static final int ERROR_SHARE_PARENT_OR_CHILD_PATH_SHARED = 14110; //该子路径已经被绑定，不允许创建父路径
    public static final int ERROR_SHARE_PATH_DELETED= 14111;          //该共享已经被删除，不允许操作
    public static final int ERROR_SHARE_STATUS_CONFLECT = 14112;      //共享状态冲突,接受和拒绝混合在一起
    public static final int ERROR_SHARE_FATHER_FOLDER_SAHRED = 14114; //待绑定的文件的父文件已经绑定，不能绑定子文件
    public static final int ERROR_SHARE_INVITE_USER_ZERO = 14115;    //邀请的用户数为零
    //共享问题
    public static final int ERROR_SHARE_DEST_SRC_PATH_SHARED = 14501; //共享:move目的或源头路径或父路径被共享，不能move
    /**
     * Has the same value as ERROR_SHARE_DEST_SRC_PATH_SHARED (14501), so a receiver cannot tell
     * the two apart by number.
     */
    public static final int ERROR_MOVE_SHARE_DIR = 14501;             //共享:move操作bind或move后的目的路径为共享目录
    //加入拒绝共享组
    public static final int ERROR_JOIN_GROUP_SUCCESS =14301;          //加入共享成功
    public static final int ERROR_EXIT_GROUP_SUCCESS = 14302;         //退出共享成功
    public static final int ERROR_JOIN_GROUP_FAIL = 14303;            //加入或拒绝共享失败
    public static final int ERROR_EXIT_GROUP_ERROR = 14113;          //退出共享失败
    /**
     * NSID creation codes use 142xx and are declared with 14202 before 14201.
     */
    public static final int ERROR_SHARE_NSID_SHARED= 14202;           //共享:创建NSID时路径已经被绑定
    public static final int ERROR_SHARE_PATH_SHARED =14201;           //共享:创建NSID时，共享组已经绑定该路径
    public static final int ERROR_SHARE_PATH_ERROR = 14203;           //共享:创建NSID时，共享路径或共享id格式不正确
    /**
     * Operation-type and bind-target checks use 144xx.
     */
    public static final int ERROR_SHARE_OPT_TYEP_ERROR = 14401;         //共享：操作类型错误
    public static final int ERROR_SHARE_PATH_FILE = 14402;            //共享：不支持绑定文件，只支持绑定文件夹

}
