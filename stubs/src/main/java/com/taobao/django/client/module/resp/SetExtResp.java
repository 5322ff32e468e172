// Stand-in for the maker's storage client: reply of storing extra data on a file.
package com.taobao.django.client.module.resp;

import com.taobao.django.client.module.BaseResp;

import org.json.JSONObject;

/**
 * Reply of storing extra data on a file (FileApi.setExt):
 * {"code", "msg", "fileInfo": {...}}.
 */
public class SetExtResp extends BaseResp {

    private final DjangoFileInfoResp fileInfo;

    public SetExtResp(JSONObject json) {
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
