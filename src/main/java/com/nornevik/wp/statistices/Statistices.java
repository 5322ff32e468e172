package com.nornevik.wp.statistices;

import android.app.Activity;

import com.nornevik.wp.util.ExitAppUtil;

/**
 * Lazily created singleton; synchronized so concurrent first calls build only one instance.
 */
public class Statistices {
	private static Statistices mInstance;// 单例

	public static synchronized Statistices getInstance() {
		if (null == mInstance) {
			mInstance = new Statistices();
		}
		return mInstance;
	}
	
	/**
	 * Only the first call can fail: a SecurityException while building the singleton shows the
	 * permission tip, exits, and returns false. Once built, this always returns true.
	 */
	public static synchronized boolean init(Activity activity) {
		if (null == mInstance) {
			try {
				getInstance();
			}
			catch(SecurityException e) {
				ExitAppUtil.tipPermissonNotGrantedAndExit(activity);
				return false;
			}
		}
		return true;
	}
	
	private Statistices() {
		init();
	}

	private static final String appkey = "YOUR_APP_KEY";
	private static final String secret = "YOUR_APP_SECRET";

	/**
	 * 统计SDK初始化
	 */
	private void init() {

	}

	/**
	 * 统计SDK销毁
	 */
	public void destroy() {

	}

	/**
	 * 处理简单的用户事件，如：click Event code
	 * 
	 * @param EventId Event Id.
	 */
	public void nornevikUIActions(final String EventId) {

	}

	/**
	 * 处理时有一个属性的自定义用户事件，如click Event code
	 * 
	 * @param EventId Event Id.
	 * @param Key Property Id.
	 * @param Value Property value Id.
	 */
	public void nornevikUIActions(final String EventId, final String Key,
			final String Value) {

	}

}
