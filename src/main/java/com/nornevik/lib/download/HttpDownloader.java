package com.nornevik.lib.download;

import com.nornevik.lib.http.NornevikHttp;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Streams the body of a GET to a DownloadListener. Run it on a thread of its own.
 */
public class HttpDownloader implements Runnable {

    private static final int BUFFER_SIZE = 8 * 1024;

    private final NornevikHttp mHttp;
    private final HttpGet mHttpGet;
    private final DownloadListener mListener;

    public HttpDownloader(NornevikHttp http, HttpGet httpGet, DownloadListener listener) {
        mHttp = http;
        mHttpGet = httpGet;
        mListener = listener;
    }

    /**
     * Sends the request and passes the body on piece by piece. A status other than 200 ends the
     * download with an IOException naming it.
     */
    @Override
    public void run() {
        IOException sError = null;
        try {
            HttpResponse sResponse = mHttp.executeHttpRequest(mHttpGet);
            HttpEntity sEntity = sResponse.getEntity();
            if (sResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK || sEntity == null) {
                throw new IOException(sResponse.getStatusLine().toString());
            }
            mListener.downloadStarted(sEntity.getContentLength());
            InputStream sInput = sEntity.getContent();
            try {
                byte[] sBuffer = new byte[BUFFER_SIZE];
                int sCount;
                while ((sCount = sInput.read(sBuffer)) != -1) {
                    mListener.downloadData(sBuffer, sCount);
                }
            } finally {
                sInput.close();
            }
        } catch (IOException e) {
            sError = e;
            mHttpGet.abort();
        }
        mListener.downloadEnded(sError);
    }

}
