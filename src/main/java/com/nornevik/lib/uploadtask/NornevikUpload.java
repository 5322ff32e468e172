/*
 * Uploads one local file in two calls: uploadPre() checks the login, storage, task fields and file
 * and records the file length, then uploading() picks a path and sends the file. A file below
 * CHUNK_SIZE goes through uploadFile() and uploadFileCommit(). A larger file, or one whose
 * unfinished chunk record matches the task's Django id, goes through uploadChunkGetFileId(),
 * uploadChunkWithFileId() and uploadChunkCommit(). The upload steps write the gcid and Django id
 * back into the shared mcurrTask. Progress and failures reach the NornevikUploadListener, and the
 * cancel flag is checked between steps and inside the transfer callbacks.
 */
package com.nornevik.lib.uploadtask;

import android.content.ContentValues;
import android.text.TextUtils;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.FilenameUtils;
import com.taobao.django.client.api.FileApi;
import com.taobao.django.client.exception.DjangoClientException;
import com.taobao.django.client.exception.TransferCanceledException;
import com.taobao.django.client.io.ChunkTransferredListener;
import com.taobao.django.client.io.TransferredListener;
import com.taobao.django.client.module.req.ChunkUpTxnCommitReq;
import com.taobao.django.client.module.req.ChunkUpTxnOpenReq;
import com.taobao.django.client.module.req.ChunkUpTxnProcessReq;
import com.taobao.django.client.module.req.FileUpReq;
import com.taobao.django.client.module.resp.ChunkUpTxnCommitResp;
import com.taobao.django.client.module.resp.ChunkUpTxnOpenResp;
import com.taobao.django.client.module.resp.ChunkUpTxnProcessResp;
import com.taobao.django.client.module.resp.DjangoFileInfoResp;
import com.taobao.django.client.module.resp.FileUpResp;
import com.taobao.django.client.util.MD5Utils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Uploads one local file to the Django file store and then registers it with the Nornevik API. Files
 * under CHUNK_SIZE go in a single request; larger ones go chunk by chunk. A failed chunk is
 * recorded in the TaskChunk table so a later run can resume from it.
 */
public class NornevikUpload {

    public static final int UPLOAD_TYPE_AUTO = 1;

    public static final int UPLOAD_TYPE_NONE = 2;

    private static final String TAG = NornevikUpload.class.getName();

    private static final int KB = 1024;

    /**
     * Chunk size in bytes: 4 * 1024 * 1024 = 4194304. It decides both the single-request cutoff
     * and the byte offset of each chunk.
     */
    private static final long CHUNK_SIZE = 4 * 1024 * KB;

    /**
     * Threshold for serverTime - createTime in uploading(); only a gap below it lets a stored
     * chunk record resume.
     */
    private static final int RELATIVETIME = 84600000;

    private NornevikUploadListener mNornevikUploadListener;

    private FileUploadListener mFileUploadListener;

    private ChunkUploadListener mChunkUploadListener;

    private UploadTaskInfo mcurrTask;

    private UserInfoPreference mUserInfoPreference;

    private UserInfo mUserInfo;

    private FileApi mUploadFileApi;

    /**
     * Volatile so that a cancel() call from another thread is seen by the upload loop and the
     * transfer callbacks.
     */
    private volatile boolean mCancel;

    /**
     * Set by uploadPre(); every later upload step reads this file, so uploadPre() must run first
     * and return true.
     */
    private File muploadFile;

    private int mUploadType = UPLOAD_TYPE_NONE;

    public void setUploadType(int type) {
        mUploadType = type;
    }

    /**
     * Mutable task record shared with the caller; the upload steps fill in fileLength, fileGcid
     * and djangoId as they go.
     */
    public static class UploadTaskInfo {
        public String fileGcid;
        public long fileLength;
        public String fileMD5;
        public String fileName;
        public String filePath;
        public String serverPath;
        public String autoUploadHash;
        public int uploadType;
        public String djangoId;
        public long createTime;
        /** The task row's _id, whose server file id and create time a chunked upload stores. */
        public long taskId;
    }

    private boolean iscancel() {
        return mCancel;
    }

    /**
     * Only sets the flag; the running upload stops at its next cancel check or transfer callback
     * and reports error 1 with state 3.
     */
    public void cancel() {
        Log.info(TAG, "cancel");
        mCancel = true;
    }

    /**
     * Turns per-chunk byte counts into a whole-file progress value and stops the transfer once
     * cancel() has been called.
     */
    class ChunkUploadListener implements ChunkTransferredListener {
        @Override
        public void onChunkTransferred(int chunkSequence, long transferredCount) {
            if (iscancel()) {
                throw new TransferCanceledException();
            }
            // Chunks are numbered from 1, so chunk 3 with 1000 bytes sent gives 2 * 4194304 + 1000
            // = 8389608. CHUNK_SIZE is a long, so the product cannot overflow an int.
            long allTransferred = (chunkSequence - 1) * CHUNK_SIZE + transferredCount;
            nornevikUploadProgress(allTransferred);
        }
    }

    /**
     * Single-request progress; the count already covers the whole file, so it is forwarded
     * unchanged, and cancel throws from inside the callback.
     */
    class FileUploadListener implements TransferredListener {
        @Override
        public void onTransferred(long transferredCount) {
            if (iscancel()) {
                throw new TransferCanceledException();
            }
            nornevikUploadProgress(transferredCount);
        }
    }

    /**
     * Reads the user info and the Django FileApi once, so later changes to the stored login are
     * not seen by this instance.
     */
    public NornevikUpload(UploadTaskInfo sTask, NornevikUploadListener listener) {

        mcurrTask = sTask;
        mNornevikUploadListener = listener;
        mFileUploadListener = new FileUploadListener();
        mChunkUploadListener = new ChunkUploadListener();
        mUserInfoPreference = AppInitializer.getInstance().getUserInfoPreference();
        mUserInfo = mUserInfoPreference.getUserInfo();
        mUploadFileApi = AppInitializer.getInstance().getDjangoClient().getFileApi();
    }

    /**
     * Each failed check reports its error through the listener and returns false. Cancellation
     * uses state 3, and the other failures use state 4.
     */
    public boolean uploadPre() {
        boolean result = false;
        if (mUserInfo == null || TextUtils.isEmpty(mUserInfo.getloginName())) {
            nornevikUploadEnded(new UploadException(2), 4);
        } else if (!Common.isSDCardAvailable()) {
            nornevikUploadEnded(new UploadException(7), 4);
        } else if (mcurrTask == null || TextUtils.isEmpty(mcurrTask.filePath)
                || TextUtils.isEmpty(mcurrTask.fileName)) {
            nornevikUploadEnded(new UploadException(6), 4);
        } else {
                // The full path is built from the task's directory and name; a missing file counts
                // as the same error as missing task fields.
                muploadFile = new File(Common.getFileFullPath(
                        mcurrTask.filePath, mcurrTask.fileName));
                if (!muploadFile.exists()) {
                    nornevikUploadEnded(new UploadException(6), 4);
                } else if (iscancel()) {
                    nornevikUploadEnded(new UploadException(1), 3);
                } else if (mcurrTask == null) {
                    nornevikUploadEnded(new UploadException(6), 4);
                } else {
                    // Stores the real size on disk, which uploading() compares with CHUNK_SIZE and
                    // the chunk loop uses for offsets.
                    mcurrTask.fileLength = muploadFile.length();
                    result = true;
                }

        }
        return result;
    }

    /**
     * Needs a prior successful uploadPre(). Every successful path returns straight from its
     * commit, so reaching the end of the method always gives false.
     */
    public boolean uploading() {
        boolean success = false;
        if (iscancel()) {
            nornevikUploadEnded(new UploadException(1), 3);
        } else {
            String fileId = mcurrTask.djangoId;
            int totalSequence;
            int sequence;
            long createTime;
            // Only one unfinished chunk record is loaded, and it is used only if its file id
            // equals this task's Django id.
            NornevikContent.TaskChunk chunk = NornevikContent.TaskChunk.loadUnFinishedChunk();
            // Resume is tried only when the task already has a Django id and an unfinished chunk
            // record for that id exists.
            if (!TextUtils.isEmpty(fileId) && chunk != null
                    && TextUtils.equals(chunk.mFileId, fileId)) {
                try {
                    createTime = mcurrTask.createTime;
                    long serverTime = AppInitializer.getInstance().getDjangoClient().getCorrectServerTime();
                    // Resumes from the stored chunk only within the threshold. Otherwise the stored
                    // record is deleted and this call returns false without uploading anything.
                    if (serverTime - createTime < RELATIVETIME) {
                        fileId = chunk.mFileId;
                        totalSequence = chunk.mTotalSequence;
                        sequence = chunk.mSequence;
                        // Sends from the recorded failed sequence onward, then commits the chunked
                        // upload only if every chunk succeeded.
                        if (uploadChunkWithFileId(chunk.mFileId, sequence, totalSequence)) {
                            return uploadChunkCommit(fileId);
                        }
                    } else {
                        NornevikContent.TaskChunk.deleteUnfinishedChunk(chunk.mFileId);
                    }
                } catch (DjangoClientException e) {
                    Log.error(TAG, "DjangoClientException" + e);
                    nornevikUploadEnded(new UploadException(5), 4);
                    return false;
                }
            } else if (mcurrTask.fileLength < CHUNK_SIZE) {
                    // A null or failed response has already been reported inside uploadFile(), so
                    // this branch just falls through to false.
                    FileUpResp resp = uploadFile();
                    if (resp != null) {
                        if (resp.isSuccess() && resp.getFileInfo() != null) {
                            fileId = resp.getFileInfo().getId();
                            return uploadFileCommit(fileId);
                        }
                    }
            } else {
                        // Opens a chunk transaction; the server returns the file id, the chunk
                        // count and the create time used below.
                        DjangoFileInfoResp fileInfoResp = uploadChunkGetFileId();
                        if (fileInfoResp != null) {
                            fileId = fileInfoResp.getId();
                            totalSequence = fileInfoResp.getChunkNumber();
                            createTime = fileInfoResp.getCreateTime();
                            // Saves the new file id and create time on the task's row, found by
                            // taskId, before any chunk is sent.
                            ContentValues svalues = new ContentValues();
                            svalues.put("fileId", fileId);
                            svalues.put("create_time", createTime);
                            NorneVikApp.getInstance()
                                    .getApplicationContext()
                                    .getContentResolver()
                                    .update(NornevikContent.Task.CONTENT_URI, svalues, "_id=?",
                                            new String[] { String.valueOf(mcurrTask.taskId) });
                            // A sequence of 0 makes the chunk loop start at chunk index 0, so
                            // every chunk from the first one is sent.
                            if (uploadChunkWithFileId(fileId, 0, totalSequence)) {
                                return uploadChunkCommit(fileId);
                            }
                        }
            }
        }
        return success;

    }

    /**
     * Works out the whole-file MD5 and gcid, then tries the direct upload up to 3 times with a 30
     * s wait between attempts. It returns the response only when a gcid could be read from it.
     */
    private FileUpResp uploadFile() {
        int retryCount = 3;
        String fileMd5 = null;
        try {
            // Failing to read the file reports error 6 before the started callback is sent.
            fileMd5 = MD5Utils.getFileMD5String(muploadFile);
        } catch (Exception e) {
            nornevikUploadEnded(new UploadException(6), 4);
            return null;
        }
        // The started callback fires only after hashing succeeds, with the full length from
        // uploadPre().
        nornevikUploadStarted(mcurrTask.fileLength);

        FileUpReq upReq = new FileUpReq(muploadFile, mFileUploadListener);

        upReq.setExt(FilenameUtils.getExtension(muploadFile.getName()));

        String fileGcid = Common.getFileMCID(muploadFile);

        upReq.setGcid(fileGcid);
        if (!TextUtils.isEmpty(fileMd5)) {
            upReq.setMd5(fileMd5);
        } else {
            nornevikUploadEnded(new UploadException(6), 4);
            return null;
        }
        FileUpResp response = null;
        // Loop of 3 attempts: a success returns at once. After the third failure error 8 is
        // reported. Between failures the cancel flag is checked and then the thread sleeps.
        while (retryCount > 0) {
            response = mUploadFileApi.uploadDirect(upReq);
            if (response != null && response.isSuccess()) {
                if (response.isRapid()) {
                }
                try {
                    // The gcid comes from the "nornevik" entry of the file's ext map. A missing map
                    // or entry throws or gives empty, and both report error 6.
                    mcurrTask.fileGcid = (String) ((Map<String, Object>) response
                            .getFileInfo().getExt().get("nornevik")).get("gcid");

                    if (TextUtils.isEmpty(mcurrTask.fileGcid)) {
                        nornevikUploadEnded(new UploadException(6), 4);
                        return null;
                    }
                } catch (Exception e) {
                    nornevikUploadEnded(new UploadException(6), 4);
                    Log.error(TAG,
                            "response.getFileInfo().getExt().get(\"kanbox\").get(\"gcid\")", e);
                    return null;
                }
                // The Django id is kept on the task so that uploading() and later runs can match
                // it against chunk records.
                if (response.getFileInfo() != null) {
                    mcurrTask.djangoId = response.getFileInfo().getId();
                }

                // Because nornevikUploadEnded() forwards only non-null results, this call notifies
                // nothing.
                nornevikUploadEnded(null, 5);
                return response;
            } else {
                --retryCount;
                if (retryCount == 0) {
                    nornevikUploadEnded(new UploadException(8), 4);
                    return null;
                } else {
                    if (iscancel()) {
                        nornevikUploadEnded(new UploadException(1), 3);
                        return null;
                    } else {
                        try {
                            // An interrupt during the wait is swallowed and the next attempt
                            // starts at once.
                            Thread.sleep(30 * 1000);
                        } catch (Exception ee) {

                        }

                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the server file info for a new chunk transaction, or null after reporting error 8
     * with state 3.
     */
    private DjangoFileInfoResp uploadChunkGetFileId() {
        DjangoFileInfoResp response = null;
        ChunkUpTxnOpenReq chunkUpTxnOpenReq = new ChunkUpTxnOpenReq(
                mcurrTask.fileLength);
        chunkUpTxnOpenReq.setExtension(FilenameUtils.getExtension(muploadFile.getName()));
        ChunkUpTxnOpenResp openResp = mUploadFileApi.uploadChunkOpen(chunkUpTxnOpenReq);
        if (openResp != null && openResp.isSuccess()) {
            response = openResp.getFileInfo();
        } else {
            nornevikUploadEnded(new UploadException(8), 3);
        }

        return response;
    }

    /**
     * Sends chunks from max(sequence - 1, 0) up to totalSequence, checking each chunk's MD5
     * against the server's, with 3 attempts per chunk. On the last failed attempt the chunk is
     * recorded for resume, and the method returns false.
     */
    private boolean uploadChunkWithFileId(String fileId, int sequence, int totalSequence) {
        int sStartSequenceIndex;
        // A stored sequence is 1-based, so sequence 3 gives start index 2 and the failed chunk 3
        // is sent again.
        if ((sequence - 1) < 0) {
            sStartSequenceIndex = 0;
        } else {
            sStartSequenceIndex = sequence - 1;
        }
        nornevikUploadStarted(mcurrTask.fileLength);
        // One request object is reused for every chunk; the gcid, MD5, sequence and chunk size are
        // reset on it before each send.
        ChunkUpTxnProcessReq processReq = new ChunkUpTxnProcessReq(fileId,
                muploadFile, sStartSequenceIndex + 1, mChunkUploadListener);
        // For start index 2 the offset is 2 * 4194304 = 8388608 bytes.
        long startPos = sStartSequenceIndex * CHUNK_SIZE;
        long fileLength = mcurrTask.fileLength;

        for (int i = sStartSequenceIndex; i < totalSequence; i++) {
            int chunkRetryCount = 3;
            int chunkSequence = i + 1;

            if (iscancel()) {
                nornevikUploadEnded(new UploadException(1), 3);
                return false;
            }
            long remain = mcurrTask.fileLength - startPos;
            // The last chunk takes whatever remains, e.g. a 10485760-byte file's third chunk is
            // 10485760 - 8388608 = 2097152 bytes. The int cast is within range because the value
            // is never above CHUNK_SIZE.
            long chunkLength = (int) (remain > CHUNK_SIZE ? CHUNK_SIZE : remain);
            long endPos = startPos + chunkLength;

            Log.info(TAG, "startPos:" + startPos + "  endPos:" + endPos);

            if (!muploadFile.exists()) {
                nornevikUploadEnded(new UploadException(6), 4);
                return false;
            }

            // The chunk's gcid covers bytes startPos to endPos, while its MD5 below is read by
            // chunk sequence and CHUNK_SIZE.
            String chunkCid = Common.getFile4MCID(muploadFile, startPos, endPos);
            String chunkMd5 = "";
            // An I/O error leaves the MD5 empty, which the check below turns into error 6.
            try {
                chunkMd5 = MD5Utils.getFileChunkMD5String(muploadFile, chunkSequence,
                        CHUNK_SIZE);
            } catch (IOException e) {
                Log.error(TAG, "getFileChunkMD5String", e);
            }
            Log.info(TAG, "upload file " + muploadFile.getName() + "  chunk index=" + i + " md5="
                    + chunkMd5);
            if (TextUtils.isEmpty(chunkCid) || TextUtils.isEmpty(chunkMd5)) {
                nornevikUploadEnded(new UploadException(6), 4);
                return false;
            }
            processReq.setGcid(chunkCid);
            processReq.setMd5(chunkMd5);
            processReq.setSequence(chunkSequence);
            processReq.setChunkSize(CHUNK_SIZE);
            // The offset moves ahead before the send, so retries of this chunk do not change where
            // the next chunk starts.
            startPos = endPos;

            // Retry loop for one chunk. A cancel check comes before every attempt, and a success
            // breaks out to the next chunk.
            while (chunkRetryCount > 0) {
                if (iscancel()) {
                    nornevikUploadEnded(new UploadException(1), 3);
                    return false;
                }

                ChunkUpTxnProcessResp proccessResp = mUploadFileApi.uploadChunkProcess(processReq);
                if (proccessResp != null && proccessResp.isSuccess()) {
                    if (!proccessResp.isRapid()) {
                        // The server's MD5 of the stored chunk must equal the local one. A
                        // mismatch uses up an attempt and retries at once without the 30 s wait.
                        if (!proccessResp.getData().getMd5().equals(chunkMd5)) {
                            Log.info(TAG, "md5 check false  djangomd5="
                                    + proccessResp.getData().getMd5() + " loca=" + chunkMd5);
                            --chunkRetryCount;
                            if (chunkRetryCount == 0) {
                                addUploadChunkFailureRecord(fileId, chunkCid, chunkMd5,
                                        chunkSequence, totalSequence);
                                nornevikUploadEnded(new UploadException(8), 3);
                                return false;
                            }

                        } else {
                            chunkRetryCount = 0;
                            nornevikUploadEnded(null, 5);
                            break;
                        }
                    } else {
                        // A rapid response means the server already has the chunk, so progress
                        // jumps to the end of this chunk, e.g. chunk 2 reports 8388608.
                        chunkRetryCount = 0;
                        nornevikUploadProgress(chunkSequence * CHUNK_SIZE);
                        nornevikUploadEnded(null, 5);
                        break;
                    }
                } else {
                    // A failed or null response uses up an attempt. After the third failure the
                    // chunk is recorded and error 8 is reported with state 3.
                    --chunkRetryCount;
                    if (chunkRetryCount == 0) {
                        addUploadChunkFailureRecord(fileId, chunkCid, chunkMd5, chunkSequence,
                                totalSequence);
                        nornevikUploadEnded(new UploadException(8), 3);
                        return false;
                    }

                    if (iscancel()) {
                        nornevikUploadEnded(new UploadException(1), 3);
                        return false;
                    }
                    try {
                        // An interrupt ends the wait early and the chunk is retried at once.
                        Thread.sleep(30 * 1000);
                    } catch (Exception e) {
                    }
                }
            }

        }

        // Reached only when every chunk from the start index was confirmed.
        return true;
    }

    /**
     * Stores the failed chunk so that uploading() can resume from its sequence.
     */
    private void addUploadChunkFailureRecord(String fileId, String chunkCid, String chunkMd5,
            int chunkSequence, int totalSequence) {

        NornevikContent.TaskChunk taskChunk = NornevikContent.TaskChunk.loadUnFinishedChunk();
        // A record for the same file id is updated in place, and any other case inserts a new one.
        if (taskChunk != null && TextUtils.equals(taskChunk.mFileId, fileId)) {
            NornevikContent.TaskChunk chunk = new NornevikContent.TaskChunk();
            chunk.mFileId = fileId;
            chunk.mGcid = chunkCid;
            chunk.mMD5 = chunkMd5;
            chunk.mSequence = chunkSequence;
            chunk.mTotalSequence = totalSequence;
            NornevikContent.TaskChunk.updateUnfinishedChunk(chunk);
        } else {
            NornevikContent.TaskChunk chunk = new NornevikContent.TaskChunk();
            chunk.mFileId = fileId;
            chunk.mGcid = chunkCid;
            chunk.mMD5 = chunkMd5;
            chunk.mSequence = chunkSequence;
            chunk.mTotalSequence = totalSequence;
            NornevikContent.TaskChunk.insertUnFinishedChunk(chunk);
        }
    }

    /**
     * Registers the uploaded file with the Nornevik server using the gcid from the upload response.
     * Any exception yields false.
     */
    private boolean uploadFileCommit(String fileId) {
        boolean success = false;
        try {
            success = NornevikClientHttpApi.getInstance().addFile(
                    mUserInfo.getSid(), mUserInfo.getUid(),
                    mcurrTask.fileGcid, mcurrTask.serverPath, mcurrTask.fileLength, fileId,
                    mcurrTask.uploadType, mcurrTask.autoUploadHash);
        } catch (Exception e) {
            Log.error(TAG, "load uploadFileCommit error ", e);
        }
        return success;
    }

    /**
     * Closes the chunk transaction, reads the gcid from the commit response's ext map in the same
     * way as uploadFile(), and then registers the file through uploadFileCommit(). A failed commit
     * or a missing gcid returns false without a listener call.
     */
    private boolean uploadChunkCommit(String fileId) {
        boolean success = false;
        ChunkUpTxnCommitResp commitResp = null;
        ChunkUpTxnCommitReq commitReq = new ChunkUpTxnCommitReq(fileId);
        // Any response that is null or unsuccessful skips registration, so false is returned.
        commitResp = mUploadFileApi.uploadChunkCommit(commitReq);
        if (commitResp != null && commitResp.isSuccess()) {

            try {
                mcurrTask.fileGcid = (String) ((Map<String, Object>) commitResp
                        .getFileInfo().getExt().get("nornevik")).get("gcid");
                if (TextUtils.isEmpty(mcurrTask.fileGcid)) {
                    return false;
                }
            } catch (Exception e) {
                Log.error(TAG, "commitResp.getFileInfo().getExt().get(\"kanbox\").get(\"gcid\")",
                        e);
                return false;
            }
            if (commitResp.getFileInfo() != null) {
                mcurrTask.djangoId = commitResp.getFileInfo().getId();
            }
            Log.info(TAG, mcurrTask.djangoId + " gcid=" + mcurrTask.fileGcid + " djangoid="
                    + fileId);
            // Registration uses the gcid just stored on mcurrTask, so it has to come after the
            // extraction above.
            success = uploadFileCommit(fileId);
        }
        return success;
    }

    /**
     * Listener forwarders; each one does nothing when no listener was given.
     */
    private void nornevikUploadStarted(long totalSize) {
        if (mNornevikUploadListener != null) {
            mNornevikUploadListener.nornevikUploadStarted(totalSize);
        }
    }

    private void nornevikUploadProgress(long size) {
        if (mNornevikUploadListener != null) {
            mNornevikUploadListener.nornevikUploadProgress(size);
        }
    }

    /**
     * A null result is dropped, so only failures reach the listener; the success calls made with
     * state 5 are not delivered.
     */
    private void nornevikUploadEnded(UploadException result, int state) {
        if (mNornevikUploadListener != null && result != null) {
            mNornevikUploadListener.nornevikUploadEnded(result, state);
        }
    }
}
