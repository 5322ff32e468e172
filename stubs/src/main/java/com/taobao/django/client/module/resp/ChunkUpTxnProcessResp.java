// Stand-in for the maker's storage client: reply of sending one chunk.
package com.taobao.django.client.module.resp;

import com.taobao.django.client.module.BaseResp;

import org.json.JSONObject;

/**
 * Reply of sending one chunk: {"code", "msg", "rapid": bool, "data": {"md5": hex of the bytes the
 * server stored for that chunk}}.
 */
public class ChunkUpTxnProcessResp extends BaseResp {

    private final boolean rapid;
    private final ChunkData data;

    public ChunkUpTxnProcessResp(JSONObject json) {
        super(json);
        rapid = json.optBoolean("rapid");
        JSONObject dataJson = json.optJSONObject("data");
        data = dataJson == null ? null : new ChunkData(dataJson);
    }

    /**
     * True when the server already held this chunk with the same MD5.
     */
    public boolean isRapid() {
        return rapid;
    }

    /**
     * The stored chunk, or null when the reply has none.
     */
    public ChunkData getData() {
        return data;
    }

    /**
     * The chunk as stored by the server.
     */
    public static class ChunkData {

        private final String md5;

        ChunkData(JSONObject json) {
            md5 = json.optString("md5", null);
        }

        /**
         * Lower-case hex MD5 of the stored chunk bytes.
         */
        public String getMd5() {
            return md5;
        }
    }
}
