/*
 * Wraps the app's requests to its cloud-storage servers behind one lazily created singleton that
 * owns a single basic-auth HTTP client. Most calls build a JSON envelope {"ACTION": name, "PARA":
 * params} with getJsonDataString and POST it to the data port. They then either read the ERRNO
 * field through getJsonError or hand the reply to a parser that builds an entity object. Paths and
 * names go out Base64-encoded, while the SMS, pay-center and outside-link calls format query
 * strings into GET URLs and sign some of them with an MD5 or MD2 digest. Several calls read the
 * logged-in user from the shared user preferences and write server settings back into them, and
 * the login calls follow a successful reply with a second request for the user config.
 */
package com.nornevik.lib.controller;

import android.content.ContentProviderOperation;
import android.os.Build;
import android.telephony.PhoneNumberUtils;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.R;
import com.nornevik.lib.download.DownloadListener;
import com.nornevik.lib.download.HttpDownloader;
import com.nornevik.lib.entity.AutoBackupSettingInfo;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.entity.SharedInfo;
import com.nornevik.lib.entity.SharedOutsideLink;
import com.nornevik.lib.entity.UpgradeInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.entity.VipOrders;
import com.nornevik.lib.entity.VipProductCheckPayInfo;
import com.nornevik.lib.entity.VipProductInfo;
import com.nornevik.lib.entity.albums.AlbumPhotoList;
import com.nornevik.lib.entity.albums.Albums;
import com.nornevik.lib.entity.albums.PhotoStream;
import com.nornevik.lib.entity.albums.SharePhotosList;
import com.nornevik.lib.entity.hawana.HawanaReturnedTokenInfo;
import com.nornevik.lib.entity.hawana.LoginToHawanaInfo;
import com.nornevik.lib.entity.hawana.RefreshTokenToHawanaInfo;
import com.nornevik.lib.exception.NornevikCredentialsException;
import com.nornevik.lib.exception.NornevikException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.http.NornevikHttp;
import com.nornevik.lib.http.NornevikHttpWithBasicAuth;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.manager.ConfigManager;
import com.nornevik.lib.parsers.AbstractParser;
import com.nornevik.lib.parsers.SearchFileParser;
import com.nornevik.lib.parsers.SharedInfoParser;
import com.nornevik.lib.parsers.UpgradeInfoParser;
import com.nornevik.lib.parsers.UserInfoParser;
import com.nornevik.lib.parsers.UserSpaceInfoParser;
import com.nornevik.lib.parsers.albums.AlbumPhotoListParser;
import com.nornevik.lib.parsers.albums.AlbumsParser;
import com.nornevik.lib.parsers.albums.PhotoStreamParser;
import com.nornevik.lib.parsers.albums.SharePhotosListParser;
import com.nornevik.lib.parsers.hawana.HawanaReturnedTokenInfoParser;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Base64;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no account state of its own: uid and sid are either passed in or read from the stored
 * UserInfo, so the one instance serves whichever account is logged in.
 */
public class NornevikClientHttpApi {
	private final static String TAG = "NornevikClientHttpApi";
	
	// JSON common param key ,value start
	public final static String JC_ACTION = "ACTION";
	/**
	 * getJsonDataString writes the action under JC_ACTION and the parameters under this key;
	 * replies are checked through JC_ERRNO and their payload is read from JC_DATA.
	 */
	public final static String JC_PARA = "PARA";
	public final static String JC_DATA = "DATA";
	public final static String JC_ERRNO = "ERRNO";
	public final static String JC_SECONDKILL = "secondKill";

	// JSON para param key ,value start
	// 登录和退出操作参数
	public static final String JCP_EMAIL = "email";
	public static final String JCP_MOBILE = "mobile";
	public static final String JCP_PHONE = "phone";
	public static final String JCP_PASSWORD = "password";
	public static final String JCP_TOKEN = "token";
	/**
	 * Short wire keys: both register overloads send the device id under "p" and, under "s", the
	 * check code computed from that device id and the channel number sent under "v".
	 */
	public static final String JCP_IMEI = "p";
	public static final String JCP_CHECK_CODE = "s";
	public static final String JCP_VERSION = "ver";
	public static final String JCP_JOIN_FORM = "joinFrom";
	public static final String JCP_CHANNEL_NO = "v";
	public static final String JCP_PHONECODE = "phoneCode";
	/**
	 * Paired with mregsionbusitype when registering by phone; the email overload does not send it.
	 */
	public static final String JCP_REGSIONBUSITYPE="busiType";
	public static final String JCP_MATCH_MODE="matchMode";
	public static final String JCP_SEARCH_SCOPE="searchScope";
	public static final String JCP_USERNAME_ISEXIST="username";
	public static final String JCP_TYPE = "type";
	public static final String JCP_MODEL = "model";
	public static final String JCP_MANUFACTURER = "manufacturer";

	// 账号管理操作参数
	public static final String JCP_USER = "user";
	public static final String JCP_UID = "uid";
	public static final String JCP_SID = "sid";
	public static final String JCP_MSGID = "msgId";
	public static final String JCP_ACOUNT_INFO = "acInfo";
	public static final String JCP_AUTHCODE = "authcode";
	public static final String JCP_INVITE_STATE = "state";
	public static final String JCP_MESSAGE = "msg";
	public static final String JCP_RET = "ret";

	// 存储空间操作参数
	public static final String JCP_GCID = "gcid";
	public static final String JCP_SITE = "site";
	public static final String JCP_PATH = "path";
	public static final String JCP_BASE_PATH="basePath";
	public static final String JCP_NEW_NAME = "newName";
	public static final String JCP_IF_DIR = "ifDir";
	public static final String JCP_NODE_ID = "nodeID";
	public static final String JCP_PARENT_ID = "parentNodeID";

	public static final String JCP_TO_NODE_ID = "toNodeID";
	public static final String JCP_FILE_NAME = "fileName";
	public static final String JCP_DIR_NAME = "dirName";
	public static final String JCP_ID = "ID";
	// 获取空间文件信息参数
	public static final String JCP_OFFSET = "offset";

	public static final String JCP_LEN_NUM = "lenNum";
	public static final String JCP_MODIFY_TIME = "modiTime";
	public static final String JCP_TOTAL = "total";

	public static final String JCP_STATUS = "status";

	public static final String JCP_USED = "used";

	// 文件操作参数
	public static final String JCP_TO_DIR_PATH = "dstPath";
	public static final String JCP_SRC_LIST = "srcList";
	public static final String JCP_FILE_LIST = "fList";
	public static final String JCP_ITEM_NUMBER = "itemNums";
	public static final String JCP_TOTAL_NUM = "totalNum";
	public static final String JCP_START_NUM = "startNum";
	public static final String JCP_KEYWORDS="keyWords";

	// TV 登录参数
	public static final String JCP_TV_TVKEY = "TVkey";
	public static final String JCP_TV_DEVID = "devid";
	public static final String JCP_TV_REFRESH_TOKEN = "refreshToken";
	public static final String JCP_TV_ACCESS_TOKEN = "accessToken";

	// three samsung param
	public static final String JCP_SAMSUNG_ACCESS_TOKEN = "accessToken";
	public static final String JCP_SAMSUNG_URL = "samsungApiServerUrl";
	public static final String JCP_SAMSUNG_IMEI = "IMEI";

	// 海娜参数
	public static final String JCP_SIGN = "sign";
	public static final String JCP_CHANNEL = "qudao";
	public static final String JCP_CHANNEL_ID = "cid";
	public static final String JCP_HAVANAID = "havanaId";
	/**
	 * Same wire key as JCP_HAVANAID; activeNornevikServiceToKanserver writes the literal
	 * "havanaId" instead of either constant.
	 */
	public static final String JCP_ACTIVE_COUNT_HAVANAID = "havanaId";
	public static final String JCP_COMBINE_COUNTS_TBID = "TBID";
	public static final String JCP_COMBINE_COUNTS_KPID = "KPID";
	public static final String JCP_KPID = "KPID";
	public static final String JCP_TBID = "TBID";

	// 分享共有目录 start
	public final static String JCP_SPATH = "spath";
	public static final String JCP_SNOTE = "snote";
	public static final String JCP_USERLIST = "userlist";
	public static final String JCP_ACTIONTYPE = "actiontype";
	public static final String JCP_NSID = "nsid";
	// 分享共有目录 end

	// contact
	public static final String JCP_CONTACT_COMMIT_BACKINFO = "comRetList";
	public static final String JCP_CONTACT_COMMIT_LIST = "comInfos";
	public static final String JCP_CONTACT_COUNT = "num";
	public static final String JCP_CONTACT_COVER = "bCov";
	public static final String JCP_CONTACT_INFOS = "coNInfos";
	/**
	 * Shares the wire key "total" with JCP_TOTAL.
	 */
	public static final String JCP_CONTACT_TOTAL = "total";
	public static final String JCP_CONTACT_UPDATE_LIST = "upInfos";
	public static final String JCP_CONTACT_VERSION = "conVer";

	public static final String JCP_RECOMMANDINFO_APPLIST = "apk_list";
	public static final String JCP_RECOMMANDINFO_DATA = "data";
	public static final String JCP_RECOMMANDVERSION_FILE = "file";
	public static final String JCP_RECOMMANDVERSION_MD5 = "md5";
	public static final String JCP_RECOMMANDVERSION_VERSION = "ver";

	public static final String JCP_NEWRATE = "newRate";
	public static final String JCP_NEWURL = "newUrl";
	public static final String JCP_OLDRATE = "oldRate";
	public static final String JCP_OLDURL = "oldUrl";

	// JSON para param key ,value end

	public static final String JCP_ATTRIBUTE = "ATTRIBUTE";

	// JSON action value start
	// 登录退出操作action
	public final static String JCA_EMAILREG = "regByEmail";
	public final static String JCA_PHONEREG = "regByMobile";
	public final static String JCA_LOGIN = "login_s3";
	public final static String JCA_LOGIN_BY_DEVID = "loginByDevId";
	public final static String JCA_LOGIN_BY_SAMSUNGTOKEN = "loginBySamsungToken";
	public final static String JCA_LOGIN_BY_TOKEN = "loginByToken";
	public final static String JCA_MERGE_ACCOUNT = "mergeAccount";
	public final static String JCA_ACTIVE_NORNEVIK = "activeNornevik";
	public final static String JCA_COMMIT_CONTACT = "conCommit";
	public final static String JCA_LOGOUT = "logout";
	public final static String JCA_GET_ACOUNT_INFO = "getAcInfo";
	public final static String JCA_GET_USERINFOBYID = "getUserInfoById";
	public final static String JCA_GET_VERSION = "getVer";
	public static final String JCA_INVITE_STATE = "getInviteState";
	public static final String JCA_UPLOAD_INVITE_DATA = "uploadInviteData";

	// 文件操作action
	public final static String JCA_SEARCH = "search";
	public final static String JCA_ADD_FILE = "addFile";
	public final static String JCA_DOWNLOAD = "download";
	public final static String JCA_DELETE = "delete";
	public final static String JCA_MOVE = "move";
	public final static String JCA_COPY = "copy";
	public final static String JCA_RENAME = "rename";
	public final static String JCA_MAKE_DIR = "addDir";
	public final static String JCA_GET_FILE_LIST = "getInfo";
	public final static String JCA_USERISEXIST="userIsExist";
	public final static String JCA_GET_AUTH = "getauth";
	public final static String JCA_CHUNK_QUREY = "chunkQuery";
	public final static String JCA_GET_UPSRVLIST = "getUpSrvList";
	public final static String JCA_GET_CREATESHAREGROUP = "createShareGroup";
	public final static String JCA_GET_ACCEPTSHAREGROUP = "acceptShareGroup";
	public final static String JCA_GET_UNCHECKINFOLIST = "getUnCheckInfoList";
	public final static String JCA_GET_SHAREDPATHTYPE = "getPathType";
	public final static String JCA_CANCLE_ALBUMSHARE = "cancleAlbumShare";
	public final static String JCA_SET_PHOTOS_TO_ALBUM = "setPhotosToAlbum";

	// file transfer action
	public final static String JCA_GET_FILEEXPRESSOPT = "FileExpressOpt";
	public final static String JCA_GET_EXPRESSFILE = "expressFile";

	// contact
	public final static String JCA_GET_CONTACT_COUNT ="conPing";
	public final static String JCA_UPDATE_CONTACT = "conUpdate";

	// photo and album action
	public final static String JCA_GET_PHOTOINFO = "getPhotoInfo";
	public final static String JCA_SET_PHOTOPATH = "setPhotoPath";
	public final static String JCA_ALBUMS_ADD = "addAlbum";
	public final static String JCA_ALBUMS_DEL = "delAlbum";
	public final static String JCA_ALBUMS_DEL_PHOTOSTREAM = "delPhotoStream";
	public final static String JCA_ALBUMS_LIST = "getAlbumList";
	public final static String JCA_ALBUMS_PHOTOLIST = "getPhotoList";
	public final static String JCA_ALBUMS_PHOTOSTREAM = "getPhotoStreamPage";
	public final static String JCA_ALBUMS_RENAME = "setAlbumName";
	public final static String JCA_ALBUMS_SET_PHOTO = "setAlbumPhoto";
	public final static String JCA_SHARE_ALBUM = "shareAlbum";
	public final static String JCA_SHARE_PHOTOS = "sharePhotos";
	
	public final static String JCP_ACTIVE="active";
	public final static String JCP_OPEN="open";
	public final static String JCP_PHACT="phAct";
	
	public final static String JCP_OSVERSION = "os";
	public final static String JCP_PACKAGE_LEN = "len";
	public final static String JCP_PACKAGE_NAME = "fn";
	// JSON action value end

	// Havana oauth
	public static final String LOGIN_HAWANA_OAUTH_GRANT_TYPE_PWD = "password";
	public static final String LOGIN_HAWANA_OAUTH_GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
	public static final String LOGIN_HAWANA_OAUTH_RETURN_ACCESS_TOKEN = "access_token";
	public static final String LOGIN_HAWANA_OAUTH_RETURN_CC_ID = "cc_id";
	public static final String LOGIN_HAWANA_OAUTH_RETURN_CHECK_CODE_URL = "check_code_url";
	public static final String LOGIN_HAWANA_OAUTH_RETURN_ERROR = "error";
	public static final String LOGIN_HAWANA_OAUTH_RETURN_ERROR_CODE = "error_code";
	public static final int LOGIN_HAWANA_OAUTH_RETURN_ERROR_CODE_NEED_CHECK_CODE = 20014;
	public static final int LOGIN_HAWANA_OAUTH_RETURN_ERROR_CODE_PSW_ERROR = 40005;
	public static final int LOGIN_HAWANA_OAUTH_RETURN_ERROR_CODE_USER_NOT_EXIST = 40003;
	public static final String LOGIN_HAWANA_OAUTH_RETURN_ERROR_DESCRIPTION = "error_description";
	public static final String LOGIN_HAWANA_OAUTH_RETURN_EXPIRE_IN = "expire_in";
	public static final String LOGIN_HAWANA_OAUTH_RETURN_MEMBER_ID = "member_id";
	public static final String LOGIN_HAWANA_OAUTH_RETURN_REFRESH_TOKEN = "refresh_token";
	public static final String LOGIN_HAWANA_OAUTH_RETURN_RE_EXPIRE_IN = "re_expire_in";
	public static final String LOGIN_HAWANA_OAUTH_RETURN_USERNAME = "username";
	/**
	 * Sent as the site string in loginByToken and, parsed with Integer.valueOf to the number 11,
	 * as joinFrom in both register overloads.
	 */
	public static final String LOGIN_HAWANA_OAUTH_SITE = "11";

	public static final String STAT_ERROR = "error";
	public static final String STAT_INSTALLED = "installed";
	public static final String STAT_LOGIN = "login";
	public static final String STAT_OPEN = "open";
	public static final String STAT_REGISTER = "register";

	/**
	 * getUpgradeInfo appends this name directly to the KB_UPDATE base URL.
	 */
	public static final String UPDATE_FILE = "update.jso";
	/**
	 * Carries one %s placeholder for the type and ends in "gcid=", so a gcid can be appended
	 * straight after it.
	 */
	public static final String URL_GET_THUMBNAIL = "/thumbnail?type=%s&gcid=";

	/**
	 * Sent as protocalVersion by each pay-center call and as protocolVersion by
	 * getSharedOutsideLink; MessageFormat renders the int 2 as "2".
	 */
	private final static int OUTSIDELINKPROTOCAL_VERSION = 2;
	private final static int VIPPROTOCAL_VERSION = 2;
	
	/**
	 * One client built with basic auth and wrapped by mHttpApi, so every request of the singleton
	 * goes through the same client.
	 */
	private final DefaultHttpClient mHttpClient = NornevikHttpWithBasicAuth
			.createHttpClient();
	/**
	 * Modulus in the SMS signatures: the last eight digits of an 11-digit phone number are reduced
	 * modulo this value before hashing.
	 */
	private int mregsionFlag=4831;
	/**
	 * Business type sent as busitype in the register SMS URLs and as busiType in phone
	 * registration; it is also mixed into the register SMS signatures.
	 */
	private int mregsionbusitype=4;
	private NornevikHttp mHttpApi = new NornevikHttpWithBasicAuth(mHttpClient);
	private ConfigManager mConfigManager=NorneVikApp.getConfigManager();
	// single
	private static NornevikClientHttpApi mInstance = null;

	/**
	 * Synchronized so two threads cannot both see null and build two clients; the instance is
	 * never reset once created.
	 */
	public static synchronized NornevikClientHttpApi getInstance() {
		if (mInstance == null)
			mInstance = new NornevikClientHttpApi();
		return mInstance;
	}

	/**
	 * Low-level passthrough that returns the raw HttpResponse, leaving the handling of its entity
	 * to the caller.
	 */
	public HttpResponse httpPost(String url, NameValuePair... nameValuePairs)
			throws IOException {
		HttpPost sHttpPost = mHttpApi.createHttpPost(url, nameValuePairs);
		HttpResponse sHttpResponse = mHttpApi.executeHttpRequest(sHttpPost);
		return sHttpResponse;
	}

	public HttpResponse httpPost(String url, List<NameValuePair> nameValuePairs)
			throws IOException {
		HttpPost sHttpPost = mHttpApi.createHttpPost(url, nameValuePairs);
		HttpResponse sHttpResponse = mHttpApi.executeHttpRequest(sHttpPost);
		return sHttpResponse;
	}

	/**
	 * Executes a request the caller has already built.
	 */
	public HttpResponse httpPost(HttpPost httpRequest) throws IOException {
		return mHttpApi.executeHttpRequest(httpRequest);
	}

	/**
	 * Fetches the "getconfig" settings, copies up to three values into the auto-backup settings
	 * and then saves the preference. A null body, a non-zero ERRNO or a missing DATA leaves the
	 * settings untouched and saves nothing. Each key is checked on its own, so a reply holding
	 * only "1003" changes only the electric limit.
	 */
	public void getUserConfig(String suid, String sid) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, suid);
		jsonPara.put(JCP_SID, sid);
		String data = getJsonDataString("getconfig", jsonPara);
		Log.debug(TAG, data);
		String sResult = mHttpApi.doHttpPost(ConfigManager.API.KB_DATA_PORT.getURL(),
				data);
		Log.debug(TAG, sResult);
		if (sResult != null) {
			int errNo = getJsonError(sResult);
			if (errNo == 0) {
				JSONObject jsonResult = new JSONObject(sResult);
				if (jsonResult.has(JC_DATA)) {
					JSONObject jsonData = jsonResult.getJSONObject(JC_DATA);
					UserInfoPreference suserinfop = AppInitializer
							.getInstance().getUserInfoPreference();
					// A value of "0" sets the flag to true; any other string, such as "1", sets it
					// to false.
					if (jsonData.has("1001"))
						suserinfop
								.getAutoBackupSettingInfo()
								.setServerCloseAutoBackup(
										jsonData.getString("1001")
												.equals("0"));
					if (jsonData.has("1002"))
						suserinfop
								.getAutoBackupSettingInfo()
								.setServerClosePrompt(
										jsonData.getString("1002")
												.equals("0"));
					// Read with getInt, so a non-numeric value throws JSONException before save()
					// runs, and any change made just above stays unsaved in memory.
					if (jsonData.has("1003"))
						suserinfop
								.getAutoBackupSettingInfo()
								.setServerElectricLimit(
										jsonData.getInt("1003"));
					suserinfop.save();
				}
			}
		}
	}

	/**
	 * Logs in with an access token issued by an outside account server whose URL is passed along,
	 * adding app version, channel, device id, model and maker. The reply is parsed by
	 * UserInfoParser and returned even when it carries an error code.
	 */
	public UserInfo loginBySamsungToken(String samsungApiServerUrl,
			String accessToken) throws JSONException, IOException,
			NornevikException {
		Log.debug(TAG, "in loginBySamsungToken");
		JSONObject jsonPara = new JSONObject();
		int type = 5;// three part account flag
		jsonPara.put(JCP_SAMSUNG_URL, samsungApiServerUrl);
		jsonPara.put(JCP_SAMSUNG_ACCESS_TOKEN, accessToken);
		jsonPara.put(JCP_TYPE, type);
		jsonPara.put(JCP_VERSION,
				Common.getSoftwareVersionName(NorneVikApp.getInstance()
						.getBaseContext()));
		jsonPara.put(JCP_CHANNEL_NO, NorneVikApp.getInstance()
				.getNornevikChannelNo());
		// The same device id, model and maker keys are also sent by addFile.
		String imei = Common.getIMEI(NorneVikApp.getInstance().getBaseContext());
		String model = Build.MODEL;
		String manufactureer = Build.MANUFACTURER;
		jsonPara.put(JCP_SAMSUNG_IMEI, imei);
		jsonPara.put(JCP_MODEL, model);
		jsonPara.put(JCP_MANUFACTURER, manufactureer);
		String data = getJsonDataString(JCA_LOGIN_BY_SAMSUNGTOKEN,
				jsonPara);
		Log.debug(TAG, JCA_LOGIN_BY_SAMSUNGTOKEN);
		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		UserInfo sUserInfo = (UserInfo) mHttpApi.doHttpRequest(httpPost,
				new UserInfoParser());

		// Aborts the request after the parser has consumed the body; the parsed UserInfo no longer
		// needs the connection.
		httpPost.abort();
		// Errno 16802 flips the stored mNewClentId flag and persists it, so a second 16802 flips
		// it back.
		if (sUserInfo.getErrno() == 16802) {
			AppInitializer.getInstance().getNornevikPreference().mNewClentId = (!(AppInitializer
					.getInstance().getNornevikPreference().mNewClentId));
			AppInitializer.getInstance().getNornevikPreference().save();
		}
		return sUserInfo;
	}

	/**
	 * Logs in with a stored token, then runs two follow-ups that never fail the login: resolving
	 * the upload host to an IP and, when optCode is "0", fetching the user config. Exceptions from
	 * either step are logged and swallowed, so the caller always receives the parsed UserInfo.
	 */
	public UserInfo loginByToken(String token, String versionName)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		Log.debug(TAG, "in loginByToken");
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_TOKEN, token);
		jsonPara.put(JCP_VERSION, versionName);
		jsonPara.put(JCP_SITE, LOGIN_HAWANA_OAUTH_SITE);
		jsonPara.put(JCP_CHANNEL_NO, NorneVikApp.getInstance()
				.getNornevikChannelNo());
		String data = getJsonDataString(JCA_LOGIN_BY_TOKEN,
				jsonPara);
		Log.debug(TAG, JCA_LOGIN_BY_TOKEN);

		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		UserInfo sUserInfo = (UserInfo) mHttpApi.doHttpRequest(httpPost,
				new UserInfoParser());
		httpPost.abort();
		try {
			if (sUserInfo.getErrno() == 0) {
				if (sUserInfo.getUpUrl() != null) {
					URI sUri = new URI(sUserInfo.getUpUrl());
					sUserInfo.setUpUrlIp(new URL(sUri.getScheme(), Common
							.getIPByName(sUri.getHost()), sUri.getPort(), "")
							.toString());// getuploadurl Ip
				}
				Log.debug(TAG, sUserInfo.toString());
			}
		} catch (Exception e) {
			Log.error(TAG, "getuploadurl Ip", e);
		}

		try {
			if (sUserInfo.getErrno() == 0) {
				String loginFlag=sUserInfo.getOptCode();
				// optCode is compared directly; a null value throws NullPointerException, which
				// the catch below logs, and the config fetch is skipped.
				if (loginFlag.equals("0")) {
					getUserConfig(sUserInfo.getUid(), sUserInfo.getSid());
				}
			}
		} catch (Exception e) {
			Log.error(TAG, "getuserconfig", e);
		}
		return sUserInfo;
	}

	/**
	 * Binds a TV device by posting its key, device id and refresh token together with the access
	 * token kept from the last OAuth reply. Returns the ERRNO, or -1 when the post yields no body.
	 */
	public int loginByDevId(String TVkey, String devid, String refreshToken)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(
				JCP_TV_ACCESS_TOKEN,
				AppInitializer.getInstance().getUserInfoPreference()
						.getHawanaReturnedTokenInfo().getAccess_token());
		jsonPara.put(JCP_TV_REFRESH_TOKEN, refreshToken);
		jsonPara.put(JCP_TV_DEVID, devid);
		jsonPara.put(JCP_TV_TVKEY, TVkey);
		String data = getJsonDataString(JCA_LOGIN_BY_DEVID,
				jsonPara);
		Log.debug(TAG, JCA_LOGIN_BY_DEVID);
		String responseData = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		int errNo = -1;
		if (responseData != null) {
			errNo = getJsonError(responseData);
		}
		return errNo;
	}

	/**
	 * Asks the server to merge the accounts identified by TBID and KPID, then runs the same
	 * upload-IP and user-config follow-ups as loginByToken, except that the config is fetched on
	 * every success with no optCode test. Either id being null throws NornevikException before any
	 * request.
	 */
	public UserInfo mergeAccountToKanserver(String TBID, String KPID)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		Log.debug(TAG, "in combineCountToKanserver ");
		if (TBID == null || KPID == null) {
			throw new NornevikException(
					"MergeAccount action getHavanaId error ");
		}
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_COMBINE_COUNTS_TBID, TBID);
		jsonPara.put(JCP_COMBINE_COUNTS_KPID, KPID);
		String data = getJsonDataString(JCA_MERGE_ACCOUNT,
				jsonPara);
		Log.debug(TAG, data);
		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		UserInfo sUserInfo = (UserInfo) mHttpApi.doHttpRequest(httpPost,
				new UserInfoParser());
		try {
			if (sUserInfo.getErrno() == 0) {
				// Here the upload URL is used as is; a null value makes new URI throw, which the
				// catch only logs, leaving UpUrlIp unset.
				URI sUri = new URI(sUserInfo.getUpUrl());
				sUserInfo.setUpUrlIp(new URL(sUri.getScheme(), Common
						.getIPByName(sUri.getHost()), sUri.getPort(), "")
						.toString());// getuploadurl Ip
			}
		} catch (Exception e) {
			Log.error(TAG, "getuploadurl Ip", e);
		}
		try {
			if (sUserInfo.getErrno() == 0) {
				getUserConfig(sUserInfo.getUid(), sUserInfo.getSid());
			}
		} catch (Exception e) {
			Log.error(TAG, "getuserconfig", e);
		}
		return sUserInfo;
	}

	/**
	 * Activates the service for an account id, then runs the same two follow-up steps as
	 * mergeAccountToKanserver. A null id throws before any request is made.
	 */
	public UserInfo activeNornevikServiceToKanserver(String havanaId) throws JSONException,
			NornevikCredentialsException, NornevikParseException,
			NornevikException, IOException {
		if (havanaId == null) {
			throw new NornevikException(
					"activeNornevik action getHavanaId error ");
		}
		JSONObject jsonPara = new JSONObject();
		jsonPara.put("havanaId", havanaId);
		String data = getJsonDataString(JCA_ACTIVE_NORNEVIK,
				jsonPara);
		Log.debug(TAG, data);
		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		UserInfo sUserInfo = (UserInfo) mHttpApi.doHttpRequest(httpPost,
				new UserInfoParser());
		try {
			if (sUserInfo.getErrno() == 0) {
				URI sUri = new URI(sUserInfo.getUpUrl());
				sUserInfo.setUpUrlIp(new URL(sUri.getScheme(), Common
						.getIPByName(sUri.getHost()), sUri.getPort(), "")
						.toString());// getuploadurl Ip
			}
		} catch (Exception e) {
			Log.error(TAG, "getuploadurl Ip", e);
		}
		try {
			if (sUserInfo.getErrno() == 0) {
				getUserConfig(sUserInfo.getUid(), sUserInfo.getSid());
			}
		} catch (Exception e) {
			Log.error(TAG, "getuserconfig", e);
		}
		return sUserInfo;
	}

	/**
	 * Posts the form-encoded credentials from loginInfo to the OAuth URL and parses the token
	 * reply; this body is not wrapped in the ACTION/PARA envelope.
	 */
	public HawanaReturnedTokenInfo loginToAouth(LoginToHawanaInfo loginInfo)
			throws NornevikCredentialsException, NornevikParseException,
			NornevikException, IOException {
		Log.debug(TAG, "loginInfo:" + loginInfo);
		String parm = loginInfo.getLoginFormUrlEncodeStr();
		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.HAWANA_OAUTH_URL.getURL(), parm);
		HawanaReturnedTokenInfo sTokenInfo = (HawanaReturnedTokenInfo) mHttpApi
				.doHttpRequest(httpPost, new HawanaReturnedTokenInfoParser());
		httpPost.abort();
		return sTokenInfo;
	}

	/**
	 * Uses the network only when Common.getAccessTokenAllow() is false; otherwise it returns the
	 * token info already held in the user preferences, unchanged and unchecked.
	 */
	public HawanaReturnedTokenInfo refreshTokenToHavana(
			RefreshTokenToHawanaInfo refreshTokenInfo)
			throws NornevikCredentialsException, NornevikParseException,
			NornevikException, IOException {
		HawanaReturnedTokenInfo sTokenInfo;
		if (!Common.getAccessTokenAllow()) {
			Log.debug(TAG, "in HawanaReturnedTokenInfo");
			Log.debug(TAG, "refreshTokenInfo:" + refreshTokenInfo);
			String parm = refreshTokenInfo.getFormUrlEncodeStr();
			HttpPost httpPost = mHttpApi.createHttpPost(
					ConfigManager.API.HAWANA_OAUTH_URL.getURL(), parm);
			sTokenInfo = (HawanaReturnedTokenInfo) mHttpApi.doHttpRequest(
					httpPost, new HawanaReturnedTokenInfoParser());
			httpPost.abort();
		} else {
			UserInfoPreference userinfoPre = AppInitializer.getInstance()
					.getUserInfoPreference();
			sTokenInfo = userinfoPre.getHawanaReturnedTokenInfo();
		}
		return sTokenInfo;
	}

	public String applyProxyToken(String accessToken) throws JSONException,
			NornevikCredentialsException, NornevikParseException,
			NornevikException, IOException {
		return null;
	}

	/**
	 * 注销登录
	 * 
	 * @param sid
	 *            服务器凭证, 由登录接口获得
	 * @param uid
	 *            uid
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public void logout(String sid, String uid) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		String data = getJsonDataString(JCA_LOGOUT,
				jsonPara);
		Log.debug(TAG, data);
		// The reply is discarded; only exceptions thrown by doHttpPost reach the caller.
		mHttpApi.doHttpPost(ConfigManager.API.KB_DATA_PORT.getURL(), data);
	}

	/**
	 * 邮箱注册
	 * 
	 * @param user
	 *            用户名
	 * @param pwd
	 *            密码
	 * @param imei
	 *            客户端ID
	 * @return 错误码, 无返回数据时为 -1
	 * @throws JSONException
	 * @throws NoSuchAlgorithmException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public int register(String user, String pwd, String imei, String channelNo)
			throws JSONException, NoSuchAlgorithmException,
			NornevikCredentialsException, NornevikParseException,
			NornevikException, IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_EMAIL, user);
		jsonPara.put(JCP_PASSWORD, pwd);
		jsonPara.put(JCP_JOIN_FORM, Integer.valueOf(LOGIN_HAWANA_OAUTH_SITE));
		jsonPara.put(JCP_CHANNEL_NO, channelNo);
		jsonPara.put(JCP_IMEI, imei);
		// The check code is derived from the same device id and channel number that go out under
		// "p" and "v", so all three must agree.
		String checkCode = Common.getCheckCode(imei, channelNo);
		jsonPara.put(JCP_CHECK_CODE, checkCode);

		String data = getJsonDataString(JCA_EMAILREG, jsonPara);
		Log.debug(TAG, JCA_EMAILREG);
		// Email registration posts to KB_DATA_PORT_REG, whereas phone registration posts to
		// KB_DATA_PORT.
		String responseData = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT_REG.getURL(), data);
		int errNo = -1;
		if (responseData != null) {
			errNo = getJsonError(responseData);
		}
		return errNo;
	}

	/**
	 * 手机号注册
	 * 
	 * @param user
	 *            手机号
	 * @param pwd
	 *            密码
	 * @param imei
	 *            客户端ID
	 * @return 错误码, 无返回数据时为 -1
	 * @throws JSONException
	 * @throws NoSuchAlgorithmException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public int register(String user, String pwd, String imei,
			String channelNo, String phoneCode) throws JSONException,
			NoSuchAlgorithmException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_MOBILE, user);
		jsonPara.put(JCP_PASSWORD, pwd);
		jsonPara.put(JCP_JOIN_FORM, Integer.valueOf(LOGIN_HAWANA_OAUTH_SITE));
		// Adds the phone code and the business type from mregsionbusitype, neither of which the
		// email overload sends.
		jsonPara.put(JCP_PHONECODE, phoneCode);
		jsonPara.put(JCP_REGSIONBUSITYPE, mregsionbusitype);
		jsonPara.put(JCP_CHANNEL_NO, channelNo);
		jsonPara.put(JCP_IMEI, imei);
		String checkCode = Common.getCheckCode(imei, channelNo);
		jsonPara.put(JCP_CHECK_CODE, checkCode);

		String data = getJsonDataString(JCA_PHONEREG, jsonPara);
		Log.debug(TAG, JCA_PHONEREG);
		String responseData = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		int errNo = -1;
		if (responseData != null) {
			errNo = getJsonError(responseData);
		}
		return errNo;
	}

	/**
	 * 获得该用户的邀请状态
	 * 
	 * @param uid
	 *            用户ID
	 * @param sid
	 *            sessionID
	 * @return 错误码, 无返回数据时为 -1
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public int isInvited(String uid, String sid) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		// Only the ERRNO of the getInviteState reply is returned; any DATA is ignored.
		String data = getJsonDataString(JCA_INVITE_STATE, jsonPara);
		Log.debug(TAG, data);
		String responseData = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		int errNo = -1;
		if (responseData != null) {
			errNo = getJsonError(responseData);
		}
		return errNo;
	}

	/**
	 * 对文件或目录重命名
	 * 
	 * @param sid
	 *            服务器凭证
	 * @param uid
	 *            用户ID
	 * @param fullPath
	 *            需要重命名的文件路径
	 * @param newName
	 *            新名称
	 * @param isDir
	 *            是否是目录
	 * @return 错误码, 无返回数据时为 -1
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public int rename(String sid, String uid, String fullPath,
			String newName, int isDir) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		// fullPath and newName go out as Base64 of their default-charset bytes with surrounding
		// whitespace trimmed; isDir is sent as a string, so 1 becomes "1".
		jsonPara.put(JCP_PATH,
				new String(Base64.encode(fullPath.getBytes(), 0))
						.trim());
		jsonPara.put(JCP_IF_DIR, String.valueOf(isDir));
		jsonPara.put(JCP_NEW_NAME,
				new String(Base64.encode(newName.getBytes(), 0))
						.trim());

		String data = getJsonDataString(JCA_RENAME,
				jsonPara);
		Log.debug(TAG, data);
		String responseData = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		int errNo = -1;
		if (responseData != null) {
			errNo = getJsonError(responseData);
		}
		return errNo;
	}

	/**
	 * 添加文件夹
	 * 
	 * @param sid
	 *            服务器凭证
	 * @param uid
	 *            用户ID
	 * @param dirPath
	 *            文件路径
	 * @return 错误码, 无返回数据时为 -1
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public int makeDir(String sid, String uid, String dirPath)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		// The whole target path goes out Base64-encoded in a single field.
		jsonPara.put(JCP_PATH,
				new String(Base64.encode(dirPath.getBytes(), 0))
						.trim());

		String data = getJsonDataString(JCA_MAKE_DIR,
				jsonPara);
		Log.debug(TAG, data);
		String responseData = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		int errNo = -1;
		if (responseData != null) {
			errNo = getJsonError(responseData);
		}
		return errNo;
	}

	/**
	 * 获取账号存储空间信息
	 * 
	 * @param uid
	 *            用户ID
	 * @param sid
	 *            服务器凭证
	 * @return UserSpaceInfo
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public UserSpaceInfo getAccountInfo(String uid, String sid)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);

		String data = getJsonDataString(JCA_GET_ACOUNT_INFO,
				jsonPara);
		Log.debug(TAG, data);

		// Parsed by UserSpaceInfoParser; the request is aborted afterwards, as in the other
		// parser-backed calls.
		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		UserSpaceInfo sUserSpaceInfo = (UserSpaceInfo) mHttpApi.doHttpRequest(
				httpPost, new UserSpaceInfoParser());
		httpPost.abort();
		return sUserSpaceInfo;
	}

	/**
	 * 获取授权码
	 * 
	 * @param uid
	 *            用户ID
	 * @param sid
	 *            服务器凭证
	 * @return 授权码, 失败时为 null
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public String getAuthCode(String uid, String sid) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);

		String data = getJsonDataString(JCA_GET_AUTH, jsonPara);
		Log.debug(TAG, data);

		String result = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		// The body goes straight into getJsonError, so a missing reply surfaces as an exception;
		// null is returned only for a non-zero ERRNO.
		int statuCode = getJsonError(result);
		if (statuCode == 0) {
			return (new JSONObject(result)).getJSONObject(JC_DATA).getString(
					JCP_AUTHCODE);
		} else {
			return null;
		}
	}

	/**
	 * 获取升级信息
	 * 
	 * @return UpgradeInfo
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 * @throws JSONException
	 */

	public UpgradeInfo getUpgradeInfo() throws NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException, JSONException {
		// A plain GET of the update file rather than a JSON envelope; the file name is appended to
		// the base URL with no separator added.
		HttpGet mHttpGet = mHttpApi.createHttpGet(ConfigManager.API.KB_UPDATE
				.getURL() + UPDATE_FILE);
		UpgradeInfo sUpgradeInfo = (UpgradeInfo) mHttpApi.doHttpRequest(
				mHttpGet, new UpgradeInfoParser());
		mHttpGet.abort();
		return sUpgradeInfo;
	}

	/**
	 * 发送邮件
	 * 
	 * @param data
	 *            拼好的可读data
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 * @throws JSONException
	 */

	public int sendShareEmail(String data) throws NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException, JSONException {
		// data is posted exactly as given; the reply's integer "ret" is returned, and a reply
		// without "ret" throws JSONException.
		String result = mHttpApi.doHttpPost(
				ConfigManager.API.KB_SHARE_URL.getURL(), data);
		int sret = (new JSONObject(result)).getInt("ret");
		return sret;
	}

	/**
	 * Sends one invite SMS request covering every valid number in sendPhone. Entries whose phone
	 * is not an 11-character global number are skipped, and the request is still sent when none
	 * qualify. Returns the reply's status, or -1 for an empty map, a reply without status, or any
	 * exception.
	 */
	public int sendInviteSMS(String userName, String userId,
			HashMap<String, String> sendPhone) {
		if (sendPhone == null || sendPhone.size() == 0)
			return -1;
		// Invites use business type 98, while registration uses mregsionbusitype.
		int sbusitype=98;
		String surl = ConfigManager.API.KB_WEBSMS.getURL()
				+ "?busitype={0}&act=invite&sign={1}&userid={2}&content={3}";

		StringBuffer sb = new StringBuffer(userName);
		StringBuffer sbSign = new StringBuffer();
		Set<String> sSet = sendPhone.keySet();
		Iterator<String> it = sSet.iterator();
		while (it.hasNext()) {
			String sName = it.next();
			String sphone = sendPhone.get(sName);
			if (PhoneNumberUtils.isGlobalPhoneNumber(sphone)
					&& sphone.length() == 11) {
				// substring(3) keeps the last eight digits: for "10012345678" that is 12345678,
				// 12345678 % 4831 = 2473, and the MD5 input is "10012345678982473".
				int slast8phone = Integer.valueOf(sphone.substring(3));
				String sSign = Common.encryption("MD5",
						(sphone + sbusitype + (slast8phone % mregsionFlag))
								.getBytes());
				// The content grows as userName;name1;phone1;name2;phone2…, and the signatures are
				// joined by commas in the same HashMap iteration order, so the nth signature
				// matches the nth pair.
				sb.append(";");
				sb.append(sName);
				sb.append(";");
				sb.append(sphone);
				if (sbSign.length() > 0)
					sbSign.append(",");
				sbSign.append(sSign.toUpperCase());
			}
		}
		// MessageFormat fills {0} to {3}; userId and the content are URL-encoded with the platform
		// default charset, while the signature list is inserted as is.
		surl = MessageFormat.format(surl, sbusitype, sbSign.toString(),
				URLEncoder.encode(userId), URLEncoder.encode(sb.toString()));
		try {
			String sResult = mHttpApi.doHttpGet(surl);
			Log.info(TAG, sResult);
			JSONObject jsonObject = new JSONObject(sResult);
			if (jsonObject.has("status"))
				return jsonObject.getInt("status");
		} catch (Exception e) {
			Log.error(TAG, "sendInviteSMS", e);
		}
		return -1;
	}

	public String getShortUrl(String uid) throws NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException, JSONException {
		// The uid is Base64-encoded and appended directly to the short-URL endpoint; the raw
		// response body is returned.
		String url = ConfigManager.API.KB_GET_SHORTURL.getURL()
				+ new String(Base64.encode(uid.getBytes(), 0))
						.trim();
		Log.debug(TAG, url);
		return mHttpApi.doHttpGet(url);
	}

	/**
	 * Returns the body of a plain GET unchanged.
	 */
	public String doGet(String url) throws NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException, JSONException {
		return mHttpApi.doHttpGet(url);
	}

	/**
	 * POSTs to url through the single-argument doHttpPost and returns the reply text.
	 */
	public String httpPost(String url)
			throws NornevikCredentialsException, NornevikParseException,
			NornevikException, IOException, JSONException {
		return mHttpApi.doHttpPost(url);
	}

	/**
	 * Identical to doGet.
	 */
	public String getPushMessage(String url)
			throws NornevikCredentialsException, NornevikParseException,
			NornevikException, IOException, JSONException {
		return mHttpApi.doHttpGet(url);
	}

	/**
	 * Identical to doGet.
	 */
	public String downHtml(String url)
			throws NornevikCredentialsException, NornevikParseException,
			NornevikException, IOException, JSONException {
		return mHttpApi.doHttpGet(url);
	}

	/**
	 * 搜索网盘文件
	 * 
	 * @param uId
	 *            用户ID, 由登录接口获得
	 * @param sId
	 *            服务器凭证, 由登录接口获得
	 * @param keywords
	 *            检索的关键字
	 * @param startNumber
	 *            结果开始行
	 * @param lengthNumber
	 *            从startNumber开始查询的数量
	 * @param matchMode
	 *            关键字匹配方式
	 * @return SearchFile
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public SearchFile searchNetworkFile(String uId,
			String sId, String[] keywords, int startNumber, int lengthNumber,
			int matchMode,int searchScope,String bashPath) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		JSONObject jsonPara = new JSONObject();
		JSONArray jsonkeyWords = new JSONArray();
		// A null keywords array sends an empty keyWords list instead of failing.
		if (keywords != null) {
			for (int i = 0; i < keywords.length; i++) {
				jsonkeyWords.put(keywords[i]);
			}
		}
		jsonPara.put(JCP_UID, uId);
		jsonPara.put(JCP_SID, sId);
		jsonPara.put(JCP_KEYWORDS, jsonkeyWords);
		// Numbers go out as strings, so a startNumber of 20 becomes "20".
		jsonPara.put(JCP_START_NUM, String.valueOf(startNumber));
		jsonPara.put(JCP_LEN_NUM, String.valueOf(lengthNumber));
		jsonPara.put(JCP_MATCH_MODE, String.valueOf(matchMode));
		jsonPara.put(JCP_SEARCH_SCOPE, String.valueOf(searchScope));
		// bashPath is the base path of the search; a null value throws NullPointerException at
		// getBytes() before any request.
		jsonPara.put(JCP_BASE_PATH, new String(Base64.encode(bashPath.getBytes(),
				0)).trim());
		String data = getJsonDataString(JCA_SEARCH,
				jsonPara);
		Log.debug(TAG, data);

		// Posted to KB_SEARCH_PORT rather than to the data port.
		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.KB_SEARCH_PORT.getURL(),
				data.toString());
		SearchFile sSearchFile = (SearchFile) mHttpApi.doHttpRequest(
				httpPost, new SearchFileParser());
		httpPost.abort();
		return sSearchFile;
	}
	
	/**
	 * Searches with a GET instead of the JSON envelope and uses only keywords[0]. matchMode and
	 * searchScope are not sent, because buildSearchRequestParams writes fixed values for them. An
	 * empty array returns null without a request.
	 */
	public SearchFile searchUserTree(String uId,
			String sId, String[] keywords, int startNumber, int lengthNumber,
			int matchMode,int searchScope,String basePath) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		SearchFile result=null;
		if(keywords.length<=0)
			return result;
		String query=keywords[0];
		String params=buildSearchRequestParams(uId,sId,query,startNumber,lengthNumber,basePath);
		String response=mHttpApi.doHttpGet(ConfigManager.API.SEARCH_USER_TREE.getURL()+params);
		Log.debug(TAG, response);
		SearchFileParser parser=new SearchFileParser();
		// The reply text is turned back into bytes and read as a JSON array through
		// AbstractParser's Jackson parser, then mapped by the same SearchFileParser that
		// searchNetworkFile uses.
		org.codehaus.jackson.JsonParser jsonArray=AbstractParser.createJsonArray(new ByteArrayInputStream(response.getBytes()));
		result=parser.parse(jsonArray);
		return result;
	}

	/**
	 * The local names shadow the class constants of the same name with the GET endpoint's own
	 * keys. For uid "7", sid "s", query "a b", path "/", offset 0 and limit 20 it yields
	 * "?uid=7&sid=s&q=a+b&path=%2F&match_mode=0&scope=21&offset=0&limit=20". uid and sid are not
	 * URL-encoded.
	 */
	private String buildSearchRequestParams(String uid,String sid,String query,int offset,int limit,String basePath){
		String JCP_UID = "uid";
		String JCP_SID = "sid";
		String JCP_Q = "q";
		String JCP_PATH = "path";
		String JCP_MATCH_MODE="match_mode";
		String JCP_SEARCH_SCOPE="scope";
		String JCP_LIMIT="limit";
		String JCP_OFFSET="offset";
		StringBuilder request = new StringBuilder("?");
		request.append(JCP_UID).append("=").append(uid).append("&");
		request.append(JCP_SID).append("=").append(sid).append("&");
		request.append(JCP_Q).append("=").append(URLEncoder.encode(query)).append("&");
		request.append(JCP_PATH).append("=").append(URLEncoder.encode(basePath)).append("&");
		request.append(JCP_MATCH_MODE).append("=")
				.append(0)
				.append("&");
		request.append(JCP_SEARCH_SCOPE).append("=")
				.append(21).append("&");
		request.append(JCP_OFFSET).append("=").append(offset).append("&");
		request.append(JCP_LIMIT).append("=").append(limit);
		return request.toString();
	}
	/**
	 * Registers an uploaded file's record with its gcid, encoded path, size, upload type and hash,
	 * plus device id, model and maker. fileSize goes out as a decimal string, and the result is
	 * true only for ERRNO 0.
	 */
	public boolean addFile(String sid, String uid, String gcid,
			String path, long fileSize, String djangoid, int uploadType,
			String hash) throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		JSONObject param = new JSONObject();
		param.put(JCP_SID, sid);
		param.put(JCP_UID, uid);
		param.put(JCP_GCID, gcid);
		param.put(JCP_PATH,
				new String(Base64.encode(path.getBytes(), 0))
						.trim());
		param.put("fileSize", String.valueOf(fileSize));
		param.put("djangoid", djangoid);
		param.put("uploadType", uploadType);
		param.put("hash", hash);
		String imei = Common.getIMEI(NorneVikApp.getInstance().getBaseContext());
		String model = Build.MODEL;
		String manufactureer = Build.MANUFACTURER;
		param.put(JCP_SAMSUNG_IMEI, imei);
		param.put(JCP_MODEL, model);
		param.put(JCP_MANUFACTURER, manufactureer);
		String data = getJsonDataString(JCA_ADD_FILE,
				param);
		Log.debug(TAG, data);
		String responseData = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		int errNo = getJsonError(responseData);
		return errNo == 0;
	}

	/**
	 * 删除文件或目录到回收站
	 * 
	 * @param uid
	 *            用户ID
	 * @param sid
	 *            服务器凭证
	 * @param fList
	 *            文件列表
	 * @return UserSpaceInfo
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public UserSpaceInfo delete(String uid, String sid, ArrayList<NornevikContent.File> fList)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		JSONArray jsonArray = new JSONArray();
		// Each file becomes a two-element array of its Base64 full path and its file type as a
		// string, so a type-0 file ends in "0".
		for (NornevikContent.File file : fList) {
			String fullPath = Common.getFileFullPath(file.filePath, file.fileName);
			JSONArray array = new JSONArray();
			array.put(new String(Base64.encode(fullPath.getBytes(),
					0)).trim());
			array.put(String.valueOf(file.fileType));
			jsonArray.put(array);
		}
		jsonPara.put(JCP_FILE_LIST, jsonArray);
		String data = getJsonDataString(JCA_DELETE,
				jsonPara);
		Log.debug(TAG, data);
		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		UserSpaceInfo sUserSpaceInfo = (UserSpaceInfo) mHttpApi
				.doHttpRequest(httpPost, new UserSpaceInfoParser());
		httpPost.abort();
		return sUserSpaceInfo;
	}

	/**
	 * 拷贝文件或目录
	 * 
	 * @param uid
	 *            用户ID
	 * @param sid
	 *            服务器凭证
	 * @param files
	 *            文件列表
	 * @param toDirPath
	 *            目标目录路径
	 * @return UserSpaceInfo
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public UserSpaceInfo copy(String uid, String sid,
			ArrayList<NornevikContent.File> files, String toDirPath) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		// Builds the same source pairs as delete and sends them as srcList with the encoded
		// destination; the reply is parsed into UserSpaceInfo, whereas move returns only the
		// ERRNO.
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_TO_DIR_PATH,
				new String(Base64.encode(toDirPath.getBytes(), 0))
						.trim());
		jsonPara.put(JCP_SID, sid);
		jsonPara.put(JCP_UID, uid);
		JSONArray jsonArray = new JSONArray();
		for (NornevikContent.File file : files) {
			String fullPath = Common.getFileFullPath(file.filePath,
					file.fileName);
			JSONArray array = new JSONArray();
			array.put(new String(Base64.encode(fullPath.getBytes(),
					0)).trim());
			array.put(String.valueOf(file.fileType));
			jsonArray.put(array);
		}
		jsonPara.put(JCP_SRC_LIST, jsonArray);
		String data = getJsonDataString(JCA_COPY,
				jsonPara);
		Log.debug(TAG, data);
		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		UserSpaceInfo sUserSpaceInfo = (UserSpaceInfo) mHttpApi
				.doHttpRequest(httpPost, new UserSpaceInfoParser());
		httpPost.abort();
		return sUserSpaceInfo;
	}

	/**
	 * 移动文件或目录
	 * 
	 * @param uid
	 *            用户ID
	 * @param sid
	 *            服务器凭证
	 * @param files
	 *            文件列表
	 * @param toDirPath
	 *            目标目录路径
	 * @return 错误码
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public int move(String uid, String sid,
			ArrayList<NornevikContent.File> files, String toDirPath) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_TO_DIR_PATH,
				new String(Base64.encode(toDirPath.getBytes(), 0))
						.trim());
		jsonPara.put(JCP_SID, sid);
		jsonPara.put(JCP_UID, uid);
		JSONArray jsonArray = new JSONArray();
		for (NornevikContent.File file : files) {
			String fullPath = Common.getFileFullPath(file.filePath,
					file.fileName);
			JSONArray array = new JSONArray();
			array.put(new String(Base64.encode(fullPath.getBytes(),
					0)).trim());
			array.put(String.valueOf(file.fileType));
			jsonArray.put(array);
		}
		jsonPara.put(JCP_SRC_LIST, jsonArray);
		String data = getJsonDataString(JCA_MOVE,
				jsonPara);
		Log.debug(TAG, data);
		String responseData = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		// The body goes straight into getJsonError, so a missing reply throws instead of yielding
		// -1 as rename does.
		int errorNo = getJsonError(responseData);
		return errorNo;
	}

	/**
	 * 获取文件夹下的文件列表
	 * 
	 * @param uid
	 *            用户ID
	 * @param sid
	 *            服务器凭证
	 * @param dirPath
	 *            文件夹路径
	 * @param itemNums
	 *            未使用, 请求中总是发送 0
	 * @param modifyTime
	 *            过滤列表上次修改的时间
	 * @return UserSpaceInfo
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public UserSpaceInfo getFileList(String uid, String sid, String dirPath,
			int itemNums, long modifyTime) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		jsonPara.put(JCP_PATH,
				new String(Base64.encode(dirPath.getBytes(), 0))
						.trim());
		jsonPara.put(JCP_ITEM_NUMBER, 0);
		// modifyTime and the fixed item count go out as JSON numbers, unlike the many counts in
		// this class that are sent as strings.
		jsonPara.put(JCP_MODIFY_TIME, modifyTime);

		String data = getJsonDataString(JCA_GET_FILE_LIST, jsonPara);
		Log.debug(TAG, data);
		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		UserSpaceInfo sUserSpaceInfo = (UserSpaceInfo) mHttpApi
				.doHttpRequest(httpPost, new UserSpaceInfoParser());
		httpPost.abort();
		// Logs the errno so that failed listings show up in the log.
		Log.info(TAG, "getFileList errno=" + sUserSpaceInfo.getErrno());
		return sUserSpaceInfo;
	}

	/**
	 * 获取用户属性标识符
	 * 
	 * @param uid
	 *            用户ID
	 * @param sid
	 *            服务器凭证
	 * @param userAttribute
	 *            用户属性标识符
	 * @return errno
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public int getUserAttribute(String uid, String sid,
			ArrayList<String> userAttribute)
			throws NornevikCredentialsException, NornevikParseException,
			NornevikException, IOException, JSONException {
		// Sends a signed GET whose fixed fields pv=10, cmt=0 and clt=2 are also part of the signed
		// string. Appends each string of the reply's ATTRIBUTE array to the caller's list, which
		// is not cleared first, and returns the ERRNO.
		StringBuffer sbUrl = new StringBuffer(
				ConfigManager.API.KB_USERATTRIBUTE.getURL());
		sbUrl.append("attribute?");
		sbUrl.append("uid=");
		sbUrl.append(uid);
		sbUrl.append("&sid=");
		sbUrl.append(sid);
		sbUrl.append("&pv=10");
		String schannelNo = NorneVikApp.getInstance().getNornevikChannelNo();
		sbUrl.append("&cht=");
		sbUrl.append(schannelNo);
		sbUrl.append("&cmt=0");
		sbUrl.append("&clt=2");
		sbUrl.append("&cc=");
		// The cc digest input concatenates uid, "2", "10", 0, channel and sid in that order,
		// mirroring clt, pv and cmt; for uid "7", channel "c" and sid "s" it is "72100cs", hashed
		// with MD2.
		StringBuffer scc = new StringBuffer();
		scc.append(uid);
		scc.append("2");
		scc.append("10");
		scc.append(0);
		scc.append(schannelNo);
		scc.append(sid);
		sbUrl.append(Common.encryption("MD2", scc.toString()
				.getBytes()));
		Log.debug(TAG, sbUrl.toString());
		String result = mHttpApi.doHttpGet(sbUrl.toString());
		Log.debug(TAG, result);
		int errorNo = getJsonError(result);
		if (errorNo == 0) {
			JSONArray sJsonArray = new JSONObject(result)
					.getJSONArray(JCP_ATTRIBUTE);
			if (sJsonArray != null && sJsonArray.length() > 0) {
				int length = sJsonArray.length();
				for (int i = 0; i < length; i++) {
					userAttribute.add(sJsonArray.getString(i));
				}
			}
		}
		return errorNo;
	}

	/**
	 * Requests a registration SMS for an 11-character global number, signed like invites but with
	 * mregsionbusitype: for "10012345678" the digest input is "1001234567842473". Returns the
	 * status, or -1 for an invalid number, a reply without status, or any exception.
	 */
	public int sendRegisterSMS(String phone) {
		if (PhoneNumberUtils.isGlobalPhoneNumber(phone)
				&& phone.length() == 11) {
			String surl = ConfigManager.API.KB_WEBSMS.getURL()
					+ "?phone={0}&busitype={1}&act=send&sign={2}&ip={3}";
			int slast8phone = Integer.valueOf(phone.substring(3));
			String sSign = Common.encryption("MD5",
					(phone + mregsionbusitype + (slast8phone % mregsionFlag))
							.getBytes());
			// The local IP address goes into the ip parameter; the uppercase signature goes into
			// sign.
			surl = MessageFormat.format(surl, phone, mregsionbusitype,
					sSign.toUpperCase(), Common.getLocalIpAddress());
			try {
				String sResult = mHttpApi.doHttpGet(surl);
				Log.info(TAG, sResult);
				JSONObject jsonObject = new JSONObject(sResult);
				if (jsonObject.has("status"))
					return jsonObject.getInt("status");
			} catch (Exception e) {
				Log.error(TAG, "sendRegisterSMS", e);
			}
		}
		return -1;
	}

	/**
	 * Checks a received SMS code with act=check, using the same signature as sendRegisterSMS; a
	 * null phone or code returns -1 without a request.
	 */
	public int loadRegisterCheckCode(String phone, String code) {
		if (phone != null && code != null
				&& PhoneNumberUtils.isGlobalPhoneNumber(phone)
				&& phone.length() == 11) {
			String surl = ConfigManager.API.KB_WEBSMS.getURL()
					+ "?phone={0}&busitype={1}&act=check&code={2}&sign={3}";
			int slast8phone = Integer.valueOf(phone.substring(3));
			String sSign = Common.encryption("MD5",
					(phone + mregsionbusitype + (slast8phone % mregsionFlag))
							.getBytes());
			surl = MessageFormat.format(surl, phone, mregsionbusitype, code,
					sSign.toUpperCase());
			try {
				String sResult = mHttpApi.doHttpGet(surl);
				Log.info(TAG, sResult);
				JSONObject jsonObject = new JSONObject(sResult);
				if (jsonObject.has("status"))
					return jsonObject.getInt("status");
			} catch (Exception e) {
				Log.error(TAG, "loadRegisterCheckCode", e);
			}
		}
		return -1;
	}

	/**
	 * 根据UserId获取用户信息
	 * 
	 * @param uid
	 *            用户ID
	 * @return UserInfo
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public UserInfo getUserInfoById(String uid) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		// Signs the request from the uid itself: MD5 of the uid, its first char, its middle third
		// and its last char. For "123456", 6 / 3 = 2, the middle is substring(2, 4) = "34" and the
		// input is "1234561346". An empty uid throws StringIndexOutOfBoundsException at charAt(0).
		char sfristchar = uid.charAt(0);
		char slastchar = uid.charAt(uid.length() - 1);
		int sflag=uid.length() / 3;
		String scenterName=uid.substring(sflag, sflag+sflag);
		String sSign = Common.encryption("MD5",
				(uid + sfristchar + scenterName + slastchar).getBytes());
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SIGN, sSign);
		String data = getJsonDataString(JCA_GET_USERINFOBYID, jsonPara);
		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		UserInfoParser sUserInfoParser=new UserInfoParser();
		// The parser is switched to type 0 before use, unlike the login calls, which use a default
		// UserInfoParser.
		sUserInfoParser.setType(0);
		UserInfo sUserInfo = (UserInfo) mHttpApi.doHttpRequest(httpPost, sUserInfoParser);
		httpPost.abort();
		return sUserInfo;
	}
	
	/**
	 * 用户名是否存在
	 * @param userName
	 * @return returnType, 无该字段时为 -1
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public int userIsExsit(String userName) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		// Returns DATA.returnType when present, else -1; ERRNO is not consulted, and the body must
		// parse as JSON.
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_USERNAME_ISEXIST, userName);
		String data = getJsonDataString(JCA_USERISEXIST, jsonPara);
		Log.info(TAG, data);
		String sResult = mHttpApi.doHttpPost(ConfigManager.API.KB_DATA_PORT.getURL(),
				data);
		Log.info(TAG, sResult);
		JSONObject jsonResult = new JSONObject(sResult);
		int sreturnType=0;
		if (jsonResult != null && jsonResult.has(JC_DATA)) {
			JSONObject jsonReturnType = jsonResult.getJSONObject(JC_DATA);
			if (jsonReturnType != null && jsonReturnType.has("returnType")) {
				sreturnType= jsonReturnType.getInt("returnType");
				return sreturnType;
			}
		}
		return -1;
	}
	
	/**
	 * Answers the shared-group invitation nsId, with actionType sent as a JSON number; returns the
	 * ERRNO.
	 */
	public int acceptShareGroup(String userId, String sId,String nsId,int actionType) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, userId);
		jsonPara.put(JCP_SID, sId);
		jsonPara.put(JCP_NSID, nsId);
		jsonPara.put(JCP_ACTIONTYPE, actionType);
		String data = getJsonDataString(JCA_GET_ACCEPTSHAREGROUP, jsonPara);
		Log.info(TAG, data);
		String sResult = mHttpApi.doHttpPost(ConfigManager.API.KB_DATA_PORT.getURL(),
				data);
		Log.info(TAG, sResult);
		int errorNo = getJsonError(sResult);
		return errorNo;
	}
	
	/**
	 * Creates a shared folder group for the listed user names; a null or empty list returns -1
	 * without a request. Path and note are Base64-encoded and the names are sent as plain strings,
	 * so a null snote throws before sending.
	 */
	public int createShareGroup(String userId, String sId,String sPath,String snote,ArrayList<String> shareName) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		if(shareName==null||shareName.size()==0)
			return -1;
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, userId);
		jsonPara.put(JCP_SID, sId);
		jsonPara.put(JCP_SPATH, new String(Base64.encode(sPath.getBytes(), 0)).trim());
		jsonPara.put(JCP_SNOTE, new String(Base64.encode(snote.getBytes(), 0)).trim());
		JSONArray jsonName=new JSONArray();
		Iterator<String> iterator=shareName.iterator();
		while (iterator.hasNext()) {
			jsonName.put(iterator.next());
		}
		jsonPara.put(JCP_USERLIST, jsonName);
		String data = getJsonDataString(JCA_GET_CREATESHAREGROUP, jsonPara);
		Log.info(TAG, data);
		String sResult = mHttpApi.doHttpPost(ConfigManager.API.KB_DATA_PORT.getURL(),
				data);
		Log.info(TAG, sResult);
		int errorNo = getJsonError(sResult);
		return errorNo;
	}
	
	/**
	 * Lists the share entries of the given type through SharedInfoParser.
	 */
	public SharedInfo getSharedInfoList(String userId, String sId,String type) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, userId);
		jsonPara.put(JCP_SID, sId);
		jsonPara.put(JCP_TYPE, type);
		String data = getJsonDataString(JCA_GET_UNCHECKINFOLIST, jsonPara);
		Log.info(TAG, data);
		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		SharedInfo sSharedInfo = (SharedInfo) mHttpApi.doHttpRequest(
				httpPost, new SharedInfoParser());
		httpPost.abort();
		return sSharedInfo;
	}
	
	/**
	 * Returns true only when DATA.pathType is 2 or 4; any other type, a missing field or a missing
	 * DATA gives false, and ERRNO is not consulted.
	 */
	public boolean getSharedPathType(String userId, String sId,String sPath) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, userId);
		jsonPara.put(JCP_SID, sId);
		jsonPara.put(JCP_PATH, new String(Base64.encode(sPath.getBytes(), 0)).trim());
		String data = getJsonDataString(JCA_GET_SHAREDPATHTYPE, jsonPara);
		Log.info(TAG, data);
		String sResult = mHttpApi.doHttpPost(ConfigManager.API.KB_DATA_PORT.getURL(),
				data);
		Log.info(TAG, sResult);
		JSONObject jsonResult = new JSONObject(sResult);
		int stype=0;
		if (jsonResult != null && jsonResult.has(JC_DATA)) {
			JSONObject jsonPathType = jsonResult.getJSONObject(JC_DATA);
			if (jsonPathType != null && jsonPathType.has("pathType")) {
				stype= jsonPathType.getInt("pathType");
				if(stype==2||stype==4)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Acts on one file transfer identified by xpid for a receiver, with the action code sent as a
	 * string, so 1 becomes "1".
	 */
	public int fileExpressOpt(String userId, String sId,String xpid,String receiver,int actionType) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, userId);
		jsonPara.put(JCP_SID, sId);
		jsonPara.put("receiver", receiver);
		jsonPara.put("xpid", xpid);
		jsonPara.put("opt", String.valueOf(actionType));
		String data = getJsonDataString(JCA_GET_FILEEXPRESSOPT, jsonPara);
		Log.info(TAG, data);
		String sResult = mHttpApi.doHttpPost(ConfigManager.API.KB_DATA_PORT.getURL(),
				data);
		Log.info(TAG, sResult);
		int errorNo = getJsonError(sResult);
		return errorNo;
	}
	
	/**
	 * Sends the file at sPath, Base64-encoded under fPath, to the listed users under recvUsers; a
	 * null or empty list returns -1 without a request.
	 */
	public int expressFile(String userId, String sId,String sPath,ArrayList<String> shareName) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		if(shareName==null||shareName.size()==0)
			return -1;
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, userId);
		jsonPara.put(JCP_SID, sId);
		jsonPara.put("fPath", new String(Base64.encode(sPath.getBytes(), 0)).trim());
		JSONArray jsonName=new JSONArray();
		Iterator<String> iterator=shareName.iterator();
		while (iterator.hasNext()) {
			jsonName.put(iterator.next());
		}
		jsonPara.put("recvUsers", jsonName);
		String data = getJsonDataString(JCA_GET_EXPRESSFILE, jsonPara);
		Log.info(TAG, data);
		String sResult = mHttpApi.doHttpPost(ConfigManager.API.KB_DATA_PORT.getURL(),
				data);
		Log.info(TAG, sResult);
		int errorNo = getJsonError(sResult);
		return errorNo;
	}

	/**
	 * Only builds the downloader around a GET for url on the shared client; this method does not
	 * execute the request.
	 */
	public HttpDownloader downloadFile(String url, DownloadListener listener) {
		return new HttpDownloader(mHttpApi, mHttpApi.createHttpGet(url),
				listener);
	}
 
	/**
	 * Overwrites the file "contact" under the backup directory with str in the default charset;
	 * exceptions are printed and not rethrown.
	 */
	private void saveContact(String str) {
		File file = null;
		try {
			file = new File(Const.PATH_DIR_BACKUP
					+ "/contact");
			FileOutputStream os = new FileOutputStream(file);
			os.write(str.getBytes());
			os.flush();
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取相册信息
	 * 
	 * @param uid
	 * @param sid
	 * @param bOnlyPath
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public boolean getPhotoInfo(String uid, String sid, boolean bOnlyPath)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		// Syncs the auto-upload settings with the server by sending the local version and whether
		// only the path is wanted. On ERRNO 0 it updates version, upload folder and reward space,
		// records server-side uploads in the content provider and saves the preferences. Returns
		// true for ERRNO 0 even when DATA is absent; any other ERRNO returns false with nothing
		// changed.
		AutoBackupSettingInfo sSettingInfo = AppInitializer.getInstance()
				.getUserInfoPreference().getAutoBackupSettingInfo();
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		jsonPara.put(JCP_VERSION, String.valueOf(sSettingInfo.getVersion()));
		jsonPara.put("bOnlyPath", bOnlyPath ? 1 : 0);
		String data = getJsonDataString(JCA_GET_PHOTOINFO, jsonPara);
		Log.info(TAG, data);
		String sResult = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		Log.info(TAG, sResult);
		int errorNo = getJsonError(sResult);
		if (errorNo == 0) {
			JSONObject jsonResult = new JSONObject(sResult);
			if (jsonResult != null && jsonResult.has(JC_DATA)) {
				JSONObject jsonData = jsonResult.getJSONObject(JC_DATA);
				// The reply's own bOnlyPath decides whether ver and size are applied; when the
				// field is absent it counts as 0, so both are applied.
				int mOnlyPath = 0;
				if (jsonData.has("bOnlyPath"))
					mOnlyPath = jsonData.getInt("bOnlyPath");
				if (jsonData.has("ver")
						&& mOnlyPath == 0) {
					sSettingInfo.setVersion(jsonData
							.getInt("ver"));
				}
				// A non-empty path is Base64-decoded and stored; an empty one resets the folder to
				// the separator followed by the default picture folder name from resources.
				if (jsonData.has("path")) {
					String stemp = jsonData
							.getString("path");
					if (stemp != null && stemp.length() > 0) {
						String path = new String(Base64.decode(stemp));
						if (path != null) {
							sSettingInfo.setAutoUploadDir(path);
						}
					} else {
						sSettingInfo
								.setAutoUploadDir(File.separator
										+ NorneVikApp
												.getInstance()
												.getApplicationContext()
												.getString(
														R.string.kb_default_picdic));
					}
				}
				if (jsonData.has("size") && mOnlyPath == 0) {
					sSettingInfo.setRewardSpace(jsonData
							.getLong("size"));
				}
				if (jsonData.has("infoList")) {
					JSONArray sJsonArray = jsonData
							.getJSONArray("infoList");
					if (sJsonArray != null && sJsonArray.length() > 0) {
						ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
						NornevikContent.AutoUploadMapping sAutoUploadMapping = null;
						int length = sJsonArray.length();
						for (int i = 0; i < length; i++) {
							String skey = sJsonArray.getString(i);
							if (skey != null && skey.length() > 0) {
								// Keys the provider already knows are skipped, so repeated replies
								// add no duplicate mappings.
								if (!(NornevikContent.AutoUploadMapping
										.checkServerKey(skey))) {
									// Each new key gets one insert that records it with upload
									// state 2 and one delete that drops any pending upload task
									// with that server id, so every key adds two operations.
									sAutoUploadMapping = new NornevikContent.AutoUploadMapping();
									sAutoUploadMapping.mServerId = skey;
									sAutoUploadMapping.mUploaded = 2;
									ops.add(ContentProviderOperation
											.newInsert(NornevikContent.AutoUploadMapping.CONTENT_URI)
											.withValues(
													sAutoUploadMapping
															.toContentValues())
											.build());
									ops.add(ContentProviderOperation
											.newDelete(NornevikContent.AutoUploadTask.CONTENT_URI)
											.withSelection(
													"serverid=?",
													new String[] { skey })
											.build());
									// Flushes once the list passes 200; with two operations per
									// key, the first flush happens at key 101 with 202 operations.
									if (ops.size() > 200) {
										addUploadMapping(ops);
									}
								}
							}
						}
						// Sends the remainder, so 30 new keys give one final batch of 60
						// operations.
						if (ops.size() > 0)
							addUploadMapping(ops);
					}
				}
				// Saves even when only the path changed, persisting every edit made above.
				AppInitializer.getInstance().getUserInfoPreference().save();
			}
			return true;
		} else
			return false;
	}

	/**
	 * Applies the operations as one batch to the provider authority. The list is cleared only
	 * after success, so after a failure the same operations stay and are resent with the next
	 * flush.
	 */
	private void addUploadMapping(ArrayList<ContentProviderOperation> ops) {
		try {
			NorneVikApp
					.getInstance()
					.getApplicationContext()
					.getContentResolver()
					.applyBatch("com.samsung.multidevicecloud.provider", ops);
			ops.clear();
		} catch (Exception e) {
			Log.error(TAG, "addUploadMapping", e);
		}
	}

	/**
	 * 设置相册文件夹
	 * 
	 * @param uid
	 * @param sid
	 * @param path
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public boolean setPhotoPath(String uid, String sid, String path)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		// The local upload folder is changed and saved only after the server accepts the path with
		// ERRNO 0, keeping both sides in step. The path is encoded with encodeToString and not
		// trimmed.
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		jsonPara.put(JCP_PATH, Base64.encodeToString(path.getBytes(),
				0));
		String data = getJsonDataString(JCA_SET_PHOTOPATH, jsonPara);
		Log.info(TAG, data);
		String sResult = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		Log.info(TAG, sResult);
		int errorNo = getJsonError(sResult);
		if (errorNo == 0) {
			AppInitializer.getInstance().getUserInfoPreference()
					.getAutoBackupSettingInfo().setAutoUploadDir(path);
			AppInitializer.getInstance().getUserInfoPreference().save();
			return true;
		}
		return false;
	}

	/**
	 * 文件版本校验
	 * 
	 * @param uid
	 * @param sid
	 * @param pathList
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONArray checkFileVersion(String uid, String sid,
			ArrayList<String> pathList) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		// Asks the "getVerEx" action for version info on each path and returns DATA.infoList
		// unchanged. A null or empty list returns null without a request, as do a non-zero ERRNO
		// and a missing infoList.
		if (pathList == null || pathList.size() == 0)
			return null;
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		JSONArray sjsonArraypath = new JSONArray();
		for (int i = 0; i < pathList.size(); i++) {
			sjsonArraypath.put(Base64
					.encodeToString(pathList.get(i).getBytes(), 0)
					.trim());
		}
		jsonPara.put("pathList", sjsonArraypath);
		String data = getJsonDataString("getVerEx",
				jsonPara);
		Log.info(TAG, data);
		String sResult = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		Log.info(TAG, sResult);
		int errorNo = getJsonError(sResult);
		if (errorNo == 0) {
			JSONObject sjsonResult = (new JSONObject(sResult))
					.getJSONObject(JC_DATA);
			if (sjsonResult.has("infoList"))
				return sjsonResult
						.getJSONArray("infoList");
		}
		return null;
	}

	/**
	 * 设置 XpVip
	 */
	public boolean setXpVip() {
		// Uses the uid and sid of the stored UserInfo; every failure, exceptions included, yields
		// false.
		boolean sflag = false;
		try {
			UserInfo sUserInfo = AppInitializer.getInstance()
					.getUserInfoPreference().getUserInfo();
			JSONObject jsonPara = new JSONObject();
			jsonPara.put(JCP_UID, sUserInfo.getUid());
			jsonPara.put(JCP_SID, sUserInfo.getSid());
			String data = getJsonDataString("setXpVip", jsonPara);
			Log.info(TAG, data);
			String sResult = mHttpApi.doHttpPost(
					ConfigManager.API.KB_DATA_PORT.getURL(), data);
			Log.info(TAG, sResult);
			int errorNo = getJsonError(sResult);
			if (errorNo == 0) {
				sflag = true;
			}
		} catch (Exception e) {
			Log.error(TAG, "setXpVip", e);
		}
		return sflag;
	}

	/**
	 * 从服务端获得照片流
	 * 
	 * @param uid
	 * @param sid
	 * @param page
	 * @param lastTime
	 * @return
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public PhotoStream getPhotoStreamPage(String uid, String sid,int page,long lastTime)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		jsonPara.put("lastTime", String.valueOf(lastTime));
		// Pages are 500 items wide, so page 0 starts at 0 and page 2 at 1000; start, size and
		// lastTime go out as strings.
		int startData=page*500;
		jsonPara.put("size", String.valueOf(500));
		jsonPara.put("start", String.valueOf(startData));
		String data = getJsonDataString(JCA_ALBUMS_PHOTOSTREAM,
				jsonPara);
		Log.info(TAG, data);
		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		PhotoStream sPhotoStream = (PhotoStream) mHttpApi.doHttpRequest(
				httpPost, new PhotoStreamParser());
		httpPost.abort();
		return sPhotoStream;
	}

	/**
	 * 照片流删除
	 * 
	 * @param uid
	 * @param sid
	 * @param photoListPath
	 * @throws JSONException
	 * @throws NornevikCredentialsException
	 * @throws NornevikParseException
	 * @throws NornevikException
	 * @throws IOException
	 */
	public boolean delPhotoStream(String uid, String sid,
			ArrayList<String> photoListPath) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		// Each path is Base64-encoded without trimming; the result is true only for ERRNO 0.
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		JSONArray jsonPathList = new JSONArray();
		int pathListSize = photoListPath.size();
		for (int i = 0; i < pathListSize; i++) {
			jsonPathList.put(Base64.encodeToString(photoListPath.get(i)
					.getBytes(), 0));
		}
		jsonPara.put("pathList", jsonPathList);
		String data = getJsonDataString(JCA_ALBUMS_DEL_PHOTOSTREAM,
				jsonPara);
		Log.info(TAG, data);
		String sResult = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		Log.info(TAG, sResult);
		boolean sflag = false;
		int errorNo = getJsonError(sResult);
		if (errorNo == 0) {
			sflag = true;
		}
		return sflag;
	}

	/**
	 * Fetches the album list through AlbumsParser.
	 */
	public Albums getAlbumList(String uid, String sid) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		String data = getJsonDataString(JCA_ALBUMS_LIST, jsonPara);
		Log.info(TAG, data);
		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		Albums sAlbums = (Albums) mHttpApi.doHttpRequest(httpPost,
				new AlbumsParser());
		httpPost.abort();
		return sAlbums;
	}

	public AlbumPhotoList getPhotoList(String uid, String sid, long albumId,
			long lastTime) throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		// albumId and lastTime go out as decimal strings.
		jsonPara.put("albumId", String.valueOf(albumId));
		jsonPara.put("lastTime", String.valueOf(lastTime));
		String data = getJsonDataString(JCA_ALBUMS_PHOTOLIST, jsonPara);
		Log.info(TAG, data);
		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		AlbumPhotoList sAlbumPhotoList = (AlbumPhotoList) mHttpApi
				.doHttpRequest(httpPost, new AlbumPhotoListParser());
		httpPost.abort();
		return sAlbumPhotoList;
	}

	public boolean addAlbumPhoto(String uid, String sid, long albumId,
			ArrayList<String> photoListPath) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		return setAlbumPhoto(uid, sid, 1, albumId,
				photoListPath);
	}

	public boolean delAlbumPhoto(String uid, String sid, long albumId,
			ArrayList<String> photoListPath) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		return setAlbumPhoto(uid, sid, 2, albumId,
				photoListPath);
	}

	// type: 1 adds the photos to the album, 2 removes them
	private boolean setAlbumPhoto(String uid, String sid, int type,
			long albumId, ArrayList<String> photoListPath) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		// albumId and the type are sent as strings, so type 2 becomes setType "2".
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		jsonPara.put("albumId", String.valueOf(albumId));
		jsonPara.put("setType", String.valueOf(type));
		JSONArray jsonPathList = new JSONArray();
		int pathListSize = photoListPath.size();
		for (int i = 0; i < pathListSize; i++) {
			jsonPathList.put(Base64.encodeToString(photoListPath.get(i)
					.getBytes(), 0));
		}
		jsonPara.put("pathList", jsonPathList);
		String data = getJsonDataString(JCA_ALBUMS_SET_PHOTO, jsonPara);
		Log.info(TAG, data);
		String sResult = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		Log.info(TAG, sResult);
		boolean sflag = false;
		int errorNo = getJsonError(sResult);
		if (errorNo == 0) {
			sflag = true;
		}
		return sflag;
	}

	/**
	 * Returns the new album id parsed from DATA.albumId, which arrives as a string; -1 when ERRNO
	 * is non-zero or the id is missing. A non-numeric id throws NumberFormatException.
	 */
	public long addAlbum(String uid, String sid, String albumName)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		jsonPara.put("name", Base64.encodeToString(albumName.getBytes(),
				0));
		String data = getJsonDataString(JCA_ALBUMS_ADD, jsonPara);
		Log.info(TAG, data);
		String sResult = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		Log.info(TAG, sResult);
		long albumId = -1L;
		int errorNo = getJsonError(sResult);
		if (errorNo == 0) {
			JSONObject sjsonResult = (new JSONObject(sResult))
					.getJSONObject(JC_DATA);
			if (sjsonResult.has("albumId"))
				albumId = Long.parseLong(sjsonResult.getString("albumId"));
		}
		return albumId;
	}

	public boolean delAlbum(String uid, String sid, long albumId)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		// true only for ERRNO 0.
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		jsonPara.put("albumId", String.valueOf(albumId));
		String data = getJsonDataString(JCA_ALBUMS_DEL, jsonPara);
		Log.info(TAG, data);
		String sResult = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		Log.info(TAG, sResult);
		boolean sflag = false;
		int errorNo = getJsonError(sResult);
		if (errorNo == 0) {
			sflag = true;
		}
		return sflag;
	}

	public boolean reNameAlbum(String uid, String sid, long albumId,
			String albumName) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		// The new name is Base64-encoded as in addAlbum; unlike its neighbours this call logs only
		// the reply, not the request.
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		jsonPara.put("albumId", String.valueOf(albumId));
		jsonPara.put("name", Base64.encodeToString(albumName.getBytes(),
				0));
		String data = getJsonDataString(JCA_ALBUMS_RENAME, jsonPara);
		String sResult = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		Log.info(TAG, sResult);
		boolean sflag = false;
		int errorNo = getJsonError(sResult);
		if (errorNo == 0) {
			sflag = true;
		}
		return sflag;
	}

	/**
	 * Requests a share for the listed photo paths; the reply is parsed by the same
	 * SharePhotosListParser that shareAlbum uses.
	 */
	public SharePhotosList sharePhotos(String uid, String sid,
			ArrayList<String> pathList) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,
			IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		JSONArray jsonPathList = new JSONArray();
		int pathListSize = pathList.size();
		for (int i = 0; i < pathListSize; i++) {
			jsonPathList.put(Base64.encodeToString(pathList.get(i).getBytes(),
					0));
		}
		jsonPara.put("pathList", jsonPathList);
		String data = getJsonDataString(JCA_SHARE_PHOTOS, jsonPara);
		Log.info(TAG, data);
		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		SharePhotosList sSharePhotosList = (SharePhotosList) mHttpApi
				.doHttpRequest(httpPost, new SharePhotosListParser());
		httpPost.abort();
		return sSharePhotosList;
	}

	public SharePhotosList shareAlbum(String uid, String sid, long albumId)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		// albumId goes out as a JSON number here, while the other album calls send it as a string.
		jsonPara.put("albumId", albumId);
		String data = getJsonDataString(JCA_SHARE_ALBUM, jsonPara);
		Log.info(TAG, data);
		HttpPost httpPost = mHttpApi.createHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		SharePhotosList sSharePhotosList = (SharePhotosList) mHttpApi
				.doHttpRequest(httpPost, new SharePhotosListParser());
		httpPost.abort();
		return sSharePhotosList;
	}

	public boolean cancleAlbumShare(String uid, String sid, String shareKey)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		// Revokes the share identified by shareKey; true only for ERRNO 0.
		jsonPara.put("shareKey", shareKey);
		String data = getJsonDataString(JCA_CANCLE_ALBUMSHARE, jsonPara);
		Log.info(TAG, data);
		String sResult = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		Log.info(TAG, sResult);
		boolean sflag = false;
		int errorNo = getJsonError(sResult);
		if (errorNo == 0) {
			sflag = true;
		}
		return sflag;
	}

	public boolean setPhotosToAlbum(String uid, String sid, String albumId,String albumName)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		JSONObject jsonPara = new JSONObject();
		jsonPara.put(JCP_UID, uid);
		jsonPara.put(JCP_SID, sid);
		// albumId is passed through as the caller's string, and the name is Base64-encoded under
		// albumName.
		jsonPara.put("albumId", albumId);
		jsonPara.put("albumName", Base64.encodeToString(albumName.getBytes(),
				0));
		String data = getJsonDataString(JCA_SET_PHOTOS_TO_ALBUM, jsonPara);
		Log.info(TAG, data);
		String sResult = mHttpApi.doHttpPost(
				ConfigManager.API.KB_DATA_PORT.getURL(), data);
		Log.info(TAG, sResult);
		boolean sflag = false;
		int errorNo = getJsonError(sResult);
		if (errorNo == 0) {
			sflag = true;
		}
		return sflag;
	}

	/**
	 * Posts data to the mail-share path under KB_SHARE_URL; unlike sendShareEmail, the reply's ret
	 * is read as a boolean.
	 */
	public boolean mailShareAlbum(String data)
			throws NornevikCredentialsException, NornevikParseException,
			NornevikException, IOException, JSONException {
		String result = mHttpApi
				.doHttpPost(ConfigManager.API.KB_SHARE_URL.getURL()
						+ "mailShareAlbumForMobile/", data);
		Log.info(TAG, result);
		boolean sflag = (new JSONObject(result)).getBoolean("ret");
		return sflag;
	}

	/**
	 * Wraps para in the envelope, for example {"ACTION":"logout","PARA":{"uid":"7","sid":"s"}};
	 * putOpt leaves PARA out when para is null.
	 */
	private String getJsonDataString(String action, JSONObject para)
			throws JSONException {
		JSONObject json = new JSONObject();
		json.put(JC_ACTION, action);
		json.putOpt(JC_PARA, para);
		return json.toString();
	}

	/**
	 * Reads ERRNO as an int; a body that is not a JSON object or lacks ERRNO throws JSONException.
	 */
	public static int getJsonError(String data) throws JSONException {
		JSONObject json = new JSONObject(data);
		int errNo = json.getInt(JC_ERRNO);
		return errNo;
	}

	/**
	 * Requests a payment order from the pay center with the stored user's uid and sid. On success
	 * it decodes body and subject from Base64 and copies the other order fields. On failure it
	 * records the error code and, for the 589824 code, the decoded message. Returns null when the
	 * reply is missing or anything throws, including a missing field on the success path.
	 */
	public VipOrders vipObtainOrders(String vipType,String openType,String payMonth,int originalVipType,int referfrom) throws JSONException {
		try {
			String sUrl = ConfigManager.API.KB_VIP_PAYCENTER.getURL()
					+ "ipay_android.php?gateway=zfb_android&userid={0}&sid={1}&openType={2}&vipType={3}&payMonth={4}&originalVipType={5}&protocalVersion={6}&referfrom={7}";
			UserInfo sUserInfo = AppInitializer.getInstance()
					.getUserInfoPreference().getUserInfo();
			// originalVipType and referfrom are turned into strings first, so MessageFormat adds
			// no digit grouping; in locales that group digits, 12345 would otherwise print as
			// "12,345".
			String sRequestUrl = MessageFormat.format(sUrl, sUserInfo.getUid(),
					sUserInfo.getSid(), openType, vipType, payMonth,String.valueOf(originalVipType),OUTSIDELINKPROTOCAL_VERSION,String.valueOf(referfrom));
			Log.info(TAG, sRequestUrl);
			String sResult = mHttpApi.doHttpGet(sRequestUrl);
			Log.info(TAG, sResult);
			if (sResult != null) {
				VipOrders orders = new VipOrders();
				JSONObject sjsonResult = new JSONObject(sResult);
				if (checkVipResultSuccess(sjsonResult)) {
					JSONObject sjsonOrder = sjsonResult.getJSONObject("res");
					orders.mBody = new String(Base64.decode(sjsonOrder.getString("body")));
					orders.mNotifyUrl = sjsonOrder.getString("notify_url");
					orders.mOutTradeNo = sjsonOrder.getString("out_trade_no");
					orders.mPartner = sjsonOrder.getString("partner");
					orders.mSeller = sjsonOrder.getString("seller");
					orders.mSign = sjsonOrder.getString("sign");
					orders.mSignType = sjsonOrder.getString("sign_type");
					orders.mSubject = new String(Base64.decode(sjsonOrder.getString("subject")));
					orders.mTotalFee = sjsonOrder.getString("total_fee");
				} else {
					orders.mError = getVipResultError(sjsonResult);
					// 589824 is the value getVipResultError substitutes for "000000"; only then is
					// a message read.
					if (orders.mError == 589824)//0x90000
						orders.mErrorMsg = getVipResultMsg(sjsonResult);
				}
				return orders;
			}
		} catch (Exception e) {
			Log.error(TAG, "vipObtainOrders", e);
		}
		return null;
	}

	/**
	 * True only when the pay center reports success and res.payStatus equals 3; every other
	 * outcome, exceptions included, gives false.
	 */
	public boolean checkVipOrdersPay(String orderNo) {
		boolean sflag=false;
		try {
			String sUrl = ConfigManager.API.KB_VIP_PAYCENTER.getURL()
					+ "iquery.php?gateway=zfb_android&userid={0}&sid={1}&outTradeNo={2}&protocalVersion={3}";
			UserInfo sUserInfo = AppInitializer.getInstance()
					.getUserInfoPreference().getUserInfo();
			String sRequestUrl = MessageFormat.format(sUrl, sUserInfo.getUid(),
					sUserInfo.getSid(), orderNo, OUTSIDELINKPROTOCAL_VERSION);
			Log.info(TAG, sRequestUrl);
			String sResult = mHttpApi.doHttpGet(sRequestUrl);
			Log.info(TAG, sResult);
			if (sResult != null) {
				JSONObject sjsonResult = new JSONObject(sResult);
				if (checkVipResultSuccess(sjsonResult)) {
					JSONObject sInfo = sjsonResult.getJSONObject("res");
					if (sInfo.getInt("payStatus")==3) {
						sflag=true;
					}
				}				
			}
		} catch (Exception e) {
			Log.error(TAG, "checkVipOrdersPay", e);
		}
		return sflag;
	}

	/**
	 * Always returns a list, empty on any failure, and products parsed before an exception stay in
	 * it. Each entry takes type id, pay unit, monthly fee, intro URL and the Base64-decoded
	 * description.
	 */
	public ArrayList<VipProductInfo> getVipProductList(){
		ArrayList<VipProductInfo>sProductList=new ArrayList<VipProductInfo>();
		try {
			String sUrl = ConfigManager.API.KB_VIP_PAYCENTER.getURL()+"viplist.php?userid={0}&sid={1}&protocalVersion={2}";
			UserInfo sUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
			String sRequestUrl = MessageFormat.format(sUrl, sUserInfo.getUid(),
					sUserInfo.getSid(),OUTSIDELINKPROTOCAL_VERSION);
			Log.info(TAG, sRequestUrl);
			String sResult = mHttpApi.doHttpGet(sRequestUrl);
			Log.info(TAG, sResult);
			if (sResult != null) {
				JSONObject sjsonResult = new JSONObject(sResult);
				if (checkVipResultSuccess(sjsonResult)) {
					JSONObject sjsonData=sjsonResult.getJSONObject("res");
					JSONArray sJsonData=sjsonData.getJSONArray("data");
					if (sJsonData!=null&&sJsonData.length()>0) {
						for(int i=0; i<sJsonData.length(); i++){
							JSONObject sJsonProduct=sJsonData.getJSONObject(i);
							if (sJsonProduct!=null) {
								VipProductInfo sProductInfo=new VipProductInfo();
								sProductInfo.mVipProductType=sJsonProduct.getString("vipTypeId");
								sProductInfo.mBuyType=sJsonProduct.getInt("payUnit");
								sProductInfo.mFee=sJsonProduct.getLong("monthFee");
								sProductInfo.mintroUrl=sJsonProduct.getString("introUrl");
								sProductInfo.mVipProductDesc=new String(Base64.decode((sJsonProduct.getString("vipTypeDesc"))));
								sProductList.add(sProductInfo);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.error(TAG, "getVipProductList", e);
		}
		return sProductList;		
	}
	
	/**
	 * Always returns an object: filled from res on success, with the error code set on failure,
	 * and left as constructed when the reply is null or an exception occurs. originalVipType is
	 * optional in the reply.
	 */
	public VipProductCheckPayInfo checkProductPayInfo(String vipProductType,String payMonth){
		VipProductCheckPayInfo sProductCheckPayInfo=new VipProductCheckPayInfo();
		try {
			String sUrl= ConfigManager.API.KB_VIP_PAYCENTER.getURL()+"payinfo.php?userid={0}&sid={1}&vipType={2}&payMonth={3}&protocalVersion={4}";
			UserInfo sUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
			String sRequestUrl = MessageFormat.format(sUrl, sUserInfo.getUid(),
					sUserInfo.getSid(),vipProductType,payMonth,OUTSIDELINKPROTOCAL_VERSION);
			Log.info(TAG, sRequestUrl);
			String sResult = mHttpApi.doHttpGet(sRequestUrl);
			Log.info(TAG, sResult);
			if (sResult != null) {
				JSONObject sjsonResult = new JSONObject(sResult);
				if (checkVipResultSuccess(sjsonResult)) {
					JSONObject sJsonData=sjsonResult.getJSONObject("res");
					sProductCheckPayInfo.mExpireDate=sJsonData.getLong("expireDate");
					sProductCheckPayInfo.mOpenType=sJsonData.getString("openType");
					sProductCheckPayInfo.mTotalFee=sJsonData.getString("total_fee");
					sProductCheckPayInfo.mPayInfoDesc=new String(Base64.decode(sJsonData.getString("payInfoDesc")));	
					if (sJsonData.has("originalVipType")) {
						sProductCheckPayInfo.moriginalVipType=sJsonData.getInt("originalVipType");
					}
				} else {
					sProductCheckPayInfo.setErrno(getVipResultError(sjsonResult));
					if (sProductCheckPayInfo.getErrno() == 589824)
						sProductCheckPayInfo.mErrorMsg = getVipResultMsg(sjsonResult);
				}
			}
		} catch (Exception e) {
			Log.error(TAG, "checkProductPayInfo", e);
		}
		return sProductCheckPayInfo;		
	} 
	
	/**
	 * A null object, a missing ret, or a ret whose string form is not exactly "true" all count as
	 * failure.
	 */
	private boolean checkVipResultSuccess(JSONObject json) throws JSONException {
		if (json == null)
			return false;
		if (!json.has("ret"))
			return false;
		if (!json.getString("ret").equals(
				"true"))
			return false;
		return true;
	}

	/**
	 * Decodes res.errormsg from Base64 using the platform default charset.
	 */
	private String getVipResultMsg(JSONObject json) throws JSONException {
		JSONObject sjson = json.getJSONObject("res");
		return new String(Base64.decode(sjson.getString("errormsg")));
	}

	/**
	 * Maps errorcode "000000" to 589824 so callers can test one int; other codes are read as ints,
	 * so "000123" becomes 123 and a non-numeric code throws JSONException.
	 */
	private int getVipResultError(JSONObject json) throws JSONException {
		JSONObject sjson = json.getJSONObject("res");
		String sError = sjson.getString("errorcode");
		if (sError != null && sError.equals("000000")) {
			return 589824;// 0x90000
		}
		return sjson.getInt("errorcode");
	}
	
	/**
	 * Opens an outside share link for one file, sending the stored user's uid, sid and login name,
	 * the local IP, the download host looked up by fileHostId, and platform info. Returns null
	 * when the reply is null or an exception occurs before the object is created; after that
	 * point, a partly filled object may be returned.
	 */
	public SharedOutsideLink getSharedOutsideLink(String gcid,String filePath,int fileHostId,long fileSize,long updateTime){
		SharedOutsideLink sSharedLink=null;
		try {
			String sUrl= ConfigManager.API.KB_OUTSIDE_SHARE_LINK.getURL()+"?m=open&userid={0}&sid={1}&ip={2}&userName={3}&gcid={4}&filePath={5}&fileHost={6}&fileSize={7}&updateTime={8}&platform={9}&platformVersion={10}&protocolVersion={11}";
			UserInfo sUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
			// fileSize and updateTime are passed as strings so MessageFormat adds no digit
			// grouping, as in "1,048,576" for 1048576; only filePath is URL-encoded.
			String sRequestUrl = MessageFormat.format(sUrl, sUserInfo.getUid(),
					sUserInfo.getSid(),Common.getLocalIpAddress(),sUserInfo.getloginName(),gcid,URLEncoder.encode(filePath),sUserInfo.getDownLoadUrl(fileHostId),String.valueOf(fileSize),String.valueOf(updateTime),"android",Common.getSoftwareVersionName(NorneVikApp.getInstance().getApplicationContext()),OUTSIDELINKPROTOCAL_VERSION);
			Log.info(TAG, sRequestUrl);
			String sResult = mHttpApi.doHttpGet(sRequestUrl);
			Log.info(TAG, sResult);
			if (sResult != null) {
				sSharedLink=new SharedOutsideLink();
				JSONObject sjsonResult = new JSONObject(sResult);
				if (checkVipResultSuccess(sjsonResult)) {
					JSONObject sJsonData=sjsonResult.getJSONObject("res");
					sSharedLink.mSharedKey=sJsonData.getString("shareKey");
					sSharedLink.mSharedStatus=sJsonData.getString("status");
					sSharedLink.mSharedUrl=sJsonData.getString("shareUrl");
				} else {
					sSharedLink.setErrno(getVipResultError(sjsonResult));
					if (sSharedLink.getErrno() == 589824)
						sSharedLink.mErrorMsg = getVipResultMsg(sjsonResult);
				}
			}
		} catch (Exception e) {
			Log.error(TAG, "getSharedOutsideLink", e);
		}
		return sSharedLink;		
	}
	
	/**
	 * True only when the reply's ret is "true"; any failure or exception gives false.
	 */
	public boolean cancelSharedOutsideLink(String sharedKey){
		boolean sflag = false;
		try {
			String sUrl = ConfigManager.API.KB_OUTSIDE_SHARE_LINK.getURL()+"?m=cancel&userid={0}&sid={1}&ip={2}&shareKey={3}";
					
			UserInfo sUserInfo = AppInitializer.getInstance()
					.getUserInfoPreference().getUserInfo();
			String sRequestUrl = MessageFormat.format(sUrl, sUserInfo.getUid(),
					sUserInfo.getSid(),Common.getLocalIpAddress(),sharedKey);
			Log.info(TAG, sRequestUrl);
			String sResult = mHttpApi.doHttpGet(sRequestUrl);
			Log.info(TAG, sResult);
			if (sResult != null) {
				JSONObject sjsonResult = new JSONObject(sResult);
				if (checkVipResultSuccess(sjsonResult)) {
					sflag=true;
				}				
			}
		} catch (Exception e) {
			Log.error(TAG, "cancelSharedOutsideLink", e);
		}
		return sflag;
	}
}
