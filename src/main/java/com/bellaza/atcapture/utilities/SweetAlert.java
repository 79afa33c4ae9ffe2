/*
 * The program's place for reporting a failure that the user need not see at once. log hands the
 * exception to Diagnostics.record, which keeps the error trail.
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
