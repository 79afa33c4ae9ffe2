/*
 * Settings of this install, read from atcapture.* system properties with defaults.
 */
package com.bellaza.atcapture.utilities;

import com.bellaza.atcapture.utilities.constants.API;

/**
 * The install's configuration.
 */
public final class AppConfig {

    private AppConfig() {
    }

    /** @return The web dashboard; the property {@code atcapture.dashboard}, else the server's dashboard page. */
    public static String dashboardUrl() {
        return System.getProperty("atcapture.dashboard", API.BASE_URL + "dashboard");
    }

    /** @return The property {@code atcapture.hardwareEncoding}; the value {@code off} turns hardware encoding off. */
    public static String hardwareEncoding() {
        return System.getProperty("atcapture.hardwareEncoding", "auto");
    }
}
