/*
 * Service reply for one app: project fields plus its version list. getHigestVersion sorts the list
 * newest build first and marks the top entry with whether a newer build up to that point demands a
 * forced update.
 */
package com.ralsarix.appupgrade.bison;

import com.ralsarix.appupgrade.AppUpgrade;
import com.ralsarix.appupgrade.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BisonUpgradeResponse {
    public String slug;
    public String name;
    public String desc;
    public String updated_at;
    public ArrayList<BisonVersionModel> versions;
    public String url;
    public String app_store_url;

    public BisonVersionModel getHigestVersion() {
        if (versions != null && versions.size() > 0) {
            Collections.sort(versions, new VersionComparator());
        }
        boolean force = needForceUpdate(versions, Util.getSoftwareVersionCode(AppUpgrade.mContext));
        // Overwrites the newest entry's own flag, so a forced intermediate build also forces the
        // newest one.
        versions.get(0).force_update = force;
        return versions.get(0);
    }

    //检测是否需要强制升级
    public boolean needForceUpdate(List<BisonVersionModel> versions, int currVersionCode) {
        boolean up = false;
        // Relies on descending build order: the loop stops at the first build not newer than the
        // installed one, and up stays true once any newer build is forced. For example, installed
        // 10 with builds 12 (not forced), 11 (forced), 9 gives true.
        for (BisonVersionModel version : versions) {
            if (version.build > currVersionCode) {
                if (up || version.force_update) {
                    up = true;
                }
            } else {
                break;
            }
        }
        return up;
    }

    public class VersionComparator implements Comparator<BisonVersionModel> {
        @Override
        public int compare(BisonVersionModel o1, BisonVersionModel o2) {
            // Arguments are swapped to sort descending; builds 5 and 7 order as 7, 5.
            return Long.compare(o2.build, o1.build);
        }
    }
}
