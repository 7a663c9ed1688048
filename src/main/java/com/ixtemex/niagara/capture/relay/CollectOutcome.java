package com.ixtemex.niagara.capture.relay;

/**
 * What one {@link JaceCollector#collectOne} call did: the {@link JaceCollector.CollectResult},
 * a message for the failure cases, and the HTTP status of a rejected upload. The
 * {@link CollectionOrchestrator} turns it into the per-JACE outcome text.
 */
public final class CollectOutcome {

    private final JaceCollector.CollectResult result;
    private final String message;
    private final Integer status;

    private CollectOutcome(JaceCollector.CollectResult result, String message, Integer status) {
        this.result = result;
        this.message = message;
        this.status = status;
    }

    /** One capture was uploaded. */
    public static CollectOutcome success() {
        return new CollectOutcome(JaceCollector.CollectResult.SUCCESS, null, null);
    }

    /** The JACE answered but holds no capture. */
    public static CollectOutcome nothingPending() {
        return new CollectOutcome(JaceCollector.CollectResult.NOTHING_PENDING, null, null);
    }

    /**
     * Listing or downloading on the JACE failed, or the downloaded bundle could not be written.
     *
     * @param message what failed
     */
    public static CollectOutcome jaceError(String message) {
        return new CollectOutcome(JaceCollector.CollectResult.JACE_ERROR, message, null);
    }

    /**
     * The upload to the cloud failed or was rejected.
     *
     * @param message what failed
     * @param status  the HTTP status, or {@code null} when no response was received
     */
    public static CollectOutcome uploadFailed(String message, Integer status) {
        return new CollectOutcome(JaceCollector.CollectResult.UPLOAD_FAILED, message, status);
    }

    public JaceCollector.CollectResult getResult() {
        return result;
    }

    /** The failure message; {@code null} for success and nothing pending. */
    public String getMessage() {
        return message;
    }

    /** The HTTP status of a rejected upload; {@code null} otherwise. */
    public Integer getStatus() {
        return status;
    }
}
