/*
 * Keeps one configuration object over the "nornevikPref" preferences file and hands out the device
 * info, the NornevikPreference singleton and the UserInfoPreference built on this object. It also
 * copies the raw preferences XML to a per-user backup file and can restore it later. After a
 * restore it reopens the preferences so the restored values take effect.
 */
package com.nornevik.lib.sharepreference;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.DeviceInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;

import java.io.File;

/**
 * Singleton over the "nornevikPref" preferences file. saveKey and removeKey only stage changes in
 * the shared editor; nothing is written until commit().
 */
public class NornevikConfiguration extends AbstractSharePreference {
    public static final String KEY_PREFERENCES = "nornevikPref";
    private SharedPreferences msettings;
    private SharedPreferences.Editor meditor;
    private Context mcontext;
    private static NornevikConfiguration minstance = null;
    private NornevikPreference mNornevikPreference;
    private UserInfoPreference mUserInfoPreference;
    private DeviceInfo mdevInfo;
    private static final String TAG_LOG="NornevikConfiguration";
    /**
     * Settings and editor are set up first, so they already exist when
     * UserInfoPreference.getInstance receives this object.
     */
    private NornevikConfiguration(Context context){
        mcontext=context;
        msettings=context.getSharedPreferences(KEY_PREFERENCES, 0);
        meditor=msettings.edit();
        mNornevikPreference=NornevikPreference.getInstance(mcontext);
        mUserInfoPreference=UserInfoPreference.getInstance(this);
        mdevInfo=new DeviceInfo(mcontext);
    }

    /**
     * Not synchronized, and the first caller's context is kept until dispose clears the instance.
     */
    public static NornevikConfiguration getInstance(Context context){
        if(minstance==null){
            minstance=new NornevikConfiguration(context);
        }
        return minstance;
    }

    public static void dispose(){
        minstance=null;
    }

    public DeviceInfo getDeviceInfo(){
        return mdevInfo;
    }

    public NornevikPreference getNornevikPreference(){
    	return mNornevikPreference;
    }
    
    public UserInfoPreference getUserInfoPreference(){
        return mUserInfoPreference;
    }

    protected String loadKey(String key) {
        return msettings.getString(key, null);
    }

    public boolean commit () {
        return meditor.commit();
    }

    protected void saveKey(String key, String value) {
        meditor.putString(key, value);
    }
    
    protected void removeKey(String key){
        meditor.remove(key);
    }
    
    /**
     * The backup is named after the logged-in user's login name plus "_pref". Any failure is
     * logged and swallowed, so callers get no signal.
     */
    public void savePref() {
        try{
            // This is the XML file Android keeps for "nornevikPref" in the app's data directory.
            String pefDir=mcontext.getApplicationInfo().dataDir+"/shared_prefs/"+KEY_PREFERENCES+".xml";
            File file=new File(pefDir);
            File dir=new File(Const.PATH_DIR_BACKUP,mUserInfoPreference.getUserInfo().getloginName()+"_pref");
            Common.copy(file, dir);
        } catch (Exception e) {
            Log.error("kanboxconfiguration", "savePref", e);
        }
    }
    
    /**
     * Returns true only when a backup exists for userName and every step completes. With no backup
     * it clears and saves the user info and returns false. Any exception also gives false.
     */
    public boolean cavePref(String userName) {
    	boolean savePref=false;
        try{
            File dir=new File(Const.PATH_DIR_BACKUP,userName+"_pref");
            if(dir.exists()){
                mUserInfoPreference.clearPreference();
                String pefDir=mcontext.getApplicationInfo().dataDir+"/shared_prefs/"+KEY_PREFERENCES+".xml";
                File file=new File(pefDir);
                Common.copy(dir, file);
                // Changing the timestamp and reopening with MODE_MULTI_PROCESS makes Android check
                // the file on disk rather than its cached copy, so the copied values are read. A
                // fresh editor is then taken from them.
                file.setLastModified(0);
                msettings=mcontext.getSharedPreferences(KEY_PREFERENCES, Context.MODE_MULTI_PROCESS);
                meditor=msettings.edit();
                mUserInfoPreference.load();
                mUserInfoPreference.getUserSettingInfo().setPin_open(false);
                AppInitializer.getInstance().initObject(mcontext);
                savePref=true;
            }else{
                mUserInfoPreference.clearPreference();
                mUserInfoPreference.save();
            }
            
        } catch (Exception e) {
            Log.error("kanboxconfiguration", "cavePref", e);
        }
        return savePref;
    }
}
