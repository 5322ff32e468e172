/*
 * Downloads thumbnails one at a time on a single background thread, fed by a map of pending
 * requests keyed by gcid plus size type. addDownloadThumbnailTask stores an entry and, when the
 * worker is idle, queues a command. Each command takes one entry, makes up to four download
 * attempts, notifies every registered listener, removes the entry and queues the next command, so
 * the chain runs until the map empties, the connection drops or downloads are stopped. Each image
 * is written to a ".kb" file and renamed to its final name on success. Connection changes arrive
 * through ConnectionListener, and onDestroy ends the worker thread.
 */
package com.nornevik.lib.downloadthumbnail;

import android.os.Build;
import android.text.TextUtils;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.util.Common;
import com.taobao.django.client.DjangoClient;
import com.taobao.django.client.api.ImageApi;
import com.taobao.django.client.io.DownloadResponseHelper;
import com.taobao.django.client.io.IOUtils;
import com.taobao.django.client.io.TransferredListener;
import com.taobao.django.client.io.output.ProgressOutputStream;
import com.taobao.django.client.module.req.ThumbnailsDownReq;
import com.taobao.django.client.module.resp.ThumbnailsDownResp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;

public class DownloadThumbnailTask implements Runnable, ConnectionListener {

    static private final String TAG = DownloadThumbnailTask.class
            .getSimpleName();

    /**
     * Commands run in arrival order on mThread; each holds one runnable that processes one entry
     * from mDownloadList.
     */
    private final BlockingQueue<Command> mCommands;

    private Thread mThread;

    /**
     * Used as a concurrent set: the value is always this task and only the keys matter.
     */
    private ConcurrentHashMap<ThumbnailDownloadListener, Object> mListenersMap;
    /**
     * Pending entries, keyed by getKey with values built by getValue, guarded by synchronizing on
     * the map itself. HashMap iteration order decides which entry is taken next, so it is not
     * necessarily insertion order.
     */
    private HashMap<String, String> mDownloadList;
    /**
     * A live view of the listener map's keys, so it reflects later adds and removes without being
     * rebuilt.
     */
    private Set<ThumbnailDownloadListener> mListeners;
    /**
     * Set by cancelDownloadThumbnailTask for the entry in progress. It is checked before each
     * attempt and again in downloadThumbnail before the request is sent.
     */
    private volatile boolean mCancel;
    private Command mcurrCommand;
    /**
     * True while the worker runs a command; addDownloadThumbnailTask queues a new command only
     * while this is false.
     */
    private volatile boolean mBusy;
    /**
     * The entry being processed; addTask queues nothing while it is non-null.
     */
    private volatile DownloadThumbnail mcurrTask;
    private volatile boolean mdownloadGoing;
    private volatile boolean mconnectionState;
    /**
     * Reported by checkDownload: true once a chain starts a download, reset when the chain ends.
     */
    private volatile boolean mStartDownload;
    /**
     * When true, the retry loop and the chain stop after the current attempt;
     * addDownloadThumbnailTask clears it again while the worker is idle.
     */
    private volatile boolean mstopDownload;

    private DjangoClient mDjangoClient;

    private DownloadResponseHelper downloadResponseHelper;

    private ImageApi mImageApi;

    /**
     * Reads network status and the Django client from AppInitializer, so both must already be
     * available. The worker thread is started here, so the object accepts work as soon as it is
     * constructed.
     */
    protected DownloadThumbnailTask() {
        mCommands = new LinkedBlockingQueue<Command>();
        mListenersMap = new ConcurrentHashMap<ThumbnailDownloadListener, Object>();
        mDownloadList = new HashMap<String, String>();
        mListeners = mListenersMap.keySet();
        mCancel = false;
        mconnectionState = AppInitializer.getInstance().getNetworkStatus()
                .isConnected();
        downloadResponseHelper = new DownloadResponseHelper();
        mDjangoClient = AppInitializer.getInstance().getDjangoClient();
        mImageApi = mDjangoClient.getImageApi();

        ConnectionMonitor.registerConnectionMonitor(this);
        this.mThread = new Thread(this);
        this.mThread.start();
    }

    /**
     * A listener already present is not put again.
     */
    public void addListener(ThumbnailDownloadListener listener) {
        if (!isActiveListener(listener)) {
            mListenersMap.put(listener, this);
        }
    }

    public void removeListener(ThumbnailDownloadListener listener) {
        mListenersMap.remove(listener);
    }

    public boolean isActiveListener(ThumbnailDownloadListener listener) {
        return mListenersMap.containsKey(listener);
    }

    /**
     * mstopDownload is set before stopDownloadTask runs, so that method finds the flag already
     * true and leaves the pending map as it is.
     */
    public void onDestroy() {
        mstopDownload = true;
        stopDownloadTask();
        ConnectionMonitor.unregisterConnectionMonitor(this);
        // The interrupt wakes the worker from take() or is seen by the loop check, ending run.
        this.mThread.interrupt();

        mThread = null;
    }

    /**
     * Joins the task parameters into one comma-separated value.
     */
    private String getValue(String gcid, int thumbnailType,
            String iconloaderkey, int hostId, String path, String djangoId) {
        // For example, ("abc", 2, "k", 7, "/a.jpg", "d") gives "abc,2,k,7,%2Fa.jpg,d".
        // getDownloadThumbnail splits it on commas. The loader key and path are URL-encoded.
        String sValue = gcid + "," + thumbnailType + "," + encodeField(iconloaderkey) + ","
                + hostId + "," + encodeField(path) + "," + djangoId;

        return sValue;
    }

    /**
     * A null field stays null and is then joined as the text "null"; commas are encoded, so they
     * cannot split the stored value.
     */
    private static String encodeField(String field) {
        return field == null ? null : URLEncoder.encode(field);
    }

    /**
     * For example, ("abc", 2) gives "abc2".
     */
    private String getKey(String gcid, int thumbnailType) {
        return gcid + thumbnailType;
    }

    /**
     * If the key already exists, its first value is kept, so a repeated request is not queued
     * twice.
     */
    public void addDownloadThumbnailTask(String gcid, int thumbnailType,
            String iconloaderkey, int hostId, String path, String djangoId) {
        String sValue = getValue(gcid, thumbnailType, iconloaderkey, hostId,
                path, djangoId);
        String sKey = getKey(gcid, thumbnailType);

        synchronized (mDownloadList) {
            if (mDownloadList.containsKey(sKey) == false) {
                mDownloadList.put(sKey, sValue);
            }

            // Only an idle worker gets a new command; a busy chain reaches the new entry through
            // its own addTask calls.
            if (!mBusy) {
                mstopDownload = false;
                addTask();
            }
        }
    }

    /**
     * The in-flight attempt is flagged only when it is running for this same key; the pending
     * entry is removed in every case. A request already sent still finishes, then the loop breaks
     * and listeners get false.
     */
    public void cancelDownloadThumbnailTask(String gcid, int thumbnailType) {
        String sKey = getKey(gcid, thumbnailType);
        if (mcurrTask != null && mdownloadGoing && mBusy
                && sKey.equals(mcurrTask.key)) {
            mCancel = true;
        }
        synchronized (mDownloadList) {
            mDownloadList.remove(sKey);
        }
    }

    public void stopDownloadTask() {
        Log.info(TAG, "stopDownloadTask");
        
        // The map is cleared only on the change from not stopped to stopped.
        if (mstopDownload == false) {
            mstopDownload = true;
            synchronized (mDownloadList) {
                mDownloadList.clear();
            }
        }
    }

    public boolean checkDownload() {
        return mStartDownload;
    }

    /**
     * Runs each queued command on this background-priority thread, keeping mBusy true for the
     * duration of each command.
     */
    @Override
    public void run() {
        android.os.Process
                .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        while (!Thread.interrupted()) {
            Command command;
            try {
                command = this.mCommands.take();
                this.mcurrCommand = command;
            } catch (InterruptedException e) {
                break;
            }

            if (command != null && command.runnable != null) {
                this.mBusy = true;
                command.runnable.run();
                command.runnable = null;
                this.mcurrCommand = null;
                this.mBusy = false;
            }

        }
    }

    /**
     * The queued runnable reads the next entry when the worker runs it, not when it is queued.
     */
    private void addTask() {

        if (mcurrTask != null) {
            return;
        }

        Runnable sRunnable = new Runnable() {

            @Override
            public void run() {

                mcurrTask = getDownloadThumbnail();
                if (mcurrTask != null && mconnectionState
                        && mstopDownload == false) {

                    if (mStartDownload == false) {
                        mStartDownload = true;
                    }

                    mCancel = false;
                    mdownloadGoing = true;

                    boolean sSuccess = false;

                    // Attempts are counted by loadNumber: a first failure leaves it at 1, and the
                    // fourth failure leaves it at 4, which ends the loop, so there are at most
                    // four tries.
                    do {
                        mcurrTask.loadNumber++;

                        if (mCancel) {
                            break;
                        }

                        long sStartTime = System.currentTimeMillis();
                        sSuccess = downloadThumbnail(mcurrTask.hostid,
                                mcurrTask.type, mcurrTask.gcid,
                                mcurrTask.djangoId, mcurrTask.path);
                        Log.info(TAG, "downloadThumbnailTime="
                                + (System.currentTimeMillis() - sStartTime)
                                + " sSuccess=" + sSuccess + " path="
                                + mcurrTask.path);

                    } while (sSuccess == false
                            && mstopDownload == false && mcurrTask != null
                            && (mcurrTask.loadNumber < 4));

                    // Listeners are called on the worker thread. The entry is then removed even
                    // after a failure, so a failed thumbnail is tried again only if it is added
                    // again.
                    callbackDownloadThumbnail(sSuccess, mcurrTask.key);
                    synchronized (mDownloadList) {
                        mDownloadList.remove(mcurrTask.key);
                    }
                    mdownloadGoing = false;
                    mcurrTask = null;
                    // mcurrTask is null here, so this queues the next command instead of running
                    // it inline.
                    addTask();
                } else {
                    // The list is empty, the connection is down or downloads are stopped, so the
                    // chain ends. The next addDownloadThumbnailTask while idle starts it again.
                    // An entry stored while this command was still busy is queued here instead.
                    synchronized (mDownloadList) {
                        mcurrTask = null;
                        mStartDownload = false;
                        if (!mDownloadList.isEmpty() && mconnectionState
                                && mstopDownload == false) {
                            addTask();
                        } else {
                            mBusy = false;
                        }
                    }
                }
            }
        };
        try {
            Command sCommand = new Command();
            sCommand.runnable = sRunnable;
            sCommand.task = mcurrTask;
            // A failure to queue is logged and not rethrown.
            this.mCommands.add(sCommand);
        } catch (IllegalStateException ie) {
            Log.error(TAG, "IllegalStateException" + ie);
        }
    }

    public void callbackDownloadThumbnail(boolean success, String key) {

        // Iterating the key view of a ConcurrentHashMap does not throw if listeners are added or
        // removed during the loop.
        for (ThumbnailDownloadListener listener : mListeners) {
            listener.DownloadThmbnail(success, key);
        }
    }

    /**
     * Returns the first entry in map order without removing it; the caller removes it after the
     * download ends.
     */
    public DownloadThumbnail getDownloadThumbnail() {
        synchronized (mDownloadList) {
            String sKey = null;
            try {

                String sValue = null;

                if (mDownloadList.size() > 0) {
                    Iterator<String> sIterator = mDownloadList.keySet().iterator();
                    if (sIterator.hasNext()) {
                        sKey = sIterator.next();
                        sValue = mDownloadList.get(sKey);
                    }

                    if (sValue != null) {

                        // The entry is read back by comma position: 0 gcid, 1 type, 3 hostId,
                        // 4 path, 5 djangoId. The loader key and path are URL-encoded, so only
                        // gcid and djangoId must be free of commas. An empty djangoId leaves a
                        // trailing empty field, which split drops, giving 5 fields and a null
                        // djangoId.
                        String[] svalue = sValue.split(",");
                        // An entry with fewer than five fields falls through, is removed below,
                        // and null is returned.
                        if (svalue != null && svalue.length >= 5) {
                            String sgcid = svalue[0];

                            DownloadThumbnail thumbnail = new DownloadThumbnail();
                            thumbnail.gcid = sgcid;
                            thumbnail.path = URLDecoder.decode(svalue[4]);
                            // A non-numeric hostId or type throws NumberFormatException, which the
                            // catch below handles.
                            thumbnail.hostid = Integer.parseInt(svalue[3]);
                            thumbnail.type = Integer.parseInt(svalue[1]);
                            thumbnail.key = sKey;

                            if (svalue.length == 6) {
                                thumbnail.djangoId = svalue[5];
                            }

                            return thumbnail;
                        }
                    }
                }
            } catch (Exception e) {
                // A parse failure returns null after the unreadable entry is dropped below.
                Log.error(TAG, "getDownloadThumbnail", e);
            }

            // An entry that cannot be read is dropped so that it does not hold up the list.
            if (sKey != null) {
                mDownloadList.remove(sKey);
            }

            return null;
        }
    }

    /**
     * The file goes to <cacheDir>/<userDir>/.thumbnail/<gcid>/<sizeType>.jpg; for gcid "abc" and
     * size 2 that is .../.thumbnail/abc/2.jpg, written first as 2.jpg.kb. The directory uses the
     * gcid even when a djangoId selects the image.
     */
    public boolean downloadThumbnail(int hostId, int sizeType, String gcid,
            String djangoId, String fileName) {

        String localCacheDir = AppInitializer.getInstance().getLocalCacheDir();
        String userDir = AppInitializer.getInstance().getUserInfoPreference()
                .getUserInfo().getUserDir();
        String thumbnailPath = localCacheDir + "/" + userDir
                + "/.thumbnail/" + gcid + "/" + sizeType + ".jpg";
        File sDir = new File(Common.getParentPathFromPath(thumbnailPath));
        if (!sDir.exists()) {
            sDir.mkdirs();
        }
        // A partial file left from an earlier attempt is deleted so each write starts from empty.
        File destFile = new File(thumbnailPath + ".kb");
        if (destFile.exists()) {
            destFile.delete();
        }
        if (mCancel) {
            return false;
        }

        String type = "";
        String cacheId = gcid;
        ThumbnailsDownReq req = null;

        // A djangoId, when present, identifies the image. Otherwise the gcid is used together with
        // the "nornevik" source.
        if (!TextUtils.isEmpty(djangoId)) {

            cacheId = djangoId;
            type = Common.getJangoThumbnailType(sizeType);
            req = new ThumbnailsDownReq(cacheId, type);
        } else {

            cacheId = gcid;
            type = Common.getThumbnailType(sizeType);
            req = new ThumbnailsDownReq(cacheId, type);

            req.setSource("nornevik");
        }

        // Device, user and file details are sent as URL parameters with the request.
        req.setUrlParameter(getStatistices(cacheId, fileName));

        ThumbnailsDownResp resp = mImageApi.downloadThumbnails(req);
        if (resp == null || !resp.isSuccess()) {
            Log.error(TAG, "InputStream download fail");
            return false;
        }

        try {
            HttpResponse httpResponse = resp.getResp();
            InputStream inputStream = httpResponse.getEntity().getContent();
            if (inputStream == null) {
                Log.error(TAG, "InputStream is null!");
                return false;
            }

            // The image is written fully under the temporary name before the rename, so the final
            // name is not used for a partly written file.
            writeSingleFile(destFile, inputStream);

            File dest = new File(thumbnailPath);
            destFile.renameTo(dest);

            return true;
        } catch (Exception e) {
            Log.error(TAG, "downloadThumbnail", e);
            if (destFile != null && destFile.exists()) {
                destFile.delete();
            }
        } finally {
            // Runs for every path that gets past the response check, including exceptions.
            mDjangoClient.release(resp);
        }

        return false;
    }

    /**
     * The progress callback does nothing. The stream is closed quietly even on failure, and any
     * IOException goes to downloadThumbnail, which deletes the temporary file.
     */
    private void writeSingleFile(File destFile, InputStream inputStream)
            throws IOException {

        ProgressOutputStream pos = null;

        try {
            pos = new ProgressOutputStream(new FileOutputStream(destFile),
                    new TransferredListener() {
                        @Override
                        public void onTransferred(long transferredCount) {
                        }
                    });

            downloadResponseHelper.writeSingleFile(inputStream, pos);
        } finally {
            IOUtils.closeQuietly(pos);
        }

    }

    /**
     * One parsed pending entry; loadNumber counts the download attempts made for it.
     */
    class DownloadThumbnail {

        public String key;
        public String gcid;
        public int hostid;
        public String path;
        public int type;
        public String djangoId;
        public int loadNumber;
    }

    class Command {
        public Runnable runnable;
        public DownloadThumbnail task;
    }

    /**
     * mcurrTask is volatile, so other threads see the latest entry or null.
     */
    public DownloadThumbnail getCurrentTask() {

        return mcurrTask;
    }

    @Override
    public void connectionStateChanged(int state) {
        // Any state other than -1 counts as connected.
        mconnectionState = (state != -1);
        // Reconnecting does not clear mstopDownload; only a later addDownloadThumbnailTask while
        // idle restarts the chain.
        if (mconnectionState == false) {
            this.mstopDownload = true;
        }
    }

    /**
     * The imei, name, model and manufacturer values are URL-encoded, while uid, sid and gcid are
     * appended as they are. For example, imei "123", uid "u", sid null, gcid "abc" and name "a b"
     * give "imei=123&uid=u&gcid=abc&cid=&name=a+b&model=..."; a null imei leaves a leading "&".
     */
    public String getStatistices(String fileId, String fileName) {

        StringBuffer sb = new StringBuffer();
        String dID = Common.getIMEI(NorneVikApp.getInstance().getBaseContext());
        UserInfo mUserInfo = AppInitializer.getInstance()
                .getUserInfoPreference().getUserInfo();
        String uId = mUserInfo.getUid();
        String hID = mUserInfo.getSid();

        String gcid = fileId;
        String cID = "";
        String name = fileName;
        String model = Build.MODEL;
        String manufactureer = Build.MANUFACTURER;

        if (dID != null) {
            sb.append("imei").append("=").append(URLEncoder.encode(dID));
        }
        if (uId != null) {
            sb.append("&").append("uid").append("=").append(uId);
        }

        if (hID != null) {
            sb.append("&").append("sid").append("=").append(hID);
        }

        if (gcid != null) {
            sb.append("&").append("gcid").append("=").append(gcid);
        }

        // cID is always the empty string, so "&cid=" is always present.
        if (cID != null) {
            sb.append("&").append("cid").append("=").append(cID);
        }

        if (name != null) {
            sb.append("&").append("name").append("=")
                    .append(URLEncoder.encode(name));
        }

        if (model != null) {
            sb.append("&").append("model").append("=")
                    .append(URLEncoder.encode(model));
        }

        if (manufactureer != null) {
            sb.append("&").append("manufactureer").append("=")
                    .append(URLEncoder.encode(manufactureer));
        }

        return sb.toString();
    }
}
