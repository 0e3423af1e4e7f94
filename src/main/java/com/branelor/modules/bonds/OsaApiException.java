package com.branelor.modules.bonds;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An error answer of the OSA API. Its details hold an "errors" array of objects with a "reason"
 * and a "message"; the first message is this exception's message.
 */
public class OsaApiException extends Exception {
    private final JSONObject details;

    public OsaApiException(JSONObject details) {
        super(firstMessage(details));
        this.details = details;
    }

    private static String firstMessage(JSONObject details) {
        JSONArray errors = details.optJSONArray("errors");
        JSONObject first = errors == null ? null : errors.optJSONObject(0);
        return first == null ? details.toString() : first.optString("message", first.optString("reason"));
    }

    public JSONObject getDetails() {
        return details;
    }
}
