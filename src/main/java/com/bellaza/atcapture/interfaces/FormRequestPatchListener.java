/*
 * Lets a caller adjust a form request's connection before its body is sent.
 */
package com.bellaza.atcapture.interfaces;

import java.net.HttpURLConnection;

/**
 * A patch of a form request's connection.
 */
public interface FormRequestPatchListener {

    /** @param connection The connection, headers set, body not yet written. */
    void patchRequestDat(HttpURLConnection connection) throws Exception;
}
