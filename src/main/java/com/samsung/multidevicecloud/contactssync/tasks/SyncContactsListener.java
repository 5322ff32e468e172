/*
 * Callbacks through which a contacts sync reports progress, an error and completion.
 */
package com.samsung.multidevicecloud.contactssync.tasks;

import com.alibaba.commons.utils.ErrorInfo;

public interface SyncContactsListener {
    public void onSyncProgressUpdate(int progress);

    public void onSyncError(ErrorInfo errorInfo);

    public void onSyncFinish();
}
