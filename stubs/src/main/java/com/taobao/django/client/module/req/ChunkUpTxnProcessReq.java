// Stand-in for the maker's storage client: request to send one chunk of a chunked upload.
package com.taobao.django.client.module.req;

import com.taobao.django.client.io.ChunkTransferredListener;

import java.io.File;

/**
 * Sends chunk number sequence (1-based) of the file: bytes [(sequence - 1) * chunkSize,
 * sequence * chunkSize), cut at the end of the file. gcid and md5 (lower-case hex) describe that
 * chunk. The same request may be reused for the next chunk by setting its sequence, gcid and md5
 * again. The listener hears the bytes of the chunk sent.
 */
public class ChunkUpTxnProcessReq {

    private final String fileId;
    private final File file;
    private final ChunkTransferredListener listener;
    private int sequence;
    private long chunkSize;
    private String gcid;
    private String md5;

    public ChunkUpTxnProcessReq(String fileId, File file, int sequence,
            ChunkTransferredListener listener) {
        this.fileId = fileId;
        this.file = file;
        this.sequence = sequence;
        this.listener = listener;
    }

    public String getFileId() {
        return fileId;
    }

    public File getFile() {
        return file;
    }

    public ChunkTransferredListener getListener() {
        return listener;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public long getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(long chunkSize) {
        this.chunkSize = chunkSize;
    }

    public String getGcid() {
        return gcid;
    }

    public void setGcid(String gcid) {
        this.gcid = gcid;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
