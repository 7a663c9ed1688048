package com.ixtemex.niagara.capture.core;

/**
 * Represents the server validation state.
 * <p>
 * Used to display server reachability status in the UI.
 * </p>
 */
public enum ServerValidationState {

    /**
     * Server is reachable.
     */
    REACHABLE("Server reachable"),

    /**
     * Server is unreachable.
     */
    UNREACHABLE("Server unreachable"),

    /**
     * Server validation does not apply.
     */
    NOT_APPLICABLE("N/A");

    private final String displayText;

    ServerValidationState(String displayText) {
        this.displayText = displayText;
    }

    /**
     * Returns the display text for this state.
     *
     * @return human-readable state text
     */
    public String getDisplayText() {
        return displayText;
    }

    /**
     * Returns true if the server is reachable.
     *
     * @return true only for REACHABLE
     */
    public boolean isReachable() {
        // NOT_APPLICABLE also returns false, so telling it apart from UNREACHABLE needs a check on
        // the constant itself.
        return this == REACHABLE;
    }
}
