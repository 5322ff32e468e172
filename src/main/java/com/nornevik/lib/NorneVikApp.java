/*
 * Holds process-wide state for the app: the current instance, the build environment, the
 * ConfigManager, battery flags and the screen size. onCreate runs a fixed order. It stores the
 * instance, reads manifest meta-data to pick the environment and channel number, builds the
 * ConfigManager for that environment, and creates the handler and crash handler. Only then does it
 * start AppInitializer, which reads both the instance and the ConfigManager. Last, it measures the
 * display and forces the ActionBar overflow menu.
 */
package com.nornevik.lib;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.nornevik.lib.log.Log;
import com.nornevik.lib.manager.ConfigManager;
import com.nornevik.lib.util.CrashExceptionHandler;
import com.taobao.django.client.util.LiteStringUtils;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * 作为程序单例全局Context
 */
public class NorneVikApp extends Application {

	public static final String TAG = NorneVikApp.class.getSimpleName();

	private static NorneVikApp mInstance;
	private String mNornevikChannelNo = "28001";
	public static final String MESSAGEBOX_ACTION_UPLOADTASK = "messagebox_uploadtask";
	public static final String MESSAGEBOX_ACTION_FAVORITES = "messagebox_favorites";

	private NorneVikHandler mHandler;

	private int mScreenHeight;
	
	private int mScreenWith;

	public int getScreentWidth() {
		return mScreenWith;
	}

	public int getScreenHeight() {
		return mScreenHeight;
	}

	/**
	 * Creates the handler lazily if onCreate has not set it yet.
	 */
	public NorneVikHandler getNornevikHandler() {
		if (mHandler == null)
			mHandler = new NorneVikHandler(getApplicationContext());
		return mHandler;
	}

	/**
	 * Returns the instance stored by onCreate; called earlier, it constructs a bare Application
	 * with no attached base context, which onCreate later replaces.
	 */
	public static NorneVikApp getInstance() {
		if (mInstance == null) {
			mInstance = new NorneVikApp();
		}
		return mInstance;
	}

	/**
	 * RELEASE stays the environment unless the ENV meta-data entry names another constant.
	 */
	protected static Environment sEnv = Environment.RELEASE;// 初始化环境名称

	//是否已经连接充电器
	public static boolean mIsBattery=false;
	
	//电量
	public static int mCurrentBattery=0;
	
	private static ConfigManager sConfigManager = null;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must come before AppInitializer.getInstance, which reaches the context through this
		// static field.
		mInstance = this;
		// 读取环境名称
		readMetaData();

		// 创建配置
		sConfigManager = ConfigManager.getInstance(this, sEnv);

		mHandler = new NorneVikHandler(getApplicationContext());

		CrashExceptionHandler crashHandler = CrashExceptionHandler.getInstance();

		crashHandler.init(getApplicationContext());

		// Runs after sConfigManager is assigned, because AppInitializer.initObject reads it
		// through getConfigManager.
		AppInitializer.getInstance();

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager sWManager = null;
		sWManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The screen size is measured once from the default display at startup.
		sWManager.getDefaultDisplay().getMetrics(dm);
		mScreenHeight = dm.heightPixels;
		mScreenWith =  dm.widthPixels;
		forceShowActionBarOverflowMenu(); // 有实体菜单键时也让ActionBar显示溢出菜单
		
	}
		

	public void forceShowActionBarOverflowMenu() {
		try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        // Sets the private ViewConfiguration field to false so the ActionBar shows its
	        // overflow menu; any reflection failure is logged and startup continues.
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    } catch (Exception e) {
	    	Log.error(TAG,"NorneVikApp reflect failed" + e);
	    }
	}
	/**
	 * 读取Application中的MetaData
	 */
	private void readMetaData() {
		PackageManager pm = getPackageManager();
		try {
			ApplicationInfo applicationInfo = pm.getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo.metaData;
			if (null == bundle) {
				return;
			}

			String envFlg = LiteStringUtils.trimToNull(bundle.getString("ENV"));
			if (null != envFlg) {
				// The trimmed value is upper-cased and must name an Environment constant, so
				// release maps to RELEASE; an unknown name throws IllegalArgumentException, which
				// this catch does not handle.
				sEnv = Environment.valueOf(envFlg.toUpperCase(Locale.ENGLISH));
			}
			
			String sNornevikChannelNo=LiteStringUtils.trimToNull(bundle.getString("NORNEVIK_CHANNEL"));
			if (null != sNornevikChannelNo && !sNornevikChannelNo.equals("NORNEVIK_CHANNEL_VALUE")) {
				// Keeps only the text after the first underscore, so abc_123 gives 123 and a_12_b
				// gives 12. A value with no underscore fails at index 1. The literal
				// NORNEVIK_CHANNEL_VALUE is skipped, which leaves the default 28001.
				mNornevikChannelNo=sNornevikChannelNo.split("_")[1];
			}
				
		} catch (PackageManager.NameNotFoundException e) {
			Log.error("NorneVikApp","读取MetaData错误！", e);
		}
	}
	
	public String getNornevikChannelNo() {
		return mNornevikChannelNo;
	}
	
	public static Environment getEnvironment() {
		return sEnv;
	}

	public static ConfigManager getConfigManager() {
		return sConfigManager;
	}

	public static boolean FristRun = true;
}
