/*
 * Keeps the latest progress reported for each sync phase and sums them into one overall figure;
 * the six phase constants add up to 100.
 */
package com.samsung.multidevicecloud.contactssync.tasks;

import java.util.HashMap;
import java.util.Map;

public class SyncProgressCalculator {

    public static final int SYNC_DIFFERS = 5;
    public static final int SYNC_INIT = 5;
    public static final int SYNC_UPLOAD = 50;
    public static final int SYNC_DOWNLOAD = 30;
    public static final int SYNC_UPLOAD_LOOKUPKEY = 5 ;
    public static final int SYNC_DOWNLOAD_LOOKUPKEY = 5;
    private static final String sTAG= "SyncProgressCalculator";
    /**
     * One entry per phase, so a later update replaces the earlier one: INIT at 5 and UPLOAD at 10
     * then 25 give 30, not 40.
     */
    private Map<PhasePercent, Integer> finishedPhase = new HashMap<PhasePercent, Integer>();

    public void updatePhaseProgress(int progress, PhasePercent phasePercent) {
        this.finishedPhase.put(phasePercent, progress);
    }

    public int getWholeProgress() {
        int wholeProgressCounter = 0;

        for (Integer progress : finishedPhase.values()) {
            wholeProgressCounter += progress == null ? 0 : progress;
        }
        return wholeProgressCounter;
    }

    public enum PhasePercent {
        SYNC_DIFFERS ,SYNC_INIT, SYNC_DOWNLOAD,  SYNC_DOWNLOAD_LOOKUPKEY,SYNC_UPLOAD, SYNC_UPLOAD_LOOKUPKEY
    }
}
