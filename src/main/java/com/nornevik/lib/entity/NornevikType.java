package com.nornevik.lib.entity;

/**
 * A value read from a server reply by a Parser. An interface, so that Group (a list) can be one
 * too.
 */
public interface NornevikType {

    /**
     * The reply's error number: 0 for success. Values that are only a part of a reply, such as
     * list elements, report 0.
     */
    public int getErrno();

}
