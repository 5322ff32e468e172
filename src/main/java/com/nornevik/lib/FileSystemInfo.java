package com.nornevik.lib;

/**
 * The file system mounted at a path (see AppInitializer.getFileSystemInfoBySdcard/ByRom).
 */
public class FileSystemInfo {

    private final String mPath;

    public FileSystemInfo(String path) {
        mPath = path;
    }
}
