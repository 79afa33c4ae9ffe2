/*
 * Receives the upload progress of a multipart form request.
 */
package com.bellaza.atcapture.interfaces;

/**
 * Upload progress of a form request.
 */
public interface FormRequestListener {

    /** @param percent How much of the current part is sent, 0 to 100. */
    void loadedProgress(int percent);
}
