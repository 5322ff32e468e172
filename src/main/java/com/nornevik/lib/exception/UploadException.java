package com.nornevik.lib.exception;

/**
 * Why an upload ended without reaching the server: 1 cancelled, 2 no signed-in user, 5 storage
 * server error, 6 the file or its data cannot be used, 7 no external storage, 8 the server refused
 * the file.
 */
public class UploadException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mCode;

    public UploadException(int code) {
        super("upload failed, code " + code);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

}
