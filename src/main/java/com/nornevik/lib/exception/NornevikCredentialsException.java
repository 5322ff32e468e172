package com.nornevik.lib.exception;

/**
 * The server refused the request's credentials (HTTP 401 or 403).
 */
public class NornevikCredentialsException extends NornevikException {

    private static final long serialVersionUID = 1L;

    public NornevikCredentialsException(String message) {
        super(message);
    }

}
