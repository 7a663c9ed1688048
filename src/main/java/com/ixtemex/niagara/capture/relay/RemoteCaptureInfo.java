package com.ixtemex.niagara.capture.relay;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Value object representing a capture on a downstream JACE station.
 *
 * <p>A {@code RemoteCaptureInfo} is returned by {@link JaceConnection#listCaptures()}
 * and contains the metadata needed to decide whether a capture should be
 * downloaded and uploaded to the cloud. Includes parsing helpers for the
 * list-captures JSON format.
 */
public final class RemoteCaptureInfo {

    private static final Logger LOG = Logger.getLogger(RemoteCaptureInfo.class.getName());

    private final String captureId;
    private final long sizeBytes;
    private final OffsetDateTime startTime;
    private final String stationName;

    /**
     * Constructs a RemoteCaptureInfo.
     *
     * @param captureId   unique identifier for this capture on the JACE
     * @param sizeBytes   size of the .optg1 file in bytes
     * @param startTime   when the capture started
     * @param stationName friendly station name (e.g., "JACE-01")
     */
    public RemoteCaptureInfo(String captureId, long sizeBytes,
                             OffsetDateTime startTime, String stationName) {
        this.captureId = Objects.requireNonNull(captureId, "captureId must not be null"); //$NON-NLS-1$
        this.sizeBytes = sizeBytes;
        this.startTime = Objects.requireNonNull(startTime, "startTime must not be null"); //$NON-NLS-1$
        this.stationName = Objects.requireNonNull(stationName, "stationName must not be null"); //$NON-NLS-1$
    }

    // ── Getters ─────────────────────────────────────────────────────────────

    /** @return the unique capture identifier on the JACE. */
    public String getCaptureId() {
        return captureId;
    }

    /** @return the size of the .optg1 file in bytes. */
    public long getSizeBytes() {
        return sizeBytes;
    }

    /** @return the capture start time. */
    public OffsetDateTime getStartTime() {
        return startTime;
    }

    /** @return the friendly station name (e.g., "JACE-01"). */
    public String getStationName() {
        return stationName;
    }

    // ── equals / hashCode / toString ─────────────────────────────────────────

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RemoteCaptureInfo that = (RemoteCaptureInfo) o;
        // Identity is captureId plus station name; size and start time are ignored. The same
        // captureId reported by two stations gives two unequal objects.
        return Objects.equals(captureId, that.captureId)
                && Objects.equals(stationName, that.stationName);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals() compares, so equal objects always share a hash.
        return Objects.hash(captureId, stationName);
    }

    @Override
    public String toString() {
        return "RemoteCaptureInfo{" //$NON-NLS-1$
                + "captureId='" + captureId + '\'' //$NON-NLS-1$
                + ", sizeBytes=" + sizeBytes //$NON-NLS-1$
                + ", startTime=" + startTime //$NON-NLS-1$
                + ", stationName='" + stationName + '\'' //$NON-NLS-1$
                + '}';
    }

    // ── Static Parser: single object ───────────────────────────────────────

    /**
     * Parses a single JSON object into a {@code RemoteCaptureInfo}.
     *
     * <p>Expected fields: {@code captureId} (String), {@code sizeBytes}
     * (long), {@code startTime} (ISO 8601 string).
     *
     * @param json        the JSON string to parse; must not be null
     * @param stationName the friendly name of the JACE station
     * @return the parsed RemoteCaptureInfo
     * @throws IllegalArgumentException if required fields are missing
     */
    public static RemoteCaptureInfo fromJson(String json, String stationName) {
        String captureId = extractString(json, "captureId"); //$NON-NLS-1$
        if (captureId == null) {
            throw new IllegalArgumentException("Missing required field 'captureId' in: " + json); //$NON-NLS-1$
        }
        // sizeBytes is optional here: a missing or non-numeric value yields 0 instead of an
        // exception.
        long sizeBytes = extractLong(json, "sizeBytes"); //$NON-NLS-1$
        String startTimeStr = extractString(json, "startTime"); //$NON-NLS-1$
        if (startTimeStr == null) {
            throw new IllegalArgumentException("Missing required field 'startTime' in: " + json); //$NON-NLS-1$
        }
        // OffsetDateTime.parse requires an offset and throws DateTimeParseException otherwise.
        // Inside parseList that drops the entry instead of failing the whole list.
        OffsetDateTime startTime = OffsetDateTime.parse(startTimeStr);
        return new RemoteCaptureInfo(captureId, sizeBytes, startTime, stationName);
    }

    // ── Static Parser: array ────────────────────────────────────────────────

    /**
     * Parses a JSON array string into a list of {@code RemoteCaptureInfo} objects.
     *
     * <p>Each element in the array must be a valid JSON object with the fields
     * {@code captureId}, {@code sizeBytes}, and {@code startTime}. Malformed
     * entries are skipped.
     *
     * @param jsonArray   the JSON array string; {@code null} yields an empty list
     * @param stationName the friendly name of the JACE station
     * @return list of parsed captures; never null, may be empty
     */
    public static List<RemoteCaptureInfo> parseList(String jsonArray, String stationName) {
        List<RemoteCaptureInfo> result = new ArrayList<>();
        if (jsonArray == null) {
            return result;
        }

        // Trimming lets surrounding whitespace pass the bracket check. Input that is not bracketed
        // returns an empty list, never an exception.
        jsonArray = jsonArray.trim();
        if (!jsonArray.startsWith("[") || !jsonArray.endsWith("]")) { //$NON-NLS-1$ //$NON-NLS-2$
            return result;
        }

        // Walk through the array character by character, splitting by
        // top-level braces. Braces inside string values are not recognised.
        int depth = 0;
        int objStart = -1;
        for (int i = 0; i < jsonArray.length(); i++) {
            char c = jsonArray.charAt(i);
            if (c == '{') {
                if (depth == 0) {
                    objStart = i;
                }
                depth++;
            } else if (c == '}') {
                depth--;
                // Nested braces raise depth, so only the brace closing a top-level element cuts a
                // substring. For example, [{"a":{"b":1}}] yields one object string, not two.
                if (depth == 0 && objStart >= 0) {
                    String objectJson = jsonArray.substring(objStart, i + 1);
                    try {
                        result.add(fromJson(objectJson, stationName));
                    } catch (Exception e) {
                        LOG.warning("Skipping malformed capture entry: " + e.getMessage()); //$NON-NLS-1$
                    }
                    objStart = -1;
                }
            }
        }

        return result;
    }

    // ── Helper: Simple JSON Extractors ──────────────────────────────────────

    /**
     * Extracts a string value for a given key from a flat JSON object.
     *
     * <p>Parses entries like {@code "captureId": "abc-123"}.
     * A quote preceded by a backslash does not end the value.
     *
     * @param json the JSON string
     * @param key  the key to extract
     * @return the string value, or {@code null} if not found
     */
    private static String extractString(String json, String key) {
        String pattern = "\"" + key + "\""; //$NON-NLS-1$ //$NON-NLS-2$
        // Takes the first occurrence of the quoted key anywhere in the text, at any nesting level.
        int idx = json.indexOf(pattern);
        if (idx < 0) {
            return null;
        }
        int colonIdx = json.indexOf(':', idx);
        if (colonIdx < 0) {
            return null;
        }
        int valueStart = colonIdx + 1;
        // Skip whitespace
        while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) {
            valueStart++;
        }
        if (valueStart >= json.length()) {
            return null;
        }
        // Only quoted values are returned. A number or null under a string key gives null, which
        // fromJson reports as a missing field.
        if (json.charAt(valueStart) == '"') {
            // Find the matching closing quote (handle escapes)
            int valueEnd = valueStart + 1;
            while (valueEnd < json.length()) {
                char c = json.charAt(valueEnd);
                // Only the single preceding character is checked. For example, in "a\"b" the
                // escaped quote does not end the value, and the result is a\"b with the backslash
                // kept.
                if (c == '"' && json.charAt(valueEnd - 1) != '\\') {
                    break;
                }
                valueEnd++;
            }
            // If no closing quote is found, valueEnd stops at the end and the rest of the text is
            // returned. Escapes are returned raw, not unescaped.
            return json.substring(valueStart + 1, valueEnd);
        }
        return null;
    }

    /**
     * Extracts a numeric value for a given key from a flat JSON object.
     *
     * @param json the JSON string
     * @param key  the key to extract
     * @return the long value, or 0 if not found
     */
    private static long extractLong(String json, String key) {
        String pattern = "\"" + key + "\""; //$NON-NLS-1$ //$NON-NLS-2$
        int idx = json.indexOf(pattern);
        if (idx < 0) {
            return 0L;
        }
        int colonIdx = json.indexOf(':', idx);
        if (colonIdx < 0) {
            return 0L;
        }
        int valueStart = colonIdx + 1;
        while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) {
            valueStart++;
        }
        int valueEnd = valueStart;
        while (valueEnd < json.length()) {
            char c = json.charAt(valueEnd);
            // Only digits and '-' are scanned. For example, "sizeBytes": 2048 gives 2048, 1.5
            // gives 1, and a quoted "2048" gives 0 because the quote stops the scan at once.
            if (!Character.isDigit(c) && c != '-') {
                break;
            }
            valueEnd++;
        }
        if (valueEnd > valueStart) {
            // Long.parseLong throws NumberFormatException for a lone "-" or a value beyond the
            // long range. In parseList that skips the entry.
            return Long.parseLong(json.substring(valueStart, valueEnd));
        }
        return 0L;
    }
}
