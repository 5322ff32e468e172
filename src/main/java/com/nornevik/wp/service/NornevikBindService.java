/*
 * Keeps one process-wide binding to NornevikService for the app. bindService asks the application
 * context to bind with BIND_AUTO_CREATE while no service is held. The connection callback then
 * stores the service, publishes it to NornevikServiceManager and runs its startupTask. A
 * disconnect or unBindService clears both references. getNornevikService returns null until
 * onServiceConnected has run.
 */
package com.nornevik.wp.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.nornevik.lib.log.Log;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.wp.Nornevik;

public class NornevikBindService {

	private NornevikService mBoundService;
	public static NornevikBindService mInstance;

	public static NornevikBindService getInstance() {
		if (mInstance == null) {
			mInstance = new NornevikBindService();
		}
		return mInstance;
	}

	private NornevikBindService() {
	}

	public void bindService() {
		if (mBoundService == null) {
			Intent intent = new Intent(Nornevik.getInstance()
					.getApplicationContext(), NornevikService.class);
			Nornevik.getInstance().getApplicationContext()
					.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public NornevikService getNornevikService() {
		return mBoundService;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Only an in-process LocalBinder is accepted; any other binder leaves the service
			// reference null and skips startupTask.
			if (service instanceof NornevikService.LocalBinder) {
				mBoundService = ((NornevikService.LocalBinder) service)
						.getService();
				NornevikServiceManager.getInstance().setNornevikService(
						mBoundService);
				mBoundService.startupTask();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.info("========", "className=" + className);
			mBoundService = null;
			NornevikServiceManager.getInstance().setNornevikService(mBoundService);
		}
	};

	public void unBindService() {
		if (mBoundService != null) {
			Nornevik.getInstance().getApplicationContext()
					.unbindService(mConnection);
			// Cleared here as well because an explicit unbind does not deliver
			// onServiceDisconnected, so the manager would otherwise keep a stale service.
			mBoundService = null;
			NornevikServiceManager.getInstance().setNornevikService(mBoundService);
		}
	}

}
