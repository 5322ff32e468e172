// Stand-in for the maker's storage client: thrown by a progress listener to stop a transfer.
package com.taobao.django.client.exception;

/**
 * Unchecked, so a {@code TransferredListener} or {@code ChunkTransferredListener} can throw it
 * from its callback. An upload in progress is then aborted and reported as failed; while a
 * download is written it passes up to the code that writes.
 */
public class TransferCanceledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TransferCanceledException() {
        super("transfer canceled");
    }
}
