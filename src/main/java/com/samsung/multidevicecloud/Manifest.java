/*
 * Holds the custom permission name string for this application package.
 */
package com.samsung.multidevicecloud;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_NORNEVIK="com.samsung.multidevicecloud.permission.ACCESS_NORNEVIK";
    }
}
