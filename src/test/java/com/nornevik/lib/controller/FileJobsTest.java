package com.nornevik.lib.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.downloadtask.NornevikDownload;
import com.nornevik.lib.downloadtask.NornevikDownloadListener;
import com.nornevik.lib.downloadthumbnail.DownloadThumbnailMultithreading;
import com.nornevik.lib.downloadthumbnail.ThumbnailDownloadListener;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.nornevik.lib.uploadtask.NornevikUpload;
import com.nornevik.lib.uploadtask.NornevikUploadListener;
import com.nornevik.lib.util.Common;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.server.StandInServer;

/**
 * The file jobs as the app joins them (NornevikController, NornevikUpload, NornevikDownload and
 * the thumbnail workers) against the server stand-in on this machine: what is uploaded is what
 * the list, the search, the thumbnail and the download give back, and the server's refusals reach
 * the listeners as its error numbers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NorneVikApp.class)
public class FileJobsTest {

    private static final long TIMEOUT_SECONDS = 30;

    private StandInServer mServer;
    private NornevikController mController;
    private Context mContext;
    /** The final callback of each command: {job, failure or null, result}. */
    private final BlockingQueue<Object[]> mEnds = new LinkedBlockingQueue<Object[]>();

    private final NornevikListener mListener = new NornevikListener() {
        @Override
        public void loginBySamsungTokenCallback(MessagingException result, int progress) {
            end("login", result, progress, null);
        }

        @Override
        public void makeDirCallBack(MessagingException result, int progress) {
            end("makeDir", result, progress, null);
        }

        @Override
        public void loadFileListCallback(MessagingException result, UserSpaceInfo info, int progress) {
            end("list", result, progress, info);
        }

        @Override
        public void searchNetworkCallback(MessagingException result, SearchFile found, int progress) {
            end("search", result, progress, found);
        }

        @Override
        public void renameFileCallBack(MessagingException result, int progress) {
            end("rename", result, progress, null);
        }

        @Override
        public void copyFileCallBack(MessagingException result, int progress) {
            end("copy", result, progress, null);
        }

        @Override
        public void moveFileCallBack(MessagingException result, int progress) {
            end("move", result, progress, null);
        }

        @Override
        public void deleteFileCallBack(MessagingException result, int progress) {
            end("delete", result, progress, null);
        }
    };

    private void end(String job, MessagingException result, int progress, Object value) {
        // progress 0 without a failure is the start of a command
        if (result != null || progress == 100) {
            mEnds.add(new Object[] { job, result, value });
        }
    }

    /** Waits for the end of the next command, which must be job; {job, failure, result}. */
    private Object[] await(String job) throws InterruptedException {
        Object[] end = mEnds.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        assertNotNull(job + " did not end", end);
        assertEquals(job, end[0]);
        return end;
    }

    private void succeeds(String job) throws InterruptedException {
        assertNull(job + " failed", await(job)[1]);
    }

    private int failure(String job) throws InterruptedException {
        MessagingException failure = (MessagingException) await(job)[1];
        assertNotNull(job + " succeeded", failure);
        return failure.getStateNo();
    }

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start(0);
        System.setProperty("nornevik.server", mServer.baseUrl());
        mContext = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Singletons outlive a test; the next ones bind to this test's application.
        AppInitializer.dispose();
        NornevikConfiguration.dispose();
        AppInitializer.getInstance().getUserInfoPreference().clearPreference();
        mController = NornevikController.getInstance();
        mController.addListener(mListener);
    }

    @After
    public void tearDown() {
        mController.onDestroy();
        mServer.stop();
        System.clearProperty("nornevik.server");
    }

    /** Signs in with a token the stand-in issued, as the Samsung account app hands it over. */
    private UserInfo signIn() throws Exception {
        mController.loginBySamsungToken(mServer.baseUrl(), mServer.accounts.issueToken("ann@example.org"));
        succeeds("login");
        UserInfo user = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        // the user's local folder, which the app's sign-in (wp.util.Common.initUserConf) picks
        user.setUserDir(user.getloginName());
        return user;
    }

    /** Loads a folder from the server; its rows in the file table by name. */
    private Map<String, NornevikContent.File> list(String dir) throws Exception {
        mController.loadFileList(dir, 0, 0);
        succeeds("list");
        Map<String, NornevikContent.File> rows = new HashMap<String, NornevikContent.File>();
        Cursor c = mContext.getContentResolver().query(NornevikContent.File.CONTENT_URI,
                NornevikContent.File.CONTENT_PROJECTION, "fpid=?", new String[] { Common.computeFingerprint(dir) }, null);
        while (c.moveToNext()) {
            NornevikContent.File row = NornevikContent.getContent(c, NornevikContent.File.class);
            rows.put(row.fileName, row);
        }
        c.close();
        return rows;
    }

    private static ArrayList<Long> ids(NornevikContent.File file) {
        return new ArrayList<Long>(Arrays.asList(file.mId));
    }

    /** Uploads a local file to serverPath as the upload queue does. */
    private void upload(String name, byte[] content, String serverPath) throws Exception {
        File dir = new File(mContext.getFilesDir(), "phone");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), content);
        NornevikUpload.UploadTaskInfo info = new NornevikUpload.UploadTaskInfo();
        info.filePath = dir.getPath();
        info.fileName = name;
        info.serverPath = serverPath;
        info.uploadType = NornevikUpload.UPLOAD_TYPE_NONE;
        final List<UploadException> failures = new ArrayList<UploadException>();
        NornevikUpload upload = new NornevikUpload(info, new NornevikUploadListener() {
            @Override
            public void nornevikUploadStarted(long totalSize) {
            }

            @Override
            public void nornevikUploadProgress(long size) {
            }

            @Override
            public void nornevikUploadEnded(UploadException result, int state) {
                failures.add(result);
            }
        });
        assertTrue(name + " not uploaded: " + failures, upload.uploadPre() && upload.uploading());
    }

    /** Downloads a listed file as the single download does; the bytes it wrote. */
    private byte[] download(NornevikContent.File file) throws Exception {
        NornevikDownload.DownloadTaskInfo info = new NornevikDownload.DownloadTaskInfo();
        info.fileLength = file.fileLength;
        info.fileName = file.fileName;
        info.filePath = file.filePath;
        info.gcid = file.gcid;
        info.hostId = file.hostId;
        info.lastModifyDate = file.lastModifyDate;
        info.djangoId = file.djangoId;
        final List<DownloadException> failures = new ArrayList<DownloadException>();
        NornevikDownload download = new NornevikDownload(info, new NornevikDownloadListener() {
            @Override
            public void nornevikDownloadStart(long totalSize) {
            }

            @Override
            public void nornevikDownloadProgress(long progressSize) {
            }

            @Override
            public void nornevikDownloadProgress(long progressSize, int rate) {
            }

            @Override
            public void nornevikDownloadEnd(DownloadException result) {
                failures.add(result);
            }
        });
        assertTrue(file.fileName + " not downloaded: " + failures, download.downloadPre() && download.downloading());
        UserInfo user = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        File local = new File(AppInitializer.getInstance().getLocalCacheDir() + "/" + user.getUserDir() + file.filePath,
                file.fileName);
        return Files.readAllBytes(local.toPath());
    }

    private static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            image.setRGB(x, height / 2, 0xff8800);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void whatIsUploadedIsListedFoundPreviewedDownloadedAndRearranged() throws Exception {
        signIn();
        mController.makeDirFile("/docs");
        succeeds("makeDir");
        byte[] small = "hello cloud".getBytes(StandardCharsets.UTF_8);
        // just over one 4 MiB chunk, so it goes up in two
        byte[] big = new byte[4 * 1024 * 1024 + 1000];
        new Random(7).nextBytes(big);
        byte[] image = png(640, 480);
        upload("notes.txt", small, "/docs/notes.txt");
        upload("big.bin", big, "/docs/big.bin");
        upload("photo.png", image, "/docs/photo.png");

        Map<String, NornevikContent.File> docs = list("/docs");
        assertEquals(new HashSet<String>(Arrays.asList("notes.txt", "big.bin", "photo.png")), docs.keySet());
        assertEquals(big.length, docs.get("big.bin").fileLength);
        assertArrayEquals(small, download(docs.get("notes.txt")));
        assertArrayEquals(big, download(docs.get("big.bin")));

        final BlockingQueue<String> thumbnails = new LinkedBlockingQueue<String>();
        ThumbnailDownloadListener thumbnailListener = new ThumbnailDownloadListener() {
            @Override
            public void DownloadThmbnail(boolean success, String key) {
                thumbnails.add(success + " " + key);
            }
        };
        NornevikContent.File photo = docs.get("photo.png");
        DownloadThumbnailMultithreading.getInstance().addListener(thumbnailListener);
        DownloadThumbnailMultithreading.getInstance().addDownloadThumbnailTask(photo.gcid, 3, "icon", photo.hostId,
                photo.fileName, photo.djangoId);
        assertEquals("true " + photo.gcid + 3, thumbnails.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS));
        DownloadThumbnailMultithreading.getInstance().removeListener(thumbnailListener);
        BufferedImage thumbnail = ImageIO.read(new File(Common.getThumbnailLocalPath(photo.gcid, 3)));
        assertEquals(160, thumbnail.getWidth());
        assertEquals(120, thumbnail.getHeight());

        mController.searchNetworkFile("NOTES", 0, 20, "/");
        SearchFile found = (SearchFile) await("search")[2];
        assertEquals(1, found.getSearchFile().size());
        NornevikContent.File hit = ((FileInfo) found.getSearchFile().get(0)).conversionsToFile();
        assertEquals("/docs/notes.txt", Common.getFileFullPath(hit.filePath, hit.fileName));
        // a later page: "o" names the folder and two of its files, and the first is left out
        mController.searchNetworkFile("o", 1, 20, "/");
        found = (SearchFile) await("search")[2];
        assertEquals(2, found.getSearchFile().size());

        mController.renameFile("/docs/notes.txt", "readme.txt", 0);
        succeeds("rename");
        mController.makeDirFile("/backup");
        succeeds("makeDir");
        docs = list("/docs");
        mController.copyFile(ids(docs.get("readme.txt")), "/backup");
        succeeds("copy");
        mController.moveFile(ids(docs.get("photo.png")), "/backup");
        succeeds("move");
        assertEquals(new HashSet<String>(Arrays.asList("readme.txt", "big.bin")), list("/docs").keySet());
        Map<String, NornevikContent.File> backup = list("/backup");
        assertEquals(new HashSet<String>(Arrays.asList("readme.txt", "photo.png")), backup.keySet());
        assertArrayEquals("a copy keeps the content", small, download(backup.get("readme.txt")));
        mController.deleteFile(ids(backup.get("readme.txt")));
        succeeds("delete");
        assertEquals(new HashSet<String>(Arrays.asList("photo.png")), list("/backup").keySet());
        // a folder whose name only begins with the copied folder's name is no subfolder of it
        mController.makeDirFile("/docs2");
        succeeds("makeDir");
        mController.copyFile(ids(list("/").get("docs")), "/docs2");
        succeeds("copy");
        assertEquals(new HashSet<String>(Arrays.asList("docs")), list("/docs2").keySet());
    }

    @Test
    public void aNameClashAndAnExpiredSessionReachTheListenersAsTheServersNumbers() throws Exception {
        UserInfo user = signIn();
        mController.makeDirFile("/docs");
        succeeds("makeDir");
        mController.makeDirFile("/docs");
        assertEquals("a folder of that name exists", 10730, failure("makeDir"));

        mServer.accounts.expireSession(user.getSid());
        mController.loadFileList("/", 0, 0);
        // 10301 is what makes the files list sign in again
        assertEquals(10301, failure("list"));
        signIn();
        assertTrue(list("/").containsKey("docs"));
    }
}
