// Stand-in for the maker's storage client: request to upload a whole file in one go.
package com.taobao.django.client.module.req;

import com.taobao.django.client.io.TransferredListener;

import java.io.File;

/**
 * Direct upload of a whole file. ext is the file extension without dot, gcid and md5 (lower-case
 * hex) describe the content; the server checks the md5 and keeps the gcid in the file's ext data
 * under "nornevik". The listener, which may be null, hears the bytes sent.
 */
public class FileUpReq {

    private final File file;
    private final TransferredListener listener;
    private String ext;
    private String gcid;
    private String md5;

    public FileUpReq(File file, TransferredListener listener) {
        this.file = file;
        this.listener = listener;
    }

    public File getFile() {
        return file;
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
