/*
 * Downloads one remote file into a per-user cache directory, fixing the target path in the
 * constructor and refusing any path that resolves outside that directory. Callers run downloadPre
 * first, which validates the user, task, path and storage and decides whether a partial ".kb" file
 * can be resumed, then downloading, which skips the transfer when the final file already matches
 * the expected length and checksum. Data is written into the ".kb" file, with start and throttled
 * progress events going to the listener, and is renamed into place once complete. Failures reach
 * the listener as a DownloadException through nornevikDownloadEnd, while success shows only as a
 * true return.
 */
package com.nornevik.lib.downloadtask;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.R;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Common;
import com.taobao.django.client.DjangoClient;
import com.taobao.django.client.api.FileApi;
import com.taobao.django.client.exception.TransferCanceledException;
import com.taobao.django.client.io.DownloadResponseHelper;
import com.taobao.django.client.io.IOUtils;
import com.taobao.django.client.io.TransferredListener;
import com.taobao.django.client.io.output.ProgressOutputStream;
import com.taobao.django.client.module.req.FilesDownReq;
import com.taobao.django.client.module.resp.FilesDownResp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;

public class NornevikDownload {
	private static final String TAG = "nornevikDownload";
	/**
	 * Volatile so a cancel() from another thread is seen by the download thread, which checks it
	 * during validation, between steps and in every progress callback.
	 */
	private volatile boolean mCancel;
	/**
	 * Set only by downloadPre; when true, tryDownloadFile starts from the partial file's length
	 * and sends a byte-range request.
	 */
	private boolean mResume;
	private DownloadTaskInfo mCurrTask;
	private NornevikDownloadListener mListener;
	/**
	 * Null when the user has no directory or the path escaped it; downloadPre and downloading both
	 * end with CODE_DOWNLOADFILE in that case.
	 */
	private String localPath;

	private DownloadResponseHelper downloadResponseHelper;
	private FileApi mDownloadFileApi;
	private DjangoClient mDjangoClient;
	private UserInfo mUserInfo;
	
	public static class DownloadTaskInfo{
		public String serverPath;
		public String filePath;
		public String djangoId;
		public String fileName;
		public String gcid;
		/**
		 * Seconds: it is multiplied by 1000 before being given to File.setLastModified.
		 */
		public long lastModifyDate; 
		public long fileLength;
		public int hostId;
		public String shareId;
	}
	/**
	 * The directory is created only after both the directory and the full file path pass the
	 * containment check, so nothing is made outside the user directory. For example, a filePath of
	 * "../other" resolves above the base and leaves localPath null.
	 */
	public NornevikDownload(DownloadTaskInfo curr_taskinfo,NornevikDownloadListener listener){
		mCurrTask = curr_taskinfo;
		mListener = listener;
		downloadResponseHelper = new DownloadResponseHelper();
		mDjangoClient = AppInitializer.getInstance().getDjangoClient();
    	mDownloadFileApi = mDjangoClient.getFileApi();
    	mUserInfo	= AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
		if (mUserInfo == null || mUserInfo.getUserDir() == null) {
			localPath = null;
			return;
		}
		String baseDir = AndroidUtils.makePath(AppInitializer.getInstance().getLocalCacheDir(), AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUserDir());
		String dLocalPath = AndroidUtils.makePath(baseDir, curr_taskinfo.filePath);
		String fullPath = Common.getFileFullPath(dLocalPath,curr_taskinfo.fileName);
		// The full path is checked on its own because fileName can still climb out even when the
		// directory stays inside.
		if (isWithinDir(baseDir, dLocalPath) && isWithinDir(baseDir, fullPath)) {
			Common.makeDir(dLocalPath);
			localPath = fullPath;
		} else {
			Log.error(TAG, "local path is outside the user directory");
			localPath = null;
		}
	}
	/**
	 * Compares canonical paths, so ".", ".." and symbolic links are resolved before the prefix
	 * test. The separator is appended so a base of "/data/u1" does not accept "/data/u10/x". An
	 * IOException counts as outside.
	 */
	private static boolean isWithinDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	public void cancel(){
		Log.info(TAG, "cancel");
		mCancel = true;
	}
	/**
	 * Checks run in a fixed order and the first failure sends exactly one end event and returns
	 * false. Cancellation is only looked at once every other check has passed.
	 */
	public boolean downloadPre(){
		boolean ret = true;
		if (mUserInfo == null || mUserInfo.getloginName() == null || mUserInfo.getloginName().length() == 0 )
		{
			Log.info(TAG, "DownloadException(DownloadException.CODE_USERINFO)");
			nornevikDownloadEnd(new DownloadException(DownloadException.CODE_USERINFO));
			ret = false;
		}
		else if(mCurrTask == null)
		{
			Log.info(TAG, "DownloadException(DownloadException.CODE_IO)  1");
			nornevikDownloadEnd(new DownloadException(DownloadException.CODE_IO));
			ret = false;
		}
		else if(mCurrTask.filePath == null || mCurrTask.filePath.length() == 0)
		{
			Log.info(TAG, "DownloadException(DownloadException.CODE_DOWNLOADFILE)");
			nornevikDownloadEnd(new DownloadException(DownloadException.CODE_DOWNLOADFILE));
			ret = false;
		}
		else if(localPath == null)
		{
			Log.info(TAG, "DownloadException(DownloadException.CODE_DOWNLOADFILE) path");
			nornevikDownloadEnd(new DownloadException(DownloadException.CODE_DOWNLOADFILE));
			ret = false;
		}

		else if(!Common.isSDCardAvailable())
		{
			Log.info(TAG, "DownloadException(DownloadException.CODE_SDCARDAVAILABLE)");
			nornevikDownloadEnd(new DownloadException(DownloadException.CODE_SDCARDAVAILABLE));
			ret = false;
		}
		else if(mCurrTask == null)
		{
			Log.info(TAG, "DownloadException(DownloadException.CODE_IO)  2");
			nornevikDownloadEnd(new DownloadException(DownloadException.CODE_IO));
			ret = false;
		}
		else if(Common.getSDCardAvailableSpace() < mCurrTask.fileLength)
		{
			Log.info(TAG, "DownloadException(DownloadException.CODE_SDCARDSPACE)");
			nornevikDownloadEnd(new DownloadException(DownloadException.CODE_SDCARDSPACE));
			ret = false;
		}
		else{
			// Reset on each call so a flag from an earlier run cannot carry over.
			mResume = false;
			if(mCurrTask != null){
				File fDownLoading = new File(localPath + ".kb");
				if(fDownLoading.exists())
				{
					// A partial file resumes only when its length is strictly between 0 and
					// fileLength. With fileLength 1000, a 400-byte ".kb" resumes at 400, while a
					// 0- or 1000-byte one restarts from 0.
					if(fDownLoading.length() < mCurrTask.fileLength && fDownLoading.length() > 0){
						mResume = true;
					}
				}
			}else{
				Log.info(TAG, "DownloadException(DownloadException.CODE_IO) 3");
				nornevikDownloadEnd(new DownloadException(DownloadException.CODE_IO));
				return false;
			}

			if(iscancel())
			{
				Log.info(TAG, "DownloadException(DownloadException.CODE_CANCELLED)");
				nornevikDownloadEnd(new DownloadException(DownloadException.CODE_CANCELLED));
				ret = false;
			}
		}
		return ret;
	}
	public boolean downloading(){
		boolean ret = false;
		if (localPath == null) {
			nornevikDownloadEnd(new DownloadException(DownloadException.CODE_DOWNLOADFILE));
			return ret;
		}
		File curFile = new File(localPath);
		// The network is skipped only when the final file has exactly fileLength bytes and its
		// checksum equals the task's gcid ignoring case; a null gcid always leads to a download.
		if (curFile.exists() && curFile.length() == mCurrTask.fileLength) {
			String gcid = "";
			if ((gcid = Common.getFileMCID(curFile)) != null
					&& mCurrTask.gcid != null
					&& mCurrTask.gcid.toLowerCase().equals(gcid.toLowerCase())) {
				Log.info(TAG, "mCurrTask.gcid");
				ret = true;
				return ret;
			}
		}
		ret = tryDownloadFile();
		return ret;
	}
	
	
	/**
	 * Only the generic Exception branch loops; every other outcome returns from inside the try.
	 * Each looping failure first sleeps 30 s, so three such failures take about 90 s before the
	 * retryCount check ends with code 6. The finally block releases the response on every path,
	 * returns included.
	 */
	private boolean tryDownloadFile() {
		int retryCount = 0;
		while (true) {
			retryCount++;
			FilesDownResp filesDownResp = null;
			try {
				long seekPos = 0;
				if(mCurrTask == null) {
					Log.info(TAG, "downloading DownloadException(DownloadException.CODE_IO 1)");
					nornevikDownloadEnd(new DownloadException(DownloadException.CODE_IO));
					return false;
				}
				File file = new File(localPath + ".kb");
				if (file.exists()) {
					// Without mResume, seekPos stays 0 and writeSingleFile opens the ".kb" file
					// without append, so any earlier content is overwritten.
					if(mResume){
						seekPos = file.length();
					}
				}
				if(mCurrTask == null) {
					Log.info(TAG, "downloading DownloadException(DownloadException.CODE_IO 2)");
					nornevikDownloadEnd(new DownloadException(DownloadException.CODE_IO));
					return false;
				}
				if(iscancel() == true) {
					Log.info(TAG, "downloading DownloadException(DownloadException.CODE_CANCELLED) 1");
					nornevikDownloadEnd(new DownloadException(DownloadException.CODE_CANCELLED));
					return false;
				}

				FilesDownReq req;
				String gcid;
				// djangoId takes precedence; the gcid request is also tagged with source "nornevik".
				// Whichever id is used also goes into the statistics parameters.
				if(!TextUtils.isEmpty(mCurrTask.djangoId)){
					req = new FilesDownReq(mCurrTask.djangoId);
					gcid=mCurrTask.djangoId;
				}else{
					req = new FilesDownReq(mCurrTask.gcid);
					req.setSource("nornevik");
					gcid=mCurrTask.gcid;
				}
				if (mResume) {
					// Open-ended range, so a seekPos of 400 asks for "bytes=400-", everything from
					// byte 400 onward.
					req.setRange("bytes=" + seekPos + "-");
				}
				req.setUrlParameter(getStatistices(gcid));
				filesDownResp = mDownloadFileApi.downloadBatch(req);
				// A null or unsuccessful response ends with code 9 at once, with no retry.
				if (filesDownResp != null && filesDownResp.isSuccess()) {
					HttpResponse httpResponse = filesDownResp.getResp();
					InputStream is = httpResponse.getEntity().getContent();
					if (is == null) {
						Log.error(TAG, "InputStream is null!");
						nornevikDownloadEnd(new DownloadException(0));
						return false;
					} else {
						writeSingleFile(file,seekPos,is);
					}
					if(iscancel() == true) {
						Log.info(TAG, "downloading DownloadException(DownloadException.CODE_CANCELLED) 2");
						nornevikDownloadEnd(new DownloadException(DownloadException.CODE_CANCELLED));
						return false;
					}else{
						long tsDelete = System.currentTimeMillis();
						// Complete means at least fileLength bytes and not empty. With fileLength
						// 1000, a 1000-byte ".kb" is moved into place. A 600-byte one ends with
						// code 6 but is kept, so a later downloadPre can resume it, and a 0-byte
						// one is deleted.
						if (file.length() >= mCurrTask.fileLength && file.length() != 0) {
							long deletetime = System.currentTimeMillis() - tsDelete;
							file.setLastModified(mCurrTask.lastModifyDate * 1000);
							File destFile = new File(localPath);
							// A non-empty file already at the destination is first renamed aside
							// by handleConflict, so its content is kept under a timestamped name.
							if(destFile.exists()){
								if (destFile.length() > 0) {
									handleConflict(localPath);
								}
							}
							if (!file.renameTo(destFile)) {
								nornevikDownloadEnd(new DownloadException(DownloadException.CODE_IO));
								return false;
							}
							return true;
						} else {
							if (file.length() == 0) {
								file.delete();
							}
							Log.trace(TAG, "downloading: file size is underflow!!!");
							nornevikDownloadEnd(new DownloadException(6));
							return false;
						}
					}
				}else{
					StringBuffer failedStr = new StringBuffer();
					failedStr.append("download fail ");
					failedStr.append(filesDownResp);
					Log.error(TAG, failedStr.toString());
					nornevikDownloadEnd(new DownloadException(9));
					return false;
				}
			} catch (FileNotFoundException e) {
				nornevikDownloadEnd(new DownloadException(DownloadException.CODE_DOWNLOADFILE));
				Log.error(TAG, "Downloading", e);
				return false;
			} catch (TransferCanceledException e) {
				nornevikDownloadEnd(new DownloadException(DownloadException.CODE_CANCELLED));
				return false;
			} catch (IOException e) {
				nornevikDownloadEnd(new DownloadException(DownloadException.CODE_IO));
				Log.error(TAG, "Downloading", e);
				return false;
			} catch (Exception e) {
				Log.error(TAG, "Exception", e);
				if(iscancel()){
					nornevikDownloadEnd(new DownloadException(DownloadException.CODE_CANCELLED));
					return false;
				}else{
					/** 异常，等待后重试 */
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e1) {
						// Restores the interrupt flag for callers and treats the interruption as a
						// cancel.
						Thread.currentThread().interrupt();
						nornevikDownloadEnd(new DownloadException(DownloadException.CODE_CANCELLED));
						return false;
					}
				}
			} finally {
				if (filesDownResp != null && filesDownResp.getMethod() != null) {
					try {
						filesDownResp.getResp().getEntity().consumeContent();
					} catch (Exception e) {
					}
					try {
						filesDownResp.getMethod().abort();
					} catch (Exception e) {
					}
				}
			}
			if (retryCount >= 3) {
				nornevikDownloadEnd(new DownloadException(6));
				return false;
			}
		}
	}
	
	/**
	 * Sends the start event with the full length on every attempt. With offset 0, the file is
	 * truncated and written through a ProgressOutputStream. A nonzero offset hands the file,
	 * offset and listener to the helper instead.
	 */
	private void writeSingleFile(File downloadFile,long offset, InputStream input) throws IOException {
		nornevikDownloadStart(mCurrTask.fileLength);
		KbDownloadListener listener = new KbDownloadListener(offset);
		ProgressOutputStream os = null;
		if ( offset == 0 ) {
			try {
				os= new ProgressOutputStream(new FileOutputStream(downloadFile), listener);
				downloadResponseHelper.writeSingleFile(input, os);
			}finally {
			      IOUtils.closeQuietly(os);
			}
		} else {
			ProgressOutputStream os2 = null;
			try {
				os2= new ProgressOutputStream(new FileOutputStream(downloadFile,true), listener);
				downloadResponseHelper.writeSingleFile(input, downloadFile,offset,listener);
			}finally {
			      IOUtils.closeQuietly(os2);
			}
		}
	}
	
	
	/**
	 * Adds the resume offset, so progress counts bytes of the whole file and not just of this
	 * response. lastListened starts at 0, so the first callback fires at once, and its rate,
	 * spread over the time since the epoch, comes out as 0.
	 */
	class KbDownloadListener implements TransferredListener {

		long offset = 0;
		long lastListened = 0;
		long lastNotifyDownloadedSize = 0;

		public KbDownloadListener(long offset) {
			this.offset = offset;
		}

		@Override
		public void onTransferred(long transferredCount) {
			if(iscancel()==true) throw new TransferCanceledException();
			else {
				long tmpDownloadedSize = offset + transferredCount;
				long now = System.currentTimeMillis();
				// Throttles progress events to at most one per 500 ms; bytes between events are
				// still counted in the next one.
				if (now - lastListened > 500l) {// 500 ms callback
					nornevikDownloadProgress(tmpDownloadedSize, calculateDowloadRate(
							lastNotifyDownloadedSize, tmpDownloadedSize,(now - lastListened)));
					lastListened = now;
					lastNotifyDownloadedSize = tmpDownloadedSize;
				}
			}
		}
	}

	/**
	 * Gives KB per second from whole kilobytes and milliseconds. 512000 bytes over 500 ms is 500
	 * KB × 1000 / 500 = 1000. A gap under 1024 bytes or a zero time gives 0.
	 */
	private synchronized int calculateDowloadRate(long old, long now, long time) {
		long downLoadeSize = (now - old) / 1024;
		int rate = 0;
		if (time == 0) {
			rate = 0;
		}else {
			rate = (int) (downLoadeSize * 1000 / time);
		}
		return rate;
	}
	/**
	 * Puts "(" + a timestamp in yyyyMMdd HHmmss form + the localized conflict label + ")" before
	 * the last dot in the path, so "dir/report.pdf" becomes "dir/report(<time><label>).pdf".
	 * Without a dot the suffix is appended at the end. Returns whether the rename succeeded.
	 */
	private boolean handleConflict(String path) {	
		Context context = NorneVikApp.getInstance().getApplicationContext();
		String r_path = "";
		int s_pos = path.lastIndexOf(".");
		if ( s_pos == -1 ) {
			r_path = path + "(" + Common.formatDate(System.currentTimeMillis(), "yyyyMMdd HHmmss") + context.getString(R.string.str_conflict) + ")";
		} else {
			r_path = path.substring(0, s_pos)  + "(" + Common.formatDate(System.currentTimeMillis(), "yyyyMMdd HHmmss") + context.getString(R.string.str_conflict) + ")" + path.substring(s_pos);
		}
		Log.debug("asc path : " + path);
		Log.debug("rename path : " + r_path);
		File uFile = new File(path);
		File rFile = new File(r_path);
		
		return uFile.renameTo(rFile);
	}
	public boolean iscancel() {
		return mCancel;
	}
	private void nornevikDownloadStart(long maxsize){
		mListener.nornevikDownloadStart(maxsize);
	}
	private void nornevikDownloadProgress(long progress, int rate){
		mListener.nornevikDownloadProgress(progress, rate);
	}
	/**
	 * Every failure path goes through here, so mListener must be non-null for any failure to be
	 * reported.
	 */
	private void nornevikDownloadEnd(DownloadException ex){
		mListener.nornevikDownloadEnd(ex);
	}
	
	/**
	 * Builds the URL query string sent with the download request. imei, name, model and
	 * manufacturer are URL-encoded, while uid, sid and gcid are appended as they are. cid is
	 * always empty, so "cid=" is always present. If imei is null, the string starts with "&".
	 * mUserInfo must be non-null, which downloadPre checks before any request is built.
	 */
	public String  getStatistices(String sGcid){
		StringBuffer sb = new StringBuffer();
		String imei = Common.getIMEI(NorneVikApp.getInstance().getBaseContext());
		String uid = mUserInfo.getUid();
		String sid = mUserInfo.getSid();
		String gcid = sGcid;
		String cid = "";
		String name = mCurrTask.fileName;
		String model = Build.MODEL;
		String manufactureer = Build.MANUFACTURER;
		
		if (imei != null)
			sb.append("imei").append("=").append(URLEncoder.encode(imei));
		if(uid != null){
			sb.append("&").append("uid").append("=").append(uid);
		}
		if (sid != null)
			sb.append("&").append("sid").append("=").append(sid);		
		if (gcid != null) {
			sb.append("&").append("gcid").append("=").append(gcid);
		}		
		if (cid != null)
			sb.append("&").append("cid").append("=").append(cid);
		if (name != null)
			sb.append("&").append("name").append("=").append(URLEncoder.encode(name));
		if (model != null)
			sb.append("&").append("model").append("=").append(URLEncoder.encode(model));
		if (manufactureer != null)
			sb.append("&").append("manufactureer").append("=").append(URLEncoder.encode(manufactureer));
		return sb.toString();
	}
}
