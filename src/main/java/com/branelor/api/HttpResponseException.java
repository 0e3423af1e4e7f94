package com.branelor.api;

/**
 * A non-2xx answer of the OSA API.
 */
public class HttpResponseException extends Exception {
    private final String body;

    public HttpResponseException(int statusCode, String body) {
        super("HTTP " + statusCode + ": " + body);
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
