// Stand-in for the maker's storage client: progress callback of a chunked upload.
package com.taobao.django.client.io;

/**
 * Told how many bytes of the chunk being sent have gone up. It may throw
 * {@link com.taobao.django.client.exception.TransferCanceledException} to stop the chunk.
 */
public interface ChunkTransferredListener {

    /**
     * @param chunkSequence    1-based number of the chunk being sent
     * @param transferredCount bytes of that chunk sent so far
     */
    void onChunkTransferred(int chunkSequence, long transferredCount);
}
