package com.branelor.modules.bonds;

/**
 * A failed Captira request, with its HTTP status (500 for local failures) and a reason.
 */
public class CaptiraApiException extends Exception {
    private final int code;
    private final String reason;

    public CaptiraApiException(String message, int code, String reason) {
        super(message);
        this.code = code;
        this.reason = reason;
    }
}
