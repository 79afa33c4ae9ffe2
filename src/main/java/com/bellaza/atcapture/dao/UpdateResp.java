/*
 * The server's answer to an update check, as Gson reads it.
 */
package com.bellaza.atcapture.dao;

/**
 * An available update.
 */
public class UpdateResp {

    private String updaterFileUrl;
    private String checksum;

    /** @return The address of the update's installer. */
    public String getUpdaterFileUrl() {
        return updaterFileUrl;
    }

    /** @return The installer's SHA-256 in hex, or {@code null} when none is published. */
    public String getChecksum() {
        return checksum;
    }
}
