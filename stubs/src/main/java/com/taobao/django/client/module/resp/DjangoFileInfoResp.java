// Stand-in for the maker's storage client: the "fileInfo" object of the server's replies.
package com.taobao.django.client.module.resp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A stored file as the server describes it: {"id", "chunkNumber", "createTime", "ext"}. ext holds
 * the file's extra data, one object per owner, e.g. {"nornevik": {"gcid": "..."}, "privilege":
 * {"public": "1"}}; nested objects come back as maps.
 */
public class DjangoFileInfoResp {

    private final String id;
    private final int chunkNumber;
    private final long createTime;
    private final Map<String, Object> ext;

    public DjangoFileInfoResp(JSONObject json) {
        id = json.optString("id", null);
        chunkNumber = json.optInt("chunkNumber");
        createTime = json.optLong("createTime");
        JSONObject extJson = json.optJSONObject("ext");
        ext = extJson == null ? new HashMap<String, Object>() : toMap(extJson);
    }

    public String getId() {
        return id;
    }

    /**
     * Number of chunks of a chunked upload (as opened).
     */
    public int getChunkNumber() {
        return chunkNumber;
    }

    /**
     * Creation time on the server, ms since the epoch.
     */
    public long getCreateTime() {
        return createTime;
    }

    public Map<String, Object> getExt() {
        return ext;
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(json.opt(key)));
        }
        return map;
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
