package com.ixtemex.niagara.capture.core;

/**
 * Represents the output format for capture files.
 */
public enum OutputFormat {

    JSON,

    HEX;

    /**
     * Returns the default output format (JSON).
     */
    public static OutputFormat getDefault() {
        // Changing this return value changes the default for every caller of getDefault.
        return JSON;
    }
}
