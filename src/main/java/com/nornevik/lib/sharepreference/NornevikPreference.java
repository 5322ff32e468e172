/*
 * Holds app-wide settings from the "kanboxsystem" preferences file: guide and shortcut flags,
 * backup mode, alarm and notification times, email addresses, login pairs and network traffic
 * counters. load copies stored values into fields at construction, and setters change only the
 * fields. save writes every field back through the single editor and commits. Lists are kept as
 * numbered keys from 1 and read until the first missing number. Traffic is the app's TrafficStats
 * byte count measured against a stored baseline and kept as a running total and a calendar-month
 * figure.
 */
package com.nornevik.lib.sharepreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Build;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.util.Common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NornevikPreference extends AbstractSharePreference {
    public static final String KEY_SYSTEM_PRE = "kanboxsystem";
    private SharedPreferences msettings;
    private SharedPreferences.Editor meditor;
    private Context mcontext;
    private static NornevikPreference mInstance;
    private boolean mUpgradeInfo;
    private ArrayList<String> mEmailAddres=new ArrayList<String>();
    private HashMap<String, String> mLoginUser=new HashMap<String, String>();
    private boolean firstShowGuide=true;
    private boolean firstUploadShowGuide=true;
    private boolean mStatisticsInstalled=false;
    private int mNornevikBackup=1;
    private boolean mIsAddedShortCut;
    private long lastNotifyCation=0;
    private long lastAlarmTime=0;
    private long mTraffic_month;
    private long mTraffic_total;
    private long mstart;
    public boolean mNewClentId;
    public boolean mCrash;
    private static final String KEY_PHOTO_TIMELINE_LAST_TIME="timeline_lastTime";
    private NornevikPreference(Context context) {
        mcontext=context;
        msettings=mcontext.getSharedPreferences(KEY_SYSTEM_PRE, 0);
        meditor=msettings.edit();
        load();
    }
    
    public static NornevikPreference getInstance(Context context){
    	if(mInstance==null){
    		mInstance=new NornevikPreference(context); 
    	}
    	return mInstance;
    }

    public void load() {
    	int softwareVersion=Common.getSoftwareVersionCode(NorneVikApp.getInstance().getApplicationContext());
    	int verCode=loadIntKey("showUpgradeInfo", -1);
    	// True only when the stored version code equals the installed one. The -1 default makes it
    	// false on a fresh install.
    	mUpgradeInfo=(verCode==softwareVersion);
        mIsAddedShortCut=loadBooleanKey("isAddedShortCut", false);
        firstShowGuide=loadBooleanKey("firstShowGuide", true);
        firstUploadShowGuide=loadBooleanKey("firstUploadShowGuide", true);
        mStatisticsInstalled=loadBooleanKey("statisticsInstalled", false);
        mNornevikBackup=loadIntKey("mNornevikBackup", 1);
        lastNotifyCation=loadLongKey("lastNotifyCation", 0);
        lastAlarmTime=loadLongKey("lastAlarmTime", 0);
        mNewClentId=loadBooleanKey("NewClentId",true);
        mCrash=loadBooleanKey("kanboxcrash", false);
        loadEmailAddressList();
        loadLoginUserList();
        // Traffic values are read only on API levels above 7, the same check used wherever
        // TrafficStats is called.
        if (Build.VERSION.SDK_INT>7){
        	int current_month= loadIntKey("current_month", -1);
        	Date date=new Date(System.currentTimeMillis());
        	int month= date.getMonth();
        	// Date.getMonth is zero-based. The month figure is restored only if it was saved in
        	// this same month, so a new month starts from the field's value, 0 on first
        	// construction.
        	if(month==current_month){
        		mTraffic_month=loadLongKey("traffic_month", 0);
        	}
        	mstart=loadLongKey("traffic_start", 0);
        	// A zero baseline means none was saved, so the current byte counters become the
        	// baseline.
        	if(mstart==0)
        		setTrafficStart();
        	mTraffic_total=loadLongKey("traffic_total", 0);
        }
    }

    public void save() {
        // The version code is written only after setUpgradeInfo, so getUpgradeInfo then stays true
        // until the installed version code changes.
        if(mUpgradeInfo)
        	saveIntKey("showUpgradeInfo", Common.getSoftwareVersionCode(NorneVikApp.getInstance().getApplicationContext()));
        saveBooleanKey("firstShowGuide", firstShowGuide);
        saveBooleanKey("firstUploadShowGuide", firstUploadShowGuide);
        saveBooleanKey("statisticsInstalled", mStatisticsInstalled);
        saveBooleanKey("isAddedShortCut", mIsAddedShortCut);
        saveIntKey("mNornevikBackup", mNornevikBackup);
        saveLongKey("lastNotifyCation", lastNotifyCation);
        saveLongKey("lastAlarmTime", lastAlarmTime);
        saveBooleanKey("NewClentId", mNewClentId);
        saveBooleanKey("kanboxcrash",mCrash);
        saveEmailAddress();
        saveLoginUser();
        // Storing the month lets the next load tell whether traffic_month belongs to the current
        // month.
        saveIntKey("current_month", new Date(System.currentTimeMillis()).getMonth());
        saveLongKey("traffic_month", mTraffic_month);
        saveLongKey("traffic_start", mstart);
        saveLongKey("traffic_total", mTraffic_total);
        commit();
    }
    
    private void loadLoginUserList(){
    	int i=1;
    	while(true){
    		String name=loadStringKey("login"+i, null);
    		if(name==null)
    			break;
    		// Each entry is "key,value". An entry with any other number of commas is skipped, but
    		// numbering continues.
    		String[] tempName=name.split(",");
    		if(tempName!=null&&tempName.length==2){
    			mLoginUser.put(tempName[0], tempName[1]);
    		}
    		i++;
    	}
    }
    
    public void addLoginUser(String key,String Value){
        // An existing key is never replaced, and nothing is written until save.
        if(!mLoginUser.containsKey(key))
            mLoginUser.put(key, Value);
    }
    
    public String getLoginUser(String key){
        return mLoginUser.containsKey(key)?mLoginUser.get(key):null;
    }
    
    private void saveLoginUser(){
    	int i=1;
    	Set<String> sSet=mLoginUser.keySet();
    	for(String key:sSet){
    		// HashMap order is unspecified, so a pair's number can differ between saves, though
    		// the numbers stay contiguous from 1.
    		saveStringKey("login"+(i++), key+","+mLoginUser.get(key));
    	}
    }
    
    private void loadEmailAddressList(){
    	int i=1;
    	while(true){
    		String name=loadStringKey("u"+i, null);
    		if(name==null)
    			break;
    		mEmailAddres.add(name);
    		i++;
    	}
    }
    
    private void saveEmailAddress(){
    	int length=mEmailAddres.size();
    	// keys are numbered from 1, as loadEmailAddressList reads them
    	for(int i=0;i<length;i++){
    		saveStringKey("u"+(i+1), mEmailAddres.get(i));
    	}
    }
    
    public void setCameraBackup(boolean key){
        // Written and committed at once, unlike the field setters, along with any changes already
        // staged in the editor.
        saveKey("CameraBackup", key?"true":"false");
        commit();
    }
    
    public String getCameraBackup(){
        return loadStringKey("CameraBackup","false");
    }
    
    public Map<String, String> getLoginUserHashMap(){
        return mLoginUser;
    }

    public ArrayList<String> getEmailAddressList(){
    	return mEmailAddres;
    }
    
    public void addEmailAddress(String address){
    	if(!mEmailAddres.contains(address)){
    		mEmailAddres.add(address);
    		// Duplicates are ignored, and a new address triggers a full save.
    		save();
    	}
    }
    
    public boolean containsEmailAddress(String address){
    	return mEmailAddres.contains(address);
    }
    
    /**
     * Works on committed keys: it finds the address's number, shifts each later entry down one and
     * removes the last key. For example, u1=a,u2=b,u3=c with b removed gives u1=a,u2=c. If the
     * address is not stored, nothing changes, not even the in-memory list.
     */
    public void removeEmailAddress(String address){
    	boolean contents=false;
    	int i=1;
    	while(true){
    		String name=loadStringKey("u"+i, null);
    		if(name==null){
    			contents=false;
    			break;
    		}
    		if(address.equals(name)){
    			contents=true;
    			break;
    		}else
    			contents=true;
    		i++;
    	}
    	if(contents){
    		String next;
    		while((next=loadStringKey("u"+(i+1), null))!=null){
    			saveStringKey("u"+i, next);
    			i++;
    		}
    		removeKey("u"+i);
    		commit();
    		if(mEmailAddres.contains(address)){
    			mEmailAddres.remove(address);
    		}
    	}
    	
    }
    
    public boolean IsAddedShortCut(){
    	return mIsAddedShortCut;
    }
    
    public void setIsAddedShortCut(boolean isadd){
    	mIsAddedShortCut=isadd;
    }
    
    public void setTrafficTotal(long total){
    	mTraffic_total=total;
    }
    
    public long getTrafficTotal(){
    	return mTraffic_total;
    }
    
    public void setTrafficMonth(long month){
    	mTraffic_month=month;
    }
    
    public long getTrafficMonth(){
    	return mTraffic_month;
    }
    
    public void setFirstShowGuide(boolean show){
    	firstShowGuide=show;
    }
    
    public boolean getFirstShowGuide(){
    	return firstShowGuide;
    }
    
    public void setFirstUploadShowGuide(boolean show){
        firstUploadShowGuide=show;
    }
    
    public boolean getFirstUploadShowGuide(){
        return firstUploadShowGuide;
    }  
    
    public void setStatisticsInstalled(boolean install){
    	mStatisticsInstalled=install;
    }
    
    public boolean getStatisticsInstalled(){
    	return mStatisticsInstalled;
    }
    
    public void setTrafficStart(){
    	if (Build.VERSION.SDK_INT>7){
    		long receiver_start= TrafficStats.getUidRxBytes(android.os.Process.myUid());
    		long send_start= TrafficStats.getUidTxBytes(android.os.Process.myUid());
        	mstart=receiver_start+send_start;
    	}
    }
    
    /**
     * Adds bytes used since the baseline to both total and month, then moves the baseline forward.
     * For example, baseline 1000, counters 1500, total 10000 and month 200 give 10500 and 700 with
     * baseline 1500. Returns {total, month}. Fields change in memory only until save, and on API 7
     * or lower the result is {0, 0}.
     */
    public long[] refreshTrafficInfo(){
    	long[] info=new long[2];
    	if (Build.VERSION.SDK_INT>7){
    		info[0]=mTraffic_total;
    		info[1]=mTraffic_month;
        	long receiver_end=TrafficStats.getUidRxBytes(android.os.Process.myUid());
        	long send_end=TrafficStats.getUidTxBytes(android.os.Process.myUid());
        	long temp=(receiver_end+send_end)-mstart;
        	info[0]+=temp;
        	info[1]+=temp;
        	mstart=receiver_end+send_end;
        	mTraffic_total=info[0];
        	mTraffic_month=info[1];
    	}
    	return info;
    }

	public long getLastAlarmTime() {
		return lastAlarmTime;
	}

	public void setLastAlarmTime(long lastAlarmTime) {
		this.lastAlarmTime = lastAlarmTime;
	}

	public long getLastNotifyCation() {
		return lastNotifyCation;
	}

	public void setLastNotifyCation(long lastNotifyCation) {
		this.lastNotifyCation = lastNotifyCation;
	}

	public int getNornevikBackup() {
		return mNornevikBackup;
	}

	public void setNornevikBackup(int mNornevikBackup) {
		this.mNornevikBackup = mNornevikBackup;
	}
	
	public void setUpgradeInfo(){
		mUpgradeInfo=true;
	}
	
	public boolean getUpgradeInfo(){
		return mUpgradeInfo;
	}

    @Override
    protected String loadKey(String key) {
        return msettings.getString(key, null);
    }

    @Override
    protected void saveKey(String key, String value) {
        // Puts are only staged in this one editor and reach the file on commit.
        meditor.putString(key, value);
    }

    @Override
    protected void removeKey(String key) {
        meditor.remove(key);
    }
    
    @Override
    public boolean commit() {
        return meditor.commit();
    }
}
