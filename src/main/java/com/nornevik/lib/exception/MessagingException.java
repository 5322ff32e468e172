package com.nornevik.lib.exception;

import com.nornevik.lib.entity.NornevikType;

/**
 * The failure handed to listener callbacks; a null exception means success. It is never thrown.
 * The exception type tells what went wrong: 1 I/O, 3 credentials, 4 parse, 5 JSON, 6 other
 * library errors, 8 provider errors, 10 no network, and 9 when the server (or a local check)
 * answered with an error number, which getStateNo returns. A plain instance has type 0 (not
 * classified).
 */
public class MessagingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The type of a failure that carries an error number in the state.
     */
    private static final int TYPE_STATE = 9;

    private int mExceptionType;
    private int mStateNo;

    public MessagingException() {
        super();
    }

    public MessagingException(int exceptionType) {
        super();
        mExceptionType = exceptionType;
    }

    public MessagingException(String message) {
        super(message);
    }

    /**
     * A failed reply: its error number becomes the state. A null reply (nothing came back) leaves
     * the exception unclassified.
     */
    public MessagingException(NornevikType result) {
        super();
        if (result != null) {
            setState(result.getErrno());
        }
    }

    /**
     * Records an error number and marks the exception as TYPE_STATE. Returns this, so it can be
     * chained onto the constructor.
     */
    public MessagingException setState(int stateNo) {
        mStateNo = stateNo;
        mExceptionType = TYPE_STATE;
        return this;
    }

    public int getStateNo() {
        return mStateNo;
    }

    public int getExceptionType() {
        return mExceptionType;
    }

}
