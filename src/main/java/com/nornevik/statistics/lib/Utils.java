/*
 * Serializes collected statistics events into a JSON array string, and offers Base64 encoding, an
 * uppercase hex MD5 digest and a network check as standalone static helpers. The helpers share no
 * state. statisticsToJson logs its output under the same tag the other helpers use for their
 * failures.
 */
package com.nornevik.statistics.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    
    /**
     * 将事件JSON化
     * 
     * @param statisticsList
     * @return
     */
    public static String statisticsToJson(ArrayList<StatisContent> statisticsList) {

        // Events are added in list order. An empty list yields the string "[]".
        JSONArray jsonarray = new JSONArray();

        for (StatisContent statisContent : statisticsList) {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("app_key", statisContent.getApp_key());
                jsonObj.put("event", statisContent.getEvent()); // 事件名称
                jsonObj.put("user_id", statisContent.getUserId()); // 用户id

                jsonObj.put("device_id", statisContent.getDevice_id());
                jsonObj.put("time", statisContent.getHappened_at());
                jsonObj.put("manufacturer", statisContent.getManufacturer()); // 生产厂商
                jsonObj.put("screen_height", statisContent.getScreen_height()); // 屏幕高度
                jsonObj.put("screen_width", statisContent.getScreen_width()); // 屏幕宽度
                jsonObj.put("app_version", statisContent.getApp_version()); // 产品版本号
                jsonObj.put("os_version", statisContent.getOs_version()); // 操作系统版本
                jsonObj.put("model", statisContent.getHardware_version()); // 硬件版本
                jsonObj.put("carrier", statisContent.getNet_company()); // 运营商
                jsonObj.put("signal", statisContent.getSignal()); // 信号强度
                jsonObj.put("channel_id", statisContent.getChannel_id()); // 渠道
                jsonObj.put("platform_id", statisContent.getPlatform_id()); // 平台

                // The event's string-to-string properties map is copied entry by entry into a
                // nested object under "properties".
                JSONObject proObj = new JSONObject();
                Set<Map.Entry<String, String>> set = statisContent.getProperties()
                        .entrySet();
                for (Iterator<Map.Entry<String, String>> it = set.iterator(); it
                        .hasNext();) {
                    Map.Entry<String, String> entry = it
                            .next();
                    proObj.put(entry.getKey(), entry.getValue());
                }
                jsonObj.put("properties", proObj);

                jsonarray.put(jsonObj);
            } catch (JSONException e) {
                // A JSONException drops only the current event. jsonObj is added to the array only
                // at the end of the try, so a half-filled object is never added.
                continue;
            }
        }

        String jsonresult = jsonarray.toString();
        Log.d("DataCraft", "提交json为:" + jsonresult);
        return jsonresult;
    }

    /**
     * base64_encode数据
     * 
     * @param data
     * @return
     */
    public static String encodeBase64Data(String data) {
        byte[] result = null;
        try {
            result = data.getBytes("UTF-8"); // 编码
            // Base64.DEFAULT wraps output at 76 characters and appends a newline, so "abc" becomes
            // "YWJj" followed by a line break, and that newline is part of the returned string.
            result = Base64.encode(result,
                    Base64.DEFAULT); // base64_encode数据

        } catch (Exception e) {
            Log.d("DataCraft", "data base64 encode is faild ");
        }
        return new String(result);
    }

   /**
    * md5加密
    * @param s
    * @return
    */
    public static String MD5(String s) {
        // getBytes() uses the platform default charset, so non-ASCII input is hashed as that
        // charset encodes it.
        byte[] btInput = s.getBytes();
        /** ** 用来将字节转换成 16 进制表示的字符 *** */
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F' };
        try {
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            byte[] md = mdInst.digest();
            int j = md.length;
            // An MD5 digest is 16 bytes, giving a 32-character uppercase hex string with two
            // characters per byte, high nibble first.
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is sign-extended to int before the shift, and the mask keeps only the
                // high nibble. For example, byte 0xA7 (-89) becomes 0xFFFFFFA7, shifts to
                // 0x0FFFFFFA and masks to 0xA, giving 'A'; the next line gives '7'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            Log.d("DataCraft", "sign MD5 is faild");
        }

        // Reached only when the digest cannot be computed, so callers receive null instead of a
        // hash.
        return null;
    }
    
    public static boolean isConnectNet(Context context) {
        boolean result = false;
        
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // not connected.
        result = netInfo != null ? netInfo.isConnected() : false;

        return result;
    }
    

}
