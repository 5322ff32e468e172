package com.nornevik.lib.manager;

import android.content.Context;

import com.nornevik.lib.Environment;

/**
 * The configuration of the chosen Environment: the app key and secret of the storage client and
 * the server addresses (API).
 * <p>
 * Every address of an environment lives on that environment's host. The Java system property
 * {@value #SERVER_PROPERTY} (e.g. "http://127.0.0.1:8080"), when set, replaces scheme and host of
 * every address, so that all of them reach one server on this machine.
 */
public class ConfigManager {

    /** System property that points every server address at one server. */
    public static final String SERVER_PROPERTY = "nornevik.server";

    private static ConfigManager sInstance;

    private final Environment mEnvironment;

    private ConfigManager(Environment environment) {
        mEnvironment = environment;
    }

    /**
     * The first call fixes the environment; later calls return the same instance. The context
     * is not kept.
     */
    public static synchronized ConfigManager getInstance(Context context, Environment environment) {
        if (sInstance == null) {
            sInstance = new ConfigManager(environment);
        }
        return sInstance;
    }

    public Environment getEnvironment() {
        return mEnvironment;
    }

    public String getAppKey() {
        switch (mEnvironment) {
            case DAILY:
                return "nornevik-daily-appkey";
            case PRERELEASE:
                return "nornevik-pre-appkey";
            default:
                return "nornevik-appkey";
        }
    }

    public String getAppSecret() {
        switch (mEnvironment) {
            case DAILY:
                return "nornevik-daily-appsecret";
            case PRERELEASE:
                return "nornevik-pre-appsecret";
            default:
                return "nornevik-appsecret";
        }
    }

    /**
     * scheme://host of the environment's server, or the {@value #SERVER_PROPERTY} setting
     * (without a trailing "/") when it is set.
     */
    static String getServer(Environment environment) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && server.trim().length() > 0) {
            server = server.trim();
            while (server.endsWith("/")) {
                server = server.substring(0, server.length() - 1);
            }
            return server;
        }
        switch (environment) {
            case DAILY:
                return "https://daily.api.example";
            case PRERELEASE:
                return "https://pre.api.example";
            default:
                return "https://api.example";
        }
    }

    /**
     * The server addresses. getURL() joins the current environment's server (see getServer) and
     * the path; the environment is the one given to getInstance (RELEASE before that).
     */
    public enum API {
        /** POST JSON {"ACTION","PARA"}: every action of the file service. */
        KB_DATA_PORT("/kb/data"),
        /** POST JSON: registration by e-mail. */
        KB_DATA_PORT_REG("/kb/reg"),
        /** POST JSON: search action. */
        KB_SEARCH_PORT("/kb/search"),
        /** GET + "?uid=...": search of the user's tree. */
        SEARCH_USER_TREE("/kb/searchUserTree"),
        /** GET + "update.jso". */
        KB_UPDATE("/kb/update/"),
        /** Public share links: + share key; POST; + "mailShareAlbumForMobile/". */
        KB_SHARE_URL("/kb/share/"),
        /** GET + "?phone=...": SMS codes and invitations. */
        KB_WEBSMS("/kb/websms"),
        /** GET + Base64(uid): short URL. */
        KB_GET_SHORTURL("/kb/s/"),
        /** GET + "attribute?uid=...". */
        KB_USERATTRIBUTE("/kb/user/"),
        /** GET + "ipay_android.php?...", "iquery.php", "viplist.php", "payinfo.php". */
        KB_VIP_PAYCENTER("/kb/pay/"),
        /** GET + "?m=open..." / "?m=cancel...": public links of files. */
        KB_OUTSIDE_SHARE_LINK("/kb/outlink"),
        /** POST form: OAuth token and refresh. */
        HAWANA_OAUTH_URL("/oauth/token"),
        /** POST form: access token of the sync server. */
        SYNC_SERVER_AUTH("/sync/auth"),
        /** GET: server time in ms (plain text). */
        SYNC_SERVER_TIME("/sync/time"),
        /** GET/POST/PUT (+ query): contacts. */
        SYNC_SERVER_SYNC_CONTACTS("/sync/contacts"),
        /** POST/GET/DELETE (+ query): SMS of a conversation, SMS backup. */
        SYNC_SERVER_SYNC_SMS("/sync/sms"),
        /** GET/DELETE (+ query): SMS conversations. */
        SYNC_SERVER_SMS_SESSION("/sync/sms/session"),
        /** GET + query: SMS search. */
        SYNC_SERVER_SMS_SEARCH("/sync/sms/search"),
        /** POST/GET/DELETE (+ query): call records. */
        SYNC_SERVER_SYNC_RECORD("/sync/record");

        private final String mPath;

        API(String path) {
            mPath = path;
        }

        public String getURL() {
            ConfigManager cm = sInstance;
            Environment env = cm == null ? Environment.RELEASE : cm.getEnvironment();
            return getServer(env) + mPath;
        }
    }
}
