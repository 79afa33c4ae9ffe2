/*
 * A server's answer to a request: status code, status message and body text.
 */
package com.bellaza.atcapture.utilities;

/**
 * The answer to a request.
 */
public class ResponseData {

    private final int code;
    private final String message;
    private final String content;

    public ResponseData(int code, String message, String content) {
        this.code = code;
        this.message = message;
        this.content = content;
    }

    /** @return The HTTP status code. */
    public int getCode() {
        return code;
    }

    /** @return The HTTP status message. */
    public String getMessage() {
        return message;
    }

    /** @return The body of the answer. */
    public String getContent() {
        return content;
    }
}
