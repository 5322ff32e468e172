/*
 * Bus event UpgradeDialog posts just before a button closes it.
 */
package com.ralsarix.appupgrade.ui;

public class UpgradeDialogDismissEvent {
    public Boolean dismissDialog;

    public UpgradeDialogDismissEvent(boolean pDismissDialog) {
        dismissDialog = pDismissDialog;
    }
}
