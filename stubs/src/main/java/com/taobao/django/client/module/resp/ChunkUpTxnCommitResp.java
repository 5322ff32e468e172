// Stand-in for the maker's storage client: reply of committing a chunked upload.
package com.taobao.django.client.module.resp;

import com.taobao.django.client.module.BaseResp;

import org.json.JSONObject;

/**
 * Reply of committing a chunked upload (FileApi.uploadChunkCommit):
 * {"code", "msg", "fileInfo": {...}}.
 */
public class ChunkUpTxnCommitResp extends BaseResp {

    private final DjangoFileInfoResp fileInfo;

    public ChunkUpTxnCommitResp(JSONObject json) {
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
