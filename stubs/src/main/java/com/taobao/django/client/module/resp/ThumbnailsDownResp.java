// Stand-in for the maker's storage client: reply of a thumbnail download.
package com.taobao.django.client.module.resp;

import com.taobao.django.client.module.BaseDownResp;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Reply of a thumbnail download (ImageApi.downloadThumbnails); the body is the entity of
 * {@link #getResp()}.
 */
public class ThumbnailsDownResp extends BaseDownResp {

    public ThumbnailsDownResp(int code, String msg, HttpRequestBase method, HttpResponse resp) {
        super(code, msg, method, resp);
    }
}
