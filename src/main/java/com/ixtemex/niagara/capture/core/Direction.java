package com.ixtemex.niagara.capture.core;

/**
 * Represents the direction of a captured packet.
 */
public enum Direction {

    /**
     * Packet was received.
     */
    RX("rx"),

    /**
     * Packet was transmitted.
     */
    TX("tx"),

    /**
     * Direction was not specified or could not be determined.
     */
    UNKNOWN("unknown");

    private final String jsonValue;

    Direction(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    /**
     * Returns the lowercase string value for JSON serialization.
     *
     * @return "rx", "tx", or "unknown"
     */
    public String getJsonValue() {
        return jsonValue;
    }

    /**
     * Parses a string into a Direction enum.
     *
     * @param value The string value to parse (case-insensitive)
     * @return The corresponding Direction, or UNKNOWN if not recognized
     */
    public static Direction fromString(String value) {
        // A null value maps to UNKNOWN instead of throwing from the switch.
        if (value == null) {
            return UNKNOWN;
        }
        // Matching ignores case. Empty or unrecognised text gives UNKNOWN, just as null does.
        return switch (value.toLowerCase()) {
            case "rx", "receive", "received" -> RX;
            case "tx", "transmit", "transmitted" -> TX;
            default -> UNKNOWN;
        };
    }
}
