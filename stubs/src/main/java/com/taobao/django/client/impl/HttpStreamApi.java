// Stand-in for the maker's storage client: conversion calls over HTTP.
package com.taobao.django.client.impl;

import com.taobao.django.client.api.StreamApi;
import com.taobao.django.client.config.ServerAddress.ServerType;
import com.taobao.django.client.module.BaseDownResp;
import com.taobao.django.client.module.req.StreamApiReq;
import com.taobao.django.client.module.resp.StreamCommitTaskResp;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link StreamApi} on the storage server's REST paths. Both calls send the request's set fields
 * as query parameters fileIds, bizType, format, source, fileName, ext, size, createTime.
 */
class HttpStreamApi implements StreamApi {

    private final HttpDjangoClient client;

    HttpStreamApi(HttpDjangoClient client) {
        this.client = client;
    }

    /**
     * GET /rest/1.0/stream on the download host.
     */
    @Override
    public BaseDownResp getContent(StreamApiReq req) {
        HttpGet get = new HttpGet(client.url(ServerType.DOWNLOAD, "/rest/1.0/stream",
                params(req), null));
        HttpDjangoClient.DownReply reply = client.executeDownload(get);
        return new BaseDownResp(reply.code, reply.msg, get, reply.response);
    }

    /**
     * POST /rest/1.0/stream/task on the API host, no body.
     */
    @Override
    public StreamCommitTaskResp commitTask(StreamApiReq req) {
        HttpPost post = new HttpPost(client.url(ServerType.API, "/rest/1.0/stream/task",
                params(req), null));
        return new StreamCommitTaskResp(client.executeJson(post));
    }

    private static List<NameValuePair> params(StreamApiReq req) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        HttpDjangoClient.addParam(params, "fileIds", req.getFileId());
        HttpDjangoClient.addParam(params, "bizType", req.getBizType());
        HttpDjangoClient.addParam(params, "format", req.getFormat());
        HttpDjangoClient.addParam(params, "source", req.getSource());
        HttpDjangoClient.addParam(params, "fileName", req.getFileName());
        HttpDjangoClient.addParam(params, "ext", req.getExt());
        HttpDjangoClient.addParam(params, "size", req.getSize());
        HttpDjangoClient.addParam(params, "createTime", req.getCreateTime());
        return params;
    }
}
