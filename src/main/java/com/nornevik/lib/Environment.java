package com.nornevik.lib;

/**
 * The server environment the app talks to, named by the manifest meta-data "ENV".
 */
public enum Environment {
    RELEASE,
    DAILY,
    PRERELEASE
}
