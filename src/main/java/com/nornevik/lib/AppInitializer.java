/*
 * Builds one shared object from the application context on the first getInstance call. Its
 * constructor runs init, which registers the HTTP request client with the app key and secret taken
 * from NorneVikApp's ConfigManager, resolves a cache directory and points file logging at it.
 * NorneVikApp.onCreate must set that ConfigManager before the first getInstance, because
 * initObject reads it. After startup the object counts nested acquire and release calls so that
 * they share one Wi-Fi lock and one partial wake lock. It also hands out configuration, network
 * status and filesystem info objects built from the stored context. dispose drops the instance, so
 * the next getInstance builds a new one and runs all of init again.
 */
package com.nornevik.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.StrictMode;

import com.nornevik.lib.contentobserver.FavoritesObserver;
import com.nornevik.lib.contentobserver.MediaObserver;
import com.nornevik.lib.contentobserver.MessageBoxObserver;
import com.nornevik.lib.log.FileLog;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.log.MultipleLog;
import com.nornevik.lib.manager.ConfigManager;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.nornevik.lib.sharepreference.NornevikPreference;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Const;
import com.taobao.apache.http.util.TextUtils;
import com.taobao.django.client.DjangoClient;
import com.taobao.django.client.config.Env;
import com.taobao.django.client.impl.HttpDjangoClient;

import java.io.File;

public class AppInitializer {
	
	public static final boolean DEBUG = false;

	private final static int logLevel = 2;
	private final static boolean lockLogLevel = true;
	
	private final static String TAG_LOG= "AppInitializer"; //日志TAG
	

	/**
	 * The first call builds the instance and runs init(), so NorneVikApp must already have created
	 * its ConfigManager.
	 */
	public static AppInitializer getInstance() {
		// The outer check skips locking once the instance exists; creation itself is serialized on
		// the interned TAG_LOG string literal.
		if (minstance == null) {
			synchronized (TAG_LOG) {
				if (minstance == null) {
					// The constructor runs init, so the first caller pays for client registration,
					// directory creation and log setup.
					minstance = new AppInitializer(NorneVikApp.getInstance().getApplicationContext());
				}
			}
		}
		return minstance;
	}

	private Context mContext;// 全局Context

	private static AppInitializer minstance;
	
	/*******wifi锁********/
	private WifiManager.WifiLock wifiLock = null;
	//电源锁
	private PowerManager.WakeLock mwakeLock = null;
	// WiFi锁的计数，计数归零后再释放锁
	private int mWiFiFlag =0;
	//电源锁计数
	private int mPowerFlag=0;
	
	private AppInitializer(Context context) {
		// 对配置文件的一些初始化
		mContext = context;
		init();
	}

	/**
	 * Set by initObject during construction, so getDjangoClient returns the client registered at
	 * startup.
	 */
	private DjangoClient mDjangoClient;// 网络数据请求类

	/**
	 * Clears only the static reference; the next getInstance builds a new object, and its init
	 * registers the client and sets up logging again.
	 */
	public static synchronized void dispose(){
		minstance =null;
	}

	/** 各类初始化方法，在Application启动时调用 **/
	private synchronized void init() {
		// 初始化网络请求客户端及文件监视
		initObject(mContext);
		// 初始缓存路径
		initCacheDir();
		// 初始化日志相关设置
		initLog(mContext);
	}
	
	@SuppressLint("NewApi")
	private void initStrictMode(){
		
		if (Build.VERSION.SDK_INT>9) {
			 StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
             .detectDiskReads()
             .detectDiskWrites()
             .detectNetwork()   // or .detectAll() for all detectable problems
             .penaltyLog()
             .build());
			 	// 用自己定义的StrictMode策略更改VmPolicy
			 StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
             .detectLeakedSqlLiteObjects()
             .detectLeakedClosableObjects()
             .penaltyLog()
             .penaltyDeath()
             .build());
		}
       
   }

	/**
	 * Empty until initCacheDir runs; holds an absolute path with no trailing separator, and
	 * initLog adds its own.
	 */
	private String mLocalCacheDir = "";
	
	/**
	 * Resolves the directory lazily; the check and the write happen inside the lock on this, and
	 * the read for the return happens outside it.
	 */
	public String getLocalCacheDir () {
		synchronized (this) {
			if (TextUtils.isEmpty(mLocalCacheDir)) {
				initCacheDir();
			}
		}
		return mLocalCacheDir;
	}

	private void initCacheDir ( ) { //挂载的情况下使用sd卡
		File cacheDir;
		try {
			// From API 8 the Context supplies the app's external cache directory; older releases
			// build the same Android/data/<package>/cache path under Const.SDCARD by hand.
			if (Build.VERSION.SDK_INT >7) { // SDK 8才添加此方法
				// getExternalCacheDir returns null when shared storage is unavailable;
				// cacheDir.exists() then throws a NullPointerException, and the catch block falls
				// back to the hand-built path.
				cacheDir = mContext.getExternalCacheDir();
			}
			else {
				String cacheDirPath = Const.SDCARD + "/Android/data/" + mContext.getPackageName() +"/cache";
				cacheDir = new File(cacheDirPath);
			}
			if (!cacheDir.exists())
				cacheDir.mkdirs();
		}
		catch (Exception e) {
			String cacheDirPath = Const.SDCARD + "/Android/data/" + mContext.getPackageName() +"/cache";
			cacheDir = new File(cacheDirPath);
			if (!cacheDir.exists())
				cacheDir.mkdirs();
		}
		mLocalCacheDir = cacheDir.getAbsolutePath();
	}

	public void initObject(Context context) {

		// Reads the static ConfigManager, which is null until NorneVikApp.onCreate has created it.
		ConfigManager cm = NorneVikApp.getConfigManager();
		Env env = Env.ONLINE;

		DjangoClient.DEBUG = false;
		
		// Registers the client with the app key and secret from ConfigManager and a fixed
		// environment of ONLINE; the returned client is kept for getDjangoClient.
		mDjangoClient = HttpDjangoClient.regeisterClient(mContext,
				cm.getAppKey(), cm.getAppSecret(),
				"kanboxacl", // clientACL
				"kanboxuid", // uidSecret
				env);

		// 注册文件监视
		MediaObserver.getInstance();
		FavoritesObserver.getInstance();
		MessageBoxObserver.getInstance();
	}

	private void initLog(Context context) {
		FileLog lfa;
		MultipleLog ma = new MultipleLog();
		String dir;
		String filename = "kanboxlog.txt";
		// With a card mounted, logs go under the cache directory; otherwise they go to the app's
		// internal files directory.
		if (AndroidUtils.isSDCardMounted()) { // 挂载的情况下使用sd卡
			dir = getLocalCacheDir();
		}
		else {
			dir = context.getFilesDir().getAbsolutePath();
		}
		
		// Example: with a cache directory of /sdcard/Android/data/pkg/cache, dir becomes
		// /sdcard/Android/data/pkg/cache/.log/, and FileLog receives that directory and
		// kanboxlog.txt as separate arguments.
		dir =dir + File.separator + ".log" + File.separator;
		lfa = new FileLog(dir, filename);
	
		//如果SDCard没插入进来，就輸出log到文件
		lfa.setLogContentType(!AndroidUtils.isSDCardMounted());
	
		ma.addAppender(lfa);
	
		// The MultipleLog holds the single file appender; Log is initialized with level 3 and then
		// given the logLevel constant 2 through lockLogLevel.
		Log.initLog(ma, 3);
		Log.lockLogLevel(logLevel);
	
		if (Log.isLoggable(1)) {
			Log.info(TAG_LOG, "Memory card present: "
					+ AndroidUtils.isSDCardMounted());
		}
	
		if (Log.isLoggable(1)) {
			Log.info(TAG_LOG, "Log file created into: "+dir + filename);
	
		}
	}
	
	/*****WiFi并发锁***************************************/
	//获取锁
	public void acquireWiFiLock(){
		
		// Every call raises the count, but only the call that brings it to 1 touches the system
		// lock. Example: acquire, acquire, release leaves the count at 1 and the lock held; a
		// second release brings it to 0 and frees it.
		mWiFiFlag++;//计数
		
		if(mWiFiFlag<=1){
		if (wifiLock == null) {
			wifiLock = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL,
							"nornevik");
		}

		if (!wifiLock.isHeld()) {
			// Reference counting on the system lock is turned off, so one release() frees it
			// however often it was acquired; mWiFiFlag does the counting instead.
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();
			Log.info(TAG_LOG, "wifi lock="+ wifiLock.toString());
		}
		}
	}
	
	//释放锁
	public void releaseWiFiLock(){
		

		// A release with no matching acquire is ignored, which keeps the count from going below
		// zero.
		if(mWiFiFlag>=1) {
			mWiFiFlag--;
			if(mWiFiFlag<=0)
			if (wifiLock != null && wifiLock.isHeld()) {
				Log.info(TAG_LOG, "Releasing wifi lock");
				wifiLock.release();
			}
		}
	}
	
	//应用程序使用
	public void acquireWakeLock(){
		
		
		// Uses the same counting scheme as the Wi-Fi lock; a new wake lock is created and acquired
		// once only when the count reaches 1 and no lock object exists.
		mPowerFlag++;//计数
	
		if(mPowerFlag<=1){
		if (mwakeLock == null) {
			Log.info(TAG_LOG, "Acquiring wake lock");
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			mwakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
			mwakeLock.acquire();
		}
		}
	}
	

	public void releaseWakeLock(){
		
		//计数器不为空，计数器递减
		if(mPowerFlag>=1) {
			mPowerFlag--;
		
			//当计数器为0的时候释放锁
			if(mPowerFlag<=0)
			if (mwakeLock != null && mwakeLock.isHeld()) {
				mwakeLock.release();
				// Clearing the field lets the null check in acquireWakeLock build a fresh lock the
				// next time the count rises from 0 to 1.
				mwakeLock = null;
			}
		}
	}
	
	
	/*****WiFi并发锁   end***************************************/

	public NornevikPreference getNornevikPreference() {
		// Like the accessors below, this looks up the configuration singleton with the stored
		// application context on every call instead of caching it here.
		return NornevikConfiguration.getInstance(mContext).getNornevikPreference();
	}
	
	public UserInfoPreference getUserInfoPreference() {
		return NornevikConfiguration.getInstance(mContext).getUserInfoPreference();
	}
	
	/**
	 * 获取具体的配置数据
	 * @return
	 */
	public NornevikConfiguration getConfiguration() {
		return NornevikConfiguration.getInstance(mContext);
	}
	
	public NetworkStatus getNetworkStatus() {
		return NetworkStatus.getInstance(mContext);
	}

	/**
	 * 获取网络数据请求管理器
	 * @return
	 */
	public DjangoClient getDjangoClient() {
		return mDjangoClient;
	}
	
	/**
	 * 获取SD卡文件系统信息
	 * @return
	 */
	public FileSystemInfo getFileSystemInfoBySdcard() {
		// Builds a new FileSystemInfo on each call for the external storage root;
		// getFileSystemInfoByRom does the same for the system root directory.
		return new FileSystemInfo(android.os.Environment.getExternalStorageDirectory().toString());
	}
	
	/**
	 * 获取ROM文件系统信息
	 * @return
	 */
	public FileSystemInfo getFileSystemInfoByRom() {
		return new FileSystemInfo(android.os.Environment.getRootDirectory().toString());
	}

	
}
