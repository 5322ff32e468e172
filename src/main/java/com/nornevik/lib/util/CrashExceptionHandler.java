/*
 * Installs a single process-wide handler for uncaught exceptions. init must run first: it stores
 * the context, saves the previous default handler and registers this object in its place. On a
 * crash, handleException writes the collected device details and the throwable to the library log
 * and closes the log file. Because it returns true, the handled flag stays false, so the handler
 * sleeps three seconds and then kills its own process.
 */
package com.nornevik.lib.util;

import android.content.Context;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.DeviceInfo;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.log.Log;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CrashExceptionHandler";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static CrashExceptionHandler singletonInstance = new CrashExceptionHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler; // 系统默认的UncaughtException处理类 

    private Context mContext; // 程序的Context对象  

    /** 保证只有一个CrashExceptionHandler实例 */
    private CrashExceptionHandler() {     
    }  

    /** 获取CrashExceptionHandler实例 ,单例模式 */  
    public static CrashExceptionHandler getInstance() {  
        return singletonInstance;  
    }     

    /** 
     * 初始化 
     *  
     * @param context 
     */  
    public void init(Context context) {  
        mContext = context;  
        // The current default must be read before setDefaultUncaughtExceptionHandler replaces it;
        // reversing the two calls would save this object as its own previous handler.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();  
        Thread.setDefaultUncaughtExceptionHandler(this);  
    }

    /** 
     * 当 UncaughtException 发生时会转入该重写的方法来处理 
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        boolean handled = false;
        // handleException runs first and always records the crash; the previous handler is
        // consulted only if that call returns false and a previous handler exists.
        if ((!handleException(ex)) && mDefaultHandler != null) {
            handled = true;
            mDefaultHandler.uncaughtException(thread, ex);
        }

        if (!handled) {
            try {
                // Delays termination by 3000 ms; an interruption is logged and termination still
                // goes ahead.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.error(TAG, e.toString());
            }
            android.util.Log.w("nornevik_samsungcloud", "eat uncaught exception and kill self", ex);
            android.os.Process.killProcess(android.os.Process.myPid());
            // Exit status 10 is reached only if killProcess returns without ending the process.
            System.exit(10);
        }
    }

    /** 
     * 自定义异常处理，收集错误信息 
     *  
     * @param ex 
     * @return ture：处理了该异常信息;否则返回false 
     */  
    private boolean handleException(Throwable ex) {  
        if (ex != null) {
            // Context logging is turned on only for this one entry and then turned off, and the
            // log file is closed because the process is about to end.
            Log.enableContextLogging(true);
            Log.error(TAG, this.collectCrashDeviceInfo(), ex);
            Log.enableContextLogging(false);
            Log.closeLogFile();
        }
        return true;
    }

    /** 
     * 收集设备参数信息 
     */  
    public String collectCrashDeviceInfo() {
        StringBuilder sb = new StringBuilder();

        // This lookup and the version lookup run outside the try below, so a failure in either
        // escapes collectCrashDeviceInfo and also handleException.
        DeviceInfo deviceInfo = AppInitializer.getInstance().getConfiguration().getDeviceInfo();

        sb.append("VERSION=").append(Common.getSoftwareVersionName(NorneVikApp.getInstance().getApplicationContext())).append('\n');

        String deviceId = deviceInfo.getDeviceId();
        // The IMEI line is left out when no device id is available.
        if (deviceId != null) {
            sb.append("IMEI=").append(deviceId).append('\n');
        }

        try {
            sb.append("SDK=").append(deviceInfo.getOSVersion()).append('\n');
            sb.append("MODEL=").append(deviceInfo.getDeviceModel()).append('\n');
            sb.append("RELEASE=").append(android.os.Build.VERSION.RELEASE).append('\n');
            sb.append("DISPLAY=").append(android.os.Build.DISPLAY).append('\n');
            sb.append("FINGERPRINT=").append(android.os.Build.FINGERPRINT).append('\n');
            sb.append("MANUFACTURER=").append(android.os.Build.MANUFACTURER).append('\n');
            sb.append("TYPE=").append(android.os.Build.TYPE).append('\n');
        } catch(Exception e) {
            Log.debug(TAG, e.toString());
        }

        return sb.toString();
    }
}
