package com.nornevik.lib.exception;

/**
 * Why a download ended without a file. Besides the named codes, 0 is used when the data stopped
 * short, 6 for a failure without a closer cause and 9 for a reply the client cannot use.
 */
public class DownloadException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int CODE_CANCELLED = 1;
    /** No signed-in user. */
    public static final int CODE_USERINFO = 2;
    /** No writable external storage. */
    public static final int CODE_SDCARDAVAILABLE = 3;
    /** Not enough free space for the file. */
    public static final int CODE_SDCARDSPACE = 4;
    public static final int CODE_IO = 5;
    /** The task does not name a file that can be downloaded. */
    public static final int CODE_DOWNLOADFILE = 7;

    private final int mCode;

    public DownloadException(int code) {
        super("download failed, code " + code);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

}
