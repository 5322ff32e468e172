/*
 * Queues account, file, sharing, album, payment and preview requests as Command objects and runs
 * them one by one on a single background thread that the constructor starts. Server results are
 * also mirrored into the local content-provider cache: file rows, album rows and photo rows. Each
 * public request method wraps its work in a Runnable and hands it to put. Many of them first call
 * removeCommand with their command code, so only the newest request of that kind stays queued, and
 * a running one of that kind is marked cancelled. Callbacks go to the NornevikListener set, while
 * the NornevikControllerListener set is only told to cancel a running file-list load. During
 * file-list loads and searches, mFileNewItem is registered with the parser monitor so that each
 * parsed FileInfo reaches listeners as it is parsed.
 */
package com.nornevik.lib.controller;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.text.TextUtils;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.entity.SharedInfo;
import com.nornevik.lib.entity.SharedOutsideLink;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.entity.VideoOnlineResultInfo;
import com.nornevik.lib.entity.VipOrders;
import com.nornevik.lib.entity.VipProductCheckPayInfo;
import com.nornevik.lib.entity.VipProductInfo;
import com.nornevik.lib.entity.albums.AlbumPhotoList;
import com.nornevik.lib.entity.albums.Albums;
import com.nornevik.lib.entity.albums.AlbumsPicture;
import com.nornevik.lib.entity.albums.PhotoStream;
import com.nornevik.lib.entity.albums.SharePhotosList;
import com.nornevik.lib.entity.hawana.HawanaReturnedTokenInfo;
import com.nornevik.lib.entity.hawana.LoginToHawanaInfo;
import com.nornevik.lib.entity.hawana.RefreshTokenToHawanaInfo;
import com.nornevik.lib.exception.NornevikCredentialsException;
import com.nornevik.lib.exception.NornevikException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.parsers.GroupParserItem;
import com.nornevik.lib.parsers.GroupParserMonitor;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.FileType;
import com.taobao.django.client.api.StreamApi;
import com.taobao.django.client.module.BaseDownResp;
import com.taobao.django.client.module.req.StreamApiReq;
import com.taobao.django.client.module.resp.StreamCommitTaskResp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs every cloud request on one background thread, one command at a time in queue order. Results
 * go back to every registered NornevikListener through callbacks made on that thread. A command
 * calls back with progress 0 and a null result when it starts, and normally with 100 on success.
 * Failures carry a MessagingException holding either the exception kind (1 I/O, 3 credentials, 4
 * parse, 5 JSON, 6 other Nornevik errors, 8 provider errors in loadFileList), 10 for no network, 9
 * for preview failures, or the server's error number set through setState.
 */
public class NornevikController implements Runnable {
    private static final String TAG = "NornevikController";
    // controller commands
    public static final int COMMAND_LOADFILELIST = 10001;  //loadListFile
    /**
     * Command codes are stored in Command.what by put and compared by removeCommand. They only
     * need to differ from each other and from -1, which is the code of every command put without
     * one.
     */
    public static final int COMMAND_LOADTHUMBNAIL = 10002;    //loadThumbnail
    public static final int COMMAND_SEARCHNETWORK = 10003; //searchNetworkFile
    public static final int COMMAND_SHAREDFOLDER = 10004; //checkSharedFolder 获取文件夹是否被共享
    public static final int COMMAND_LOGIN = 10005;    //login
    public static final int COMMAND_SHAREDGROUP = 10006; //createSharedGroup 创建一个共享组
    public static final int COMMAND_LOGIN_TO_HAWANA = 10007;
    public static final int COMMAND_LOGIN_BY_TOKEN = 10008;
    public static final int COMMAND_MERGE_ACCOUNT = 10009;  //旧账号和淘宝账号合并
    public static final int COMMAND_ACTIVE_NORNEVIK_SERVICE = 10010;
    public static final int COMMAND_REFRESH_TOKEN_TO_HAVANA = 10011;   //获取新的access_token
    public static final int COMMAND_LOGIN_BY_DEVID = 10012;
    public static final int COMMAND_APPLY_PROXY_TOKEN = 10013;
    public static final int COMMAND_GETINPUTSTREAM = 10014;       //获取InputStream

    /**
     * Codes with the COMMAN_ prefix belong to the same set as the COMMAND_ codes.
     * getVideoPreviewUrl, getVideoPreviewUrlByGcid and commitVideoTransCodingTask all share
     * COMMAN_GET_VIDEO_PREVIEW_URL, so queuing any of them drops a queued one of the others, or
     * marks a running one as cancelled.
     */
    public static final int COMMAN_LOGIN_BY_SAMSUNG_TOKEN = 10015;

    public static final int COMMAN_GET_VIDEO_PREVIEW_URL = 10016; // 获取视频播放的url

    public static final int COMMAN_COMMIT_VIDEO_TRANSCODING_TASK = 10017; // 提交视频转码任务

    /**
     * getDocPreviewUrl queues under this code, while getDocPreviewUrlByGcid queues under
     * COMMAN_COMMIT_DOC_TRANSCODING_TASK. A by-file doc request therefore does not replace a plain
     * doc preview request that is already queued, nor the reverse.
     */
    public static final int COMMAN_GET_DOC_PREVIEW_URL = 10018; // 获取文档播放的url

    public static final int COMMAN_COMMIT_DOC_TRANSCODING_TASK = 10019; // 提交文档转码任务

    /**
     * Created lazily by the synchronized getInstance and set back to null by onDestroy. The next
     * getInstance after a destroy builds a new controller, which starts a new worker thread with
     * an empty queue.
     */
    private static NornevikController mInstance = null;
    /**
     * True only from the moment the worker takes a command until it has notified every listener of
     * completion. removeCommand reads it to decide whether a running file-list load still needs
     * its NornevikControllerListeners cancelled.
     */
    private volatile boolean mBusy;
    /**
     * Unbounded FIFO queue. add never blocks the caller, and the worker's take blocks while the
     * queue is empty, so commands run strictly in the order they were put.
     */
    private final BlockingQueue<Command> mCommands = new LinkedBlockingQueue<Command>();
    /**
     * The map values are only placeholders (the controller itself) and are never read. The maps
     * exist to provide concurrent key sets, so listeners can be added or removed from any thread
     * while the worker is iterating them.
     */
    private ConcurrentHashMap<NornevikControllerListener, Object> mkanboxControllerListenersMap = new ConcurrentHashMap<NornevikControllerListener, Object>();
    private ConcurrentHashMap<NornevikListener, Object> mListenersMap = new ConcurrentHashMap<NornevikListener, Object>();
    /**
     * Live key-set views of the two maps: additions and removals show up here without copying, and
     * iterating them while another thread changes the map does not throw
     * ConcurrentModificationException.
     */
    private Set<NornevikControllerListener> mkanboxControllerListeners = mkanboxControllerListenersMap.keySet();
    private Set<NornevikListener> mListeners = mListenersMap.keySet();
    /**
     * Set by onDestroy. The run loop exits once it sees this flag, and loadFileList checks it
     * between rows and returns without applying any of the operations it has collected.
     */
    private boolean mdestroy;
    /**
     * run resets this to false before each command, and removeCommand sets it when the running
     * command has the requested code. Only loadFileList's Runnable and createShareGroupCallback
     * read it, so every other running command carries on to its end.
     */
    private volatile boolean mcancel;
    /**
     * Holds the command being run, or null between commands. The album-photo and photo-stream
     * callbacks read its listener so they can reply to a single caller instead of broadcasting.
     */
    private volatile Command mcurrCommand;
    /**
     * Carries out every server call made here, except the direct image download and the stream API
     * calls used for previews.
     */
    private final NornevikClientHttpApi mNornevikClientHttpApi;
    /**
     * Started in the constructor, then interrupted and dropped by onDestroy.
     */
    private Thread mThread;

    /**
     * Synchronized so that two threads calling it at the same time cannot create two controllers,
     * each with its own worker thread and queue.
     */
    public static synchronized NornevikController getInstance() {
        if (mInstance == null) {
            mInstance = new NornevikController();
        }
        return mInstance;
    }

    /**
     * Field initializers, including mContext and mFileNewItem, run before this body. Commands can
     * only be put once the constructor has returned, so mNornevikClientHttpApi is also set before
     * any command runs. Until then the thread just blocks on the empty queue.
     */
    public NornevikController() {
        mThread = new Thread(this);
        mThread.start();
        mNornevikClientHttpApi = NornevikClientHttpApi.getInstance();
    }

    /**
     * Returns false while a command is only waiting in the queue; it turns true once the worker
     * has taken the command and starts running it.
     */
    public boolean isBusy() {
        return mBusy;
    }

    /**
     * Stops the worker after its current command: the interrupt wakes a blocked take(), which
     * loops back and sees mdestroy. Commands still waiting are never run. Only NornevikListener
     * registrations are dropped here; NornevikControllerListener entries stay in their map.
     */
    public synchronized void onDestroy() {
        mdestroy = true;
        mThread.interrupt();
        mThread = null;
        mListeners.clear();
        mListenersMap.clear();
        // Clearing the singleton lets getInstance create a fresh controller. The commands still
        // queued in this instance are left in its queue and never run.
        mInstance = null;
    }

    /**
     * Applies the pending operations in one batch and clears them.
     */
    private void commit(ArrayList<ContentProviderOperation> ops) {
        try {
            NorneVikApp.getInstance().getApplicationContext().getContentResolver().applyBatch("com.samsung.multidevicecloud.provider", ops);
            // This line is reached only after applyBatch succeeds. On failure the exception is
            // logged and ops keeps its entries, so the next commit call sends them again together
            // with any operations added since.
            ops.clear();
        } catch (Exception e) {
            Log.error(TAG, "commitExistUnUpload", e);
        }
    }

    /**
     * Removes the first queued command with this code and returns true without touching the
     * running one. Only when no queued command matches does it look at the running command,
     * setting mcancel if that one matches. It returns false when neither matches. Example: while
     * load A runs and nothing is queued, a new loadFileList cancels A and queues B; a further call
     * then only removes B from the queue and queues C.
     */
    public boolean removeCommand(int what) {
        Iterator<Command> iterator = mCommands.iterator();
        boolean isCanceled = false;
        while (iterator.hasNext()) {
            Command next = iterator.next();
            if (next.what == what) {
                // Command does not override equals, so remove matches this exact instance. The
                // method returns right away, so the iterator is not used after the queue has
                // changed.
                mCommands.remove(next);
                return true;
            }
        }
        // Read once into a local, because the worker thread can set mcurrCommand to null at any
        // moment between the two checks below.
        Command currCommand = mcurrCommand;
        if (currCommand != null && currCommand.what == what) {
            isCanceled = true;
            // run resets this flag before the next command starts, so a cancel affects only the
            // command that is running now.
            mcancel = true;
            // A running file-list load also tells each NornevikControllerListener to cancel. mBusy
            // is false between commands, so this is skipped once the load has finished.
            if (mBusy && currCommand.what == COMMAND_LOADFILELIST) {
                for (NornevikControllerListener listener : mkanboxControllerListeners) {
                    listener.cancel(true);
                }
            }
        }
        return isCanceled;
    }

    @Override
    public void run() {
        // Background priority schedules this thread below the UI thread, so network and provider
        // work does not compete with drawing.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (!mdestroy) {
            try {
                // Blocks until a command is queued. The interrupt sent by onDestroy lands here,
                // and continue goes back to the mdestroy check.
                mcurrCommand = mCommands.take();
            } catch (InterruptedException ex) {
                continue;
            }
            mBusy = true;
            mcancel = false;
            mcurrCommand.runnable.run();
            // Completion is reported after every command, including ones that returned early or
            // were cancelled. The flag tells listeners whether more commands are still waiting.
            for (NornevikListener listener : mListeners) {
                listener.controllerCommandCompleted(mCommands.size() > 0);
            }
            // Drops the references to the finished Runnable and its captured arguments before
            // mBusy goes false.
            mcurrCommand.runnable = null;
            mcurrCommand = null;
            mBusy = false;
        }
    }

    /**
     * The shorter overloads fill in a null listener and the code -1. Commands put that way can
     * never be matched by removeCommand, and their callbacks reach every registered listener.
     */
    private void put(String description, Runnable runnable) {
        put(description, null, runnable);
    }

    private void put(String description, NornevikListener listener, Runnable runnable) {
        put(description, listener, -1, runnable);
    }

    private void put(String description, int what, Runnable runnable) {
        put(description, null, what, runnable);
    }

    /**
     * LinkedBlockingQueue.add throws IllegalStateException only when the queue is full, and this
     * queue is created without a limit, so it is bounded only by Integer.MAX_VALUE. The exception
     * is rethrown as an Error, which callers that catch Exception do not catch.
     */
    private void put(String description, NornevikListener listener, int what, Runnable runnable) {
        try {
            Command command = new Command();
            command.listener = listener;
            command.runnable = runnable;
            command.description = description;
            command.what = what;
            mCommands.add(command);
        } catch (IllegalStateException ie) {
            throw new Error(ie);
        }
    }

    /**
     * Adding the same listener twice leaves a single map entry. These listeners are only called
     * through cancel, and only by removeCommand.
     */
    public void addNornevikControllerListener(NornevikControllerListener listener) {
        mkanboxControllerListenersMap.put(listener, this);
    }

    public void removeNornevikControllerListener(NornevikControllerListener listener) {
        mkanboxControllerListenersMap.remove(listener);
    }

    public boolean isNornevikControllerActiveListener(NornevikControllerListener listener) {
        return mkanboxControllerListenersMap.containsKey(listener);
    }

    /**
     * Each listener is held once no matter how often it is added, so one call to removeListener
     * takes it out.
     */
    public void addListener(NornevikListener listener) {
        if (!mListenersMap.containsKey(listener)) {
            mListenersMap.put(listener, this);
        }
    }

    public void removeListener(NornevikListener listener) {
        mListenersMap.remove(listener);
    }

    public boolean isActiveListener(NornevikListener listener) {
        return mListenersMap.containsKey(listener);
    }

    // Command: loadFileList
    private void loadFileListCallback(MessagingException result, UserSpaceInfo obj, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.loadFileListCallback(result, obj, progress);
        }
    }

    /**
     * Fetches one directory listing from the server and rewrites the cached rows for that
     * directory in a single provider batch. A new call marks a running load cancelled (and tells
     * each NornevikControllerListener to cancel) or drops a queued one, so only the newest request
     * completes. When the server answers with status 0, listeners get the result and the cache is
     * left untouched.
     */
    public void loadFileList(final String dirPath, final int itemNums, final long modifyTime) {
        removeCommand(COMMAND_LOADFILELIST);
        put("loadFileList", COMMAND_LOADFILELIST, new Runnable() {
            @Override
            public void run() {
                // A load that was cancelled after leaving the queue but before starting returns
                // here. Listeners then get only the completion notice from run, with no
                // loadFileList callback.
                if (mcancel) {
                    return;
                }
                // Registered before the request so that items parsed during getFileList reach
                // newFileInfoCallback as they arrive. The finally block below unregisters it; the
                // early return above happens before this line, so there is nothing to undo there.
                GroupParserMonitor.getInstance().registerConnectionMonitor(mFileNewItem);
                loadFileListCallback(null, null, 0);
                UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                UserInfo sUserInfo = sUserPre.getUserInfo();
                try {
                    if (mcancel) {
                        return;
                    }
                    long sstatrtime = System.currentTimeMillis();
                    UserSpaceInfo sUserSpaceInfo = mNornevikClientHttpApi.getFileList(sUserInfo.getUid(), sUserInfo.getSid(), dirPath,
                            itemNums, modifyTime);
                    // Only errno 0 leads to the cache rewrite. Any other errno reaches listeners
                    // as the state of the MessagingException.
                    if (sUserSpaceInfo != null && sUserSpaceInfo.getErrno() == 0) {
                        long l = System.currentTimeMillis() - sstatrtime;
                        // Status 0 returns right after the callback: the user preference is not
                        // saved and the cache is not touched. A non-zero status goes on to the
                        // rewrite.
                        if (sUserSpaceInfo.getStatus() == 0) {
                            loadFileListCallback(null, sUserSpaceInfo, 100);
                            return;
                        }
                        sUserPre.save();
                        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                        // Fingerprint of the directory path. Child rows store it in fpid, and the
                        // directory's own row has it as fnid, which is what the final update
                        // matches.
                        String sPathkey = Common.computeFingerprint(dirPath);
                        StringBuffer swhere = new StringBuffer();
                        swhere.append("ftype");
                        swhere.append(" = ?");
                        swhere.append(" AND ");
                        swhere.append("fpid");
                        swhere.append(" = ?");
                        // The first operation deletes every cached non-directory row (ftype 0)
                        // under this parent. Files returned by the server are inserted after it in
                        // the same batch, so cached files end up matching the server list.
                        String[] sDeleteSelectionArgs = {String.valueOf(0), sPathkey};
                        ops.add(ContentProviderOperation.newDelete(NornevikContent.File.CONTENT_URI).withSelection(swhere.toString(),
                                sDeleteSelectionArgs).build());
                        // Directories from the server, keyed by name. They are held back from the
                        // batch so they can be matched against cached directory rows first. If the
                        // server lists the same name twice, the last entry wins.
                        HashMap<String, FileInfo> sDirFile = new HashMap<String, FileInfo>();
                        int length;
                        Group<FileInfo> sFileInfo = sUserSpaceInfo.getFileInfo();
                        if (sFileInfo != null && sFileInfo.size() > 0) {
                            length = sFileInfo.size();
                            for (int i = 0; i < length; i++) {
                                // When the controller is destroyed mid-loop, the method returns
                                // before applyBatch, so none of the collected operations are
                                // applied and no success callback is sent. The finally block still
                                // unregisters mFileNewItem.
                                if (mdestroy) {
                                    return;
                                }
                                FileInfo sfile = sFileInfo.get(i);
                                // The node ID fingerprints the child's full path. The root "/" has
                                // length 1 and gets no extra separator: "/" with "a" gives "/a",
                                // while "/docs" with "a" gives "/docs/a".
                                String sNodeId = Common.computeFingerprint(dirPath + (dirPath.length() == 1 ? "" : "/")
                                        + sfile.getFileName());
                                sfile.setParentNodeID(sPathkey);
                                sfile.setNodeID(sNodeId);
                                sfile.setFilePath(dirPath);
                                // Type 1 is treated as a directory. Such entries wait in sDirFile,
                                // and every other entry is queued for insert right away.
                                if (sfile.getFileType() == 1) {
                                    sDirFile.put(sfile.getFileName(), sfile);
                                } else {
                                    NornevikContent.File svalue = sfile.conversionsToFile();
                                    ops.add(ContentProviderOperation.newInsert(NornevikContent.File.CONTENT_URI).withValues(svalue
                                            .toContentValues()).build());
                                }
                            }
                        }
                        Cursor scursor;
                        // The same where clause with ftype 1 selects the cached subdirectories of
                        // this directory, so they can be compared with the server's list by name.
                        String[] sQuerySelectionArgs = {String.valueOf(1), sPathkey};
                        scursor = mContext.getContentResolver().query(NornevikContent.File.CONTENT_URI, NornevikContent.File.CONTENT_PROJECTION, swhere.toString(),
                                sQuerySelectionArgs, null);
                        // A cached directory that the server still lists loses only its own row,
                        // because it is reinserted below. A cached directory the server no longer
                        // lists also loses every row whose fpath is its full path or lies below
                        // it, which is its whole cached subtree.
                        if (scursor != null && scursor.moveToNext()) {
                            // The loop returns on destroy without applying anything, and closes
                            // the cursor first because the close further down would be skipped.
                            do {
                                if (mdestroy) {
                                    scursor.close();
                                    return;
                                }
                                NornevikContent.File sFile = new NornevikContent.File();
                                sFile.restore(scursor);
                                if (sDirFile.containsKey(sFile.fileName)) {
                                    ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(NornevikContent.File.CONTENT_URI, sFile.mId))
                                            .build());
                                } else {
                                    // This is the joined parent path and name of the stale
                                    // directory. If it is "/docs/old", the selection matches fpath
                                    // "/docs/old" and every fpath starting with "/docs/old/", but
                                    // not "/docs/older".
                                    String sDirFullPath = Common.getFileFullPath(sFile.filePath, sFile.fileName);
                                    ops.add(ContentProviderOperation.newDelete(NornevikContent.File.CONTENT_URI).withSelection(
                                            "fpath = ? OR fpath LIKE ?", new String[]{sDirFullPath, sDirFullPath + "/%"})
                                            .build());
                                    ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(NornevikContent.File.CONTENT_URI, sFile.mId))
                                            .build());
                                }
                            } while (scursor.moveToNext());
                        }
                        if (scursor != null) {
                            scursor.close();
                        }
                        // Every directory the server returned is inserted fresh, whether or not it
                        // was cached. Its cached row was deleted above, so each name ends up with
                        // exactly one row.
                        if (sDirFile.size() > 0) {
                            Iterator<String> iterator = sDirFile.keySet().iterator();
                            while (iterator.hasNext()) {
                                if (mdestroy) {
                                    return;
                                }
                                FileInfo sFile = sDirFile.get(iterator.next());
                                NornevikContent.File sValue = sFile.conversionsToFile();
                                sValue.nodeID = Common.computeFingerprint(dirPath + (dirPath.length() == 1 ? "" : "/")
                                        + sValue.fileName);
                                sValue.parentNodeID = sPathkey;
                                sValue.filePath = dirPath;
                                sValue.lastModifyDate = 0;
                                ops.add(ContentProviderOperation.newInsert(NornevikContent.File.CONTENT_URI).withValues(sValue.toContentValues())
                                        .build());
                            }
                        }
                        // Skipped once the load has been cancelled. The deletes and inserts above
                        // are still applied, but this directory's own row keeps its previous
                        // fdate.
                        if (!mcancel) {
                            StringBuffer sParentSelection = new StringBuffer();
                            sParentSelection.append("fnid");
                            sParentSelection.append(" = ?");
                            String[] sParentSelectionArs = new String[1];
                            sParentSelectionArs[0] = sPathkey;
                            ops.add(ContentProviderOperation.newUpdate(NornevikContent.File.CONTENT_URI)
                                    .withSelection(sParentSelection.toString(), sParentSelectionArs)
                                    .withValue("fdate", sUserSpaceInfo.getModiTime()).build());
                        }

                        // All deletes, inserts and the final update go to the provider in one
                        // applyBatch call, in list order, so every delete comes before the inserts
                        // that replace it.
                        mContext.getContentResolver().applyBatch("com.samsung.multidevicecloud.provider", ops);
                        ops.clear();
                        sDirFile.clear();
                        loadFileListCallback(null, sUserSpaceInfo, 100);
                    } else {
                        loadFileListCallback(new MessagingException().setState(sUserSpaceInfo.getErrno()), null, 0);
                    }
                } catch (NornevikCredentialsException e) {
                    loadFileListCallback(new MessagingException(3), null, 0);
                    Log.error(TAG, "loadFileList NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    loadFileListCallback(new MessagingException(4), null, 0);
                    Log.error(TAG, "loadFileList NornevikParseException", e);
                } catch (JSONException e) {
                    loadFileListCallback(new MessagingException(5), null, 0);
                    Log.error(TAG, "loadFileList JSONException", e);
                } catch (NornevikException e) {
                    loadFileListCallback(new MessagingException(6), null, 0);
                    Log.error(TAG, "loadFileList NornevikException", e);
                } catch (IOException e) {
                    loadFileListCallback(new MessagingException(1), null, 0);
                    Log.error(TAG, "loadFileList IOException", e);
                } catch (RemoteException e) {
                    // Provider failures from the query or the batch report code 8, for both
                    // exception types.
                    loadFileListCallback(new MessagingException(8), null, 0);
                    Log.error(TAG, "loadFileList RemoteException", e);
                } catch (OperationApplicationException e) {
                    loadFileListCallback(new MessagingException(8), null, 0);
                    Log.error(TAG, "loadFileList OperationApplicationException", e);
                } finally {
                    // Runs on every exit from the try, including the destroy returns and the
                    // cancel check inside it.
                    GroupParserMonitor.getInstance().unregisterConnectionMonitor(mFileNewItem);
                }
            }
        });
    }

    // Command: searchNetworkFile
    private void searchCallback(MessagingException result, SearchFile searchFile, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.searchNetworkCallback(result, searchFile, progress);
        }
    }

    /**
     * Wraps the single keyword in a one-element array, and uses match mode 0 and search scope 21.
     */
    public void searchNetworkFile(final String keywords, final int startNumber, final int lengthNumber, final String bashPath) {
        searchNetworkFile(new String[]{keywords}, startNumber, lengthNumber, 0, 21, bashPath);
    }

    /**
     * A new search drops a queued one. A running search has mcancel set, but nothing in the search
     * reads it, so that search still finishes and calls back.
     */
    public void searchNetworkFile(final String[] keywords, final int startNumber, final int lengthNumber, final int matchMode,
                                  final int searchScope, final String bashPath) {
        removeCommand(COMMAND_SEARCHNETWORK);
        put("searchNetworkFile", COMMAND_SEARCHNETWORK, new Runnable() {
            @Override
            public void run() {
                GroupParserMonitor.getInstance().registerConnectionMonitor(mFileNewItem);
                searchCallback(null, null, 0);
                UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                UserInfo sUserInfo = sUserPre.getUserInfo();
                try {
                    SearchFile sSearchFile = mNornevikClientHttpApi.searchUserTree(sUserInfo.getUid(), sUserInfo.getSid(),
                            keywords, startNumber, lengthNumber, matchMode, searchScope, bashPath);
                    // Listeners are told of success before the user preference is saved, whereas
                    // loadFileList saves before it writes the cache.
                    searchCallback(null, sSearchFile, 100);
                    sUserPre.save();
                } catch (NornevikCredentialsException e) {
                    searchCallback(new MessagingException(3), null, 0);
                    Log.error(TAG, "searchNetworkFile NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    searchCallback(new MessagingException(4), null, 0);
                    Log.error(TAG, "searchNetworkFile NornevikParseException", e);
                } catch (JSONException e) {
                    searchCallback(new MessagingException(5), null, 0);
                    Log.error(TAG, "searchNetworkFile JSONException", e);
                } catch (NornevikException e) {
                    searchCallback(new MessagingException(6), null, 0);
                    Log.error(TAG, "searchNetworkFile NornevikException", e);
                } catch (IOException e) {
                    searchCallback(new MessagingException(1), null, 0);
                    Log.error(TAG, "searchNetworkFile IOException", e);
                } catch (Exception e) {
                    searchCallback(new MessagingException(6), null, 0);
                    Log.error(TAG, "searchNetworkFile NornevikException", e);
                } finally {
                    GroupParserMonitor.getInstance().unregisterConnectionMonitor(mFileNewItem);
                }
            }
        });
    }

    // Command: register
    private void registerCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.registerCallback(result, progress);
        }
    }

    /**
     * Uses the check-code overload only when a code is given; a null checkCode registers without
     * one. The device IMEI and the app's channel number are sent with every registration.
     */
    public void register(final String user, final String pwd, final String checkCode) {
        put("register", new Runnable() {
            @Override
            public void run() {
                try {
                    registerCallback(null, 0);
                    String imei = Common.getIMEI(mContext);
                    String channelNo = NorneVikApp.getInstance().getNornevikChannelNo();
                    int result;
                    if (checkCode == null) {
                        result = mNornevikClientHttpApi.register(user, pwd, imei, channelNo);
                    } else {
                        result = mNornevikClientHttpApi.register(user, pwd, imei, channelNo, checkCode);
                    }
                    // register returns 0 on success. Any other value reaches listeners as the
                    // state of the MessagingException.
                    if (result == 0) {
                        registerCallback(null, 100);
                    } else {
                        registerCallback(new MessagingException().setState(result), 0);
                    }
                } catch (NornevikCredentialsException e) {
                    registerCallback(new MessagingException(3), 0);
                    Log.error(TAG, "register NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    registerCallback(new MessagingException(4), 0);
                    Log.error(TAG, "register NornevikParseException", e);
                } catch (JSONException e) {
                    registerCallback(new MessagingException(5), 0);
                    Log.error(TAG, "register JSONException", e);
                } catch (NornevikException e) {
                    registerCallback(new MessagingException(6), 0);
                    Log.error(TAG, "register NornevikException", e);
                } catch (IOException e) {
                    registerCallback(new MessagingException(1), 0);
                    Log.error(TAG, "register IOException", e);
                } catch (NoSuchAlgorithmException e) {
                    // A missing digest algorithm is reported as code 1, the same as an I/O
                    // failure.
                    registerCallback(new MessagingException(1), 0);
                    Log.error(TAG, "register NoSuchAlgorithmException", e);
                }
            }
        });
    }

    // Command: sendRegisterCode
    private void sendRegisterCodeCallBack(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.sendRegisterCodeCallBack(result, progress);
        }
    }

    /**
     * Has no try block: sendRegisterSMS hands back an error number, and 0 counts as success. The
     * phone number is captured when this method is called and read on the worker thread.
     */
    public void sendRegisterCode(final String phoneNumber) {
        put("sendRegisterCode", new Runnable() {
            @Override
            public void run() {
                sendRegisterCodeCallBack(null, 0);
                int errNo = mNornevikClientHttpApi.sendRegisterSMS(phoneNumber);
                switch (errNo) {
                    case 0:
                        sendRegisterCodeCallBack(null, 100);
                        break;
                    default:
                        sendRegisterCodeCallBack(new MessagingException().setState(errNo), 0);
                }
            }
        });
    }

    // Command: checkRegisterCode
    private void checkRegisterCodeCallBack(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.checkRegisterCodeCallBack(result, progress);
        }
    }

    /**
     * Like sendRegisterCode, this relies on a returned error number, with 0 as the only success
     * value.
     */
    public void checkRegisterCode(final String phoneNumber, final String code) {
        put("checkRegisterCode", new Runnable() {
            @Override
            public void run() {
                checkRegisterCodeCallBack(null, 0);
                int errNo = mNornevikClientHttpApi.loadRegisterCheckCode(phoneNumber, code);
                switch (errNo) {
                    case 0:
                        checkRegisterCodeCallBack(null, 100);
                        break;
                    default:
                        checkRegisterCodeCallBack(new MessagingException().setState(errNo), 100);
                }
            }
        });
    }

    // Command: logout
    private void logoutCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.logoutCallback(result, progress);
        }
    }

    /**
     * Reports success as soon as the server call returns without throwing. This command clears no
     * local user data or cached rows.
     */
    public void logout(final String sid, final String uid) {
        put("logout", new Runnable() {
            @Override
            public void run() {
                try {
                    logoutCallback(null, 0);
                    mNornevikClientHttpApi.logout(sid, uid);
                    logoutCallback(null, 100);
                } catch (NornevikCredentialsException e) {
                    logoutCallback(new MessagingException(3), 0);
                    Log.error(TAG, "logout NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    logoutCallback(new MessagingException(4), 0);
                    Log.error(TAG, "logout NornevikParseException", e);
                } catch (JSONException e) {
                    logoutCallback(new MessagingException(5), 0);
                    Log.error(TAG, "logout JSONException", e);
                } catch (NornevikException e) {
                    logoutCallback(new MessagingException(6), 0);
                    Log.error(TAG, "logout NornevikException", e);
                } catch (IOException e) {
                    logoutCallback(new MessagingException(1), 0);
                    Log.error(TAG, "logout IOException", e);
                }
            }
        });
    }

    // Command: getAccountInfo
    private void getAccountInfoCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.accountInfoCallback(result, progress);
        }
    }

    /**
     * The fetched account information is not passed to listeners; the callback carries only
     * success or the failure code.
     */
    public void getAccountInfo(final String uid, final String sid) {
        put("getAccountInfo", new Runnable() {
            @Override
            public void run() {
                try {
                    getAccountInfoCallback(null, 0);
                    mNornevikClientHttpApi.getAccountInfo(uid, sid);
                    getAccountInfoCallback(null, 100);
                } catch (NornevikCredentialsException e) {
                    getAccountInfoCallback(new MessagingException(3), 0);
                    Log.error(TAG, "getAccountInfo NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    getAccountInfoCallback(new MessagingException(4), 0);
                    Log.error(TAG, "getAccountInfo NornevikParseException", e);
                } catch (JSONException e) {
                    getAccountInfoCallback(new MessagingException(5), 0);
                    Log.error(TAG, "getAccountInfo JSONException", e);
                } catch (NornevikException e) {
                    getAccountInfoCallback(new MessagingException(6), 0);
                    Log.error(TAG, "getAccountInfo NornevikException", e);
                } catch (IOException e) {
                    getAccountInfoCallback(new MessagingException(1), 0);
                    Log.error(TAG, "getAccountInfo IOException", e);
                }
            }
        });
    }

    // Command: getAuthCode
    private void authCodeCallback(MessagingException result, String obj, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.authCodeCallback(result, obj, progress);
        }
    }

    /**
     * Saves the user preference after the auth code arrives, then hands the code string to
     * listeners. A save failure that throws one of the caught types gives a failure callback, and
     * the code is not delivered.
     */
    public void getAuthCode(final String uid, final String sid) {
        put("getAuthCode", new Runnable() {
            @Override
            public void run() {
                try {
                    authCodeCallback(null, null, 0);
                    String sAuthCode = mNornevikClientHttpApi.getAuthCode(uid, sid);
                    AppInitializer.getInstance().getUserInfoPreference().save();
                    authCodeCallback(null, sAuthCode, 100);
                } catch (NornevikCredentialsException e) {
                    authCodeCallback(new MessagingException(3), null, 0);
                    Log.error(TAG, "getAuthCode NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    authCodeCallback(new MessagingException(4), null, 0);
                    Log.error(TAG, "getAuthCode NornevikParseException", e);
                } catch (JSONException e) {
                    authCodeCallback(new MessagingException(5), null, 0);
                    Log.error(TAG, "getAuthCode JSONException", e);
                } catch (NornevikException e) {
                    authCodeCallback(new MessagingException(6), null, 0);
                    Log.error(TAG, "getAuthCode NornevikException", e);
                } catch (IOException e) {
                    authCodeCallback(new MessagingException(1), null, 0);
                    Log.error(TAG, "getAuthCode IOException", e);
                }
            }
        });
    }

    // Command: checkUser
    private void checkUserCallBack(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.checkUserCallBack(result, progress);
        }
    }

    /**
     * userIsExsit returning 0 is the success case, and any other value is passed through setState.
     * Every exception, checked or not, gives a MessagingException built without a code.
     */
    public void checkUser(final String userName) {
        put("checkUser", new Runnable() {
            @Override
            public void run() {
                try {
                    checkUserCallBack(null, 0);
                    int returnType = mNornevikClientHttpApi.userIsExsit(userName);
                    switch (returnType) {
                        case 0:
                            checkUserCallBack(null, 100);
                            break;
                        default:
                            checkUserCallBack(new MessagingException().setState(returnType), 0);
                    }
                } catch (Exception e) {
                    checkUserCallBack(new MessagingException(), 0);
                    Log.error(TAG, "checkUser Exception", e);
                }
            }
        });
    }

    // Command: getUserInfo
    private void getUserInfoCallBack(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.getUserInfoCallBack(result, progress);
        }
    }

    /**
     * Succeeds only when the fetched user has emailStatus 1 or phoneStatus 1. Otherwise the
     * UserInfo, which is null when none came back, is wrapped in the MessagingException for
     * listeners to inspect.
     */
    public void getUserInfo(final String uid) {
        put("getUserInfo", new Runnable() {
            @Override
            public void run() {
                try {
                    getUserInfoCallBack(null, 0);
                    UserInfo userInfo = mNornevikClientHttpApi.getUserInfoById(uid);
                    if (userInfo != null && (userInfo.getEmailStatus() == 1 || userInfo.getphoneStatus() == 1)) {
                        getUserInfoCallBack(null, 100);
                    } else {
                        getUserInfoCallBack(new MessagingException(userInfo), 0);
                    }
                } catch (NornevikCredentialsException e) {
                    getUserInfoCallBack(new MessagingException(3), 0);
                    Log.error(TAG, "getUserInfo NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    getUserInfoCallBack(new MessagingException(4), 0);
                    Log.error(TAG, "getUserInfo NornevikParseException", e);
                } catch (JSONException e) {
                    getUserInfoCallBack(new MessagingException(5), 0);
                    Log.error(TAG, "getUserInfo JSONException", e);
                } catch (NornevikException e) {
                    getUserInfoCallBack(new MessagingException(6), 0);
                    Log.error(TAG, "getUserInfo NornevikException", e);
                } catch (IOException e) {
                    getUserInfoCallBack(new MessagingException(1), 0);
                    Log.error(TAG, "getUserInfo IOException", e);
                }
            }
        });
    }

    // Command: renameFile
    private void renameFileCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.renameFileCallBack(result, progress);
        }
    }

    /**
     * Checks the network first (code 10) and then the new name with checkFileName before any
     * request. A rejected name is reported with checkFileName's code, and no server call or
     * preference save happens. The local cache is not updated by this command.
     */
    public void renameFile(final String fullPath, final String newName, final int fileType) {
        put("renameFile", new Runnable() {
            @Override
            public void run() {
                try {
                    renameFileCallback(null, 0);
                    if (!Common.checkNetWorkState()) {
                        renameFileCallback(new MessagingException(10), 0);
                        return;
                    }
                    UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                    UserInfo sUserInfo = sUserPre.getUserInfo();
                    int errNo = checkFileName(newName);
                    if (errNo == 0) {
                        errNo = mNornevikClientHttpApi.rename(sUserInfo.getSid(), sUserInfo.getUid(), fullPath, newName, fileType);
                        sUserPre.save();
                    }
                    if (errNo == 0) {
                        renameFileCallback(null, 100);
                    } else {
                        renameFileCallback(new MessagingException().setState(errNo), 0);
                    }
                } catch (NornevikCredentialsException e) {
                    renameFileCallback(new MessagingException(3), 0);
                    Log.error(TAG, "renameFile NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    renameFileCallback(new MessagingException(4), 0);
                    Log.error(TAG, "renameFile NornevikParseException", e);
                } catch (JSONException e) {
                    renameFileCallback(new MessagingException(5), 0);
                    Log.error(TAG, "renameFile JSONException", e);
                } catch (NornevikException e) {
                    renameFileCallback(new MessagingException(6), 0);
                    Log.error(TAG, "renameFile NornevikException", e);
                } catch (IOException e) {
                    renameFileCallback(new MessagingException(1), 0);
                    Log.error(TAG, "renameFile IOException", e);
                }
            }
        });
    }

    // Command: deleteFile
    private void deleteFileCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.deleteFileCallBack(result, progress);
        }
    }

    /**
     * Loads the cached rows for the IDs on the worker thread, then queues a second command through
     * deleteFiles. The delete therefore runs after everything queued in the meantime, and
     * listeners get a completion notice for each of the two commands.
     */
    public void deleteFile(final ArrayList<Long> dbIds) {
        put("deleteFile", new Runnable() {
            @Override
            public void run() {
                ArrayList<NornevikContent.File> sFiles = NornevikContent.File.loadFiles(mContext, dbIds);
                deleteFiles(sFiles);
            }
        });
    }

    /**
     * Sends the rows to the server for deletion; the local cache rows are not removed here. The
     * passed list is cleared in the finally block, so callers must not reuse it after the command
     * has run.
     */
    public void deleteFiles(final ArrayList<NornevikContent.File> file) {
        put("deleteFile", new Runnable() {
            @Override
            public void run() {
                try {
                    deleteFileCallback(null, 0);
                    if (!Common.checkNetWorkState()) {
                        deleteFileCallback(new MessagingException(10), 0);
                        return;
                    }
                    UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                    UserInfo sUserInfo = sUserPre.getUserInfo();
                    // A null or empty list is reported as state -1 and no request is made. This
                    // check comes after the network check, so with no network an empty list still
                    // reports code 10.
                    if (file == null || file.size() == 0) {
                        deleteFileCallback(new MessagingException().setState(-1), 0);
                        return;
                    }
                    UserSpaceInfo mUserSpaceInfo = mNornevikClientHttpApi.delete(sUserInfo.getUid(), sUserInfo.getSid(),
                            file);
                    sUserPre.save();
                    if (mUserSpaceInfo != null && mUserSpaceInfo.getErrno() == 0) {
                        deleteFileCallback(null, 100);
                    } else {
                        deleteFileCallback(new MessagingException().setState(mUserSpaceInfo.getErrno()), 0);
                    }
                } catch (NornevikCredentialsException e) {
                    deleteFileCallback(new MessagingException(3), 0);
                    Log.error(TAG, "deleteFile NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    deleteFileCallback(new MessagingException(4), 0);
                    Log.error(TAG, "deleteFile NornevikParseException", e);
                } catch (JSONException e) {
                    deleteFileCallback(new MessagingException(5), 0);
                    Log.error(TAG, "deleteFile JSONException", e);
                } catch (NornevikException e) {
                    deleteFileCallback(new MessagingException(6), 0);
                    Log.error(TAG, "deleteFile NornevikException", e);
                } catch (IOException e) {
                    deleteFileCallback(new MessagingException(1), 0);
                    Log.error(TAG, "deleteFile IOException", e);
                } catch (Exception e) {
                    // Unchecked exceptions are reported as code 1, the same as I/O failures.
                    deleteFileCallback(new MessagingException(1), 0);
                    Log.error(TAG, "deleteFile IOException", e);

                } finally {
                    if (file != null) {
                        file.clear();
                    }
                }
            }
        });
    }

    // Command: moveFile
    private void moveFileCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.moveFileCallBack(result, progress);
        }
    }

    /**
     * Loads the rows for dbIds, checks the move with prepareMoveFiles, then asks the server to
     * move them. The local cache is not updated here, and dbIds is cleared once the command ends,
     * whether it succeeds or fails.
     */
    public void moveFile(final ArrayList<Long> dbIds, final String serverPath) {
        put("moveFile", new Runnable() {
            @Override
            public void run() {
                try {
                    moveFileCallback(null, 0);
                    if (!Common.checkNetWorkState()) {
                        moveFileCallback(new MessagingException(10), 0);
                        return;
                    }
                    UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                    UserInfo sUserInfo = sUserPre.getUserInfo();
                    ArrayList<NornevikContent.File> fileInfos = NornevikContent.File.loadFiles(mContext, dbIds);
                    int errNo = prepareMoveFiles(fileInfos, serverPath);
                    if (errNo == 0) {
                        errNo = mNornevikClientHttpApi.move(sUserInfo.getUid(), sUserInfo.getSid(), fileInfos, serverPath);
                        sUserPre.save();
                        if (errNo == 0) {
                            moveFileCallback(null, 100);
                        } else {
                            moveFileCallback(new MessagingException().setState(errNo), 0);
                        }
                    } else {
                        moveFileCallback(new MessagingException().setState(errNo), 0);
                    }
                } catch (NornevikParseException e) {
                    moveFileCallback(new MessagingException(4), 0);
                    Log.error(TAG, "moveFile NornevikParseException", e);
                } catch (JSONException e) {
                    moveFileCallback(new MessagingException(5), 0);
                    Log.error(TAG, "moveFile JSONException", e);
                } catch (NornevikException e) {
                    moveFileCallback(new MessagingException(6), 0);
                    Log.error(TAG, "moveFile NornevikException", e);
                } catch (IOException e) {
                    moveFileCallback(new MessagingException(1), 0);
                    Log.error(TAG, "moveFile IOException", e);
                } finally {
                    dbIds.clear();
                }
            }
        });
    }

    /**
     * Checks only the first row. Returns 10714 when the target equals the row's parent path, for
     * example filePath "/a" with target "/a". Returns 10715 when the target equals the row's own
     * joined path, for example "/a/b" onto "/a/b". Returns -1 for a null or empty list, or when
     * any exception is thrown, such as a null filePath.
     */
    private int prepareMoveFiles(ArrayList<NornevikContent.File> fileInfos, String serverPath) {
        int errNo = 0;
        try {
            if (fileInfos == null || fileInfos.size() == 0) {
                return -1;
            }
            NornevikContent.File sFile = fileInfos.get(0);
            if (sFile.filePath.equals(serverPath)) {
                return 10714;
            }
            String fullPath = Common.getFileFullPath(sFile.filePath, sFile.fileName);
            if (serverPath.equals(fullPath)) {
                return 10715;
            }
        } catch (Exception e) {
            Log.error(TAG, "prepareMoveFiles", e);
            errNo = -1;
        }
        return errNo;
    }

    // Command: copyFile
    private void copyFileCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.copyFileCallBack(result, progress);
        }
    }

    /**
     * Same flow as moveFile, with prepareCopyFiles as the local check. The server reply is a
     * UserSpaceInfo whose errno decides success. dbIds is cleared in the finally block.
     */
    public void copyFile(final ArrayList<Long> dbIds, final String path) {
        put("copyFile", new Runnable() {
            @Override
            public void run() {
                try {
                    copyFileCallback(null, 0);
                    if (!Common.checkNetWorkState()) {
                        copyFileCallback(new MessagingException(10), 0);
                        return;
                    }
                    UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                    UserInfo sUserInfo = sUserPre.getUserInfo();
                    ArrayList<NornevikContent.File> files = NornevikContent.File.loadFiles(mContext, dbIds);
                    int errorNo = prepareCopyFiles(files, path);
                    if (errorNo == 0) {
                        UserSpaceInfo mUserSpaceInfo = mNornevikClientHttpApi.copy(sUserInfo.getUid(), sUserInfo.getSid(), files,
                                path);
                        sUserPre.save();

                        if (mUserSpaceInfo != null && mUserSpaceInfo.getErrno() == 0) {
                            copyFileCallback(null, 100);
                        } else {
                            copyFileCallback(new MessagingException().setState(mUserSpaceInfo.getErrno()), 0);
                        }
                    } else {
                        // short pause before reporting the error
                        try {
                            // The pause blocks the worker thread, so every queued command waits an
                            // extra second behind a rejected copy.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        copyFileCallback(new MessagingException().setState(errorNo), 0);
                    }
                } catch (NornevikParseException e) {
                    copyFileCallback(new MessagingException(4), 0);
                    Log.error(TAG, "copyFile NornevikParseException", e);
                } catch (JSONException e) {
                    copyFileCallback(new MessagingException(5), 0);
                    Log.error(TAG, "copyFile JSONException", e);
                } catch (NornevikException e) {
                    copyFileCallback(new MessagingException(6), 0);
                    Log.error(TAG, "copyFile NornevikException", e);
                } catch (IOException e) {
                    copyFileCallback(new MessagingException(1), 0);
                    Log.error(TAG, "copyFile IOException", e);
                } finally {
                    dbIds.clear();
                }
            }
        });
    }

    /**
     * Checks only the first file. Returns 10715 when the target equals the item's full path, and
     * 10714 when the target lies below it; for example, a full path of "/a/b" with
     * target "/a/b/c" gives 10714. Returns -1 for an empty list or any exception.
     */
    private int prepareCopyFiles(ArrayList<NornevikContent.File> files, String serverPath) {
        int errNo = 0;
        try {
            if (files == null || files.size() == 0) {
                return -1;
            }
            NornevikContent.File sFile = files.get(0);
            String fullPath = Common.getFileFullPath(sFile.filePath, sFile.fileName);
            if (serverPath.equals(fullPath)) {
                errNo = 10715;
            } else if (serverPath.startsWith(fullPath.endsWith("/") ? fullPath : fullPath + "/")) {
                // Appending "/" before the prefix test keeps sibling names apart: full path "/a/b"
                // rejects target "/a/b/c" but accepts "/a/bc". A full path already ending in "/"
                // is used as it is.
                errNo = 10714;
            }
        } catch (Exception e) {
            Log.error(TAG, "prepareCopyFiles", e);
            errNo = -1;
        }
        return errNo;
    }

    // Command: makeDirFile
    private void makeDirCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.makeDirCallBack(result, progress);
        }
    }

    /**
     * Takes the last segment of fullPath as the new directory's name, validates it, and creates
     * the directory on the server. It then inserts a directory row into the local cache, so the
     * directory is in the cache before the parent is next loaded. A path that is null, empty or
     * ends in "/" yields an empty name, which checkFileName rejects with 10727.
     */
    public void makeDirFile(final String fullPath) {
        put("makeDirFile", new Runnable() {
            @Override
            public void run() {
                try {
                    makeDirCallback(null, 0);
                    if (!Common.checkNetWorkState()) {
                        makeDirCallback(new MessagingException(10), 0);
                        return;
                    }
                    UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                    UserInfo sUserInfo = sUserPre.getUserInfo();
                    String fileName;
                    if (fullPath == null || fullPath.equals("") || fullPath.endsWith("/")) {
                        fileName = "";
                    } else {
                        // For "/docs/new" the name is "new". For "new" without any slash,
                        // lastIndexOf gives -1 and the whole string is kept.
                        fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1);
                    }
                    int errNo = checkFileName(fileName);
                    if (errNo == 0) {
                        errNo = mNornevikClientHttpApi.makeDir(sUserInfo.getSid(), sUserInfo.getUid(), fullPath);
                        sUserPre.save();
                    }
                    if (errNo == 0) {
                        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                        FileInfo sfile = new FileInfo();
                        String filePath = Common.getParentPathFromPath(fullPath);

                        // The node ID follows the same scheme as loadFileList: parent "/" gives
                        // the fingerprint of "/new", and parent "/docs" gives that of "/docs/new".
                        String sNodeId = Common.computeFingerprint(filePath + (filePath.length() == 1 ? "" : "/") + fileName);
                        String sPathkey = Common.computeFingerprint(filePath);
                        sfile.setParentNodeID(sPathkey);
                        sfile.setNodeID(sNodeId);
                        // loadFileList stores dirPath as it is, but here the stored filePath gets
                        // a trailing "/" unless the parent is the root.
                        sfile.setFilePath(filePath + (filePath.length() == 1 ? "" : "/"));
                        sfile.setFileName(fileName);
                        // Type 1, the same value loadFileList treats as a directory.
                        sfile.setFileType(1);
                        NornevikContent.File svalue = sfile.conversionsToFile();
                        ops.add(ContentProviderOperation.newInsert(NornevikContent.File.CONTENT_URI).withValues(svalue.toContentValues())
                                .build());
                        // Provider failures from this batch are reported as code 1, after the
                        // directory already exists on the server.
                        NorneVikApp.getInstance().getApplicationContext().getContentResolver()
                                .applyBatch("com.samsung.multidevicecloud.provider", ops);
                        makeDirCallback(null, 100);
                    } else {
                        makeDirCallback(new MessagingException().setState(errNo), 0);
                    }
                } catch (NornevikParseException e) {
                    makeDirCallback(new MessagingException(4), 0);
                    Log.error(TAG, "makeDirFile NornevikParseException", e);
                } catch (JSONException e) {
                    makeDirCallback(new MessagingException(5), 0);
                    Log.error(TAG, "makeDirFile JSONException", e);
                } catch (NornevikException e) {
                    makeDirCallback(new MessagingException(6), 0);
                    Log.error(TAG, "makeDirFile NornevikException", e);
                } catch (IOException e) {
                    makeDirCallback(new MessagingException(1), 0);
                    Log.error(TAG, "makeDirFile IOException", e);
                } catch (RemoteException e) {
                    makeDirCallback(new MessagingException(1), 0);
                    Log.error(TAG, "makeDirFile RemoteException", e);
                } catch (OperationApplicationException e) {
                    makeDirCallback(new MessagingException(1), 0);
                    Log.error(TAG, "makeDirFile OperationApplicationException", e);
                }
            }
        });
    }

    /**
     * Returns 0 for a usable name; otherwise it returns the code of the first check that fails.
     * That is 10727 for a null or empty name, 10729 when Common.isValidFileName rejects the name,
     * and 10725 when Common.isSpecialFolderName matches it. Callers pass these codes through
     * setState, just like server error numbers.
     */
    private int checkFileName(String fileName) {
        int errNo = 0;
        if (null == fileName || fileName.length() == 0) {
            errNo = 10727;
        } else if (!Common.isValidFileName(fileName)) {
            errNo = 10729;
        } else if (Common.isSpecialFolderName(fileName)) {
            errNo = 10725;
        }
        return errNo;
    }

    // Command: expressFile
    private void expressFileCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.expressFileCallback(result, progress);
        }
    }

    /**
     * A result of 0 is success. A result of -1 is reported as code 1, and any other non-zero value
     * is passed through setState. Exceptions of every kind also give code 1.
     */
    public void expressFile(final String userId, final String sId, final String path, final ArrayList<String> shareName) {
        put("expressFile", new Runnable() {

            @Override
            public void run() {
                try {
                    expressFileCallback(null, 0);
                    int flag = mNornevikClientHttpApi.expressFile(userId, sId, path, shareName);
                    if (flag == 0) {
                        expressFileCallback(null, 100);
                    } else if (flag == -1) {
                        expressFileCallback(new MessagingException(1), 0);
                    } else {
                        expressFileCallback(new MessagingException().setState(flag), 0);
                    }
                } catch (Exception e) {
                    expressFileCallback(new MessagingException(1), 0);
                    Log.error(TAG, "createShareGroup", e);
                }

            }
        });
    }

    // Command: createShareGroup 创建一个共享组
    private void createShareGroupCallback(MessagingException result, int progress) {
        // Reads mcancel, so once removeCommand has cancelled a running share-group command, none
        // of its later callbacks reach listeners. That includes the success callback sent after
        // the cache has already been updated.
        if (mcancel) {
            return;
        }
        for (NornevikListener listener : mListeners) {
            listener.createShareGroupCallback(result, progress);
        }
    }

    /**
     * Creates the share group on the server and, when it returns 0, marks the folder's cached row
     * as shared. A new call drops a queued one or silences a running one.
     */
    public void createShareGroup(final String userId, final String sId, final String path, final String snote,
                                 final ArrayList<String> shareName) {
        removeCommand(COMMAND_SHAREDGROUP);
        put("createShareGroup", COMMAND_SHAREDGROUP, new Runnable() {
            @Override
            public void run() {
                try {
                    createShareGroupCallback(null, 0);
                    int flag = mNornevikClientHttpApi.createShareGroup(userId, sId, path, snote, shareName);
                    if (flag == 0) {
                        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                        StringBuffer sParentSelection = new StringBuffer();
                        sParentSelection.append("fnid");
                        sParentSelection.append(" = ?");
                        // Marks the row whose node ID is the fingerprint of path with fshare_id
                        // "1" in the local cache.
                        String[] sParentSelectionArs = {Common.computeFingerprint(path)};
                        ops.add(ContentProviderOperation.newUpdate(NornevikContent.File.CONTENT_URI)
                                .withSelection(sParentSelection.toString(), sParentSelectionArs)
                                .withValue("fshare_id", "1").build());
                        NorneVikApp.getInstance().getApplicationContext().getContentResolver()
                                .applyBatch("com.samsung.multidevicecloud.provider", ops);
                        createShareGroupCallback(null, 100);
                    } else if (flag == -1) {
                        createShareGroupCallback(new MessagingException(1), 0);
                    } else {
                        createShareGroupCallback(new MessagingException().setState(flag), 0);
                    }
                } catch (Exception e) {
                    createShareGroupCallback(new MessagingException(1), 0);
                    Log.error(TAG, "createShareGroup", e);
                }
            }
        });
    }

    // Command: getSharedInfoList
    private void getSharedInfoListCallback(MessagingException result, int progress, SharedInfo sharedInfo) {
        for (NornevikListener listener : mListeners) {
            listener.getSharedInfoListCallback(result, progress, sharedInfo);
        }
    }

    /**
     * When errno is non-zero, the SharedInfo itself is wrapped in the MessagingException. When the
     * reply is null, null is wrapped.
     */
    public void getSharedInfoList(final String userId, final String sId, final String type) {
        put("getSharedInfoList", new Runnable() {

            @Override
            public void run() {
                try {
                    getSharedInfoListCallback(null, 0, null);
                    SharedInfo sSharedInfo = mNornevikClientHttpApi.getSharedInfoList(userId, sId, type);
                    if (sSharedInfo != null && sSharedInfo.getErrno() == 0) {
                        getSharedInfoListCallback(null, 100, sSharedInfo);
                    } else {
                        getSharedInfoListCallback(new MessagingException(sSharedInfo), 0, null);
                    }
                } catch (Exception e) {
                    getSharedInfoListCallback(new MessagingException(1), 0, null);
                    Log.error(TAG, "getSharedInfoList", e);
                }
            }

        });
    }

    // Command: acceptShareGroup
    private void acceptShareGroupCallback(MessagingException result, int progress, int type) {
        for (NornevikListener listener : mListeners) {
            listener.acceptShareGroupCallback(result, progress, type);
        }
    }

    /**
     * optType 0 calls acceptShareGroup, and any other value calls fileExpressOpt with the
     * receiver. actionType is passed back in every callback, including the start and failure ones.
     */
    public void acceptShareGroup(final String userId, final String sId, final String nsid, final String receiver, final int actionType, final int optType) {
        put("acceptShareGroup", new Runnable() {

            @Override
            public void run() {
                try {
                    acceptShareGroupCallback(null, 0, actionType);
                    int sflag;
                    if (optType == 0) {
                        sflag = mNornevikClientHttpApi.acceptShareGroup(userId, sId, nsid, actionType);
                    } else {
                        sflag = mNornevikClientHttpApi.fileExpressOpt(userId, sId, nsid, receiver, actionType);
                    }
                    if (sflag == 0) {
                        acceptShareGroupCallback(null, 100, actionType);
                    } else {
                        MessagingException sexcp = new MessagingException();
                        sexcp.setState(sflag);
                        acceptShareGroupCallback(sexcp, 0, actionType);
                    }
                } catch (Exception e) {
                    acceptShareGroupCallback(new MessagingException(1), 0, actionType);
                    Log.error(TAG, "acceptShareGroup", e);
                }

            }

        });

    }

    // Command: checkSharedFolder 获取文件夹是否被共享
    private void checkSharedFolderCallback(MessagingException result, int progress, boolean obj) {
        for (NornevikListener listener : mListeners) {
            listener.checkSharedFolderCallback(result, progress, obj);
        }
    }

    /**
     * The boolean is false in the start callback and in a failure, so it only means "not shared"
     * when progress is 100 and the exception is null.
     */
    public void checkSharedFolder(final String userId, final String sId, final String path) {
        removeCommand(COMMAND_SHAREDFOLDER);
        put("checkSharedFolder", COMMAND_SHAREDFOLDER, new Runnable() {

            @Override
            public void run() {
                checkSharedFolderCallback(null, 0, false);
                try {
                    boolean isshared = mNornevikClientHttpApi.getSharedPathType(userId, sId, path);
                    checkSharedFolderCallback(null, 100, isshared);
                } catch (Exception e) {
                    checkSharedFolderCallback(new MessagingException(), 0, false);
                    Log.error(TAG, "checkSharedFolder", e);
                }
            }
        });

    }

    // Command: setPhotoPath
    private void setPhotoPathCallBack(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.setPhotoPathCallBack(result, progress);
        }
    }

    /**
     * Queued under the description "commitContact", which only shows through Command.toString.
     * Failures carry a MessagingException without a code.
     */
    public void setPhotoPath(final String uid, final String sid, final String path) {
        put("commitContact", new Runnable() {
            @Override
            public void run() {
                setPhotoPathCallBack(null, 0);
                try {
                    boolean sflag = mNornevikClientHttpApi.setPhotoPath(uid, sid, path);
                    if (sflag) {
                        setPhotoPathCallBack(null, 100);
                    } else {
                        setPhotoPathCallBack(new MessagingException(), 0);
                    }
                } catch (Exception e) {
                    setPhotoPathCallBack(new MessagingException(), 0);
                }
            }
        });
    }

    private void vipObtainOrdersCallBack(MessagingException result, int progress, VipOrders obj) {
        for (NornevikListener listener : mListeners) {
            listener.vipObtainOrdersCallBack(result, progress, obj);
        }
    }

    /**
     * Success needs a non-null VipOrders whose mError is 0. Every failure, thrown or returned,
     * shares the same code-less MessagingException.
     */
    public void vipObtainOrders(final String vipType, final String openType, final String payMonth,
                                final int originalVipType, final int referfrom) {
        put("vipObtainOrders", new Runnable() {
            @Override
            public void run() {
                vipObtainOrdersCallBack(null, 0, null);
                try {
                    VipOrders svipOrders = mNornevikClientHttpApi.vipObtainOrders(vipType, openType, payMonth,
                            originalVipType, referfrom);
                    if (svipOrders != null && svipOrders.mError == 0) {
                        vipObtainOrdersCallBack(null, 100, svipOrders);
                    } else {
                        vipObtainOrdersCallBack(new MessagingException(), 0, null);
                    }
                } catch (Exception e) {
                    vipObtainOrdersCallBack(new MessagingException(), 0, null);
                    Log.error(TAG, "vipObtainOrders", e);
                }
            }
        });
    }

    private void checkVipOrdersPayCallBack(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.checkVipOrdersPayCallBack(result, progress);
        }
    }

    /**
     * The server answer is a boolean; false and any exception both give a code-less failure.
     */
    public void checkVipOrdersPay(final String orderNo) {
        put("checkVipOrdersPay", new Runnable() {

            @Override
            public void run() {
                checkVipOrdersPayCallBack(null, 0);
                try {
                    boolean sflag = mNornevikClientHttpApi.checkVipOrdersPay(orderNo);
                    if (sflag) {
                        checkVipOrdersPayCallBack(null, 100);
                    } else {
                        checkVipOrdersPayCallBack(new MessagingException(), 0);
                    }
                } catch (Exception e) {
                    checkVipOrdersPayCallBack(new MessagingException(), 0);
                    Log.error(TAG, "checkVipOrdersPay", e);
                }
            }
        });
    }

    private void getVipProductListCallBack(MessagingException result, int progress,
                                           ArrayList<VipProductInfo> listproduct) {
        for (NornevikListener listener : mListeners) {
            listener.getVipProductListCallBack(result, progress, listproduct);
        }
    }

    /**
     * Only a null list counts as failure; an empty list is passed on as success.
     */
    public void getVipProductList() {
        put("getVipProductList", new Runnable() {

            @Override
            public void run() {
                getVipProductListCallBack(null, 0, null);
                try {
                    ArrayList<VipProductInfo> sproductList = mNornevikClientHttpApi.getVipProductList();
                    if (sproductList != null) {
                        getVipProductListCallBack(null, 100, sproductList);
                    } else {
                        getVipProductListCallBack(new MessagingException(), 0, null);
                    }
                } catch (Exception e) {
                    getVipProductListCallBack(new MessagingException(), 0, null);
                    Log.error(TAG, "getVipProductList", e);
                }
            }
        });
    }

    private void checkProductPayInfoCallBack(MessagingException result, int progress,
                                             VipProductCheckPayInfo vipProductPayInfo) {
        for (NornevikListener listener : mListeners) {
            listener.checkProductPayInfoCallBack(result, progress, vipProductPayInfo);
        }
    }

    /**
     * A null pay-info result counts as failure; any non-null result is passed on as it is.
     */
    public void checkProductPayInfo(final String vipProductType, final String payMonth) {
        put("checkProductPayInfo", new Runnable() {
            @Override
            public void run() {
                checkProductPayInfoCallBack(null, 0, null);
                try {
                    VipProductCheckPayInfo sproductInfo = mNornevikClientHttpApi.checkProductPayInfo(vipProductType,
                            payMonth);
                    if (sproductInfo != null) {
                        checkProductPayInfoCallBack(null, 100, sproductInfo);
                    } else {
                        checkProductPayInfoCallBack(new MessagingException(), 0, null);
                    }
                } catch (Exception e) {
                    checkProductPayInfoCallBack(new MessagingException(), 0, null);
                    Log.error(TAG, "checkProductPayInfo", e);
                }
            }
        });
    }

    private void getSharedOutsideLinkCallBack(MessagingException result, int progress,
                                              SharedOutsideLink sharedLink, String flag) {
        for (NornevikListener listener : mListeners) {
            listener.getSharedOutsideLinkCallBack(result, progress, sharedLink, flag);
        }
    }

    /**
     * flag is not sent to the server. It is handed back unchanged in every callback, so the caller
     * can match each reply to the request it made.
     */
    public void getSharedOutsideLink(final String gcid, final String filePath, final int fileHostId,
                                     final long fileSize, final long updateTime, final String flag) {
        put("getSharedOutsideLink", new Runnable() {
            @Override
            public void run() {
                getSharedOutsideLinkCallBack(null, 0, null, flag);
                try {
                    SharedOutsideLink sSharedLink = mNornevikClientHttpApi.getSharedOutsideLink(gcid, filePath,
                            fileHostId, fileSize, updateTime);
                    if (sSharedLink != null) {
                        getSharedOutsideLinkCallBack(null, 100, sSharedLink, flag);
                    } else {
                        getSharedOutsideLinkCallBack(new MessagingException(), 0, null, flag);
                    }
                } catch (Exception e) {
                    getSharedOutsideLinkCallBack(new MessagingException(), 0, null, flag);
                    Log.error(TAG, "getSharedOutsideLink", e);
                }
            }
        });
    }

    private void setXpVipCallBack(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.setXpVipCallBack(result, progress);
        }
    }

    /**
     * Has no try block, because setXpVip reports failure through its boolean result.
     */
    public void setXpVip() {
        put("setXpVip", new Runnable() {

            @Override
            public void run() {
                setXpVipCallBack(null, 0);
                boolean sflag = mNornevikClientHttpApi.setXpVip();
                if (sflag) {
                    setXpVipCallBack(null, 100);
                } else {
                    setXpVipCallBack(new MessagingException(), 0);
                }
            }
        });

    }

    private void cancelSharedOutsideLinkCallBack(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.cancelSharedOutsideLinkCallBack(result, progress);
        }
    }

    /**
     * Only the server-side link is cancelled; no cached rows are changed.
     */
    public void cancelSharedOutsideLink(final String sharedKey) {
        put("cancelSharedOutsideLink", new Runnable() {
            @Override
            public void run() {
                cancelSharedOutsideLinkCallBack(null, 0);
                try {
                    boolean sflag = mNornevikClientHttpApi.cancelSharedOutsideLink(sharedKey);
                    if (sflag) {
                        cancelSharedOutsideLinkCallBack(null, 100);
                    } else {
                        cancelSharedOutsideLinkCallBack(new MessagingException(), 0);
                    }
                } catch (Exception e) {
                    cancelSharedOutsideLinkCallBack(new MessagingException(), 0);
                    Log.error(TAG, "cancelSharedOutsideLink", e);
                }
            }
        });
    }

    private void reNameAlbumCallBack(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.reNameAlbumCallBack(result, progress);
        }
    }

    /**
     * After the server rename, updates albumsname on the album's own row (pictype 1) in the cache.
     * The number of rows changed is only logged, so a missing cached row still reports success.
     */
    public void reNameAlbum(final String uid, final String sid, final long albumId, final String albumName) {
        put("reNameAlbum", new Runnable() {
            @Override
            public void run() {
                reNameAlbumCallBack(null, 0);
                try {
                    boolean sflag = mNornevikClientHttpApi.reNameAlbum(uid, sid, albumId, albumName);
                    if (sflag) {
                        ContentValues sValue = new ContentValues();
                        sValue.put("albumsname", albumName);
                        // albumId is a long, so it is written straight into the where clause
                        // rather than passed as a selection argument.
                        String swhere = "albumsid=" + albumId + " and pictype=1";
                        int sUpdateRow = NorneVikApp.getInstance().getApplicationContext().getContentResolver().update(NornevikContent.AlbumsPic.CONTENT_URI, sValue, swhere, null);
                        Log.info(TAG, "reNameAlbum updateRow=" + sUpdateRow);
                        reNameAlbumCallBack(null, 100);
                    } else {
                        reNameAlbumCallBack(new MessagingException(), 0);
                    }
                } catch (Exception e) {
                    reNameAlbumCallBack(new MessagingException(), 0);
                    Log.error(TAG, "reNameAlbum", e);
                }
            }
        });
    }

    private void delAlbumCallBack(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.delAlbumCallBack(result, progress);
        }
    }

    /**
     * The delete matches on albumsid alone, so it removes the album row and every cached photo row
     * of that album together.
     */
    public void delAlbum(final String uid, final String sid, final long albumId) {
        put("delAlbum", new Runnable() {

            @Override
            public void run() {
                delAlbumCallBack(null, 0);
                try {
                    boolean sflag = mNornevikClientHttpApi.delAlbum(uid, sid, albumId);
                    if (sflag) {
                        String sDelAlbumWhere = "albumsid=" + albumId;
                        int sDelRow = NorneVikApp.getInstance().getApplicationContext().getContentResolver().delete(NornevikContent.AlbumsPic.CONTENT_URI, sDelAlbumWhere, null);
                        Log.info(TAG, "delAlbum row=" + sDelRow);
                        delAlbumCallBack(null, 100);
                    } else {
                        delAlbumCallBack(new MessagingException(), 0);
                    }
                } catch (Exception e) {
                    delAlbumCallBack(new MessagingException(), 0);
                    Log.error(TAG, "delAlbum", e);
                }
            }
        });
    }

    /**
     * When the running command carries its own listener, only that listener is called; otherwise
     * every registered listener is. addAlbumPhoto always puts a null listener, so for that command
     * this broadcasts.
     */
    private void addAlbumPhotoCallBack(MessagingException result, int progress) {
        if (mcurrCommand != null && mcurrCommand.listener != null) {
            mcurrCommand.listener.addAlbumPhotoCallBack(result, progress);
        } else {
            for (NornevikListener listener : mListeners) {
                listener.addAlbumPhotoCallBack(result, progress);
            }
        }
    }

    /**
     * Makes no cache change. photoListPath is cleared once the command ends, whether it succeeds
     * or fails, so callers must not reuse the list.
     */
    public void addAlbumPhoto(final String uid, final String sid, final long albumId,
                              final ArrayList<String> photoListPath) {
        put("addAlbumPhoto", new Runnable() {

            @Override
            public void run() {
                addAlbumPhotoCallBack(null, 0);
                try {
                    boolean sflag = mNornevikClientHttpApi.addAlbumPhoto(uid, sid, albumId, photoListPath);
                    if (sflag) {
                        addAlbumPhotoCallBack(null, 100);
                    } else {
                        addAlbumPhotoCallBack(new MessagingException(), 0);
                    }
                } catch (Exception e) {
                    addAlbumPhotoCallBack(new MessagingException(), 0);
                    Log.error(TAG, "addAlbumPhoto", e);
                }
                photoListPath.clear();
            }
        });
    }

    /**
     * albumId is 0 in the start callback and in every failure, and holds the new album's server ID
     * only at progress 100.
     */
    private void addAlbumAndAddPhotoCallBack(MessagingException result, int progress, long albumId) {
        if (mcurrCommand != null && mcurrCommand.listener != null) {
            mcurrCommand.listener.addAlbumAndAddPhotoCallBack(result, progress, albumId);
        } else {
            for (NornevikListener listener : mListeners) {
                listener.addAlbumAndAddPhotoCallBack(result, progress, albumId);
            }
        }
    }

    /**
     * Creates the album on the server first. Only when the returned ID is above 0 does it insert
     * the album row locally and then add the photos. If adding the photos fails, the new album
     * remains on the server and in the cache, while listeners get a failure with ID 0.
     */
    public void addAlbumAndAddPhoto(final String uid, final String sid, final String albumName,
                                    final ArrayList<String> photoListPath) {
        put("addAlbumAndAddPhoto", new Runnable() {

            @Override
            public void run() {
                addAlbumAndAddPhotoCallBack(null, 0, 0);
                boolean sflag = false;
                try {
                    long sAddAlbumId = mNornevikClientHttpApi.addAlbum(uid, sid, albumName);
                    if (sAddAlbumId > 0) {
                        NornevikContent.AlbumsPic sAlbumPic = new NornevikContent.AlbumsPic();
                        sAlbumPic.albumsId = sAddAlbumId;
                        sAlbumPic.albumsName = albumName;
                        NorneVikApp.getInstance().getApplicationContext().getContentResolver().
                                insert(NornevikContent.AlbumsPic.CONTENT_URI, sAlbumPic.toContentValuesByAlbums());
                        sflag = mNornevikClientHttpApi.addAlbumPhoto(uid, sid, sAddAlbumId, photoListPath);
                    }
                    Log.info("addAlbumAndAddPhoto" + " " + " addAlbumId=" + sAddAlbumId + "  addAlbumPhoto=" + sflag);
                    if (sflag) {
                        addAlbumAndAddPhotoCallBack(null, 100, sAddAlbumId);
                    } else {
                        addAlbumAndAddPhotoCallBack(new MessagingException(), 0, 0);
                    }
                } catch (Exception e) {
                    addAlbumAndAddPhotoCallBack(new MessagingException(), 0, 0);
                    Log.error(TAG, "addAlbumAndAddPhoto", e);
                }
                photoListPath.clear();
            }
        });

    }

    private void delAlbumPhotoCallBack(MessagingException result, int progress) {
        if (mcurrCommand != null && mcurrCommand.listener != null) {
            mcurrCommand.listener.delAlbumPhotoCallBack(result, progress);
        } else {
            for (NornevikListener listener : mListeners) {
                listener.delAlbumPhotoCallBack(result, progress);
            }
        }
    }

    /**
     * Without a listener, the callbacks broadcast to every registered listener.
     */
    public void delAlbumPhoto(final String uid, final String sid, final long albumId,
                              final ArrayList<String> photoListPath) {
        delAlbumPhoto(uid, sid, albumId, photoListPath, null);
    }

    /**
     * With a listener, delAlbumPhotoCallBack replies only to that listener through
     * mcurrCommand.listener, and registered listeners hear only the completion notice.
     */
    public void delAlbumPhoto(final String uid, final String sid, final long albumId,
                              final ArrayList<String> photoListPath, NornevikListener listener) {
        put("delAlbumPhoto", listener, new Runnable() {

            @Override
            public void run() {
                delAlbumPhotoCallBack(null, 0);
                try {
                    boolean sflag = mNornevikClientHttpApi.delAlbumPhoto(uid, sid, albumId, photoListPath);
                    if (sflag) {
                        ArrayList<ContentProviderOperation> sopt = new ArrayList<ContentProviderOperation>();
                        int pathCount = photoListPath.size();
                        for (int i = 0; i < pathCount; i++) {
                            // Queues one delete per path for this album's photo rows (pictype 2).
                            // They are all applied in one batch after the server has confirmed the
                            // removal.
                            sopt.add(ContentProviderOperation
                                    .newDelete(NornevikContent.AlbumsPic.CONTENT_URI)
                                    .withSelection(
                                            "albumsid=? and path=? and pictype=?",
                                            new String[]{
                                                    String.valueOf(albumId),
                                                    photoListPath.get(i), String.valueOf(2)}).build());
                        }
                        NorneVikApp
                                .getInstance()
                                .getApplicationContext()
                                .getContentResolver()
                                .applyBatch("com.samsung.multidevicecloud.provider", sopt);
                        delAlbumPhotoCallBack(null, 100);
                    } else {
                        delAlbumPhotoCallBack(new MessagingException(), 0);
                    }
                } catch (Exception e) {
                    delAlbumPhotoCallBack(new MessagingException(), 0);
                    Log.error(TAG, "delAlbumPhoto", e);
                }
                photoListPath.clear();
            }
        });
    }

    private void getPhotoListCallBack(MessagingException result, int progress, boolean update) {
        for (NornevikListener listener : mListeners) {
            listener.getPhotoListCallBack(result, progress, update);
        }
    }

    /**
     * Refreshes the cached photo rows (pictype 2) of one album from the server, then reports
     * update true.
     */
    public void getPhotoList(final String uid, final String sid, final long albumId, final long lastTime) {
        put("getPhotoList", new Runnable() {
            @Override
            public void run() {
                getPhotoListCallBack(null, 0, false);
                try {
                    AlbumPhotoList sResultalbumPhotoList = mNornevikClientHttpApi.getPhotoList(uid, sid, albumId, lastTime);
                    if (sResultalbumPhotoList != null && sResultalbumPhotoList.getErrno() == 0 &&
                            sResultalbumPhotoList.getPicList() != null) {
                        ArrayList<ContentProviderOperation> sopt = new ArrayList<ContentProviderOperation>();
                        int listSize = sResultalbumPhotoList.getPicList().size();
                        // The album's photo rows are wiped only when the server returns photos or
                        // a lastTime different from the one sent. An empty reply with the same
                        // lastTime leaves the cache as it is; for example, lastTime 500 answered
                        // with no photos and lastTime 500 deletes nothing.
                        if (listSize > 0 || lastTime != sResultalbumPhotoList.getLastTime()) {
                            sopt.add(ContentProviderOperation
                                    .newDelete(NornevikContent.AlbumsPic.CONTENT_URI)
                                    .withSelection(
                                            "albumsid=" + albumId + " and pictype=2", null).build());
                        }
                        for (int i = 0; i < listSize; i++) {
                            AlbumsPicture sAlbumsPicture = sResultalbumPhotoList.getPicList().get(i);
                            NornevikContent.AlbumsPic sDbAlbumsPic = new NornevikContent.AlbumsPic();
                            sDbAlbumsPic.albumsId = albumId;
                            sDbAlbumsPic.gcid = sAlbumsPicture.getGcid();
                            sDbAlbumsPic.hostId = sAlbumsPicture.getHostId();
                            sDbAlbumsPic.lastTime = sAlbumsPicture.getLastTime();
                            sDbAlbumsPic.path = sAlbumsPicture.getPath();
                            sDbAlbumsPic.picSize = sAlbumsPicture.getPicSize();
                            sDbAlbumsPic.isExifType = sAlbumsPicture.getIsExifType();
                            sDbAlbumsPic.djangoId = sAlbumsPicture.getDjangoId();
                            sopt.add(ContentProviderOperation.newInsert(NornevikContent.AlbumsPic.CONTENT_URI)
                                    .withValues(sDbAlbumsPic.toContentValuesByAlbumsPic()).build());
                            // Flushes each time the batch passes 300 operations, that is at 301,
                            // to bound the batch size. The delete sits in the first chunk, so it
                            // runs before any insert.
                            if (sopt.size() > 300) {
                                commit(sopt);
                            }
                        }
                        // Applies whatever is left after the loop, which may be an empty list.
                        commit(sopt);
                        getPhotoListCallBack(null, 100, true);
                    } else {
                        getPhotoListCallBack(new MessagingException(), 0, false);
                    }
                } catch (Exception e) {
                    getPhotoListCallBack(new MessagingException(), 0, false);
                    Log.error(TAG, "getPhotoList", e);
                }
            }
        });
    }

    private void getAlbumListCallBack(MessagingException result, int progress, boolean update, boolean notice) {
        for (NornevikListener listener : mListeners) {
            listener.getAlbumListCallBack(result, progress, update, notice);
        }
    }

    /**
     * Replaces all cached album rows (pictype 1) with the server's list in one batch. The reply's
     * notice flag is handed to listeners only on success.
     */
    public void getAlbumList(final String uid, final String sid) {
        put("getPhotoList", new Runnable() {
            @Override
            public void run() {
                getAlbumListCallBack(null, 0, false, false);
                try {
                    Albums sResultAlbums = mNornevikClientHttpApi.getAlbumList(uid, sid);
                    if (sResultAlbums.getErrno() == 0 && sResultAlbums.getPicList() != null) {
                        ArrayList<ContentProviderOperation> sopt = new ArrayList<ContentProviderOperation>();
                        int listSize = sResultAlbums.getPicList().size();
                        // The delete is queued even when the list is empty, which leaves no album
                        // rows in the cache.
                        sopt.add(ContentProviderOperation
                                .newDelete(NornevikContent.AlbumsPic.CONTENT_URI)
                                .withSelection(
                                        "pictype=1", null).build());
                        for (int i = 0; i < listSize; i++) {
                            Albums sAlbum = sResultAlbums.getPicList().get(i);
                            NornevikContent.AlbumsPic sDbAlbumsPic = new NornevikContent.AlbumsPic();
                            sDbAlbumsPic.albumsId = sAlbum.getAlbumsId();
                            sDbAlbumsPic.gcid = sAlbum.getGcid();
                            sDbAlbumsPic.hostId = sAlbum.getHostId();
                            sDbAlbumsPic.lastTime = sAlbum.getLastTime();
                            sDbAlbumsPic.path = sAlbum.getPath();
                            sDbAlbumsPic.albumsName = sAlbum.getAlbumsName();
                            sDbAlbumsPic.albumsPicCount = sAlbum.getAlbumsPicCount();
                            sDbAlbumsPic.isShare = sAlbum.getIsShare();
                            sDbAlbumsPic.shareKey = sAlbum.getShareKey();
                            sDbAlbumsPic.shareTime = sAlbum.getShareTime();
                            sDbAlbumsPic.djangoId = sAlbum.getDjangoId();
                            sopt.add(ContentProviderOperation.newInsert(NornevikContent.AlbumsPic.CONTENT_URI)
                                    .withValues(sDbAlbumsPic.toContentValuesByAlbums()).build());
                        }
                        NorneVikApp
                                .getInstance()
                                .getApplicationContext()
                                .getContentResolver()
                                .applyBatch("com.samsung.multidevicecloud.provider", sopt);
                        getAlbumListCallBack(null, 100, true, sResultAlbums.isNotice());
                    } else {
                        getAlbumListCallBack(new MessagingException(), 0, false, false);
                    }
                } catch (Exception e) {
                    getAlbumListCallBack(new MessagingException(), 0, false, false);
                    Log.error(TAG, "getAlbumList", e);
                }
            }
        });
    }

    private void delPhotoStreamCallBack(MessagingException result, int progress) {
        if (mcurrCommand != null && mcurrCommand.listener != null) {
            mcurrCommand.listener.delPhotoStreamCallBack(result, progress);
        } else {
            for (NornevikListener listener : mListeners) {
                listener.delPhotoStreamCallBack(result, progress);
            }
        }
    }

    public void delPhotoStream(final String uid, final String sid, final ArrayList<String> photoListPath) {
        delPhotoStream(uid, sid, photoListPath, null);
    }

    /**
     * With a listener, delPhotoStreamCallBack replies only to it; without one, it broadcasts.
     * photoListPath is cleared when the command ends.
     */
    public void delPhotoStream(final String uid, final String sid, final ArrayList<String> photoListPath, NornevikListener listener) {
        put("delPhotoStream", listener, new Runnable() {

            @Override
            public void run() {
                delPhotoStreamCallBack(null, 0);
                try {
                    boolean sflag = mNornevikClientHttpApi.delPhotoStream(uid, sid, photoListPath);
                    if (sflag) {
                        ArrayList<ContentProviderOperation> sopt = new ArrayList<ContentProviderOperation>();
                        int sPathSize = photoListPath.size();
                        // For each path, removes the photo-stream row (pictype 3), the file row
                        // whose fnid is the fingerprint of that path, and the favorites row with
                        // the same node ID.
                        for (int i = 0; i < sPathSize; i++) {
                            String sWhere = "path=? and pictype=3";
                            String[] sArgs = new String[]{photoListPath.get(i)};
                            String[] sDelArgs = new String[]{Common.computeFingerprint(photoListPath.get(i))};
                            sopt.add(ContentProviderOperation.newDelete(NornevikContent.AlbumsPic.CONTENT_URI).withSelection(sWhere, sArgs).build());
                            sopt.add(ContentProviderOperation.newDelete(NornevikContent.File.CONTENT_URI).withSelection("fnid=?", sDelArgs).build());
                            sopt.add(ContentProviderOperation.newDelete(NornevikContent.Favorites.CONTENT_URI).withSelection("nodeid=?", sDelArgs).build());
                        }
                        NorneVikApp
                                .getInstance()
                                .getApplicationContext()
                                .getContentResolver()
                                .applyBatch("com.samsung.multidevicecloud.provider", sopt);
                        delPhotoStreamCallBack(null, 100);
                    } else {
                        delPhotoStreamCallBack(new MessagingException(), 0);
                    }
                } catch (Exception e) {
                    delPhotoStreamCallBack(new MessagingException(), 0);
                    Log.error(TAG, "delPhotoStream", e);
                }
                photoListPath.clear();
            }
        });
    }

    private void getPhotoStreamPageCallBack(MessagingException result, int progress, PhotoStream photo) {
        for (NornevikListener listener : mListeners) {
            listener.getPhotoStreamPageCallBack(result, progress, photo);
        }
    }

    /**
     * Fetches one page of the photo stream into the cache. Page 0 sends lastTime and may wipe the
     * cached stream. Later pages send lastTime 0 and are requested only when the cached row count,
     * in pages of 500, equals the page number.
     */
    public void getPhotoStreamPage(final String uid, final String sid, final long lastTime, final int page) {
        // Worked out on the calling thread: page 2 with lastTime 900 gives 0, while page 0 with
        // lastTime 900 keeps 900.
        final long sLastTime = page > 0 ? 0 : lastTime;
        put("getPhotoStreamPage", new Runnable() {

            @Override
            public void run() {
                long tempLastTime = sLastTime;
                getPhotoStreamPageCallBack(null, 0, null);
                try {
                    //获取数据库记录页数  如果不同则不请求
                    if (page > 0) {
                        Cursor sLoadStream = NornevikContent.AlbumsPic.loadPhotoStream();
                        if (sLoadStream != null) {
                            int sCount = sLoadStream.getCount();
                            sLoadStream.close();
                            // Rounds the cached row count up to whole pages of 500, so 1000 rows
                            // give 2 and 1001 give 3. Page 2 is requested only when that count is
                            // 2; otherwise listeners get success with no data and no request is
                            // made.
                            int sTempPage = sCount / 500 + (sCount % 500 == 0 ? 0 : 1);
                            if (sTempPage != page) {
                                getPhotoStreamPageCallBack(null, 100, null);
                                return;
                            }
                        }
                    }
                    // At most two requests are made. The loop ends with break after the first
                    // reply, unless page 0 came back empty on the first try.
                    for (int requestCount = 0; requestCount < 2; requestCount++) {
                        PhotoStream sResultPhotoStream = mNornevikClientHttpApi.getPhotoStreamPage(uid, sid, page, tempLastTime);
                        if (sResultPhotoStream.getErrno() == 0 && sResultPhotoStream.getPicList() != null) {
                            ArrayList<ContentProviderOperation> sopt = new ArrayList<ContentProviderOperation>();
                            int listSize = sResultPhotoStream.getPicList().size();
                            boolean sUpdateData = false;
                            // On page 0, a lastTime different from the one sent wipes every cached
                            // stream row. sLastTime equals lastTime here because page is 0.
                            if (page == 0 && sLastTime != sResultPhotoStream.getLastTime()) {
                                sopt.add(ContentProviderOperation.newDelete(NornevikContent.AlbumsPic.CONTENT_URI).withSelection(
                                        "pictype=3", null).build());
                                sUpdateData = true;
                            }
                            // an empty first page is requested once more
                            if (page == 0 && listSize == 0 && requestCount == 0) {
                                // sopt is declared inside the loop, so the wipe queued on this
                                // pass is discarded when retrying; the second pass builds its own.
                                continue;
                            }
                            for (int i = 0; i < listSize; i++) {
                                AlbumsPicture sAlbumsPicture = sResultPhotoStream.getPicList().get(i);
                                NornevikContent.AlbumsPic sDbAlbumsPic = new NornevikContent.AlbumsPic();
                                sDbAlbumsPic.gcid = sAlbumsPicture.getGcid();
                                sDbAlbumsPic.hostId = sAlbumsPicture.getHostId();
                                sDbAlbumsPic.lastTime = sAlbumsPicture.getLastTime();
                                sDbAlbumsPic.path = sAlbumsPicture.getPath();
                                sDbAlbumsPic.picSize = sAlbumsPicture.getPicSize();
                                String sDisplayTime = sAlbumsPicture.getDisplayTime();
                                // Keeps only the first ten characters of the display time. Shorter
                                // values are stored unchanged.
                                if (sDisplayTime.length() > 10) {
                                    sDisplayTime = sDisplayTime.substring(0, 10);
                                }
                                sDbAlbumsPic.displayTime = sDisplayTime;
                                sDbAlbumsPic.isExifType = sAlbumsPicture.getIsExifType();
                                sDbAlbumsPic.djangoId = sAlbumsPicture.getDjangoId();
                                sopt.add(ContentProviderOperation.newInsert(NornevikContent.AlbumsPic.CONTENT_URI)
                                        .withValues(sDbAlbumsPic.toContentValuesByPhotoStream()).build());
                                if (sopt.size() > 300) {
                                    commit(sopt);
                                }
                            }
                            commit(sopt);
                            // Listeners get a null PhotoStream when nothing was added and nothing
                            // was wiped, and the reply otherwise.
                            if (listSize == 0 && !sUpdateData) {
                                getPhotoStreamPageCallBack(null, 100, null);
                            } else {
                                getPhotoStreamPageCallBack(null, 100, sResultPhotoStream);
                            }
                        } else {
                            getPhotoStreamPageCallBack(new MessagingException(), 0, null);
                        }
                        break;
                    }
                } catch (Exception e) {
                    getPhotoStreamPageCallBack(new MessagingException(), 0, null);
                    Log.error(TAG, "getPhotoStreamPage", e);
                }
            }
        });
    }

    // Command: loginBySamsungToken
    private void loginBySamsungTokenCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.loginBySamsungTokenCallback(result, progress);
        }
    }

    /**
     * Logs in with an access token against the given API server URL. On errno 0 it saves the user
     * preference only when the result has both a uid and a sid, but reports success either way.
     * Any exception reports a MessagingException built from the text "Exception".
     */
    public void loginBySamsungToken(final String samsungApiServerUrl, final String accessToken) {
        removeCommand(COMMAN_LOGIN_BY_SAMSUNG_TOKEN);
        put("loginBySumsungToken", COMMAN_LOGIN_BY_SAMSUNG_TOKEN, new Runnable() {
            @Override
            public void run() {
                UserInfo sUserInfo = null;
                loginBySamsungTokenCallback(null, 0);
                try {
                    sUserInfo = mNornevikClientHttpApi.loginBySamsungToken(samsungApiServerUrl, accessToken);
                } catch (Exception e) {
                    loginBySamsungTokenCallback(new MessagingException("Exception"), 0);
                    Log.error(TAG, "loginBySamsungToken Exception", e);
                    return;
                }
                if (sUserInfo != null && sUserInfo.getErrno() == 0) {
                    if (!TextUtils.isEmpty(sUserInfo.getUid()) && !TextUtils.isEmpty(sUserInfo.getSid())) {
                        UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                        sUserPre.save();
                    }
                    loginBySamsungTokenCallback(null, 100);
                } else {
                    Log.debug("Login with token failed.");
                    loginBySamsungTokenCallback(new MessagingException(sUserInfo), 0);
                }
            }
        });
    }

    private void loginByTokenCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.loginByTokenCallback(result, progress);
        }
    }

    /**
     * Sends the token together with the app's version name. On errno 0 the login name is stored
     * and the preference saved only when optCode is "0"; any other optCode still reports success
     * without saving.
     */
    public void loginByToken(final String user, final String token) {
        removeCommand(COMMAND_LOGIN_BY_TOKEN);
        put("loginByToken", COMMAND_LOGIN_BY_TOKEN, new Runnable() {
            @Override
            public void run() {
                UserInfo sUserInfo = null;
                loginByTokenCallback(null, 0);
                String versionName = Common.getSoftwareVersionName(NorneVikApp.getInstance().getApplicationContext());
                try {
                    sUserInfo = mNornevikClientHttpApi.loginByToken(token, versionName);
                } catch (Exception e) {
                    loginByTokenCallback(new MessagingException("Exception"), 0);
                    Log.error(TAG, "loginByToken Exception", e);
                    return;
                }
                if (sUserInfo != null && sUserInfo.getErrno() == 0) {
                    // optCode is compared as a string, so a null optCode would throw here, outside
                    // the try block that wrapped the request.
                    if (sUserInfo.getOptCode().equals(String.valueOf(0))) {
                        UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                        sUserInfo.setloginName(user);
                        sUserPre.save();
                    }
                    loginByTokenCallback(null, 100);
                } else {
                    loginByTokenCallback(new MessagingException(sUserInfo), 0);
                }
            }
        });
    }

    private void loginToGetTokenCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.loginToGetTokenCallback(result, progress);
        }
    }

    /**
     * Logs the user name on the calling thread, then on the worker sends the user, password, check
     * code and its ID. On errno 0 it saves the preference; otherwise it wraps the returned token
     * info, which is null when none came back, in the exception.
     */
    public void loginToGetToken(final String user, final String pwd, final String check_code, final String cc_id) {
        Log.debug(TAG, "in loginToGetToken user:" + user);
        removeCommand(COMMAND_LOGIN_TO_HAWANA);
        put("loginToGetToken", COMMAND_LOGIN_TO_HAWANA, new Runnable() {
            @Override
            public void run() {
                try {
                    loginToGetTokenCallback(null, 0);
                    Log.debug(TAG, "in mNornevikClientHttpApi.loginToAouth ");
                    LoginToHawanaInfo loginInfo = new LoginToHawanaInfo(user, pwd);
                    loginInfo.setCheck_code(check_code);
                    loginInfo.setCc_id(cc_id);
                    HawanaReturnedTokenInfo sTokenInfo = mNornevikClientHttpApi.loginToAouth(loginInfo);
                    if (sTokenInfo != null && sTokenInfo.getErrno() == 0) {
                        AppInitializer.getInstance().getUserInfoPreference().save();
                        loginToGetTokenCallback(null, 100);
                    } else {
                        loginToGetTokenCallback(new MessagingException(sTokenInfo), 0);
                    }
                } catch (NornevikCredentialsException e) {
                    loginToGetTokenCallback(new MessagingException(3), 0);
                    Log.error(TAG, "loginToGetToken NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    loginToGetTokenCallback(new MessagingException(4), 0);
                    Log.error(TAG, "loginToGetToken NornevikParseException", e);
                } catch (NornevikException e) {
                    loginToGetTokenCallback(new MessagingException(6), 0);
                    Log.error(TAG, "loginToGetToken NornevikException", e);
                } catch (IOException e) {
                    loginToGetTokenCallback(new MessagingException(1), 0);
                    Log.error(TAG, "loginToGetToken IOException", e);
                } catch (Exception e) {
                    // Other exceptions, JSONException included, give a MessagingException built
                    // from the text "Exception".
                    loginToGetTokenCallback(new MessagingException("Exception"), 0);
                    Log.error(TAG, "loginToGetToken Exception", e);
                }
            }
        });
    }

    private void mergeAccountCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.mergeAccountCallback(result, progress);
        }
    }

    /**
     * Merges the two account IDs on the server. On errno 0 it sets the login name on the stored
     * UserInfo and saves the preference.
     */
    public void mergeAccount(final String TBID, final String KPID, final String loginName) {
        removeCommand(COMMAND_MERGE_ACCOUNT);
        put("mergeAccount", COMMAND_MERGE_ACCOUNT, new Runnable() {
            @Override
            public void run() {
                try {
                    mergeAccountCallback(null, 0);
                    UserInfo sUserInfo = mNornevikClientHttpApi.mergeAccountToKanserver(TBID, KPID);
                    if (sUserInfo != null && sUserInfo.getErrno() == 0) {
                        UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                        sUserPre.getUserInfo().setloginName(loginName);
                        sUserPre.save();
                        mergeAccountCallback(null, 100);
                    } else {
                        mergeAccountCallback(new MessagingException(sUserInfo), 0);
                    }
                } catch (NornevikCredentialsException e) {
                    mergeAccountCallback(new MessagingException(3), 0);
                    Log.error(TAG, "mergeAccount NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    mergeAccountCallback(new MessagingException(4), 0);
                    Log.error(TAG, "mergeAccount NornevikParseException", e);
                } catch (JSONException e) {
                    mergeAccountCallback(new MessagingException(5), 0);
                    Log.error(TAG, "mergeAccount JSONException", e);
                } catch (NornevikException e) {
                    mergeAccountCallback(new MessagingException(6), 0);
                    Log.error(TAG, "mergeAccount NornevikException", e);
                } catch (IOException e) {
                    mergeAccountCallback(new MessagingException(1), 0);
                    Log.error(TAG, "mergeAccount IOException", e);
                }
            }
        });
    }

    private void activeNornevikServiceCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.activeNornevikServiceCallback(result, progress);
        }
    }

    /**
     * Activates the service for the given ID. On success, like mergeAccount, it stores the login
     * name on the saved UserInfo and saves the preference.
     */
    public void activeNornevikService(final String havanaId, final String loginName) {
        Log.debug(TAG, "in activeNornevikService havanaId:" + havanaId);
        removeCommand(COMMAND_ACTIVE_NORNEVIK_SERVICE);
        put("activeNornevikService", COMMAND_ACTIVE_NORNEVIK_SERVICE, new Runnable() {

            @Override
            public void run() {
                try {
                    activeNornevikServiceCallback(null, 0);
                    UserInfo sUserInfo = mNornevikClientHttpApi.activeNornevikServiceToKanserver(havanaId);
                    if (sUserInfo != null && sUserInfo.getErrno() == 0) {
                        UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                        sUserPre.getUserInfo().setloginName(loginName);
                        sUserPre.save();
                        activeNornevikServiceCallback(null, 100);
                    } else {
                        activeNornevikServiceCallback(new MessagingException(sUserInfo), 0);
                    }
                } catch (NornevikCredentialsException e) {
                    activeNornevikServiceCallback(new MessagingException(3), 0);
                    Log.error(TAG, "activeNornevikService NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    activeNornevikServiceCallback(new MessagingException(4), 0);
                    Log.error(TAG, "activeNornevikService NornevikParseException", e);
                } catch (JSONException e) {
                    activeNornevikServiceCallback(new MessagingException(5), 0);
                    Log.error(TAG, "activeNornevikService JSONException", e);
                } catch (NornevikException e) {
                    activeNornevikServiceCallback(new MessagingException(6), 0);
                    Log.error(TAG, "activeNornevikService NornevikException", e);
                } catch (IOException e) {
                    activeNornevikServiceCallback(new MessagingException(1), 0);
                    Log.error(TAG, "activeNornevikService IOException", e);
                }
            }
        });
    }

    private void refreshTokenToHavanaCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.refreshTokenToHavanaCallback(result, progress);
        }
    }

    /**
     * Saves the preference after a successful refresh. Any exception gives a MessagingException
     * built from the text "Exception".
     */
    public void refreshTokenToHavana(final String refreshToken) {
        Log.debug(TAG, "in refreshTokenToHavana");
        removeCommand(COMMAND_REFRESH_TOKEN_TO_HAVANA);
        put("refreshTokenToHavana", COMMAND_REFRESH_TOKEN_TO_HAVANA, new Runnable() {

            @Override
            public void run() {
                try {
                    refreshTokenToHavanaCallback(null, 0);
                    RefreshTokenToHawanaInfo refreshTokenInfo = new RefreshTokenToHawanaInfo(refreshToken);
                    HawanaReturnedTokenInfo sTokenInfo = mNornevikClientHttpApi.refreshTokenToHavana(refreshTokenInfo);
                    if (sTokenInfo != null && sTokenInfo.getErrno() == 0) {
                        AppInitializer.getInstance().getUserInfoPreference().save();
                        refreshTokenToHavanaCallback(null, 100);
                    } else {
                        refreshTokenToHavanaCallback(new MessagingException(sTokenInfo), 0);
                    }
                } catch (Exception e) {
                    refreshTokenToHavanaCallback(new MessagingException("Exception"), 0);
                    Log.error(TAG, "refreshTokenToHavana Exception", e);
                }
            }
        });
    }

    private void applyProxyTokenCallback(MessagingException mex, int progress, String proxyToken) {
        for (NornevikListener listener : mListeners) {
            listener.applyProxyTokenCallback(mex, progress, proxyToken);
        }
    }

    /**
     * Makes two requests in a row. It refreshes the access token and saves the preference, then
     * asks for a proxy token using the access token now held in the preference. A null result from
     * the second request counts as failure; otherwise the new value goes to listeners.
     */
    public void applyProxyToken(final String refreshToken) {
        removeCommand(COMMAND_APPLY_PROXY_TOKEN);
        put("applyProxyToken", COMMAND_APPLY_PROXY_TOKEN, new Runnable() {

            @Override
            public void run() {
                applyProxyTokenCallback(null, 0, null);
                try {
                    RefreshTokenToHawanaInfo refreshTokenInfo = new RefreshTokenToHawanaInfo(refreshToken);
                    HawanaReturnedTokenInfo sTokenInfo = mNornevikClientHttpApi.refreshTokenToHavana(refreshTokenInfo);
                    if (sTokenInfo != null && sTokenInfo.getErrno() == 0) {
                        AppInitializer.getInstance().getUserInfoPreference().save();
                        // Reads the access token from the preference after the refresh and save,
                        // not from sTokenInfo.
                        String sNewRefreshToken = mNornevikClientHttpApi.applyProxyToken(AppInitializer.getInstance().
                                getUserInfoPreference().getHawanaReturnedTokenInfo().getAccess_token());
                        if (sNewRefreshToken != null) {
                            applyProxyTokenCallback(null, 100, sNewRefreshToken);
                        } else {
                            applyProxyTokenCallback(new MessagingException("Exception"), 0, null);
                        }
                    } else {
                        applyProxyTokenCallback(new MessagingException("Exception"), 0, null);
                    }
                } catch (Exception e) {
                    applyProxyTokenCallback(new MessagingException("Exception"), 0, null);
                    Log.error(TAG, "refreshTokenToHavana Exception", e);
                }
            }
        });
    }

    private void sharePhotosCallBack(MessagingException exception, int progress,
                                     SharePhotosList photosList) {
        for (NornevikListener listener : mListeners) {
            listener.sharePhotosCallBack(exception, progress, photosList);
        }
    }

    /**
     * Success needs a non-null reply with errno 0, which is handed to listeners. Failures carry a
     * code-less MessagingException.
     */
    public void sharePhotos(final String uid, final String sid, final ArrayList<String> pathList) {
        put("sharePhotos", new Runnable() {

            @Override
            public void run() {

                try {
                    sharePhotosCallBack(null, 0, null);
                    SharePhotosList sResultSharePhotosList = mNornevikClientHttpApi.sharePhotos(uid, sid,
                            pathList);

                    if (sResultSharePhotosList != null && sResultSharePhotosList.getErrno() == 0) {
                        sharePhotosCallBack(null, 100, sResultSharePhotosList);
                    } else {
                        sharePhotosCallBack(new MessagingException(), 0, null);
                    }

                } catch (Exception e) {

                    sharePhotosCallBack(new MessagingException(), 0, null);
                    Log.error(TAG, "sharePhotos Exception", e);
                }
            }

        });

    }

    private void shareAlbumCallBack(MessagingException exception, int progress,
                                    SharePhotosList photosList) {
        for (NornevikListener listener : mListeners) {
            listener.shareAlbumCallBack(exception, progress, photosList);
        }
    }

    /**
     * Same shape as sharePhotos, but shares a whole album by ID.
     */
    public void shareAlbum(final String uid, final String sid, final long albumId) {
        put("shareAlbum", new Runnable() {

            @Override
            public void run() {

                try {
                    shareAlbumCallBack(null, 0, null);
                    SharePhotosList sResultSharePhotosList = mNornevikClientHttpApi.shareAlbum(uid, sid,
                            albumId);

                    if (sResultSharePhotosList != null && sResultSharePhotosList.getErrno() == 0) {
                        shareAlbumCallBack(null, 100, sResultSharePhotosList);
                    } else {
                        shareAlbumCallBack(new MessagingException(), 0, null);
                    }

                } catch (Exception e) {

                    shareAlbumCallBack(new MessagingException(), 0, null);
                    Log.error(TAG, "shareAlbum Exception", e);
                }
            }

        });

    }

    private void cancleAlbumShareCallBack(MessagingException exception, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.cancleAlbumShareCallBack(exception, progress);
        }
    }

    /**
     * The server answers with a boolean; false and any exception both give a code-less failure.
     */
    public void cancleAlbumShareAlbum(final String uid, final String sid, final String shareKey) {
        put("cancleAlbumShareAlbum", new Runnable() {
            @Override
            public void run() {
                cancleAlbumShareCallBack(null, 0);
                try {
                    boolean sflag = mNornevikClientHttpApi.cancleAlbumShare(uid, sid, shareKey);

                    if (sflag) {
                        cancleAlbumShareCallBack(null, 100);
                    } else {
                        cancleAlbumShareCallBack(new MessagingException(), 0);
                    }
                } catch (Exception e) {
                    cancleAlbumShareCallBack(new MessagingException(), 0);
                    Log.error(TAG, "cancleAlbumShare", e);
                }
            }

        });

    }

    private void setPhotosToAlbumCallBack(MessagingException exception, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.setPhotosToAlbumCallBack(exception, progress);
        }
    }

    /**
     * Makes no cache change; only the server's boolean result is reported.
     */
    public void setPhotosToAlbum(final String uid, final String sid, final String albumId,
                                 final String albumName) {
        put("setPhotosToAlbum", new Runnable() {
            @Override
            public void run() {
                setPhotosToAlbumCallBack(null, 0);
                try {
                    boolean sflag = mNornevikClientHttpApi.setPhotosToAlbum(uid, sid, albumId, albumName);
                    if (sflag) {
                        setPhotosToAlbumCallBack(null, 100);
                    } else {
                        setPhotosToAlbumCallBack(new MessagingException(), 0);
                    }
                } catch (Exception e) {
                    setPhotosToAlbumCallBack(new MessagingException(), 0);
                    Log.error(TAG, "canclePhotoToAlbum", e);
                }
            }

        });

    }

    // Command: loginByDevId
    private void loginByDevIdCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.loginByDevIdCallback(result, progress);
        }
    }

    /**
     * The network is checked first. With no connection, code 10 is reported and no request is
     * made; otherwise loginByDevId's error number decides the outcome.
     */
    public void loginByDevId(final String TVkey, final String devid, final String refreshToken) {
        removeCommand(COMMAND_LOGIN_BY_DEVID);
        put("loginByDevId", COMMAND_LOGIN_BY_DEVID, new Runnable() {
            @Override
            public void run() {
                try {
                    loginByDevIdCallback(null, 0);
                    if (!Common.checkNetWorkState()) {
                        loginByDevIdCallback(new MessagingException(10), 0);
                    } else {
                        int errNo = mNornevikClientHttpApi.loginByDevId(TVkey, devid, refreshToken);
                        if (errNo == 0) {
                            loginByDevIdCallback(null, 100);
                        } else {
                            loginByDevIdCallback(new MessagingException().setState(errNo), 0);
                        }
                    }
                } catch (NornevikCredentialsException e) {
                    loginByDevIdCallback(new MessagingException(3), 0);
                    Log.error(TAG, "loginByDevId NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    loginByDevIdCallback(new MessagingException(4), 0);
                    Log.error(TAG, "loginByDevId NornevikParseException", e);
                } catch (JSONException e) {
                    loginByDevIdCallback(new MessagingException(5), 0);
                    Log.error(TAG, "loginByDevId JSONException", e);
                } catch (NornevikException e) {
                    loginByDevIdCallback(new MessagingException(6), 0);
                    Log.error(TAG, "loginByDevId NornevikException", e);
                } catch (IOException e) {
                    loginByDevIdCallback(new MessagingException(1), 0);
                    Log.error(TAG, "loginByDevId IOException", e);
                }
            }
        });
    }

    // Command: getInputSteam 获取InputStream
    private void getInputStreamCallback(MessagingException result, Bitmap bitmap, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.getInputStreamCallback(result, bitmap, progress);
        }
    }

    /**
     * Downloads the image at url and decodes it into a Bitmap for listeners. A new call drops a
     * queued one. Connecting and reading each time out after 12 seconds, and a timeout is reported
     * as code 1.
     */
    public void getInputSteam(final String url) {
        removeCommand(COMMAND_GETINPUTSTREAM);
        put("getInputStream", COMMAND_GETINPUTSTREAM, new Runnable() {

            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    getInputStreamCallback(null, null, 0);
                    if (!Common.checkNetWorkState()) {
                        getInputStreamCallback(new MessagingException(10), null, 0);
                        return;
                    }
                    URL surl = new URL(url);
                    conn = (HttpURLConnection) surl.openConnection();
                    conn.setDoInput(true);
                    conn.setConnectTimeout(12000);
                    conn.setReadTimeout(12000);
                    conn.connect();
                    // Only HTTP 200 is decoded. Any other status, or a stream BitmapFactory cannot
                    // decode, gives a code-less failure.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = conn.getInputStream();
                        try {
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            if (bitmap != null) {
                                getInputStreamCallback(null, bitmap, 100);
                            } else {
                                getInputStreamCallback(new MessagingException(), null, 0);
                            }
                        } finally {
                            try {
                                inputStream.close();
                            } catch (IOException closeException) {
                                Log.error(TAG, "getInputStream close IOException", closeException);
                            }
                        }

                    } else {
                        getInputStreamCallback(new MessagingException(), null, 0);
                    }
                } catch (IOException e) {
                    getInputStreamCallback(new MessagingException(1), null, 0);
                    Log.error(TAG, "getInputStream IOException", e);
                } finally {
                    // Runs on every path. conn is still null when the network check returns early.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    // Command: getVideoPreviewUrl 获取视频播放url
    private void getVideoPreviewUrlCallback(MessagingException result, int progress,
                                            VideoOnlineResultInfo preVideoUrlInfo) {
        for (NornevikListener listener : mListeners) {
            listener.getVideoPreviewURlCallback(result, progress, preVideoUrlInfo);
        }
    }

    /**
     * Asks the stream API for an mp4 of the file and hands listeners the lines of the response
     * body as preview URLs. Codes 524 and 526 queue a transcoding commit, but only when this call
     * did not itself come from a commit, so commit and fetch cannot loop. Code 521 reports code
     * 10, and 400 and all other codes report 9. The queued commit runs after this command, which
     * ends without a further callback.
     */
    public void getVideoPreviewUrl(final String fileId, boolean isFromCommitTask) {
        final boolean isNeedCommitTask = !isFromCommitTask;
        removeCommand(COMMAN_GET_VIDEO_PREVIEW_URL);
        put("getVideoPreviewUrl", COMMAN_GET_VIDEO_PREVIEW_URL, new Runnable() {

            @Override
            public void run() {
                getVideoPreviewUrlCallback(null, 0, null);
                com.taobao.django.client.DjangoClient djangoClient = AppInitializer.getInstance().getDjangoClient();
                StreamApi streamApi = djangoClient.getStreamApi();
                StreamApiReq streamApiReq = new StreamApiReq(fileId, "mts", "mp4");
                BaseDownResp baseDownResp = streamApi.getContent(streamApiReq);
                if (baseDownResp.getCode() == 0) {
                    HttpResponse httpResponse = baseDownResp.getResp();
                    try {
                        String result = EntityUtils.toString(httpResponse.getEntity());
                        VideoOnlineResultInfo preVideoUrlInfo = new VideoOnlineResultInfo();
                        // Removes every CRLF pair first, then splits what is left on LF, so only
                        // bare LF characters separate entries; a body "a\nb" gives two.
                        preVideoUrlInfo.setPreVideoUrl(result.replace("\r\n", "").split("\n"));
                        getVideoPreviewUrlCallback(null, 100, preVideoUrlInfo);
                    } catch (IOException e) {
                        Log.error(TAG, "getVideoPreviewUrl IOException", e);
                        getVideoPreviewUrlCallback(new MessagingException(1), 0, null);
                    }
                } else if ((baseDownResp.getCode() == 524 || baseDownResp.getCode() == 526) && isNeedCommitTask) {
                    // 需要提交视频转码任务
                    commitVideoTransCodingTask(fileId);
                } else if (baseDownResp.getCode() == 521) {
                    getVideoPreviewUrlCallback(new MessagingException(10), 0, null);
                } else if (baseDownResp.getCode() == 400) {
                    Log.error(TAG, "getVideoPreviewUrl not find");
                    getVideoPreviewUrlCallback(new MessagingException(9), 0, null);
                } else {
                    getVideoPreviewUrlCallback(new MessagingException(9), 0, null);
                }
            }
        });
    }


    /**
     * Commits a transcoding task with the file name, extension, size and time. On code 0 with
     * non-empty data, it queues getVideoPreviewUrl for the ID in that data, marked as coming from
     * a commit. Code 525 sends progress 0 with a VideoOnlineResultInfo built from
     * VIDEO_CODEC_NOT_SUPPURT and no exception.
     */
    public void getVideoPreviewUrlByGcid(final String fileId, final String fileName, final long fileSize, final long modefyTime) {
        removeCommand(COMMAN_GET_VIDEO_PREVIEW_URL);
        put("getVideoPreviewUrl", COMMAN_GET_VIDEO_PREVIEW_URL, new Runnable() {

            @Override
            public void run() {
                getVideoPreviewUrlCallback(null, 0, null);
                com.taobao.django.client.DjangoClient djangoClient = AppInitializer.getInstance().getDjangoClient();
                StreamApi streamApi = djangoClient.getStreamApi();
                StreamApiReq streamApiReq = new StreamApiReq(fileId, "mts", "mp4");
                streamApiReq.setSource("nornevik");
                streamApiReq.setFileName(fileName);
                streamApiReq.setExt(FileType.getFileExt(fileName));
                streamApiReq.setSize(fileSize);
                streamApiReq.setCreateTime(modefyTime);
                StreamCommitTaskResp taskResp = streamApi.commitTask(streamApiReq);
                if (taskResp.getCode() == 0 && !TextUtils.isEmpty(taskResp.getData())) {
                    // 提交转码任务成功 ，重新请求预览地址
                    getVideoPreviewUrl(taskResp.getData(), true);
                } else if (taskResp.getCode() == 525) {
                    getVideoPreviewUrlCallback(null, 0, new VideoOnlineResultInfo(VideoOnlineResultInfo.VIDEO_CODEC_NOT_SUPPURT));
                } else {
                    Log.error(TAG, "commitVideoTransCodingTask not find");
                    getVideoPreviewUrlCallback(new MessagingException(9), 0, null);
                }
            }
        });
    }

    /**
     * Unlike the by-file variant, any code 0 requeues the fetch with the same fileId and ignores
     * the response data.
     */
    public void commitVideoTransCodingTask(final String fileId) {
        removeCommand(COMMAN_GET_VIDEO_PREVIEW_URL);
        put("getVideoPreviewUrl", COMMAN_GET_VIDEO_PREVIEW_URL, new Runnable() {

            @Override
            public void run() {
                getVideoPreviewUrlCallback(null, 0, null);
                com.taobao.django.client.DjangoClient djangoClient = AppInitializer.getInstance().getDjangoClient();
                StreamApi streamApi = djangoClient.getStreamApi();
                StreamApiReq streamApiReq = new StreamApiReq(fileId, "mts", "mp4");
                StreamCommitTaskResp taskResp = streamApi.commitTask(streamApiReq);
                if (taskResp.getCode() == 0) {
                    // 提交转码任务成功 ，重新请求预览地址
                    getVideoPreviewUrl(fileId, true);
                } else if (taskResp.getCode() == 525) {
                    getVideoPreviewUrlCallback(null, 0, new VideoOnlineResultInfo(VideoOnlineResultInfo.VIDEO_CODEC_NOT_SUPPURT));
                } else {
                    Log.error(TAG, "commitVideoTransCodingTask not find");
                    getVideoPreviewUrlCallback(new MessagingException(9), 0, null);
                }
            }
        });
    }

    // Command: getDocPreviewUrl 获取文档播放url
    private void getDocPreviewUrlCallback(MessagingException result, int progress, String preViewUrl) {
        for (NornevikListener listener : mListeners) {
            listener.getDocPreviewUrlCallback(result, progress, preViewUrl);
        }
    }

    /**
     * Expects a JSON body with a boolean "result" and a string "value"; the value goes to
     * listeners as the preview URL. A false result gives a code-less failure.
     */
    public void getDocPreviewUrl(final String fileId, final String fileName) {
        removeCommand(COMMAN_GET_DOC_PREVIEW_URL);
        put("getDocPreviewUrl", COMMAN_GET_DOC_PREVIEW_URL, new Runnable() {

            @Override
            public void run() {
                getDocPreviewUrlCallback(null, 0, null);
                com.taobao.django.client.DjangoClient djangoClient = AppInitializer.getInstance().getDjangoClient();
                StreamApi streamApi = djangoClient.getStreamApi();
                StreamApiReq streamApiReq = new StreamApiReq(fileId, "clouddrive");
                streamApiReq.setFileName(fileName);
                BaseDownResp baseDownResp = streamApi.getContent(streamApiReq);
                if (baseDownResp.getCode() == 0) {
                    HttpResponse httpResponse = baseDownResp.getResp();
                    try {
                        String result = EntityUtils.toString(httpResponse.getEntity());
                        // A body that is not valid JSON, or that lacks either key, reports code 5.
                        JSONObject json = new JSONObject(result);
                        boolean isSuccess = json.getBoolean("result");
                        if (isSuccess) {
                            result = json.getString("value");
                            getDocPreviewUrlCallback(null, 100, result);
                        } else {
                            Log.error(TAG, "getDocPreviewUrl result" + result);
                            getDocPreviewUrlCallback(new MessagingException(), 0, null);
                        }
                    } catch (IOException e) {
                        Log.error(TAG, "getDocPreviewUrl IOException", e);
                        getDocPreviewUrlCallback(new MessagingException(1), 0, null);
                    } catch (JSONException jsone) {
                        Log.error(TAG, "getDocPreviewUrl IOException", jsone);
                        getDocPreviewUrlCallback(new MessagingException(5), 0, null);
                    }
                } else if (baseDownResp.getCode() == 400) {
                    Log.error(TAG, "getDocPreviewUrl not find");
                    getDocPreviewUrlCallback(new MessagingException(9), 0, null);
                } else {
                    getDocPreviewUrlCallback(new MessagingException(9), 0, null);
                }
            }
        });
    }


    /**
     * Doc counterpart of getVideoPreviewUrlByGcid. Any failure, including code 0 with empty data,
     * gives a code-less exception, and success queues getDocPreviewUrl with the returned ID.
     */
    public void getDocPreviewUrlByGcid(final String fileId, final String fileName, final long fileSize, final long modefyTime) {
        removeCommand(COMMAN_COMMIT_DOC_TRANSCODING_TASK);
        put("getDocPreviewUrlByGcid", COMMAN_COMMIT_DOC_TRANSCODING_TASK, new Runnable() {

            @Override
            public void run() {
                getDocPreviewUrlCallback(null, 0, null);
                com.taobao.django.client.DjangoClient djangoClient = AppInitializer.getInstance().getDjangoClient();
                StreamApi streamApi = djangoClient.getStreamApi();
                StreamApiReq streamApiReq = new StreamApiReq(fileId, "clouddrive");
                streamApiReq.setSource("nornevik");
                streamApiReq.setFileName(fileName);
                streamApiReq.setExt(FileType.getFileExt(fileName));
                streamApiReq.setSize(fileSize);
                streamApiReq.setCreateTime(modefyTime);
                StreamCommitTaskResp taskResp = streamApi.commitTask(streamApiReq);
                if (taskResp.getCode() == 0 && !TextUtils.isEmpty(taskResp.getData())) {
                    // 提交转码任务成功 ，重新请求预览地址
                    getDocPreviewUrl(taskResp.getData(), fileName);
                } else {
                    Log.error(TAG, "getDocPreviewUrlByGcid fail");
                    getDocPreviewUrlCallback(new MessagingException(), 0, null);
                }
            }
        });
    }

    /**
     * Only FileInfo items are forwarded to listeners; any other item, and null, is ignored.
     */
    private GroupParserItem mFileNewItem = new GroupParserItem() {

        @Override
        public void ParserItem(NornevikType item) {
            if (item != null && item instanceof FileInfo) {
                FileInfo sFileInfo = (FileInfo) item;
                for (NornevikListener listener : mListeners) {
                    listener.newFileInfoCallback(sFileInfo);
                }
            }

        }

    };
    /**
     * Used for provider queries, for loading cached rows and for reading the IMEI. Most provider
     * writes fetch the application context again instead of using this field.
     */
    private final Context mContext = NorneVikApp.getInstance().getApplicationContext();

    /**
     * Queue entry. what is -1 unless the command was put with a code. listener is null unless one
     * was given, and even then only the album-photo and photo-stream callbacks send to it.
     */
    private static class Command {
        public String description;
        public NornevikListener listener;
        public Runnable runnable;
        public int what = -1;

        /**
         * Returns the description given to put, such as "loadFileList".
         */
        public String toString() {
            return description;
        }
    }
}
