/*
 * Fixed facts about this release that requests send along.
 */
package com.bellaza.atcapture.utilities.constants;

/**
 * Basic release constants.
 */
public final class Basic {

    private Basic() {
    }

    /** The year of this release. */
    public static final String RELEASE_YEAR = "2026";
}
