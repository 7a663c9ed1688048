package com.ixtemex.niagara.capture.core;

/**
 * Represents the status of a capture file through its lifecycle.
 */
public enum CaptureStatus {

    /**
     * File captured and queued for upload.
     */
    QUEUED("Queued"),

    /**
     * File successfully uploaded.
     */
    UPLOADED("Uploaded"),

    /**
     * File upload failed.
     * The file remains available for retry upload.
     */
    FAILED_UPLOAD("Failed Upload"),

    /**
     * Capture failed; no local file exists for this state.
     */
    FAILED_CAPTURE("Failed Capture"),

    /**
     * File has been deleted.
     */
    DELETED("Deleted");

    private final String displayText;

    CaptureStatus(String displayText) {
        this.displayText = displayText;
    }

    /**
     * Returns the display text for this status.
     *
     * @return human-readable status text
     */
    public String getDisplayText() {
        return displayText;
    }

    /**
     * Returns true if this status allows file deletion.
     * Only files that failed upload can be manually deleted.
     *
     * @return true if the file can be deleted
     */
    public boolean canDelete() {
        // QUEUED also keeps a local file but is not deletable; only FAILED_UPLOAD is.
        return this == FAILED_UPLOAD;
    }

    /**
     * Returns true if the file should be retried for upload.
     * Files in QUEUED or FAILED_UPLOAD state should be retried.
     *
     * @return true if upload should be retried
     */
    public boolean shouldRetryUpload() {
        // These are exactly the two states for which hasLocalFiles is true, so a retried upload
        // always has a file to send.
        return this == QUEUED || this == FAILED_UPLOAD;
    }

    /**
     * Returns true if this status represents a state with a local file.
     * UPLOADED, DELETED, and FAILED_CAPTURE states don't have local files.
     *
     * @return true if a local file should exist
     */
    public boolean hasLocalFiles() {
        // This is written as exclusions, so any constant added later counts as having local files
        // unless it is listed here too.
        return this != UPLOADED && this != DELETED && this != FAILED_CAPTURE;
    }
}
