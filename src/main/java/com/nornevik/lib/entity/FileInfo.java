package com.nornevik.lib.entity;

import com.nornevik.lib.provider.NornevikContent;

/**
 * One file or folder of a server listing or search result. fileType is 0 for a file and 1 for a
 * folder; dates are in seconds.
 */
public class FileInfo implements NornevikType {

    private String mNodeID;
    private String mParentNodeID;
    private String mFileName;
    private String mFilePath;
    private int mHostId;
    private int mFileType;
    private String mGcid;
    private long mFileLength;
    private long mLastModifyDate;
    private long mFileLastModifyDate;
    private String mShareId;
    private String mDjangoId;

    /**
     * A list element carries no error number of its own.
     */
    @Override
    public int getErrno() {
        return 0;
    }

    /**
     * Copies every field into a new row of the local file table (no _id yet).
     */
    public NornevikContent.File conversionsToFile() {
        NornevikContent.File sFile = new NornevikContent.File();
        sFile.nodeID = mNodeID;
        sFile.parentNodeID = mParentNodeID;
        sFile.fileName = mFileName;
        sFile.filePath = mFilePath;
        sFile.hostId = mHostId;
        sFile.fileType = mFileType;
        sFile.gcid = mGcid;
        sFile.fileLength = mFileLength;
        sFile.lastModifyDate = mLastModifyDate;
        sFile.fileLastModifyDate = mFileLastModifyDate;
        sFile.shareId = mShareId;
        sFile.djangoId = mDjangoId;
        return sFile;
    }

    public void setNodeID(String nodeID) {
        mNodeID = nodeID;
    }

    public void setParentNodeID(String parentNodeID) {
        mParentNodeID = parentNodeID;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void setHostId(int hostId) {
        mHostId = hostId;
    }

    public int getFileType() {
        return mFileType;
    }

    public void setFileType(int fileType) {
        mFileType = fileType;
    }

    public void setGcid(String gcid) {
        mGcid = gcid;
    }

    public void setFileLength(long fileLength) {
        mFileLength = fileLength;
    }

    public void setLastModifyDate(long lastModifyDate) {
        mLastModifyDate = lastModifyDate;
    }

    public void setFileLastModifyDate(long fileLastModifyDate) {
        mFileLastModifyDate = fileLastModifyDate;
    }

    public void setShareId(String shareId) {
        mShareId = shareId;
    }

    public void setDjangoId(String djangoId) {
        mDjangoId = djangoId;
    }

}
