/*
 * Where the program's server lives. The address is a setting, the system property atcapture.api,
 * so a test or a stand-in server on this machine can take the real server's place.
 */
package com.bellaza.atcapture.utilities.constants;

/**
 * The server's addresses.
 */
public final class API {

    private API() {
    }

    /** The server, ending in {@code /}; the property {@code atcapture.api}, or a placeholder. */
    public static final String BASE_URL = System.getProperty("atcapture.api", "https://api.atcapture.invalid/");

    /** The REST root on the server. */
    public static final String API_URL = BASE_URL + "api/";
}
