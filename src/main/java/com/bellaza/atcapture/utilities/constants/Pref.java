/*
 * The program's preferences and the keys that more than one part reads.
 */
package com.bellaza.atcapture.utilities.constants;

import java.util.prefs.Preferences;

/**
 * The user's preferences store of the program.
 */
public final class Pref {

    private Pref() {
    }

    /** The one user node of the program; every part reads and writes its settings here. */
    public static final Preferences prefs = Preferences.userRoot().node("BellazaTech/ATCapture");

    /** Key of the chosen colour theme. */
    public static final String THEME_PREF = "_at_theme";
}
