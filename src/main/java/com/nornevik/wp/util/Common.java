/*
 * Static helpers for the app layer, grouped around the logged-in user. They cover opening and
 * copying local files, checking through the package manager whether an intent has a handler,
 * formatting fen amounts, working out a VIP level, reading MediaStore thumbnails and counts,
 * listing storage volumes and scheduling an alarm. Most methods read the current user from the
 * UserInfoPreference held by AppInitializer, so that preference must be loaded first. Files open
 * through openFile, which runs prepareOpen on a worker thread. Per-user setup runs through
 * initUserConf, which calls setUserDir and existsDir to choose the user's directory under
 * Const.PATH_DIR_ROOT.
 */
package com.nornevik.wp.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.entity.AutoBackupSettingInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.manager.ConfigManager;
import com.nornevik.lib.provider.NornevikProvider;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.nornevik.lib.sharepreference.NornevikPreference;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.Nornevik;
import com.samsung.multidevicecloud.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * App-level helpers built on com.nornevik.lib.util.Common. Most of them read the current user from
 * AppInitializer's user preferences.
 */
public class Common extends com.nornevik.lib.util.Common {

    /**
     * Log tag; copyFiles and getImageMediaCount use it.
     */
    private static final String TAG = Common.class.getSimpleName();

    public static String getBackupServerPath(int fileType) {
        // Returns null for every fileType.
        return null;
    }

    public static String makeUrlByShareKey(String shareKey) {
        // Appends the key with no encoding or separator, so the configured share URL must already
        // end where the key begins.
        return ConfigManager.API.KB_SHARE_URL.getURL() + shareKey;
    }

    /**
     * Returns a file URI for a gcid/path pair, or null when either argument is null or neither
     * candidate file exists on disk.
     */
    public static Uri makeUriByGcidAndPath(String gcid, String path) {
        Uri uri = null;
        if (gcid != null && path != null) {
            // The thumbnail is preferred. The local copy under the user's cache directory is only
            // checked when no thumbnail file exists.
            String sThumbnailPath = getThumbnailLocalPath(gcid, 9);
            File sThumbnailFile = new File(sThumbnailPath);
            if (sThumbnailFile != null && sThumbnailFile.exists()) {
                uri = Uri.fromFile(sThumbnailFile);
            } else {
                // The local cache root is the app cache dir plus the current user's directory
                // name, so setUserDir/initUserConf must have set that name.
                String localStorePath = AppInitializer.getInstance().getLocalCacheDir() + "/" + AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUserDir();
                String sFileLocalPath = getFileFullPath(localStorePath, path);
                File sFileLocal = new File(sFileLocalPath);
                if (sFileLocal != null && sFileLocal.exists()) {
                    uri = Uri.fromFile(sFileLocal);
                }
            }
        }
        return uri;
    }

    /**
     * Copies fromDirPath into toDirPath only when the SD card is ready, the source exists and the
     * target holds no entries.
     */
    public static void copyFiles(String toDirPath, String fromDirPath) {
        try {
            boolean sdCardReady = AndroidUtils.isSDCardReady();
            if (sdCardReady) {
                File toDirPathFile = new File(toDirPath);
                File fromDirPathFile = new File(fromDirPath);
                if (fromDirPathFile.exists()) {
                    // listFiles returns null when the target does not exist or is not a directory,
                    // so a missing target also counts as empty and is created by copyDirectiory.
                    if (toDirPathFile.listFiles() == null || toDirPathFile.listFiles().length == 0) {
                        copyDirectiory(toDirPath, fromDirPath);
                    }
                }
            }
        } catch (IOException e) {
            // An IOException is logged and swallowed, and any files copied before the failure stay
            // in the target.
            Log.debug(TAG, "copy file exception");

        }
    }

    /**
     * Copies a directory tree depth-first: it creates the target, copies each regular file, then
     * recurses into each subdirectory with both paths extended by the child name.
     */
    private static void copyDirectiory(String toDirPath, String fromDirPath)
            throws IOException {

        File toDirPathFile = new File(toDirPath);
        toDirPathFile.mkdirs();
        File[] file = (new File(fromDirPath)).listFiles();
        for (int i = 0; i < file.length; i++) {
            if (file[i].isFile()) {
                FileInputStream input = new FileInputStream(file[i]);
                // FileOutputStream truncates an existing file of the same name, so files in the
                // target are overwritten.
                FileOutputStream output = new FileOutputStream(toDirPath
                        + File.separator + (file[i].getName()));
                // A 5 KB buffer (1024 * 5 = 5120 bytes). Only the len bytes actually read are
                // written each pass, so the last partial chunk is copied exactly.
                byte[] buffer = new byte[1024 * 5];
                int len;
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                output.flush();
                output.close();
                input.close();
            }
            if (file[i].isDirectory()) {
                copyDirectiory(toDirPath + File.separator + file[i].getName(),
                        fromDirPath + File.separator + file[i].getName());
            }
        }
    }

    /**
     * Opens the file with the system viewer on a new thread, so the caller returns at once. A null
     * or empty path does nothing, and the ctx argument is not used.
     */
    public static void openFile(final String filePath, final Context ctx) {
        final String sFilePath = filePath;
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (sFilePath != null && sFilePath.length() > 0) {
                    try {
                        File openFile = new File(sFilePath);
                        if (openFile.exists()) {
                            // APK files are first swapped for a temp copy by prepareOpen. Every
                            // other file is opened in place.
                            openFile = prepareOpen(openFile);
                            Intent intent = new Intent();
                            // The activity is started from the application context, not an
                            // Activity, so FLAG_ACTIVITY_NEW_TASK is required.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(openFile),
                                    FileType.getMIMEType(openFile.getName()));
                            // startActivity throws ActivityNotFoundException when no app handles
                            // the MIME type. The catch below turns that into the open_file_err
                            // toast.
                            Nornevik.getInstance().getApplicationContext().startActivity(intent);
                        } else {
                            // Missing files only produce a toast; no exception reaches the caller.
                            Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.local_file_inexistence);
                        }
                    } catch (Exception e) {
                        Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.open_file_err);
                    }
                }
            }
        }).start();
    }

    /**
     * For an APK, copies the file to a fixed temp.apk in Const.PATH_DIR_TEMP and returns the copy.
     * Any other file comes back unchanged.
     */
    private static File prepareOpen(File openFile) {
        File file;
        if(FileType.getFileType(openFile.getPath()).equals("apk")) {
            File dirFile = new File(Const.PATH_DIR_TEMP);
            // Creates the temp directory on demand so the copy has somewhere to land.
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            file = new File(Const.PATH_DIR_TEMP + "/temp.apk");
            // Deletes the previous temp.apk first, so the file holds only the latest package. Two
            // APK opens running at once share this one path.
            if(file.exists()){
                file.delete();
            }
            copy(openFile, file);
        }
        else {
            file = openFile;
        }
        return file;
    }

    /**
     * True only when the name has an extension and at least one activity resolves ACTION_VIEW for
     * the file's MIME type.
     */
    public static boolean canOpenFile(String filePath, Context context) {
        boolean canOpen = false;
        Intent sIntent = new Intent();
        sIntent.setAction(Intent.ACTION_VIEW);
        File path = new File(filePath);
        int dotIndex = path.getName().lastIndexOf(".");
        // A name with no dot is rejected without querying. A name like ".foo" has its dot at 0 and
        // is still queried.
        if (dotIndex >= 0) {
            sIntent.setDataAndType(Uri.fromFile(path),
                    FileType.getMIMEType(path.getName()));
            try {
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
                        sIntent, 0);
                // Any exception from the query leaves canOpen false, so a failure reads as "cannot
                // open".
                if (list.size() > 0) {
                    canOpen = true;
                }
            } catch (Exception e) {
            }

        }
        return canOpen;
    }

    /**
     * Resolves ACTION_SENDTO on a bare smsto: URI. The body extra does not narrow the match, so
     * the result only says whether any SMS app is present.
     */
    public static boolean canSendSMS(String SMSBody, Context context) {
        boolean canSend = false;
        Uri uri = Uri.parse("smsto:");
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", SMSBody);
        try {
            List<ResolveInfo> list = context.getPackageManager()
                    .queryIntentActivities(it, 0);
            if (list.size() > 0) {
                canSend = true;
            }
        } catch (Exception e) {

        }
        return canSend;
    }

    /**
     * Reports whether any activity resolves ACTION_SEND with an email recipient extra. Query
     * failures give false.
     */
    public static boolean canSendEmail(Context ctx) {
        boolean haseEmail = false;
        Intent sIntent = new Intent();
        sIntent.setAction(Intent.ACTION_SEND);
        sIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"help@support.example"});
        try {
            List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(
                    sIntent, 0);
            if (list.size() > 0) {
                haseEmail = true;
            }
        } catch (Exception e) {

        }
        return haseEmail;
    }

    /**
     * A null URL does nothing. startActivity is called on ctx without FLAG_ACTIVITY_NEW_TASK, so
     * callers should pass an Activity context, and an unhandled scheme throws to the caller.
     */
    public static void openUrl(Context ctx, String url) {
        if(url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            ctx.startActivity(intent);
        }
    }

    /**
     * Returns the connection state and shows the net_connect_unlink toast when offline, so callers
     * can simply return early on false.
     */
    public static boolean checkNetWorkStateWithToast(Context ctx) {
        boolean connected = true;
        if (!AppInitializer.getInstance().getNetworkStatus()
                .isConnected()) {
            Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.net_connect_unlink);
            connected = false;
        }
        return connected;
    }

    /**
     * Builds a string from an amount in fen by reading its decimal digits from the right: the last
     * digit is fen, the next is jiao, and the rest is yuan. Zero digits are left out. For example
     * 1234 gives "12" yuan, "3" jiao, "4" fen, and 1005 gives "10" yuan then "5" fen. An input of
     * 0 or any negative value returns an empty string.
     */
    public static String formatMoney(long fen) {
        Context sContext = NorneVikApp.getInstance()
                .getApplicationContext();
        String strMonry = "";
        long tempMoney = fen % 10;
        if (tempMoney > 0) {
            String tempFormat = fen % 10
                    + sContext
                    .getString(R.string.money_fen);
            strMonry = tempFormat + strMonry;
        }
        // From here on fen holds amounts in jiao. After the second division it holds whole yuan.
        fen = fen / 10;
        if (fen > 0) {
            tempMoney = fen % 10;
            if (tempMoney > 0) {
                String tempFormat = tempMoney
                        + sContext
                        .getString(R.string.money_jiao);
                strMonry = tempFormat + strMonry;
            }
            fen = fen / 10;
        }
        // The yuan part is not split further, so 123400 fen prints as 1234 followed by the yuan
        // unit.
        if (fen > 0) {
            String tempFormat = fen
                    + sContext
                    .getString(R.string.money_yuan);
            strMonry = tempFormat + strMonry;
        }
        return strMonry;
    }

    /**
     * Treats null, empty and whitespace-only strings alike as empty.
     */
    public static boolean stringIsNull(String source) {
        return (source == null) || (source.trim().length() == 0);
    }

    /**
     * Maps the user's growth value onto Const.VIP_LEVEL_GROTH, an ascending threshold table, to
     * give levels 0 to its length. Zero growth falls back to the VIP flag and gives 1 or 0.
     */
    public static int getVipLevel() {
        UserInfo sUserInfo = AppInitializer.getInstance().getUserInfoPreference()
                .getUserInfo();

        int vipLevel;
        int vipGroth = sUserInfo.mGroth;
        int vipLevelCount = Const.VIP_LEVEL_GROTH.length;

        if (vipGroth == 0) {
            vipLevel = sUserInfo.mIsVip ? 1 : 0;
        } else {
            // For growth below the last threshold, the result is i + 1 for the bracket where T[i]
            // <= growth < T[i+1]. With thresholds {a, b, c}, a growth g where b <= g < c gives
            // level 2. Growth below a matches no bracket and stays 0.
            if (vipGroth < Const.VIP_LEVEL_GROTH[vipLevelCount - 1]) {
                vipLevel = 0;
                for (int i = 0; i < vipLevelCount - 1; i++) {
                    if (vipGroth >= Const.VIP_LEVEL_GROTH[i]
                            && vipGroth < Const.VIP_LEVEL_GROTH[i + 1]) {
                        vipLevel = i + 1;
                        break;
                    }
                }

            } else {
                // Growth at or above the last threshold gets the top level, which equals the table
                // length.
                vipLevel = vipLevelCount;
            }
        }
        // Clamps the result so it is never below 0.
        vipLevel = (vipLevel <= 0 ? 0 : vipLevel);
        return vipLevel;
    }

    /**
     * Levels 0 to 3 get their own drawable. Level 4 and any higher value share the level-4 icon.
     */
    public static Drawable getVipLevelIcon(Context context) {
        AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        Drawable drawable;
        switch (getVipLevel()) {
            case 0:
                drawable = context.getResources().getDrawable(R.drawable.kb_ic_viplevel_0);
                break;
            case 1:
                drawable = context.getResources().getDrawable(R.drawable.kb_ic_viplevel_1);
                break;
            case 2:
                drawable = context.getResources().getDrawable(R.drawable.kb_ic_viplevel_2);
                break;
            case 3:
                drawable = context.getResources().getDrawable(R.drawable.kb_ic_viplevel_3);
                break;
            default:
                drawable = context.getResources().getDrawable(R.drawable.kb_ic_viplevel_4);
                break;
        }
        return drawable;
    }

    /**
     * Picks the display name in order: username, then phone, then login name. Each step is taken
     * only when the previous value is null or blank.
     */
    public static String getAccountName() { // 获取登录名
        Nornevik.getInstance().getApplicationContext();
        UserInfo sUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        String sUserName = sUserInfo.getUsername();
        if (stringIsNull(sUserName)) {
            sUserName = sUserInfo.getphone();
            if (stringIsNull(sUserName)) {
                sUserName = sUserInfo.getloginName();

            }
        }
        return sUserName;
    }

    /**
     * Returns the MediaStore micro thumbnail for the image row id. The call can block while the
     * thumbnail is generated, so it belongs off the main thread.
     */
    public static Bitmap getImageThumbnail(Context sContext, long id) {
        return MediaStore.Images.Thumbnails.getThumbnail(sContext.getContentResolver(), id,
                MediaStore.Images.Thumbnails.MICRO_KIND, null);
    }

    /**
     * Same as getImageThumbnail but for video rows.
     */
    public static Bitmap getVideoThumbnail(Context sContext, long id) {
        return MediaStore.Video.Thumbnails.getThumbnail(sContext.getContentResolver(), id,
                MediaStore.Video.Thumbnails.MICRO_KIND, null);
    }
    /**
     * 获取手机上图片的数量
     */
    public static int getImageMediaCount() {
        int sCount = 0;
        String[] projection = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DISPLAY_NAME};
        Uri suri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Matches images whose path contains a folder named DCIM, Pictures, Camera or the last
        // folder name listed, followed by the platform separator. The leading % lets each folder
        // sit anywhere in the path.
        String selection =  "(_data LIKE '%DCIM" + File.separator + "%' or _data LIKE '%Pictures" + File.separator + "%' or _data LIKE '%Camera"
                + File.separator + "%' or _data LIKE '%照片" + File.separator + "%')";
        Cursor sCorsor = NorneVikApp.getInstance().getApplicationContext()
                .getContentResolver().query(suri, projection, selection, null, MediaStore.Images.Media._ID);
        // A null cursor (provider not available) leaves the count at 0. The finally block closes
        // the cursor on every other path.
        if (sCorsor != null) {
            try {
                if (sCorsor.getCount() > 0) {
                    sCount = sCorsor.getCount();
                }
            } catch(Exception e) {
                Log.error(TAG, "getImageMediaCount", e);
            } finally {
                sCorsor.close();
            }
        }
        return  sCount;
    }

    /**
     * Sets up per-user local state after login. When the resolved user directory differs from
     * oldName, or oldName is null, it resets the local database to that user and reloads
     * preferences for that directory. In every case it then adds the login name to the saved email
     * address list.
     */
    public static void initUserConf(String oldName) {
        UserInfo localUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        String sUserDir = setUserDir();
        if (oldName == null || !sUserDir.equals(oldName)) {
            // 本地数据库处理
            NornevikProvider.clearDBTable(NorneVikApp.getInstance().getApplicationContext());
            NornevikProvider.coverDB(NorneVikApp.getInstance().getApplicationContext(), sUserDir);
            // Every user and auto-backup field is copied into locals before cavePref switches the
            // preference set. They are written back afterwards, so the session data just received
            // from login survives the switch. Moving these reads below cavePref would lose them.
            String sPhone = localUserInfo.getphone();
            int sPhoneState = localUserInfo.getphoneStatus();
            String sName = localUserInfo.getUsername();
            int sEmailState = localUserInfo.getEmailStatus();
            String sLoginName = localUserInfo.getloginName();
            String sPwd = localUserInfo.getUserPassword();
            String sUid = localUserInfo.getUid();
            String sSid = localUserInfo.getSid();
            String sUpUrl = localUserInfo.getUpUrl();
            String[] sDownloadUrl = localUserInfo.getDownLoadUrl();
            String sUploadIp = localUserInfo.getUpUrlIp();
            String[] sUploadArray = localUserInfo.getUploadUrlList();

            String upgradeDownloadUrl = localUserInfo.getUpgradeDownloadUrl();
            long upgradeFileSize = localUserInfo.getUpgradeFileSize();
            String upgradeMd5 = localUserInfo.getUpgradeMd5();
            String upgradeNote = localUserInfo.getUpgradeNote();
            String upgradeToVer = localUserInfo.getUpgradeToVer();
            int upgradeType = localUserInfo.getUpgradeType();
            String sUpgradeUrl = localUserInfo.getUpgradeUrl();

            boolean mOpenXpVip = localUserInfo.mOpenXpVip;
            boolean mLinked = localUserInfo.mLinked;
            int mVipType = localUserInfo.mVipType;
            boolean mIsVip = localUserInfo.mIsVip;
            int mGroth = localUserInfo.mGroth;
            boolean mIsPreVip = localUserInfo.mIsPreVip;
            int mDaygrow = localUserInfo.mDaygrow;
            int mVipLevel = localUserInfo.mVipLevel;
            int mHistoryDay = localUserInfo.mHistoryDay;
            int mDelDay = localUserInfo.mDelDay;
            int mMonthSpace = localUserInfo.mMonthSpace;
            int mMonthVip = localUserInfo.mMonthVip;
            long mVipEndTime = localUserInfo.mVipEndTime;
            boolean mMedal_Year = localUserInfo.mMedal_Year;
            boolean mMedal_File = localUserInfo.mMedal_File;
            boolean mMedal_Found = localUserInfo.mMedal_Found;
            int mMedal_SapceType = localUserInfo.mMedal_SapceType;

            AutoBackupSettingInfo sAutoBackUpInfo = AppInitializer
                    .getInstance().getUserInfoPreference()
                    .getAutoBackupSettingInfo();
            boolean sServerCloseAutoBackup = sAutoBackUpInfo
                    .getServerCloseAutoBackup();
            boolean sServerClosePrompt = sAutoBackUpInfo
                    .isServerClosePrompt();
            int sServerElectricLimit = sAutoBackUpInfo.getServerElectricLimit();
            long sServerRewardSpace = sAutoBackUpInfo.getRewardSpace();
            NornevikConfiguration
                    .getInstance(NorneVikApp.getInstance().getApplicationContext())
                    .cavePref(sUserDir);
            // 更新本地的用户数据

            UserInfoPreference sUserInfoPreference = AppInitializer
                    .getInstance().getUserInfoPreference();
            sUserInfoPreference.getUserInfo().setphone(sPhone);
            sUserInfoPreference.getUserInfo().setphoneStatus(sPhoneState);
            sUserInfoPreference.getUserInfo().setUsername(sName);
            sUserInfoPreference.getUserInfo().setEmailStatus(sEmailState);
            sUserInfoPreference.getUserInfo().setloginName(sLoginName);
            sUserInfoPreference.getUserInfo().setUserPassword(sPwd);
            // Stores the resolved directory name. makeUriByGcidAndPath and getFileIconUri build
            // their cache paths from it.
            sUserInfoPreference.getUserInfo().setUserDir(sUserDir);
            sUserInfoPreference.getUserInfo().setUid(sUid);
            sUserInfoPreference.getUserInfo().setSid(sSid);
            sUserInfoPreference.getUserInfo().setUpUrl(sUpUrl);
            sUserInfoPreference.getUserInfo().setUpgradeUrl(sUpgradeUrl);
            sUserInfoPreference.getUserInfo().setDownLoadUrl(sDownloadUrl);
            sUserInfoPreference.getUserInfo().setUploadUrlList(sUploadArray);
            sUserInfoPreference.getUserInfo().setUpUrlIp(sUploadIp);

            sUserInfoPreference.getUserInfo().setUpgradeDownloadUrl(upgradeDownloadUrl);
            sUserInfoPreference.getUserInfo().setUpgradeFileSize(upgradeFileSize);
            sUserInfoPreference.getUserInfo().setUpgradeMd5(upgradeMd5);
            sUserInfoPreference.getUserInfo().setUpgradeNote(upgradeNote);
            sUserInfoPreference.getUserInfo().setUpgradeToVer(upgradeToVer);
            sUserInfoPreference.getUserInfo().setUpgradeType(upgradeType);

            sUserInfoPreference.getUserInfo().mOpenXpVip = mOpenXpVip;
            sUserInfoPreference.getUserInfo().mLinked = mLinked;
            sUserInfoPreference.getUserInfo().mVipType = mVipType;
            sUserInfoPreference.getUserInfo().mIsVip = mIsVip;
            sUserInfoPreference.getUserInfo().mGroth = mGroth;
            sUserInfoPreference.getUserInfo().mIsPreVip = mIsPreVip;
            sUserInfoPreference.getUserInfo().mDaygrow = mDaygrow;
            sUserInfoPreference.getUserInfo().mVipLevel = mVipLevel;
            sUserInfoPreference.getUserInfo().mHistoryDay = mHistoryDay;
            sUserInfoPreference.getUserInfo().mDelDay = mDelDay;
            sUserInfoPreference.getUserInfo().mMonthSpace = mMonthSpace;
            sUserInfoPreference.getUserInfo().mMonthVip = mMonthVip;
            sUserInfoPreference.getUserInfo().mVipEndTime = mVipEndTime;
            sUserInfoPreference.getUserInfo().mMedal_Year = mMedal_Year;
            sUserInfoPreference.getUserInfo().mMedal_File = mMedal_File;
            sUserInfoPreference.getUserInfo().mMedal_Found = mMedal_Found;
            sUserInfoPreference.getUserInfo().mMedal_SapceType = mMedal_SapceType;

            sUserInfoPreference.getAutoBackupSettingInfo()
                    .setServerCloseAutoBackup(sServerCloseAutoBackup);
            sUserInfoPreference.getAutoBackupSettingInfo()
                    .setServerClosePrompt(sServerClosePrompt);
            sUserInfoPreference.getAutoBackupSettingInfo()
                    .setServerElectricLimit(sServerElectricLimit);
            sUserInfoPreference.getAutoBackupSettingInfo()
                    .setServerRewardSpace(sServerRewardSpace);
            // The server reward space also becomes the local reward space, and the reward prompt
            // is reset to false.
            sUserInfoPreference.getAutoBackupSettingInfo()
                    .setRewardSpace(sServerRewardSpace);
            sUserInfoPreference.getAutoBackupSettingInfo()
                    .setPromptRewardSpace(false);
            // Persists the restored values in one save after all setters run.
            sUserInfoPreference.save();
        }

        String suserName = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getloginName();
        NornevikPreference sNornevikPreference = AppInitializer.getInstance().getNornevikPreference();
        // The contains check keeps the address list free of duplicates. A save happens only when a
        // name is actually added.
        if (!sNornevikPreference.getEmailAddressList().contains(suserName)) {
            sNornevikPreference.addEmailAddress(suserName);
            sNornevikPreference.save();
        }
    }

    /**
     * Returns the directory name remembered for the user's uid. On first use it picks one: the
     * phone-number directory if it exists under the root, else the username directory if it
     * exists, else the login name, creating that directory. The choice is then saved against the
     * uid so later logins reuse it.
     */
    private static String setUserDir() {
        UserInfo localUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        String sUserDir = AppInitializer.getInstance().getNornevikPreference().getLoginUser(localUserInfo.getUid());
        if (sUserDir == null) {
            File sFile = new File(Const.PATH_DIR_ROOT + "/" + localUserInfo.getphone());
            if (existsDir(localUserInfo.getphone())) {
                sUserDir = localUserInfo.getphone();
            } else if (existsDir(localUserInfo.getUsername())) {
                sUserDir = localUserInfo.getUsername();
            } else {
                sUserDir = localUserInfo.getloginName();
                sFile = new File(Const.PATH_DIR_ROOT + "/" + localUserInfo.getloginName());
                sFile.mkdirs();
            }
            // Recording the uid-to-directory mapping means the existence checks run only once per
            // uid.
            AppInitializer.getInstance().getNornevikPreference().addLoginUser(localUserInfo.getUid(),
                    sUserDir);
            AppInitializer.getInstance().getNornevikPreference().save();
        }
        return sUserDir;
    }

    /**
     * A null or empty name is never looked up and yields false, so a user without a phone or
     * username skips that option.
     */
    private static boolean existsDir(String dir) {
        boolean exists = false;
        if (dir != null && dir.length() != 0) {
            File sFile = new File(Const.PATH_DIR_ROOT + "/" + dir);
            exists = sFile.exists();
        }
        return exists;
    }

    /**
     * Returns the cached local file path when that file exists. Otherwise it returns the thumbnail
     * path for gcid and type, without checking that the thumbnail exists. mPath must be non-empty
     * because charAt(0) is read.
     */
    public static String getFileIconUri(String mPath, String gcid, int type) {
        // Strips a single leading slash so "/a/b.jpg" and "a/b.jpg" map to the same cached file.
        String relativePath = '/' == mPath.charAt(0) ? mPath.substring(1) : mPath;
        String localStorePath = AppInitializer.getInstance().getLocalCacheDir() + "/" + AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUserDir();
        String sFileLocalPath = getFileFullPath(localStorePath, relativePath);
        File file = new File(sFileLocalPath);
        if (!file.exists()) {
            String sThumbnailPath = com.nornevik.lib.util.Common.getThumbnailLocalPath(gcid, type);
            sFileLocalPath = sThumbnailPath;
        }
        return sFileLocalPath;

    }

    /**
     * Lists volume paths only while primary external storage is mounted. Only the first three
     * entries are examined. Each is kept if it contains "/mnt" or "/storage" and does not contain
     * "usbdisk" or "udisk". For example {"/storage/emulated/0", "/storage/usbdisk"} yields only
     * the first. The context argument is not used.
     */
    public static ArrayList<String> getStorage(Context context) {
        ArrayList<String> list = new ArrayList<String>();
        String[] states = AndroidUtils.getVolumePaths(NorneVikApp.getInstance().getApplicationContext());
        if (states != null) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                int len = states.length;
                for (int i = 0; i < len; i++) {
                    switch (i) {
                        case 0:
                            if ((states[0].contains("/mnt") || states[0].contains("/storage")) && (!(states[0].contains("usbdisk") || states[0].contains("udisk")))) {
                                list.add(states[0]);
                            }
                            break;
                        case 1:
                            if ((states[1].contains("/mnt") || states[1].contains("/storage")) && (!(states[1].contains("usbdisk") || states[1].contains("udisk")))) {
                                list.add(states[1]);
                            }
                            break;
                        case 2:
                            if ((states[2].contains("/mnt") || states[2].contains("/storage")) && (!(states[2].contains("usbdisk") || states[2].contains("udisk")))) {
                                list.add(states[2]);
                            }
                            break;
                    }

                }
            }
        }
        return list;
    }

    /**
     * Schedules a one-shot broadcast 4 hours ahead (4 * 60 * 60 * 1000 = 14,400,000 ms) using
     * wall-clock time, waking the device if it is asleep.
     */
    public static void setCheckServiceAlarm() {
        Intent alarmIntent = new Intent("com.nornevik.wp.SmsBackup.ACTION");
        Context sContext = Nornevik.getInstance().getApplicationContext();
        AlarmManager am = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        // setPackage limits the broadcast to receivers in this app's own package.
        alarmIntent.setPackage(sContext.getPackageName());
        PendingIntent spendingIntent = PendingIntent.getBroadcast(sContext, 0, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Cancels any pending alarm for the same intent first, together with FLAG_CANCEL_CURRENT.
        // Each call replaces the earlier schedule rather than adding a second one.
        am.cancel(spendingIntent);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 4 * 60 * 60 * 1000, spendingIntent);
    }
}
