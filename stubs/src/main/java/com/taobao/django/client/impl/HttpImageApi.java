// Stand-in for the maker's storage client: image calls over HTTP.
package com.taobao.django.client.impl;

import com.taobao.django.client.api.ImageApi;
import com.taobao.django.client.config.ServerAddress.ServerType;
import com.taobao.django.client.module.req.ThumbnailsDownReq;
import com.taobao.django.client.module.resp.ThumbnailsDownResp;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ImageApi} on the storage server's REST paths.
 */
class HttpImageApi implements ImageApi {

    private final HttpDjangoClient client;

    HttpImageApi(HttpDjangoClient client) {
        this.client = client;
    }

    /**
     * GET /rest/1.0/image?fileIds=id&type=..[&source=..] on the download host.
     */
    @Override
    public ThumbnailsDownResp downloadThumbnails(ThumbnailsDownReq req) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        HttpDjangoClient.addParam(params, "fileIds", req.getFileId());
        HttpDjangoClient.addParam(params, "type", req.getType());
        HttpDjangoClient.addParam(params, "source", req.getSource());
        HttpGet get = new HttpGet(client.url(ServerType.DOWNLOAD, "/rest/1.0/image", params,
                req.getUrlParameter()));
        HttpDjangoClient.DownReply reply = client.executeDownload(get);
        return new ThumbnailsDownResp(reply.code, reply.msg, get, reply.response);
    }
}
