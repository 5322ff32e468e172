// Stand-in for the maker's storage client: request to finish a chunked upload.
package com.taobao.django.client.module.req;

/**
 * Commits the chunked upload of the given file id once every chunk has been sent.
 */
public class ChunkUpTxnCommitReq {

    private final String fileId;

    public ChunkUpTxnCommitReq(String fileId) {
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }
}
