/*
 * Turns the service's JSON text into a BisonUpgradeResponse, with one BisonVersionModel per
 * element of the versions array, in array order. Every field is read with org.json's get methods,
 * so a missing or mistyped key throws JSONException, which BisonUpgradeRequest turns into a
 * ParseError.
 */
package com.ralsarix.appupgrade.bison;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update parser to resolve json.
 */

public class BisonUpgradeResponseParser {
    // static string for parse json
    //解析result
    public static final String JCP_UP_UPDATE_APP_STORE_URL = "app_store_url";

    //解析versions
    public static final String JCP_UP_VERSIONS = "versions";
    public static final String JCP_UP_AUTO_UPDATE = "auto_update";
    public static final String JCP_UP_FORCE_UPDATE = "force_update";
    public static final String JCP_UP_RECOMMEND_UPDATE = "recommend_update";
    public static final String JCP_UP_BUILD = "build";
    public static final String JCP_UP_CHANGELOG = "changelogs";
    public static final String JCP_UP_FILE_LENGTH = "file_length";
    public static final String JCP_UP_NAME = "name";
    public static final String JCP_UP_PRE = "pre";
    public static final String JCP_UP_RELEASE_AT = "released_at";
    public static final String JCP_UP_FILE_URL = "file_url";
    public static final String JCP_UP_ADD_FILE_URL = "addition_file_url";
    public static final String JCP_UP_DESC = "desc";
    /**
     * This is the same key as JCP_UP_NAME; the top-level project name is read with JCP_UP_NAME,
     * and both mean "name" on their own object.
     */
    public static final String JCP_UP_PROJ_NAME = "name";
    public static final String JCP_UP_UPDATED_AT = "updated_at";
    public static final String JCP_UP_URL = "url";
    public static final String JCP_UP_SLUG = "slug";

    public static BisonUpgradeResponse parser(String data) throws JSONException {
        BisonUpgradeResponse bisonUpgradeModel = new BisonUpgradeResponse();
        // Throws JSONException if the text is not a JSON object.
        JSONObject sJsonData = new JSONObject(data);
        bisonUpgradeModel.app_store_url = sJsonData.getString(JCP_UP_UPDATE_APP_STORE_URL);
        bisonUpgradeModel.desc = sJsonData.getString(JCP_UP_DESC);
        bisonUpgradeModel.name = sJsonData.getString(JCP_UP_NAME);
        bisonUpgradeModel.slug = sJsonData.getString(JCP_UP_SLUG);
        bisonUpgradeModel.url = sJsonData.getString(JCP_UP_URL);
        bisonUpgradeModel.updated_at = sJsonData.getString(JCP_UP_UPDATED_AT);

        ArrayList<BisonVersionModel> sArrayVersionModel = new ArrayList<BisonVersionModel>();
        // getJSONArray throws when the key is absent or is not an array; an empty array leaves the
        // list empty.
        JSONArray sJsonArrayVersionModel = sJsonData.getJSONArray(JCP_UP_VERSIONS);
        if (sJsonArrayVersionModel != null) {
            int sVersionModelLength = sJsonArrayVersionModel.length();

            for (int i = 0; i < sVersionModelLength; i++) {
                JSONObject sJsonVersionModel = sJsonArrayVersionModel.getJSONObject(i);
                BisonVersionModel sVersionModel = new BisonVersionModel();
                // org.json's getBoolean also accepts the strings "true" and "false", ignoring
                // case.
                sVersionModel.auto_update = sJsonVersionModel.getBoolean(JCP_UP_AUTO_UPDATE);
                sVersionModel.force_update = sJsonVersionModel.getBoolean(JCP_UP_FORCE_UPDATE);
                sVersionModel.recommend_update = sJsonVersionModel.getBoolean(JCP_UP_RECOMMEND_UPDATE);
                // The value is read as an int and widened into the long field; org.json truncates
                // a fractional number here.
                sVersionModel.build = sJsonVersionModel.getInt(JCP_UP_BUILD);
                sVersionModel.changelog = sJsonVersionModel.getString(JCP_UP_CHANGELOG);
                sVersionModel.file_length = sJsonVersionModel.getLong(JCP_UP_FILE_LENGTH);
                sVersionModel.name = sJsonVersionModel.getString(JCP_UP_NAME);
                sVersionModel.pre = sJsonVersionModel.getBoolean(JCP_UP_PRE);
                sVersionModel.released_at = sJsonVersionModel.getString(JCP_UP_RELEASE_AT);
                sVersionModel.file_url = sJsonVersionModel.getString(JCP_UP_FILE_URL);
                sVersionModel.addition_file_url = sJsonVersionModel.getString(JCP_UP_ADD_FILE_URL);
                sArrayVersionModel.add(sVersionModel);
            }
        }
        // The list is assigned even when empty, so versions is never null after parsing.
        bisonUpgradeModel.versions = sArrayVersionModel;
        return bisonUpgradeModel;
    }
}
