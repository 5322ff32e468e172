package com.nornevik.lib.exception;

/**
 * The server answered with an error instead of the expected data.
 */
public class NornevikErrorException extends NornevikException {

    private static final long serialVersionUID = 1L;

    public NornevikErrorException(String message) {
        super(message);
    }

}
