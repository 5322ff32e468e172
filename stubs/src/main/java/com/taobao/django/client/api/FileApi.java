// Stand-in for the maker's storage client: file uploads, downloads and extra data.
package com.taobao.django.client.api;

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

/**
 * File operations of the storage server. No method returns null or throws for a failed call:
 * the reply's code tells (see {@code isSuccess()}).
 */
public interface FileApi {

    FilesDownResp downloadBatch(FilesDownReq req);

    FileUpResp uploadDirect(FileUpReq req);

    FileUpResp uploadDirect(InputStreamUpReq req);

    ChunkUpTxnOpenResp uploadChunkOpen(ChunkUpTxnOpenReq req);

    ChunkUpTxnProcessResp uploadChunkProcess(ChunkUpTxnProcessReq req);

    ChunkUpTxnCommitResp uploadChunkCommit(ChunkUpTxnCommitReq req);

    SetExtResp setExt(SetExtReq req);
}
