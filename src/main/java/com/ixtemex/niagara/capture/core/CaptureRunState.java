package com.ixtemex.niagara.capture.core;

/**
 * Represents the current runtime state of the capture service.
 * <p>
 * This enum is used by the UI layer to determine which controls to enable
 * and what information to display to the user.
 * </p>
 */
public enum CaptureRunState {

    /**
     * Service is disabled.
     */
    DISABLED("disabled"),

    /**
     * Service is enabled but not currently capturing.
     */
    IDLE("idle"),

    /**
     * Service is actively capturing packets.
     */
    CAPTURING("receiving"),

    /**
     * Capture stopped due to insufficient storage space.
     */
    ERROR_INSUFFICIENT_STORAGE("error – insufficient storage");

    private final String displayText;

    CaptureRunState(String displayText) {
        this.displayText = displayText;
    }

    /**
     * Returns the static display text for this state.
     */
    public String getDisplayText() {
        return displayText;
    }

    /**
     * Returns display text with optional file size for CAPTURING state.
     *
     * @param sizeMb current run file size in MB
     */
    public String getDisplayText(double sizeMb) {
        // Only CAPTURING shows a size; every other state ignores sizeMb.
        if (this == CAPTURING) {
            // %.3g keeps three significant digits: 12.3456 prints "receiving - 12.3", and from
            // 1000 up it switches to scientific form, so 1234.5 prints "receiving - 1.23e+03". The
            // decimal separator follows the default locale.
            return String.format("%s - %.3g MB", displayText, sizeMb);
        }
        return displayText;
    }

    /**
     * Returns true if a capture can be started in this state.
     */
    public boolean canStartCapture() {
        // A run that stopped for lack of storage can be started again directly. DISABLED and
        // CAPTURING cannot be started.
        return this == IDLE || this == ERROR_INSUFFICIENT_STORAGE;
    }

    /**
     * Returns true if the current capture can be stopped manually.
     */
    public boolean canStopCapture() {
        return this == CAPTURING;
    }

    /**
     * Returns true if this state represents an error condition.
     */
    public boolean isError() {
        return this == ERROR_INSUFFICIENT_STORAGE;
    }
}
