/*
 * Bus message posted after a version check, carrying whether the request succeeded.
 */
package com.ralsarix.appupgrade.bison;

public class BisonUpgradeEvent {
	public boolean success;
	
	public BisonUpgradeEvent(boolean pSuccess) {
		success = pSuccess;
	}

	@Override
	public String toString() {
		return "BisonUpgradeEvent{" +
				"success=" + success +
				'}';
	}
}
