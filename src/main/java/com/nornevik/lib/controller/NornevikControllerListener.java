package com.nornevik.lib.controller;

/**
 * Work that NornevikController can stop while it runs, such as a GroupParser reading a long file
 * list.
 */
public interface NornevikControllerListener {

    /**
     * Asks the work to stop as soon as it can.
     */
    public void cancel(boolean cancel);

}
