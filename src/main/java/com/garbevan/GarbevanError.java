/*
 * Carries a failure from the server or the SDK as plain public fields. It is built directly, from
 * a parsed error answer, or from a caught exception, and toString joins status, code, detail,
 * message and, when set, the URI into one log line.
 */
package com.garbevan;

import org.json.JSONObject;

import java.net.URI;

/**
 * An error from the server or the SDK. code is the machine code ("invalid_session", "not_found",
 * "already_exists"...), detail a sub code, message the human text.
 */
public class GarbevanError {
    /**
     * Shared prebuilt instances with no URI and status 0; every caller gets the same object.
     */
    public static final GarbevanError notLoggedInError = new GarbevanError(null, 0, "not_logged_in", "not_logged_in", "not logged in");
    public static final GarbevanError invalidParamError = new GarbevanError(null, 0, "invalid_parameter", "invalid_parameter", "invalid parameter");

    public URI uri;
    public int status;
    public String code;
    public String detail;
    public String message;

    public GarbevanError(URI uri, int status, String code, String detail, String message) {
        this.uri = uri;
        this.status = status;
        this.code = code;
        this.detail = detail;
        this.message = message;
    }

    /**
     * Reads a failed answer: {"status":"ng","error":{"code","detail","message"}} or {"status":"ng","error":"code"}.
     */
    public GarbevanError(URI uri, int status, JSONObject response) {
        this(uri, status, null, null, null);
        if (response != null) {
            JSONObject e = response.optJSONObject("error");
            // When "error" is absent or is not an object, code, detail and message are read from
            // the top-level answer instead.
            if (e == null) {
                e = response;
            }
            code = e.optString("code", null);
            detail = e.optString("detail", null);
            message = e.optString("message", null);
            // For {"status":"ng","error":"invalid_session"} no error object is found, so code
            // falls back to the string "invalid_session", and message below becomes that same
            // text.
            if (code == null) {
                code = response.optString("error", null);
            }
            if (message == null) {
                message = code;
            }
        }
    }

    public GarbevanError(String code, Exception e) {
        this(null, 0, code, null, String.valueOf(e));
    }

    public static GarbevanError getNotLoggedInError() {
        return notLoggedInError;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "GarbevanError[" + status + "] " + code + "/" + detail + ": " + message + (uri != null ? " (" + uri + ")" : "");
    }
}
