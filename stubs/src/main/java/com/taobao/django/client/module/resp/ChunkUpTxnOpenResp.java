// Stand-in for the maker's storage client: reply of opening a chunked upload.
package com.taobao.django.client.module.resp;

import com.taobao.django.client.module.BaseResp;

import org.json.JSONObject;

/**
 * Reply of opening a chunked upload (FileApi.uploadChunkOpen):
 * {"code", "msg", "fileInfo": {...}}.
 */
public class ChunkUpTxnOpenResp extends BaseResp {

    private final DjangoFileInfoResp fileInfo;

    public ChunkUpTxnOpenResp(JSONObject json) {
        super(json);
        JSONObject info = json.optJSONObject("fileInfo");
        fileInfo = info == null ? null : new DjangoFileInfoResp(info);
    }

    /**
     * The file, or null when the reply has none (e.g. on failure).
     */
    public DjangoFileInfoResp getFileInfo() {
        return fileInfo;
    }
}
