/*
 * Loads thumbnail icons for file list items into ImageViews off the main thread and caches them.
 * loadIcon first tries the cache; on a miss it records the view's FileId in mPendingRequests and
 * posts a request to the main-thread handler. That handler starts a HandlerThread, which walks the
 * pending requests and fills ImageHolders from local thumbnail files, MediaStore, APK icons or a
 * background download. After each pass the loader posts MESSAGE_ICON_LOADED, and the main thread
 * binds finished images, retries or gives up, and asks for another pass while requests remain.
 * mPendingRequests and mImageCache are shared by both threads, and pause, resume and stop gate the
 * whole cycle.
 */
package com.nornevik.wp.localfile;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.downloadthumbnail.DownloadThumbnailMultithreading;
import com.nornevik.lib.downloadthumbnail.ThumbnailDownloadListener;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.cache.LruBitmapCache;
import com.nornevik.wp.util.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also receives download results through ThumbnailDownloadListener. The download callback finds
 * its holder by the same key that getImageCacheKey builds.
 */
public class FileIconLoader implements Handler.Callback, ThumbnailDownloadListener {
    private static final String TAG = "FileIconLoader";

    /**
     * Both callbacks run on the main thread from processLoadedIcons. Failure is reported only
     * after a holder has reached LOADED with no usable image more than twice.
     */
    public static interface IconLoadFinishListener {
        // add file icon bitmap in view
        public void onIconLoadFinished(ImageView view, FileId fileId);

        public void onIconLoadFailure(ImageView view, FileId fileId);
    }

    /**
     * Carries everything the loader thread needs for one view's request. mType picks both the
     * display width and the thumbnail size code.
     */
    public static class FileId {
        public String mPath;

        public String mgcid;

        /**
         * MediaStore row id; 0 means unknown, and the loader thread looks it up by path when
         * needed.
         */
        public long mId;

        public int mType;

        public FileCategoryHelper.FileCategory mCategory;

        public int mHostId;

        public String mDjangoId;

        public FileId(String path, long id, int type, String gcid,
                FileCategoryHelper.FileCategory cate, int downloadHostId, String djangoId) {
            this.mPath = path;
            mId = id;
            this.mCategory = cate;
            this.mType = type;
            this.mgcid = gcid;
            this.mHostId = downloadHostId;
            this.mDjangoId = djangoId;
        }

        /**
         * Gives the target width in pixels that decodeFile uses to downsample. On a
         * 1080-pixel-wide screen, type 2 and 4 give 360, type 3 gives 270 and type 0 gives 216.
         * Type 1 and unknown types give 40dp in pixels.
         */
        public int getImageWidth() {
            int sImageWidth = 40;
            switch (mType) {
                case 1:
                    sImageWidth = Common.dip2px(Nornevik.getInstance().getApplicationContext(), 40.0F);
                    break;
                case 2:
                    sImageWidth = (int) (Nornevik.getInstance().getScreentWidth() / 3);
                    break;
                case 3:
                    sImageWidth = (int) (Nornevik.getInstance().getScreentWidth() / 4);
                    break;
                case 4:
                    sImageWidth = (int) (Nornevik.getInstance().getScreentWidth() / 3);
                    break;
                case 0:
                    sImageWidth = (int) (Nornevik.getInstance().getScreentWidth() / 5);
                    break;
                default:
                    sImageWidth = Common.dipTopx(Nornevik.getInstance()
                            .getApplicationContext(), 40);
            }
            return sImageWidth;
        }

    }

    private static final String LOADER_THREAD_NAME = "FileIconLoader";

    /**
     * Sent to the main thread to start a loader pass; requestLoading coalesces it.
     */
    private static final int MESSAGE_REQUEST_LOADING = 1;

    /**
     * Sent by the loader thread after every pass, and by DownloadThmbnail on failure, so the main
     * thread binds results.
     */
    private static final int MESSAGE_ICON_LOADED = 2;

    /**
     * Maps a cache key to the holder that tracks its load state. For Picture and Video the bitmap
     * itself lives in the LRU cache under the same key.
     */
    private final ConcurrentHashMap<String, ImageHolder> mImageCache
            = new ConcurrentHashMap<String, ImageHolder>();

    /**
     * Holds one FileId per view, so a new loadIcon for a recycled view replaces its earlier
     * request. Only the latest file gets bound to that view.
     */
    private final ConcurrentHashMap<ImageView, FileId> mPendingRequests
            = new ConcurrentHashMap<ImageView, FileId>();

    private boolean mPaused;

    private boolean mLoadingRequested;

    private LoaderThread mLoaderThread;

    /**
     * Static so the static holder classes can reach it; every constructor assigns it from the
     * singleton.
     */
    private static LruBitmapCache mLruBitmapCache;

    /**
     * Handler(this) binds to the looper of the constructing thread, so the loader must be built on
     * a thread with a Looper, normally the main thread.
     */
    private final Handler mMainThreadHandler = new Handler(this);

    private final Context mContext;

    private IconLoadFinishListener iconLoadListener;

    public FileIconLoader(Context context, IconLoadFinishListener listener) {
        mContext = context;
        iconLoadListener = listener;
        mLruBitmapCache = LruBitmapCache.getInstance();

    }

    /**
     * Returns true when the image was set on the view right away. Otherwise the request is queued
     * and bound later by processLoadedIcons.
     */
    public boolean loadIcon(ImageView view, String path, long id, int type, String gcid,
            FileCategoryHelper.FileCategory cate, int downloadHostId, String djangoId) {
        boolean loaded = loadCachedIcon(view, gcid, type, cate);

        if (loaded) {

            // Drops any older request for this view, so a later pass cannot overwrite the image
            // just set.
            mPendingRequests.remove(view);

        } else {
            FileId fileId = new FileId(path, id, type, gcid, cate, downloadHostId, djangoId);
            mPendingRequests.put(view, fileId);
            if (!mPaused) {
                // Send a request to start loading directly.
                requestLoading();
            }
        }
        return loaded;
    }

    /**
     * Also removes the holder and cancels any download. A later loadIcon for the same key then
     * builds a fresh holder in state NEEDED with loadCount 0.
     */
    public void cancelRequest(ImageView view) {
        if (null != view) {
            FileId sFileId = mPendingRequests.get(view);
            if (sFileId != null) {
                mPendingRequests.remove(view);
                mImageCache.remove(getImageCacheKey(sFileId.mgcid, sFileId.mType, sFileId.mCategory));
                DownloadThumbnailMultithreading.getInstance().cancelDownloadThumbnailTask(
                        sFileId.mgcid, getNornevikThumbnailType(sFileId.mType));
            }
        }
    }

    /**
     * Maps a display type to the thumbnail size code used for downloads and cache keys: 1 gives 8,
     * 2 and 4 give 3, 3 gives 9, and anything else gives 8.
     */
    private int getNornevikThumbnailType(int type) {
        int sizeType = 8;
        switch (type) {
            case 1:
                sizeType = 8;
                break;
            case 2:
                sizeType = 3;
                break;
            case 3:
                sizeType = 9;
                break;
            case 4:
                sizeType = 3;
                break;
            default:
                break;
        }
        return sizeType;
    }

    private ImageHolder getCacheImageHolder(String gcid, int type, FileCategoryHelper.FileCategory cate) {
        return mImageCache.get(getImageCacheKey(gcid, type, cate));
    }

    /**
     * The category is ignored, so the key is gcid plus the size code from getNornevikThumbnailType.
     * For example, gcid "abc" with type 2 gives "abc3", and type 4 gives the same key, so those
     * two types share one holder and one cached bitmap.
     */
    private String getImageCacheKey(String gcid, int type, FileCategoryHelper.FileCategory cate) {
        return gcid + getNornevikThumbnailType(type);
    }

    /**
     * Creates a holder on a cache miss; it starts as NEEDED because the int field defaults to 0.
     * Returns true only when the holder is already LOADED and its image could be set on the view.
     */
    private boolean loadCachedIcon(ImageView view, String gcid, int type, FileCategoryHelper.FileCategory cate) {
        boolean z = false;
        ImageHolder holder = getCacheImageHolder(gcid, type, cate);
        if (holder == null) {
            String sKey = getImageCacheKey(gcid, type, cate);
            holder = ImageHolder.create(cate, sKey);
            if (holder != null) {
                mImageCache.put(sKey, holder);
            }
        } else if (holder.state == ImageHolder.LOADED) {
            // A LOADED Picture or Video holder can still be empty if the LRU cache evicted its
            // bitmap. Such a view stays pending and goes through the retry logic.
            if (!holder.isNull() && holder.setImageView(view)) {
                z = true;
            }
        }
        return z;
    }

    /**
     * Called from the loader thread. Queries the external MediaStore volume for a row whose DATA
     * column equals the path. Returns 0 when the cursor is null or no row matches.
     */
    public long getDbId(String path, boolean isVideo) {
        final String volumeName = "external";
        final Uri uri;
        if (isVideo) {
            uri = MediaStore.Video.Media.getContentUri(volumeName);
        } else {
            uri = MediaStore.Images.Media.getContentUri(volumeName);
        }
        final String selection = MediaStore.MediaColumns.DATA + "=?";

        final String[] selectionArgs = new String[]{
                path
        };
        final String[] columns = new String[]{
                "_id", MediaStore.MediaColumns.DATA
        };
        final Cursor cursor = mContext.getContentResolver().query(
                uri, columns, selection, selectionArgs, null);
        long id = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }

        return id;
    }

    /**
     * Pausing first makes any messages still queued do nothing. Dropping the thread lets the next
     * loading request start a new one.
     */
    public void stop() {
        pause();

        if (mLoaderThread != null) {
            mLoaderThread.quit();
            mLoaderThread = null;
        }
        clear();
    }

    /**
     * Drops pending requests but keeps mImageCache holders, so states and retry counts survive.
     */
    public void clear() {
        mPendingRequests.clear();
        DownloadThumbnailMultithreading.getInstance().stopDownloadTask();
    }

    public void pause() {
        mPaused = true;
    }

    /**
     * Restarts loading only if requests piled up while paused.
     */
    public void resume() {
        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Synchronized because the main thread, the loader thread and the download callback all call
     * it. The flag allows at most one queued MESSAGE_REQUEST_LOADING at a time.
     */
    private synchronized void requestLoading() {
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.removeMessages(MESSAGE_REQUEST_LOADING);
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING: {
                synchronized (this) {
                    // Cleared before the pass starts, so a request made during the pass queues the
                    // next one instead of being lost.
                    mLoadingRequested = false;
                }
                if (!mPaused) {
                    // Created lazily, and created again after stop has quit the previous thread.
                    if (mLoaderThread == null) {
                        mLoaderThread = new LoaderThread();
                        mLoaderThread.start();
                    }
                    mLoaderThread.runRequestLoading();
                }

                return true;
            }

            case MESSAGE_ICON_LOADED: {
                if (!mPaused) {
                    processLoadedIcons();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the main thread. Binds views whose holders are ready and decides, for LOADED holders
     * with no image, whether to retry or report failure.
     */
    private void processLoadedIcons() {
        Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        int sNumberFlag = 0;
        while (iterator.hasNext()) {
            // The check comes before the increment, so at most 51 views are handled per message.
            // The rest are handled in a reposted message, which lets other main-thread work run in
            // between.
            if (sNumberFlag > 50) {
                mMainThreadHandler.removeMessages(MESSAGE_ICON_LOADED);
                mMainThreadHandler.sendEmptyMessage(MESSAGE_ICON_LOADED);
                break;
            }
            sNumberFlag++;
            ImageView view = iterator.next();
            FileId fileId = mPendingRequests.get(view);
            boolean loaded = loadCachedIcon(view, fileId.mgcid, fileId.mType, fileId.mCategory);
            if (loaded) {
                // Iterator removal on the concurrent map's key set also removes the mapping.
                iterator.remove();
                iconLoadListener.onIconLoadFinished(view, fileId);

            } else {
                ImageHolder sImageHolder = getCacheImageHolder(fileId.mgcid, fileId.mType, fileId.mCategory);
                // Counts attempts on the holder. For example, loadCount 0, 1 and 2 are reset to
                // NEEDED as 1, 2 and 3, and at 3 the view is reported failed and cancelled.
                if (sImageHolder != null && sImageHolder.state == ImageHolder.LOADED) {
                    if (sImageHolder.loadCount > 2) {
                        iconLoadListener.onIconLoadFailure(view, fileId);
                        cancelRequest(view);
                    } else {
                        sImageHolder.loadCount++;
                        sImageHolder.state = ImageHolder.NEEDED;
                    }
                }
            }
        }
        // Requests left over, whether from the batch cut-off or from retries, need another loader
        // pass.
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Download callback; key is the cache key handed to addDownloadThumbnailTask. On success the
     * holder goes back to NEEDED so the loader reads the new file, which also counts as one
     * attempt. On failure it is marked LOADED with no image, so the main thread's retry or failure
     * path handles it.
     */
    public void DownloadThmbnail(boolean success, String key) {
        if (key != null) {
            ImageHolder sholder = mImageCache.get(key);
            if (sholder != null) {
                if (success) {
                    sholder.state = ImageHolder.NEEDED;
                    sholder.loadCount++;
                    requestLoading();
                } else {

                    sholder.state = ImageHolder.LOADED;
                    mMainThreadHandler.removeMessages(MESSAGE_ICON_LOADED);
                    mMainThreadHandler.sendEmptyMessage(MESSAGE_ICON_LOADED);
                }
            }
        }
    }

    /**
     * Has one handler on its own looper; each empty message runs one pass over the pending
     * requests.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback {
        private Handler mLoaderThreadHandler;

        public LoaderThread() {
            super(LOADER_THREAD_NAME);
        }

        /**
         * Called right after start. getLooper waits until the thread's looper exists, so the
         * handler can be created lazily here.
         */
        public void runRequestLoading() {
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        /**
         * Handles at most 16 entries per message, since the check comes before the increment. Then
         * it schedules another pass through the main thread. Only holders in NEEDED are loaded, so
         * entries already LOADING or LOADED are skipped.
         */
        public boolean handleMessage(Message msg) {
            Iterator<FileId> iterator = mPendingRequests.values().iterator();
            int sNumberFlag = 0;

            while (iterator.hasNext()) {
                if (sNumberFlag > 15) {
                    requestLoading();
                    break;
                }
                sNumberFlag++;
                FileId id = iterator.next();
                ImageHolder holder = getCacheImageHolder(id.mgcid, id.mType, id.mCategory);
                if (holder != null && holder.state == ImageHolder.NEEDED) {

                    // Marked before loading so a concurrent pass does not load the same holder
                    // twice.
                    holder.state = ImageHolder.LOADING;
                    boolean sLoadImageFinish = true;
                    switch (id.mCategory) {
                        case Apk:
                            final Drawable icon = AndroidUtils.getApkIcon(mContext, id.mPath);
                            holder.setImage(icon);
                            break;
                        case Picture:
                        case Video:
                            // An LRU hit means the bitmap is already in memory, and the holder is
                            // simply marked LOADED below.
                            Bitmap sCacheBitmap = mLruBitmapCache.get(
                                    getImageCacheKey(id.mgcid, id.mType, id.mCategory), 0, 0);
                            if (sCacheBitmap == null) {
                                // Types 1 to 4 use downloaded thumbnail files; other types use the
                                // MediaStore micro thumbnail in the else branch.
                                if (id.mType == 1
                                        || id.mType == 2
                                        || id.mType == 4 || id.mType == 3) {

                                    String sThumbnailPath = Common.getThumbnailLocalPath(id.mgcid,
                                            getNornevikThumbnailType(id.mType));
                                    File sThumbnailFile = new File(sThumbnailPath);
                                    boolean sThumbnailExists = false;
                                    if (sThumbnailFile != null) {
                                        sThumbnailExists = sThumbnailFile.exists();
                                        // A zero-length file counts as missing, so it is fetched
                                        // again instead of decoded.
                                        if (sThumbnailExists && sThumbnailFile.length() == 0) {
                                            sThumbnailExists = false;
                                        }
                                    }

                                    Bitmap sBitmap = null;
                                    if (sThumbnailExists) {
                                        sBitmap = decodeFile(id, sThumbnailFile);
                                    }
                                    // If the file existed but decoding failed, control goes to the
                                    // else branch with a null bitmap. The holder then ends LOADED
                                    // with no image and is retried from the main thread.
                                    if (sBitmap == null && !sThumbnailExists) {
                                        // Type 2 first tries the original file under the user's
                                        // local cache directory before using the network.
                                        if (id.mType == 2 && holder.loadCount < 3) {
                                            String localStorePath = AppInitializer
                                                    .getInstance()
                                                    .getLocalCacheDir()
                                                    + "/"
                                                    + AppInitializer.getInstance()
                                                            .getUserInfoPreference()
                                                            .getUserInfo().getUserDir();
                                            String sFileLocalPath = Common.getFileFullPath(
                                                    localStorePath, id.mPath);

                                            sBitmap = decodeFile(id, new File(sFileLocalPath));
                                            if (sBitmap != null) {
                                                holder.setImage(sBitmap);
                                            }
                                        }

                                        // Downloads only with a network connection and fewer than
                                        // three attempts. sLoadImageFinish stays false, so the
                                        // holder is not marked LOADED here and DownloadThmbnail
                                        // moves it on later.
                                        if (sBitmap == null && Common.checkNetWorkState()
                                                && holder.loadCount < 3) {
                                            sLoadImageFinish = false;
                                            holder.state = ImageHolder.NEEDED;
                                            downloadNornevikThumbnail(id.mgcid,
                                                    getNornevikThumbnailType(id.mType),
                                                    getImageCacheKey(id.mgcid, id.mType,
                                                            id.mCategory), id.mHostId, id.mPath, id.mDjangoId);
                                        }
                                    } else {
                                        holder.setImage(sBitmap);
                                    }

                                } else {
                                    boolean isVideo = (id.mCategory == FileCategoryHelper.FileCategory.Video);
                                    // Looks up the row id lazily and stores it in the FileId, so
                                    // the lookup is not repeated for this request.
                                    if (id.mId == 0) {
                                        id.mId = getDbId(id.mPath, isVideo);
                                    }
                                    if (id.mId == 0) {
                                        Log.info(TAG, "Fail to get dababase id for:" + id.mPath);
                                    }
                                    // Passes a null bitmap through when the id is 0 or the
                                    // thumbnail call fails. setImage ignores null, so the holder
                                    // ends LOADED and empty.
                                    holder.setImage(isVideo ? getVideoThumbnail(id.mId)
                                            : getImageThumbnail(id.mId));

                                }

                            }
                            break;
                        default:
                            break;
                    }
                    if (sLoadImageFinish) {
                        holder.state = ImageHolder.LOADED;
                    }
                    // Puts the holder back under its key, so an entry removed by cancelRequest
                    // during this pass is restored.
                    mImageCache.put(getImageCacheKey(id.mgcid, id.mType, id.mCategory), holder);
                }
            }
            // Posted after every pass, even when nothing was loaded, so the main thread always
            // checks results.
            mMainThreadHandler.removeMessages(MESSAGE_ICON_LOADED);
            mMainThreadHandler.sendEmptyMessage(MESSAGE_ICON_LOADED);
            return true;
        }

        /**
         * A Throwable such as an OutOfMemoryError empties the shared LRU cache to free memory.
         */
        private Bitmap getImageThumbnail(long id) {
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                        mContext.getContentResolver(),
                        id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            } catch (Exception e) {
                Log.error(TAG, "Exception", e);
            } catch (Throwable e) {
                Log.error(TAG, "Throwable", e);
                mLruBitmapCache.clean();
            }
            return bitmap;
        }

        private Bitmap getVideoThumbnail(long id) {
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                        mContext.getContentResolver(),
                        id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
            } catch (Exception e) {
                Log.error(TAG, "Exception", e);
            } catch (Throwable e) {
                Log.error(TAG, "Throwable", e);
                mLruBitmapCache.clean();
            }
            return bitmap;
        }

        private void downloadNornevikThumbnail(String gcid, int sizeType,
                                             String iconloaderkey, int hostId, String path, String djangoId) {

            DownloadThumbnailMultithreading.getInstance().addDownloadThumbnailTask(
                    gcid, sizeType, iconloaderkey, hostId, path, djangoId);
        }


        /**
         * Decodes in two passes: bounds only, then a power-of-two inSampleSize. For example, a
         * 1600x1200 image with a required width of 360 halves once to 800x600, since 400x300 fails
         * the height check. It is then decoded at scale 2. Both streams are closed in finally.
         */
        private Bitmap decodeFile(FileId fileId, File file) {
            FileInputStream sFileInputStream = null;
            FileInputStream sToFileInputStream = null;
            try {
                File sFile = file;
                Bitmap bitmap = null;
                // Decode image size
                if (sFile != null && !sFile.exists()) {
                    return bitmap;
                }
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                sFileInputStream = new FileInputStream(sFile);
                BitmapFactory.decodeStream(sFileInputStream, null, o);

                int REQUIRED_SIZE = fileId.getImageWidth();
                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                int scale = 1;
                // Halves only while both sides stay at or above the target, so the decoded image
                // is never smaller than the target in either dimension.
                while (width_tmp / 2 >= REQUIRED_SIZE && height_tmp / 2 >= REQUIRED_SIZE) {
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }
                // Decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                o2.inJustDecodeBounds = false;
                sToFileInputStream = new FileInputStream(sFile);
                bitmap = BitmapFactory.decodeStream(sToFileInputStream, null, o2);
                return bitmap;
            } catch (Exception e) {
                Log.error(TAG, "Exception", e);
                return null;
            } catch (Throwable e) {
                Log.error(TAG, "Throwable", e);
                mLruBitmapCache.clean();
                return null;
            } finally {
                if (sFileInputStream != null) {
                    try {
                        sFileInputStream.close();
                    } catch (IOException e) {

                    }
                }
                if (sToFileInputStream != null) {
                    try {
                        sToFileInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * State usually moves NEEDED, LOADING, LOADED, and back to NEEDED for retries or after a
     * download. It is volatile because both threads write it. loadCount is compared against 2 and
     * 3 to cap attempts.
     */
    private static abstract class ImageHolder {

        public static final int NEEDED = 0;

        public static final int LOADING = 1;

        public static final int LOADED = 2;

        volatile int state;

        int loadCount = 0;

        String key;

        public abstract boolean isNull();

        public abstract void setImage(Object image);

        public abstract boolean setImageView(ImageView v);

        /**
         * Returns null for categories other than Picture, Video and Apk. Nothing is cached for
         * those, so they never load.
         */
        public static ImageHolder create(FileCategoryHelper.FileCategory cate, String key) {
            switch (cate) {
                default:
                    return null;
                case Picture:
                case Video:
                    BitmapHolder sBitmapHolder = new BitmapHolder();
                    sBitmapHolder.key = key;
                    return sBitmapHolder;
                case Apk:
                    DrawableHolder sholder = new DrawableHolder();
                    sholder.key = key;
                    return sholder;
            }
        }
    }

    /**
     * Keeps the APK icon through a soft reference, so the garbage collector may reclaim it.
     * setImageView then returns false and the view goes back through the retry logic.
     */
    private static class DrawableHolder extends ImageHolder {

        private SoftReference<Drawable> drawableRef;

        @Override
        public boolean setImageView(ImageView v) {

            // Reached only after isNull returned false in loadCachedIcon, so drawableRef is set at
            // this point.
            if (drawableRef.get() == null) {
                return false;
            }
            v.setImageDrawable(drawableRef.get());
            return true;

        }

        @Override
        public boolean isNull() {
            return drawableRef == null;
        }

        @Override
        public void setImage(Object image) {
            drawableRef = (image == null ? null : new SoftReference<Drawable>((Drawable) image));
        }
    }

    /**
     * Stores no bitmap itself; it reads and writes the shared LRU cache under its key. isNull is
     * checked before setImageView, because setImageView reports success even when the bitmap is
     * gone.
     */
    private static class BitmapHolder extends ImageHolder {

        @Override
        public boolean setImageView(ImageView v) {
            Bitmap sBitmap = mLruBitmapCache.get(key, 0, 0);
            if (sBitmap != null) {
                v.setImageBitmap(sBitmap);
            }
            return true;
        }

        @Override
        public boolean isNull() {
            return mLruBitmapCache.get(key, 0, 0) == null;
        }

        @Override
        public void setImage(Object image) {

            // A null image is ignored, so after a failed load isNull stays true and the main
            // thread treats the holder as failed.
            if (null != image) {
                mLruBitmapCache.put(key, (Bitmap) image);
            }
        }
    }

}
