package com.ixtemex.niagara.capture.core;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Immutable entry in the capture history log.
 * 
 * <p>Each entry represents a capture operation (successful or failed).
 * 
 * <p>Use {@link #builder()} to construct instances.
 */
public final class CaptureHistoryEntry {

    private final String captureId;
    private final OffsetDateTime startTime;
    private final OffsetDateTime endTime;
    private final long durationSeconds;
    private final long sizeBytes;
    private final CaptureStatus status;
    private final String failureReason;
    private final String zipFilePath;

    private CaptureHistoryEntry(Builder builder) {
        this.captureId = builder.captureId;
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.durationSeconds = builder.durationSeconds;
        this.sizeBytes = builder.sizeBytes;
        this.status = builder.status;
        this.failureReason = builder.failureReason;
        this.zipFilePath = builder.zipFilePath;
    }

    // ===== Getters =====
    
    public String getCaptureId() { return captureId; }
    public OffsetDateTime getStartTime() { return startTime; }
    public OffsetDateTime getEndTime() { return endTime; }
    public long getDurationSeconds() { return durationSeconds; }
    /**
     * Minutes are not rolled into hours, and seconds are zero-padded: 125 gives "2:05", and 3725
     * gives "62:05".
     */
    public String getDurationFormatted() {
        long minutes = durationSeconds / 60;
        long seconds = durationSeconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }
    public long getSizeBytes() { return sizeBytes; }
    /**
     * Binary megabytes: 1,572,864 bytes give 1.5.
     */
    public double getSizeMb() { return sizeBytes / (1024.0 * 1024.0); }
    /**
     * Two decimals in the default locale, so 1,572,864 bytes print as "1.50 MB" and some locales
     * show a comma instead of the point.
     */
    public String getSizeFormatted() { return String.format("%.2f MB", getSizeMb()); }
    public CaptureStatus getStatus() { return status; }
    public String getFailureReason() { return failureReason; }
    public String getZipFilePath() { return zipFilePath; }

    /**
     * Creates a new builder for constructing CaptureHistoryEntry instances.
     * 
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a builder initialized with this entry's values.
     * Useful for updating status.
     * 
     * @return a new Builder with current values
     */
    public Builder toBuilder() {
        return new Builder()
                .captureId(captureId)
                .startTime(startTime)
                .endTime(endTime)
                .durationSeconds(durationSeconds)
                .sizeBytes(sizeBytes)
                .status(status)
                .failureReason(failureReason)
                .zipFilePath(zipFilePath);
    }

    /**
     * Creates a copy with updated status.
     * 
     * @param newStatus the new status
     * @return a new CaptureHistoryEntry with updated status
     */
    public CaptureHistoryEntry withStatus(CaptureStatus newStatus) {
        // Keeps every other field, including any earlier failure reason.
        return toBuilder().status(newStatus).build();
    }

    /**
     * Creates a copy with updated status and failure reason.
     * 
     * @param newStatus the new status
     * @param reason the failure reason
     * @return a new CaptureHistoryEntry with updated status
     */
    public CaptureHistoryEntry withStatus(CaptureStatus newStatus, String reason) {
        return toBuilder().status(newStatus).failureReason(reason).build();
    }

    /**
     * Identity is the capture ID alone. A copy made with withStatus equals the entry it came from
     * and replaces it in a set or map keyed by entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CaptureHistoryEntry that = (CaptureHistoryEntry) o;
        return Objects.equals(captureId, that.captureId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(captureId);
    }

    @Override
    public String toString() {
        return "CaptureHistoryEntry{" +
                "captureId='" + captureId + '\'' +
                ", startTime=" + startTime +
                ", status=" + status +
                ", sizeMb=" + getSizeMb() +
                '}';
    }

    /**
     * Builder for constructing CaptureHistoryEntry instances.
     */
    public static final class Builder {
        private String captureId;
        private OffsetDateTime startTime;
        private OffsetDateTime endTime;
        private long durationSeconds;
        private long sizeBytes;
        /**
         * Entries built without an explicit status start as QUEUED.
         */
        private CaptureStatus status = CaptureStatus.QUEUED;
        private String failureReason;
        private String zipFilePath;

        public Builder captureId(String captureId) {
            this.captureId = captureId;
            return this;
        }

        public Builder startTime(OffsetDateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(OffsetDateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder durationSeconds(long durationSeconds) {
            this.durationSeconds = durationSeconds;
            return this;
        }

        public Builder sizeBytes(long sizeBytes) {
            this.sizeBytes = sizeBytes;
            return this;
        }

        public Builder status(CaptureStatus status) {
            this.status = status;
            return this;
        }

        public Builder failureReason(String failureReason) {
            this.failureReason = failureReason;
            return this;
        }

        public Builder zipFilePath(String zipFilePath) {
            this.zipFilePath = zipFilePath;
            return this;
        }

        /**
         * Builds a CaptureHistoryEntry instance.
         * 
         * @return the constructed CaptureHistoryEntry
         */
        public CaptureHistoryEntry build() {
            // captureId and startTime are mandatory and fail here with NullPointerException. End
            // time, failure reason and zip path may be left null, and duration and size default to
            // zero.
            Objects.requireNonNull(captureId, "captureId is required");
            Objects.requireNonNull(startTime, "startTime is required");
            return new CaptureHistoryEntry(this);
        }
    }
}
