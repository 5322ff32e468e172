// Stand-in for the maker's storage client: request to open a chunked upload.
package com.taobao.django.client.module.req;

/**
 * Opens a chunked upload of a file of the given length; the server answers with the new file id,
 * its chunk count and create time.
 */
public class ChunkUpTxnOpenReq {

    private final long size;
    private String extension;

    public ChunkUpTxnOpenReq(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * File extension without dot.
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }
}
