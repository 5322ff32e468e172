// Stand-in for the maker's storage client: converted content (video transcoding, doc preview).
package com.taobao.django.client.api;

import com.taobao.django.client.module.BaseDownResp;
import com.taobao.django.client.module.req.StreamApiReq;
import com.taobao.django.client.module.resp.StreamCommitTaskResp;

/**
 * Conversion operations of the storage server. Never returns null; the reply's code tells.
 */
public interface StreamApi {

    /**
     * The converted content; on code 0 its body is in the reply's HTTP response.
     */
    BaseDownResp getContent(StreamApiReq req);

    /**
     * Asks the server to start the conversion.
     */
    StreamCommitTaskResp commitTask(StreamApiReq req);
}
