package com.nornevik.lib.entity;

import java.util.ArrayList;

/**
 * The elements of a JSON array, as read by GroupParser.
 */
public class Group<T> extends ArrayList<T> implements NornevikType {

    private static final long serialVersionUID = 1L;

    /**
     * A list carries no error number of its own; that belongs to the reply holding it.
     */
    @Override
    public int getErrno() {
        return 0;
    }

}
