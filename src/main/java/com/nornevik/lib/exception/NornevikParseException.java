package com.nornevik.lib.exception;

/**
 * A reply could not be read: malformed JSON, or a layout the parser does not expect.
 */
public class NornevikParseException extends NornevikException {

    private static final long serialVersionUID = 1L;

    public NornevikParseException(String message) {
        super(message);
    }

}
