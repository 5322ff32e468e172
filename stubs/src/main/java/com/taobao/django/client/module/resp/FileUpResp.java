// Stand-in for the maker's storage client: reply of a direct upload.
package com.taobao.django.client.module.resp;

import com.taobao.django.client.module.BaseResp;

import org.json.JSONObject;

/**
 * Reply of a direct upload (FileApi.uploadDirect):
 * {"code", "msg", "rapid": bool, "fileInfo": {...}}.
 */
public class FileUpResp extends BaseResp {

    private final boolean rapid;
    private final DjangoFileInfoResp fileInfo;

    public FileUpResp(JSONObject json) {
        super(json);
        rapid = json.optBoolean("rapid");
        JSONObject info = json.optJSONObject("fileInfo");
        fileInfo = info == null ? null : new DjangoFileInfoResp(info);
    }

    /**
     * True when the server already held the same content and stored no new copy.
     */
    public boolean isRapid() {
        return rapid;
    }

    /**
     * The file, or null when the reply has none (e.g. on failure).
     */
    public DjangoFileInfoResp getFileInfo() {
        return fileInfo;
    }
}
