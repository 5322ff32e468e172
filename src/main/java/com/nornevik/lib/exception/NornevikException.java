package com.nornevik.lib.exception;

/**
 * Base of the checked exceptions raised by the server calls of the library.
 */
public class NornevikException extends Exception {

    private static final long serialVersionUID = 1L;

    public NornevikException(String message) {
        super(message);
    }

}
