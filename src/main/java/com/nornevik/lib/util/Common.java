package com.nornevik.lib.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.hawana.HawanaReturnedTokenInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.sharepreference.NornevikPreference;
import com.nornevik.lib.sharepreference.UserInfoPreference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Static helpers of the library: paths, fingerprints, formats, device and network state, and the
 * Samsung-account login. com.nornevik.wp.util.Common extends it with the helpers of the UI.
 */
public class Common {

    private static final String TAG = "Common";

    private static final String TODAY = "今天";
    private static final String YESTERDAY = "昨天";

    /** Client credentials sent with the Samsung account token request; see getSamsungClientId. */
    private static final String SAMSUNG_CLIENT_ID_NEW = "nornevik-samsung-client-2";
    private static final String SAMSUNG_CLIENT_SECRET_NEW = "nornevik-samsung-secret-2";
    private static final String SAMSUNG_CLIENT_ID_OLD = "nornevik-samsung-client-1";
    private static final String SAMSUNG_CLIENT_SECRET_OLD = "nornevik-samsung-secret-1";

    /**
     * The runtime (dangerous) permissions the app works with. Only those the manifest requests
     * are asked for.
     */
    private static final String[] DANGEROUS_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.CAMERA};

    /** The first block size of the MCID; it doubles until a file has at most 512 blocks. */
    private static final long MCID_MIN_BLOCK = 256 * 1024;
    private static final long MCID_MAX_BLOCKS = 512;

    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;

    /* ---------------------------------------------------------------- app and device */

    public static String getSoftwareVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.error(TAG, "getSoftwareVersionName", e);
            return "";
        }
    }

    public static int getSoftwareVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.error(TAG, "getSoftwareVersionCode", e);
            return 0;
        }
    }

    /**
     * The telephony device id, or null when the device has none or the app may not read it.
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (SecurityException e) {
            Log.info(TAG, "getIMEI: " + e.getMessage());
            return null;
        }
    }

    public static String getIMEI() {
        return getIMEI(NorneVikApp.getInstance().getApplicationContext());
    }

    /**
     * The dangerous permissions the manifest requests that are not granted yet; empty when all
     * are granted.
     */
    public static String[] getNeedRequestDangerousPermissions(Context context) {
        ArrayList<String> missed = new ArrayList<String>();
        String[] requested = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            requested = info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Log.error(TAG, "getNeedRequestDangerousPermissions", e);
        }
        if (requested != null) {
            for (String permission : DANGEROUS_PERMISSIONS) {
                for (String r : requested) {
                    if (permission.equals(r)) {
                        if (context.checkPermission(permission, android.os.Process.myPid(),
                                android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                            missed.add(permission);
                        }
                        break;
                    }
                }
            }
        }
        return missed.toArray(new String[missed.size()]);
    }

    /**
     * true when every dangerous permission the app requests is granted.
     */
    public static boolean checkPermission() {
        return getNeedRequestDangerousPermissions(NorneVikApp.getInstance().getApplicationContext()).length == 0;
    }

    public static boolean isAppRunningOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(packageName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /* ---------------------------------------------------------------- network */

    public static boolean checkNetWorkState() {
        ConnectivityManager cm = (ConnectivityManager) NorneVikApp.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The address of host; host itself when it cannot be resolved.
     */
    public static String getIPByName(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            Log.error(TAG, "getIPByName " + host, e);
            return host;
        }
    }

    /**
     * The first IPv4 address of an interface that is up and not the loopback; null when none.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "getLocalIpAddress", e);
        }
        return null;
    }

    /* ---------------------------------------------------------------- login */

    /**
     * Signs in again with the Samsung account token stored by NornevikReceiver, through the
     * controller's queue.
     */
    public static void autoLogin() {
        autoLogin(true);
    }

    /**
     * Signs in again with the stored Samsung account token (keys samsungApiServerUrl and
     * samsungAccessToken of NornevikPreference). Does nothing without a stored token.
     *
     * @param async true: queue the login on NornevikController (its listeners hear the result);
     *              false: log in on the calling thread and save the user's preferences on success,
     *              so that the caller can use the new session right away
     */
    public static void autoLogin(boolean async) {
        NornevikPreference preference = AppInitializer.getInstance().getNornevikPreference();
        String apiServerUrl = preference.loadStringKey("samsungApiServerUrl", null);
        String accessToken = preference.loadStringKey("samsungAccessToken", null);
        if (TextUtils.isEmpty(accessToken)) {
            Log.info(TAG, "autoLogin: no Samsung account token");
            return;
        }
        if (async) {
            NornevikController.getInstance().loginBySamsungToken(apiServerUrl, accessToken);
            return;
        }
        try {
            UserInfo userInfo = NornevikClientHttpApi.getInstance().loginBySamsungToken(apiServerUrl, accessToken);
            if (userInfo != null && userInfo.getErrno() == 0 && !TextUtils.isEmpty(userInfo.getUid())
                    && !TextUtils.isEmpty(userInfo.getSid())) {
                AppInitializer.getInstance().getUserInfoPreference().save();
            } else {
                Log.info(TAG, "autoLogin failed: " + (userInfo == null ? "no reply" : userInfo.getErrno()));
            }
        } catch (Exception e) {
            Log.error(TAG, "autoLogin", e);
        }
    }

    /**
     * The client id for the Samsung account token request. The server answers 16802 for a client
     * id it does not accept, which flips NornevikPreference.mNewClentId to the other pair.
     */
    public static String getSamsungClientId() {
        return AppInitializer.getInstance().getNornevikPreference().mNewClentId
                ? SAMSUNG_CLIENT_ID_NEW : SAMSUNG_CLIENT_ID_OLD;
    }

    public static String getSamsungClientSecret() {
        return AppInitializer.getInstance().getNornevikPreference().mNewClentId
                ? SAMSUNG_CLIENT_SECRET_NEW : SAMSUNG_CLIENT_SECRET_OLD;
    }

    /**
     * true when the stored Hawana token may be used as it is, that is, a token was granted and is
     * kept; refreshTokenToHavana then skips the refresh.
     */
    public static boolean getAccessTokenAllow() {
        UserInfoPreference preference = AppInitializer.getInstance().getUserInfoPreference();
        HawanaReturnedTokenInfo tokenInfo = preference.getHawanaReturnedTokenInfo();
        return tokenInfo != null && tokenInfo.getErrno() == 0 && !TextUtils.isEmpty(tokenInfo.getAccess_token());
    }

    /**
     * Check code sent with a registration: MD5 (hex) of imei followed by the channel number.
     */
    public static String getCheckCode(String imei, String channelNo) {
        return encryption("MD5", (imei + channelNo).getBytes());
    }

    /* ---------------------------------------------------------------- digests */

    /**
     * The digest of data by algorithm (e.g. "MD5", "MD2") as lower-case hex; null when the
     * algorithm is not available.
     */
    public static String encryption(String algorithm, byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            return toHex(digest.digest(data));
        } catch (NoSuchAlgorithmException e) {
            Log.error(TAG, "encryption " + algorithm, e);
            return null;
        }
    }

    /**
     * The node id of a server path: the MD5 (hex) of its UTF-8 bytes. The path is taken as it is,
     * so "/docs" and "/docs/" give different ids; callers build paths without a trailing slash.
     */
    public static String computeFingerprint(String path) {
        try {
            return encryption("MD5", path.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The content id (MCID) of a whole file; null when it cannot be read.
     */
    public static String getFileMCID(File file) {
        return getFile4MCID(file, 0, file.length());
    }

    /**
     * The content id of the bytes [start, end) of a file; null when they cannot be read. The
     * range is cut into blocks of 256 KiB, doubled while there would be more than 512 blocks; the
     * id is the upper-case hex SHA-1 of the SHA-1 digests of the blocks.
     */
    public static String getFile4MCID(File file, long start, long end) {
        long length = end - start;
        long blockSize = MCID_MIN_BLOCK;
        while (length / blockSize > MCID_MAX_BLOCKS) {
            blockSize *= 2;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            raf.seek(start);
            MessageDigest total = MessageDigest.getInstance("SHA-1");
            MessageDigest block = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[64 * 1024];
            long remain = length;
            while (remain > 0) {
                long blockRemain = Math.min(blockSize, remain);
                while (blockRemain > 0) {
                    int n = raf.read(buffer, 0, (int) Math.min(buffer.length, blockRemain));
                    if (n < 0) {
                        throw new IOException("unexpected end of " + file);
                    }
                    block.update(buffer, 0, n);
                    blockRemain -= n;
                    remain -= n;
                }
                total.update(block.digest());
            }
            return toHex(total.digest()).toUpperCase();
        } catch (IOException e) {
            Log.error(TAG, "getFile4MCID " + file, e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            Log.error(TAG, "getFile4MCID", e);
            return null;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    Log.error(TAG, "getFile4MCID close", e);
                }
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /* ---------------------------------------------------------------- paths and names */

    /**
     * Joins a folder and a name with exactly one "/": ("/", "a") and ("/docs/", "a") and
     * ("/docs", "/a") give "/a", "/docs/a" and "/docs/a". Null when either is missing (the blank
     * header row of UploadTask's list has neither).
     */
    public static String getFileFullPath(String dir, String name) {
        if (dir == null || name == null) {
            return null;
        }
        boolean dirSlash = dir.endsWith("/");
        boolean nameSlash = name.startsWith("/");
        if (dirSlash && nameSlash) {
            return dir + name.substring(1);
        } else if (dirSlash || nameSlash) {
            return dir + name;
        }
        return dir + "/" + name;
    }

    /**
     * The folder part of a path: "/docs/a.txt" gives "/docs", "/a.txt" gives "/". A path without
     * "/" gives "".
     */
    public static String getParentPathFromPath(String path) {
        int index = path.lastIndexOf('/');
        if (index < 0) {
            return "";
        }
        if (index == 0) {
            return "/";
        }
        return path.substring(0, index);
    }

    /**
     * The last segment of a path: "/docs/a.txt" gives "a.txt".
     */
    public static String getFileNameFromPath(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getFileName(String path) {
        return getFileNameFromPath(path);
    }

    /**
     * false for a name holding one of \ / : * ? " < > | or a control character.
     */
    public static boolean isValidFileName(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * true for the reserved names "." and "..".
     */
    public static boolean isSpecialFolderName(String name) {
        return ".".equals(name) || "..".equals(name);
    }

    /**
     * The local file of a thumbnail, as DownloadThumbnailTask writes it:
     * &lt;cache dir&gt;/&lt;user dir&gt;/.thumbnail/&lt;gcid&gt;/&lt;type&gt;.jpg.
     */
    public static String getThumbnailLocalPath(String gcid, int type) {
        return AppInitializer.getInstance().getLocalCacheDir() + "/"
                + AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUserDir()
                + "/.thumbnail/" + gcid + "/" + type + ".jpg";
    }

    /**
     * The thumbnail type asked for by gcid (source "nornevik"): the size code itself
     * (3 list icon, 8 grid, 9 preview).
     */
    public static String getThumbnailType(int sizeType) {
        return String.valueOf(sizeType);
    }

    /**
     * The thumbnail type asked for by storage id: the bounding box "WxH" of the size code
     * (3: 160x160, 8: 480x480, 9: 960x960).
     */
    public static String getJangoThumbnailType(int sizeType) {
        switch (sizeType) {
            case 8:
                return "480x480";
            case 9:
                return "960x960";
            default:
                return "160x160";
        }
    }

    /* ---------------------------------------------------------------- files */

    public static boolean isSDCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free bytes on the external storage; 0 when it is not mounted.
     */
    public static long getSDCardAvailableSpace() {
        if (!isSDCardAvailable()) {
            return 0;
        }
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes();
    }

    public static void makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * true when the local file exists with exactly the given size.
     */
    public static boolean fileIsDownloaded(String localPath, long size) {
        File file = new File(localPath);
        return file.isFile() && file.length() == size;
    }

    /**
     * Copies a file, replacing the target; failures are logged.
     */
    public static void copy(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.error(TAG, "copy " + from + " to " + to, e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static void copyFile(String fromPath, String toPath) {
        copy(new File(fromPath), new File(toPath));
    }

    /**
     * Deletes a folder with everything in it (or a single file).
     */
    public static boolean deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        return dir.delete();
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.error(TAG, "close", e);
            }
        }
    }

    /* ---------------------------------------------------------------- formats */

    public static String formatDate(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(timeMillis));
    }

    /**
     * Time of day ("HH:mm") for today, "昨天" for yesterday, else the date ("yyyy-MM-dd").
     */
    public static String formatDate(long timeMillis) {
        int days = daysAgo(timeMillis);
        if (days == 0) {
            return formatDate(timeMillis, "HH:mm");
        } else if (days == 1) {
            return YESTERDAY;
        }
        return formatDate(timeMillis, "yyyy-MM-dd");
    }

    /**
     * "今天" for today, "昨天" for yesterday, else the time formatted by pattern.
     */
    public static String formatDates(long timeMillis, String pattern) {
        int days = daysAgo(timeMillis);
        if (days == 0) {
            return TODAY;
        } else if (days == 1) {
            return YESTERDAY;
        }
        return formatDate(timeMillis, pattern);
    }

    /**
     * A "yyyy-MM-dd" date: "今天" for today, "昨天" for yesterday, else the text unchanged.
     */
    public static String formatStringDate(String date) {
        long now = System.currentTimeMillis();
        if (formatDate(now, "yyyy-MM-dd").equals(date)) {
            return TODAY;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        if (formatDate(cal.getTimeInMillis(), "yyyy-MM-dd").equals(date)) {
            return YESTERDAY;
        }
        return date;
    }

    /**
     * 0 for a time from today's midnight on, 1 for yesterday, 2 for anything earlier.
     */
    private static int daysAgo(long timeMillis) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (timeMillis >= cal.getTimeInMillis()) {
            return 0;
        }
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return timeMillis >= cal.getTimeInMillis() ? 1 : 2;
    }

    /**
     * A size in bytes as B, KB, MB or GB with up to two decimals, e.g. "1.25MB".
     */
    public static String parseFileSizeWithDecimal(long size) {
        DecimalFormat format = new DecimalFormat("#.##");
        if (size < KB) {
            return size + "B";
        } else if (size < MB) {
            return format.format((double) size / KB) + "KB";
        } else if (size < GB) {
            return format.format((double) size / MB) + "MB";
        }
        return format.format((double) size / GB) + "GB";
    }

    /**
     * A reward space in bytes as whole-ish megabytes below 1 GB ("512M") and gigabytes from there
     * ("4G", "1.5G").
     */
    public static String formatRewardSize(long size) {
        DecimalFormat format = new DecimalFormat("#.##");
        if (size < GB) {
            return format.format((double) size / MB) + "M";
        }
        return format.format((double) size / GB) + "G";
    }

    public static boolean isPhoneNumber(String text) {
        return !TextUtils.isEmpty(text) && PhoneNumberUtils.isGlobalPhoneNumber(text);
    }

    public static boolean isEmail(String text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /* ---------------------------------------------------------------- screen */

    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipTopx(Context context, int dip) {
        return dip2px(context, dip);
    }

    public static int px2dip(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A drawable resource decoded and scaled to the given width (the height keeps the aspect
     * ratio). Large images are subsampled while decoding. null when memory runs out, so the
     * caller may free its cache and try again.
     */
    public static Bitmap decodeResources(Resources res, int resId, int width) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);
            int sample = 1;
            if (width > 0) {
                while (options.outWidth / (sample * 2) >= width) {
                    sample *= 2;
                }
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
            if (bitmap == null || width <= 0 || bitmap.getWidth() == width) {
                return bitmap;
            }
            int height = Math.max(1, (int) ((long) bitmap.getHeight() * width / bitmap.getWidth()));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            return scaled;
        } catch (OutOfMemoryError e) {
            Log.error(TAG, "decodeResources", e);
            return null;
        }
    }
}
