/*
 * Collects the files to upload and queues them with the background upload service in two
 * asynchronous phases. loadData runs LoadSyncTask, which asks the callback for an UploadInfo on a
 * worker thread and has uploadFile turn each usable file into a Task, noting which would overwrite
 * an existing remote file. Its onPostExecute then calls addUploadTask, whose AddTaskAsyncTask
 * keeps or drops those overwriting tasks and sends the rest to the service through
 * startUploadTask. Both phases share mUploadTasks, mCoverTasks and the mCancel flag, and the
 * callback's onUploadControllerDone receives the final result unless the run was cancelled.
 */
package com.nornevik.wp.activity.controller;

import android.net.Uri;
import android.os.AsyncTask;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.PackageUtil;
import com.nornevik.lib.PackageUtil.AppSnippet;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikContent.Task;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.util.Common;

import java.io.File;
import java.util.ArrayList;

public class UploadController {
    /**
     * One MiB, which is 1,048,576 bytes, compared with the summed byte length of the new tasks to
     * decide whether to set mGprsHint.
     */
    public static final int GPRS_SIZE = 1 * 1024 * 1024;

    /**
     * Largest list passed to the service in one addUploadTask call.
     */
    private static final int MAX_UPLOADTASK = 200;

    /**
     * uploadFile fills counts and flags in one instance during loading, while AddTaskAsyncTask
     * builds a fresh one in which it sets only mSuccess and mUploadCount.
     */
    public class UploadResultInfo {
        public boolean mGprsHint;
        /**
         * After loading, true when at least one task targets a remote file that already exists; as
         * input to addUploadTask, false makes those tasks be dropped.
         */
        public boolean mCover;
        public int mCoverCount;
        public int mUploadCount;
        public boolean mExistNullFile;
        public boolean mExistAddedTask;// 存在已添加的任务
        public boolean mSuccess;
    }

    /**
     * Supplied by the callback; mServerPath must be non-null, because uploadFile calls endsWith on
     * it.
     */
    public static class UploadInfo {
        public static final int FILE_TYPE_NORMAL = 1;
        public static final int FILE_TYPE_APK = 2;
        public String mServerChildPath;
        public String mServerPath;
        public String[] mUploadFilePath;

        /**
         * Only the value 1 makes each Task's modifyFile true.
         */
        public int mModifyFile;
        public int mSource;
        public int mFileType = FILE_TYPE_NORMAL;
    }

    private UploadCallback mUploadCallback;
    private LoadSyncTask mLoadSyncTask;
    private AddTaskAsyncTask mAddTaskAsyncTask;
    /**
     * Tasks that are also in mUploadTasks and whose node id already exists in the file table.
     */
    private ArrayList<Task> mCoverTasks;
    private ArrayList<Task> mUploadTasks;

    /**
     * Checked by both background tasks between steps, so a cancel stops work part way and
     * suppresses the done callback.
     */
    private boolean mCancel;

    /**
     * Dropping both task references makes a running LoadSyncTask ignore its result, and lets
     * loadData start a new run at once.
     */
    public synchronized void cancel() {
        mCancel = true;
        mLoadSyncTask = null;
        mAddTaskAsyncTask = null;
    }

    public interface UploadCallback {
        public void onUploadControllerEndLoadData(UploadResultInfo result);

        public UploadInfo onUploadControllerLoadData();

        public void onUploadControllerDone(UploadResultInfo result);
    }

    public UploadController(UploadCallback callback) {
        mUploadCallback = callback;
        mUploadTasks = new ArrayList<Task>();
        mCoverTasks = new ArrayList<Task>();
    }

    /**
     * Returns false without doing anything while an earlier load is still pending; otherwise it
     * resets the cancel flag and starts loading.
     */
    public synchronized boolean loadData() {
        boolean sResult = false;
        if (null == mLoadSyncTask) {
            mCancel = false;
            mUploadTasks.clear();
            mCoverTasks.clear();

            mLoadSyncTask = new LoadSyncTask();
            mLoadSyncTask.execute();
            sResult = true;
        }
        return sResult;
    }

    class LoadSyncTask extends AsyncTask<String, Void, UploadResultInfo> {
        @Override
        protected UploadResultInfo doInBackground(String... params) {
            UploadResultInfo sLoadResultInfo = new UploadResultInfo();
            // The callback runs on the worker thread here, not on the UI thread.
            UploadInfo sUploadInfo = mUploadCallback.onUploadControllerLoadData();
            sLoadResultInfo.mSuccess = uploadFile(sUploadInfo, sLoadResultInfo);
            return sLoadResultInfo;
        }

        @Override
        protected void onPostExecute(UploadResultInfo result) {
            // A load that was cancelled or replaced no longer matches mLoadSyncTask, so its result
            // is discarded.
            if (mLoadSyncTask != this) {
                return;
            }
            mLoadSyncTask = null;
            if (!mCancel) {
                addUploadTask(result);
            }
        }
    }

    /**
     * Returns false when an add phase is already running, leaving that run untouched.
     */
    public synchronized boolean addUploadTask(UploadResultInfo result) {
        boolean sResult = true;
        if (null == mAddTaskAsyncTask) {
            result.mSuccess = false;
            mAddTaskAsyncTask = new AddTaskAsyncTask();
            mAddTaskAsyncTask.execute(result);
        } else {
            sResult = false;
        }
        return sResult;
    }

    class AddTaskAsyncTask extends AsyncTask<UploadResultInfo, Void, UploadResultInfo> {

        @Override
        protected UploadResultInfo doInBackground(UploadResultInfo... params) {
            UploadResultInfo sUploadResultInfo = params[0];
            UploadResultInfo sResultInfo = new UploadResultInfo();
            if (!mCancel) {
                // Keeping the cover list's tasks in mUploadTasks overwrites the remote files;
                // otherwise they are removed so only new files go up.
                if (sUploadResultInfo.mCover) {
                    mCoverTasks.clear();
                } else {
                    int length = mCoverTasks.size();
                    for (int i = 0; i < length; i++) {
                        mUploadTasks.remove(mCoverTasks.get(i));
                    }
                    mCoverTasks.clear();
                }
            }

            if (!mCancel) {
                // mSuccess stays false when cancelled, and it is not posted to the callback
                // anyway.
                sResultInfo.mSuccess = startUploadTask(sResultInfo);
            }
            return sResultInfo;
        }

        @Override
        protected void onPostExecute(UploadResultInfo result) {
            // Cleared before the cancel check, so a later addUploadTask can start even after a
            // cancel.
            mAddTaskAsyncTask = null;
            if (!mCancel) {
                mUploadCallback.onUploadControllerDone(result);
            }
        }

    }

    /**
     * Returns false for null paths, on cancel, or when no file yields a task; the two lists are
     * rebuilt from scratch on each run.
     */
    boolean uploadFile(UploadInfo sUploadInfo, UploadResultInfo sLoadResultInfo) {
        String[] sFilePaths = sUploadInfo.mUploadFilePath;
        String sDirPath = sUploadInfo.mServerChildPath;
        String sServerPath = sUploadInfo.mServerPath;
        if (sFilePaths == null) {
            return false;
        } else if (mCancel) {
            return false;
        } else {
            mCoverTasks = new ArrayList<Task>();
            mUploadTasks = new ArrayList<Task>();
            boolean existNullFile = false;
            boolean existAddedTask = false;
            long totalSize = 0;
            StringBuilder builder = new StringBuilder();
            // For example, server path "/docs" with child "a" gives "/docs/a", and a null child
            // gives "/docs/".
            builder.append(sServerPath).append(sServerPath.endsWith("/") ? "" : "/");
            if (null == sDirPath) {
                sDirPath = "";
            }
            builder.append(sDirPath);
            String currServerPath = builder.toString();
            for (String path : sFilePaths) {
                if (mCancel) {
                    return false;
                }
                File sFile = new File(path);
                // Missing files are skipped without setting any flag; empty ones only set
                // existNullFile.
                if (sFile.exists()) {
                    if (sFile.length() == 0) {
                        existNullFile = true;
                        continue;
                    }

                    String fileName = sFile.getName();
                    String sPath;
                    // APKs are stored as label plus versionName plus ".apk" when the package can
                    // be read, else under their own file name.
                    if (sUploadInfo.mFileType == UploadInfo.FILE_TYPE_APK) {
                        AppSnippet sapp = PackageUtil.getAppSnippet(Nornevik.getInstance().getApplicationContext(),
                                Uri.parse(path));
                        if (null == sapp) {
                            sPath = Common.getFileFullPath(currServerPath, fileName);
                        } else {
                            sPath = Common.getFileFullPath(currServerPath, sapp.label + sapp.versionName + ".apk");
                        }
                    } else {
                        sPath = Common.getFileFullPath(currServerPath, fileName);
                    }

                    // The node id is the fingerprint of the full server path, so the same target
                    // path always maps to the same id.
                    String sNodeId = Common.computeFingerprint(sPath);
                    // A file already queued for that target is skipped and only reported through
                    // mExistAddedTask.
                    if (Task.taskExist(Nornevik.getInstance().getApplicationContext(), sNodeId, false)) {
                        existAddedTask = true;
                        continue;
                    }
                    Task sTask = new Task();
                    sTask.mSource = sUploadInfo.mSource;
                    sTask.modifyFile = sUploadInfo.mModifyFile == 1 ? true : false;
                    sTask.nodeID = sNodeId;
                    sTask.parentNodeID = Common.computeFingerprint(currServerPath);
                    sTask.taskType = 1;
                    sTask.fileName = fileName;
                    sTask.filePath = sFile.getParent();

                    sTask.fileLength = sFile.length();
                    sTask.lastModifyDate = sFile.lastModified();
                    sTask.dateTime = System.currentTimeMillis();
                    sTask.serverPath = sPath;
                    sTask.state = 1;
                    if (mCancel) {
                        return false;
                    }
                    mUploadTasks.add(sTask);
                    totalSize += sFile.length();
                    // A task whose target already exists in the file table is both uploaded and
                    // listed as a cover task.
                    if (NornevikContent.File.fileExist(Nornevik.getInstance().getApplicationContext(), sTask.nodeID)) {
                        if (mCancel) {
                            return false;
                        }
                        mCoverTasks.add(sTask);
                    }
                }
            }

            // These flags are recorded before the early returns below, so the caller sees them
            // even when nothing is uploaded.
            sLoadResultInfo.mExistAddedTask = existAddedTask;
            sLoadResultInfo.mExistNullFile = existNullFile;

            if (mCancel) {
                return false;
            }
            if (mUploadTasks.size() == 0) {
                return false;
            }
            // mGprsHint needs both a network state value above 1 and more than GPRS_SIZE bytes,
            // e.g. 3 files of 512 KiB give 1,572,864 bytes.
            boolean is3G = AppInitializer.getInstance().getNetworkStatus().getNetWorkState() > 1 ? true : false;
            if (is3G && totalSize > GPRS_SIZE) {
                sLoadResultInfo.mGprsHint = true;
            }
            sLoadResultInfo.mUploadCount = mUploadTasks.size();
            sLoadResultInfo.mCoverCount = mCoverTasks.size();
            sLoadResultInfo.mCover = sLoadResultInfo.mCoverCount > 0;
            return true;
        }
    }

    /**
     * Returns false on cancel or when the service is absent; an empty task list still returns
     * true.
     */
    boolean startUploadTask(UploadResultInfo sResultInfo) {
        if (mCancel) {
            return false;
        }
        if (mUploadTasks != null && mUploadTasks.size() > 0) {
            if (null == NornevikServiceManager.getInstance().getNornevikService()) {
                return false;
            }
            ArrayList<Task> slist = mUploadTasks;
            ArrayList<Task> sTask;
            int sSize = slist.size();
            // Hand the tasks to the service in batches of at most MAX_UPLOADTASK
            if (sSize > MAX_UPLOADTASK) {
                int i = 0;
                do {
                    sTask = new ArrayList<Task>();
                    // Tasks are taken from the end of the list backwards; for 450 tasks the
                    // batches are indices 449 to 250, 249 to 50, then 49 to 0.
                    for (i = 0; i < MAX_UPLOADTASK && sSize > 0; i++) {
                        sSize--;
                        sTask.add(slist.get(sSize));
                    }
                    if (null != NornevikServiceManager.getInstance().getNornevikService()) {
                        NornevikServiceManager.getInstance().getNornevikService().addUploadTask(sTask);
                    }
                } while (sSize > 0);
            } else if (null != NornevikServiceManager.getInstance().getNornevikService()) {
                NornevikServiceManager.getInstance().getNornevikService().addUploadTask(slist);
            }
            // Counts every task in the list, including any batch skipped because the service had
            // become unavailable.
            sResultInfo.mUploadCount = slist.size();
        }
        return true;
    }

}
