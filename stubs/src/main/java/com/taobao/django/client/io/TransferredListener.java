// Stand-in for the maker's storage client: progress callback of a transfer.
package com.taobao.django.client.io;

/**
 * Told how many bytes of a transfer have passed so far. It may throw
 * {@link com.taobao.django.client.exception.TransferCanceledException} to stop the transfer.
 */
public interface TransferredListener {

    /**
     * @param transferredCount bytes of this transfer so far (not including any resume offset)
     */
    void onTransferred(long transferredCount);
}
