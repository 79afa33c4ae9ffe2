/*
 * Where the program's server lives; a setting, so a stand-in can take its place.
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
