// Stand-in for the maker's storage client: request to upload the content of a stream.
package com.taobao.django.client.module.req;

import com.taobao.django.client.io.TransferredListener;

import java.io.InputStream;

/**
 * Direct upload of everything left in a stream, under the given name. ext is the extension
 * without dot; md5 (lower-case hex), when set, is checked by the server. The stream is read once
 * and closed by the upload. The listener, which may be null, hears the bytes sent.
 */
public class InputStreamUpReq {

    private final InputStream inputStream;
    private final String name;
    private final TransferredListener listener;
    private String ext;
    private String md5;

    public InputStreamUpReq(InputStream inputStream, String name, TransferredListener listener) {
        this.inputStream = inputStream;
        this.name = name;
        this.listener = listener;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getName() {
        return name;
    }

    public TransferredListener getListener() {
        return listener;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
