// Stand-in for the maker's storage client: request to store extra data on a file.
package com.taobao.django.client.module.req;

import java.util.Map;

/**
 * Stores extra data on a file, one map per owner key, e.g. {"privilege": {"public": "1"}}. Each
 * owner key sent replaces that key's map on the file; other keys stay.
 */
public class SetExtReq {

    private final String fileId;
    private Map<String, Map<String, String>> ext;

    public SetExtReq(String fileId) {
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }

    public Map<String, Map<String, String>> getExt() {
        return ext;
    }

    public void setExt(Map<String, Map<String, String>> ext) {
        this.ext = ext;
    }
}
