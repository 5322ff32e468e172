// Stand-in for the maker's storage client: request for converted content of a file.
package com.taobao.django.client.module.req;

/**
 * Converted content of a file: bizType names the conversion ("mts" video transcoding, with a
 * format such as "mp4"; "clouddrive" document preview). With source "nornevik" the id is a gcid,
 * and file name, extension, size and create time describe the file to the server. Unset fields
 * are not sent.
 */
public class StreamApiReq {

    private final String fileId;
    private final String bizType;
    private final String format;
    private String source;
    private String fileName;
    private String ext;
    private Long size;
    private Long createTime;

    public StreamApiReq(String fileId, String bizType, String format) {
        this.fileId = fileId;
        this.bizType = bizType;
        this.format = format;
    }

    public StreamApiReq(String fileId, String bizType) {
        this(fileId, bizType, null);
    }

    public String getFileId() {
        return fileId;
    }

    public String getBizType() {
        return bizType;
    }

    public String getFormat() {
        return format;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    /**
     * File size in bytes, or null when not set.
     */
    public Long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * File time as the caller knows it, or null when not set.
     */
    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
