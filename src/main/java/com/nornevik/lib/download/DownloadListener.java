package com.nornevik.lib.download;

import java.io.IOException;

/**
 * Follows an HttpDownloader on its thread.
 */
public interface DownloadListener {

    /**
     * The server answered; length is the body's size, or -1 when it is not known.
     */
    public void downloadStarted(long length);

    /**
     * The next piece of the body: the first count bytes of buffer, which is reused afterwards.
     */
    public void downloadData(byte[] buffer, int count);

    /**
     * The download is over: error is null when the whole body arrived.
     */
    public void downloadEnded(IOException error);

}
