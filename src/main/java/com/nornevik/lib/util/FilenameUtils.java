package com.nornevik.lib.util;

/**
 * File name helpers.
 */
public class FilenameUtils {

    /**
     * The text after the last "." of the name ("" when there is none), case kept:
     * "a.tar.GZ" gives "GZ".
     */
    public static String getExtension(String fileName) {
        int slash = fileName.lastIndexOf('/');
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot < slash) {
            return "";
        }
        return fileName.substring(dot + 1);
    }
}
