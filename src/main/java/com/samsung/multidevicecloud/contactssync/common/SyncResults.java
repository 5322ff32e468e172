/*
 * Records pass or fail flags for the add, modify, delete and download steps of one sync, all
 * starting false. Upload counts as successful only when add, modify and delete all succeeded. The
 * whole sync counts as successful only when upload and download both did.
 */
package com.samsung.multidevicecloud.contactssync.common;

public class SyncResults {
    public boolean addSuccess;
    public boolean modifySuccess;
    public boolean deleteSuccess;
    public boolean downloadSuccess;

    public SyncResults() {
        addSuccess = false;
        modifySuccess = false;
        deleteSuccess = false;
        downloadSuccess = false;
    }

    public boolean isDownloadSuccess(){
        return downloadSuccess;
    }

    public boolean isUploadSuccess() {
        return addSuccess && modifySuccess && deleteSuccess;
    }

    public boolean isWholeSuccess() {
        return isUploadSuccess() && isDownloadSuccess();
    }

    @Override
    public String toString() {
        return "SyncResults{" +
                "addSuccess=" + addSuccess +
                ", modifySuccess=" + modifySuccess +
                ", deleteSuccess=" + deleteSuccess +
                ", downloadSuccess=" + downloadSuccess +
                '}';
    }
}
