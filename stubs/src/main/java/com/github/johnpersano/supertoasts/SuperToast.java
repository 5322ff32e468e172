// Stand-in for the SuperToasts library (com.github.johnpersano.supertoasts): the served release
// lacks the button listener setter the app calls. Only what the app calls.
package com.github.johnpersano.supertoasts;

/**
 * Names the kinds of toast.
 */
public class SuperToast {

    public enum Type {
        /** A text with a button beside it. */
        BUTTON
    }
}
