// Stand-in for the maker's storage client: request to download the thumbnail of an image.
package com.taobao.django.client.module.req;

/**
 * Thumbnail of one image by id, in the given size type (a size code passed through to the
 * server). With source "nornevik" the id is the file's gcid. The URL parameter is a ready query
 * string appended to the request URL.
 */
public class ThumbnailsDownReq {

    private final String fileId;
    private final String type;
    private String source;
    private String urlParameter;

    public ThumbnailsDownReq(String fileId, String type) {
        this.fileId = fileId;
        this.type = type;
    }

    public String getFileId() {
        return fileId;
    }

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUrlParameter() {
        return urlParameter;
    }

    public void setUrlParameter(String urlParameter) {
        this.urlParameter = urlParameter;
    }
}
