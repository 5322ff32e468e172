// Stand-in for the maker's storage client: file calls over HTTP.
package com.taobao.django.client.impl;

import com.taobao.django.client.api.FileApi;
import com.taobao.django.client.config.ServerAddress.ServerType;
import com.taobao.django.client.io.ChunkTransferredListener;
import com.taobao.django.client.io.IOUtils;
import com.taobao.django.client.io.TransferredListener;
import com.taobao.django.client.module.req.ChunkUpTxnCommitReq;
import com.taobao.django.client.module.req.ChunkUpTxnOpenReq;
import com.taobao.django.client.module.req.ChunkUpTxnProcessReq;
import com.taobao.django.client.module.req.FileUpReq;
import com.taobao.django.client.module.req.FilesDownReq;
import com.taobao.django.client.module.req.InputStreamUpReq;
import com.taobao.django.client.module.req.SetExtReq;
import com.taobao.django.client.module.resp.ChunkUpTxnCommitResp;
import com.taobao.django.client.module.resp.ChunkUpTxnOpenResp;
import com.taobao.django.client.module.resp.ChunkUpTxnProcessResp;
import com.taobao.django.client.module.resp.FileUpResp;
import com.taobao.django.client.module.resp.FilesDownResp;
import com.taobao.django.client.module.resp.SetExtResp;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link FileApi} on the storage server's REST paths (see HttpDjangoClient for the codes).
 */
class HttpFileApi implements FileApi {

    private final HttpDjangoClient client;

    HttpFileApi(HttpDjangoClient client) {
        this.client = client;
    }

    /**
     * GET /rest/1.0/file?fileIds=id[&source=..] on the download host, with the Range header when
     * set.
     */
    @Override
    public FilesDownResp downloadBatch(FilesDownReq req) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        HttpDjangoClient.addParam(params, "fileIds", req.getFileId());
        HttpDjangoClient.addParam(params, "source", req.getSource());
        HttpGet get = new HttpGet(client.url(ServerType.DOWNLOAD, "/rest/1.0/file", params,
                req.getUrlParameter()));
        if (req.getRange() != null) {
            get.setHeader("Range", req.getRange());
        }
        HttpDjangoClient.DownReply reply = client.executeDownload(get);
        return new FilesDownResp(reply.code, reply.msg, get, reply.response);
    }

    /**
     * POST /rest/1.0/file?name=..&ext=..&gcid=..&md5=.. on the upload host, body the file.
     */
    @Override
    public FileUpResp uploadDirect(FileUpReq req) {
        File file = req.getFile();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        HttpDjangoClient.addParam(params, "name", file.getName());
        HttpDjangoClient.addParam(params, "ext", req.getExt());
        HttpDjangoClient.addParam(params, "gcid", req.getGcid());
        HttpDjangoClient.addParam(params, "md5", req.getMd5());
        HttpPost post = new HttpPost(client.url(ServerType.UPLOAD, "/rest/1.0/file", params, null));
        post.setEntity(UploadEntity.ofFile(file, 0, file.length(), req.getListener()));
        return new FileUpResp(client.executeJson(post));
    }

    /**
     * POST /rest/1.0/file?name=..&ext=..&md5=.. on the upload host, body the stream (chunked);
     * the stream is closed afterwards.
     */
    @Override
    public FileUpResp uploadDirect(InputStreamUpReq req) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        HttpDjangoClient.addParam(params, "name", req.getName());
        HttpDjangoClient.addParam(params, "ext", req.getExt());
        HttpDjangoClient.addParam(params, "md5", req.getMd5());
        HttpPost post = new HttpPost(client.url(ServerType.UPLOAD, "/rest/1.0/file", params, null));
        post.setEntity(UploadEntity.ofStream(req.getInputStream(), req.getListener()));
        try {
            return new FileUpResp(client.executeJson(post));
        } finally {
            IOUtils.closeQuietly(req.getInputStream());
        }
    }

    /**
     * POST /rest/1.0/file/chunk/open?size=..&ext=.. on the upload host, no body.
     */
    @Override
    public ChunkUpTxnOpenResp uploadChunkOpen(ChunkUpTxnOpenReq req) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        HttpDjangoClient.addParam(params, "size", req.getSize());
        HttpDjangoClient.addParam(params, "ext", req.getExtension());
        HttpPost post = new HttpPost(client.url(ServerType.UPLOAD, "/rest/1.0/file/chunk/open",
                params, null));
        return new ChunkUpTxnOpenResp(client.executeJson(post));
    }

    /**
     * POST /rest/1.0/file/chunk?fileId=..&sequence=..&chunkSize=..&gcid=..&md5=.. on the upload
     * host, body the bytes of that chunk.
     */
    @Override
    public ChunkUpTxnProcessResp uploadChunkProcess(ChunkUpTxnProcessReq req) {
        final int sequence = req.getSequence();
        final ChunkTransferredListener chunkListener = req.getListener();
        File file = req.getFile();
        long start = (sequence - 1) * req.getChunkSize();
        long length = Math.min(req.getChunkSize(), file.length() - start);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        HttpDjangoClient.addParam(params, "fileId", req.getFileId());
        HttpDjangoClient.addParam(params, "sequence", sequence);
        HttpDjangoClient.addParam(params, "chunkSize", req.getChunkSize());
        HttpDjangoClient.addParam(params, "gcid", req.getGcid());
        HttpDjangoClient.addParam(params, "md5", req.getMd5());
        HttpPost post = new HttpPost(client.url(ServerType.UPLOAD, "/rest/1.0/file/chunk", params,
                null));
        TransferredListener listener = null;
        if (chunkListener != null) {
            listener = new TransferredListener() {
                @Override
                public void onTransferred(long transferredCount) {
                    chunkListener.onChunkTransferred(sequence, transferredCount);
                }
            };
        }
        post.setEntity(UploadEntity.ofFile(file, start, length, listener));
        return new ChunkUpTxnProcessResp(client.executeJson(post));
    }

    /**
     * POST /rest/1.0/file/chunk/commit?fileId=.. on the upload host, no body.
     */
    @Override
    public ChunkUpTxnCommitResp uploadChunkCommit(ChunkUpTxnCommitReq req) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        HttpDjangoClient.addParam(params, "fileId", req.getFileId());
        HttpPost post = new HttpPost(client.url(ServerType.UPLOAD, "/rest/1.0/file/chunk/commit",
                params, null));
        return new ChunkUpTxnCommitResp(client.executeJson(post));
    }

    /**
     * POST /rest/1.0/file/ext?fileId=.. on the API host, body the ext map as JSON.
     */
    @Override
    public SetExtResp setExt(SetExtReq req) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        HttpDjangoClient.addParam(params, "fileId", req.getFileId());
        HttpPost post = new HttpPost(client.url(ServerType.API, "/rest/1.0/file/ext", params,
                null));
        String body = new JSONObject(req.getExt()).toString();
        post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        return new SetExtResp(client.executeJson(post));
    }
}
