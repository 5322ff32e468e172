// Stand-in for the maker's storage client: reply of a stream task commit.
package com.taobao.django.client.module.resp;

import com.taobao.django.client.module.BaseResp;

import org.json.JSONObject;

/**
 * Reply of committing a conversion task: {"code", "msg", "data": id of the file whose converted
 * content is then asked for with StreamApi.getContent}.
 */
public class StreamCommitTaskResp extends BaseResp {

    private final String data;

    public StreamCommitTaskResp(JSONObject json) {
        super(json);
        data = json.isNull("data") ? null : json.optString("data");
    }

    public String getData() {
        return data;
    }
}
