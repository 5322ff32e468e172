// Stand-in for the maker's storage client: request to download one stored file.
package com.taobao.django.client.module.req;

/**
 * Download of one file by id. With source "nornevik" the id is the file's gcid instead of its
 * storage id. The range, e.g. "bytes=1000-", is sent as the Range header to resume; the URL
 * parameter is a ready query string ("a=1&b=2") appended to the request URL.
 */
public class FilesDownReq {

    private final String fileId;
    private String source;
    private String range;
    private String urlParameter;

    public FilesDownReq(String fileId) {
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getUrlParameter() {
        return urlParameter;
    }

    public void setUrlParameter(String urlParameter) {
        this.urlParameter = urlParameter;
    }
}
