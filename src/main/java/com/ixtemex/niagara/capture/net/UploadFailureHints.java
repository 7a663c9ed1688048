/*
 * Turns an HTTP status code and a response body into short text for upload failure logs and
 * listener messages.
 */
package com.ixtemex.niagara.capture.net;

/**
 * Maps an upstream HTTP status code to a short human-readable hint.
 * Pure utility; no I/O.
 */
public final class UploadFailureHints {

    private UploadFailureHints() {
    }

    public static String hintFor(final int status) {
        // Exact codes are tested before the ranges, so 401 gets its own hint instead of client
        // error; codes below 400 or from 600 up, including 200, return null.
        if (status == 401) return "unauthorized - check apiKey";
        if (status == 403) return "forbidden - apiKey not allowed for this resource";
        if (status == 404) return "endpoint not found - check serverUrl";
        if (status == 413) return "payload too large";
        if (status == 415) return "unsupported media type";
        if (status == 429) return "rate-limited by server";
        if (status >= 500 && status < 600) return "cloud server error - try again later";
        if (status >= 400 && status < 500) return "client error";
        return null;
    }

    public static String describe(final int status) {
        String hint = hintFor(status);
        // 404 gives "404 - endpoint not found - check serverUrl", while 302 has no hint and gives
        // "HTTP 302".
        return hint == null ? "HTTP " + status : status + " - " + hint;
    }

    public static String excerpt(final String body) {
        if (body == null) {
            return null;
        }
        int maxPre = 1000;
        // Capping at 1000 chars before trimming bounds the work on large bodies; a body whose
        // first 1000 chars are blank returns null.
        String cap = body.length() > maxPre ? body.substring(0, maxPre) : body;
        String trimmed = cap.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        trimmed = trimmed.replace('\n', ' ').replace('\r', ' ');
        int maxExcerpt = 200;
        // The result is at most 203 chars: the 200 kept plus the ellipsis.
        if (trimmed.length() > maxExcerpt) {
            trimmed = trimmed.substring(0, maxExcerpt) + "...";
        }
        return trimmed;
    }
}
