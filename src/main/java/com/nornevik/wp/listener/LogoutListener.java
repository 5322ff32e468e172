package com.nornevik.wp.listener;

/**
 * Told when NornevikService.logout(LogoutListener) starts and when it has finished.
 */
public abstract class LogoutListener {

	public abstract void logoutStart();

	public abstract void logoutDone();
}
