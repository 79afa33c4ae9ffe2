/*
 * Reports a failure that the user need not see at once to the error trail of Diagnostics.
 */
package com.bellaza.atcapture.utilities;

/**
 * Quiet error reporting.
 */
public final class SweetAlert {

    private SweetAlert() {
    }

    /** Records the exception in the program's error trail. */
    public static void log(Exception e) {
        Diagnostics.record(e);
    }
}
