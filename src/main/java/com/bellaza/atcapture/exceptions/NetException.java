/*
 * A failure to reach the network, with a status code that tells the catcher which case it is.
 */
package com.bellaza.atcapture.exceptions;

/**
 * A network failure.
 */
public class NetException extends Exception {

    /** The cases of a network failure. */
    public enum statusCode {
        /** No connection to the server could be made. */
        NO_INTERNET
    }

    private final statusCode code;

    public NetException(String message, statusCode code) {
        super(message);
        this.code = code;
    }

    /** @return Which network failure this is. */
    public statusCode getCode() {
        return code;
    }
}
