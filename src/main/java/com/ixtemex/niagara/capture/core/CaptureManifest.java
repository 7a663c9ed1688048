/*
 * Holds the metadata of a finished capture archive, built through the nested Builder, which fills
 * defaults and checks required fields before the private constructor copies every builder field
 * across. The builder's schema and module versions start from the class constants, and the module
 * version is read once from a classpath properties resource when the class initializes. build()
 * requires captureId, station, network and startTime, while the remaining fields may stay null or
 * zero. toBuilder() feeds the current values back into a fresh builder for modified copies, and
 * equality and hashing depend on captureId alone.
 */
package com.ixtemex.niagara.capture.core;

import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Immutable manifest for a completed capture ZIP file.
 * 
 * <p>The manifest provides metadata about the capture session.
 * 
 * <p>Use {@link #builder()} to construct instances.
 */
public final class CaptureManifest {

    /** Current schema version */
    public static final String SCHEMA_VERSION = "1.2";

    /**
     * Module version - loaded from version.properties at class initialization.
     */
    public static final String MODULE_VERSION = loadModuleVersion();

    /**
     * Loads the module version from the version.properties resource.
     * 
     * @return the module version from properties file or "unknown" as last resort
     */
    private static String loadModuleVersion() {
        // The outer catch takes any Exception from opening, loading or closing the stream, so a
        // bad or unreadable resource never fails class initialization; the method then falls
        // through to "unknown".
        try {
            // The leading slash resolves the path from the classpath root rather than relative to
            // this package, and a missing resource yields null, which the next check handles.
            try (InputStream in = CaptureManifest.class
                    .getResourceAsStream("/com/ixtemex/niagara/capture/version.properties")) {
                if (in != null) {
                    Properties props = new Properties();
                    props.load(in);
                    String version = props.getProperty("moduleVersion");
                    // A blank or whitespace-only value counts as missing, so "  " gives "unknown",
                    // while " 4.1 " is returned trimmed as "4.1".
                    if (version != null && !version.trim().isEmpty()) {
                        return version.trim();
                    }
                }
            }
        } catch (Exception e) {
            // Ignore - will use fallback
        }
        
        // If properties file not found, use fallback
        return "unknown";
    }

    private final String schemaVersion;
    private final String moduleVersion;
    private final String captureId;
    private final StationInfo station;
    private final NetworkInfo network;
    private final OffsetDateTime startTime;
    private final OffsetDateTime endTime;
    /**
     * Stored exactly as given to the builder and not computed from startTime and endTime, so the
     * three can disagree if a caller passes inconsistent values.
     */
    private final long durationSeconds;
    private final String zipFilename;
    private final long bytes;
    private final String contentHash;
    private final long packetCount;
    private final String stopReason;
    private final List<PortStat> ports;

    private CaptureManifest(Builder builder) {
        this.schemaVersion = builder.schemaVersion;
        this.moduleVersion = builder.moduleVersion;
        this.captureId = builder.captureId;
        this.station = builder.station;
        this.network = builder.network;
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.durationSeconds = builder.durationSeconds;
        this.zipFilename = builder.zipFilename;
        this.bytes = builder.bytes;
        this.contentHash = builder.contentHash;
        this.packetCount = builder.packetCount;
        this.stopReason = builder.stopReason;
        // The builder has already copied and wrapped this list, or left it as the empty default,
        // so it is never null and cannot be changed through this object.
        this.ports = builder.ports;
    }

    // ===== Getters =====
    
    public String getSchemaVersion() { return schemaVersion; }
    public String getModuleVersion() { return moduleVersion; }
    public String getCaptureId() { return captureId; }
    public StationInfo getStation() { return station; }
    public NetworkInfo getNetwork() { return network; }
    public OffsetDateTime getStartTime() { return startTime; }
    public OffsetDateTime getEndTime() { return endTime; }
    public long getDurationSeconds() { return durationSeconds; }
    public String getZipFilename() { return zipFilename; }
    public long getBytes() { return bytes; }
    public String getContentHash() { return contentHash; }
    public long getPacketCount() { return packetCount; }
    public String getStopReason() { return stopReason; }
    /**
     * Returns the unmodifiable list itself, so add or remove calls by callers throw
     * UnsupportedOperationException.
     */
    public List<PortStat> getPorts() { return ports; }

    /**
     * Creates a new builder for constructing CaptureManifest instances.
     * 
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a builder initialized with this manifest's values.
     * Useful for creating modified copies.
     * 
     * @return a new Builder with current values
     */
    public Builder toBuilder() {
        // The copied values replace the builder defaults, so a copy keeps whatever schema and
        // module versions this manifest held, and ports pass through the setter again, which makes
        // another copy.
        return new Builder()
                .schemaVersion(schemaVersion)
                .moduleVersion(moduleVersion)
                .captureId(captureId)
                .station(station)
                .network(network)
                .startTime(startTime)
                .endTime(endTime)
                .durationSeconds(durationSeconds)
                .zipFilename(zipFilename)
                .bytes(bytes)
                .contentHash(contentHash)
                .packetCount(packetCount)
                .stopReason(stopReason)
                .ports(ports);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CaptureManifest that = (CaptureManifest) o;
        // Manifests with the same captureId are equal even if their times, byte counts or ports
        // differ, and build() guarantees captureId is non-null.
        return Objects.equals(captureId, that.captureId);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals() compares, keeping the two consistent for
        // hash-based collections.
        return Objects.hash(captureId);
    }

    @Override
    public String toString() {
        // Leaves out station, network, ports and hash, showing only identity, times and byte
        // count.
        return "CaptureManifest{" +
                "captureId='" + captureId + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", bytes=" + bytes +
                '}';
    }

    /**
     * Builder for constructing CaptureManifest instances.
     */
    public static final class Builder {
        /**
         * Defaults come from the class constants, but a caller may replace them with any value,
         * including null, because build() does not check them.
         */
        private String schemaVersion = SCHEMA_VERSION;
        private String moduleVersion = MODULE_VERSION;
        private String captureId;
        private StationInfo station;
        private NetworkInfo network;
        private OffsetDateTime startTime;
        private OffsetDateTime endTime;
        private long durationSeconds;
        private String zipFilename;
        private long bytes;
        private String contentHash;
        private long packetCount;
        private String stopReason;
        /**
         * The empty default means a manifest built without calling ports() still returns a
         * non-null list.
         */
        private List<PortStat> ports = Collections.emptyList();

        public Builder schemaVersion(String schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder moduleVersion(String moduleVersion) {
            this.moduleVersion = moduleVersion;
            return this;
        }

        public Builder captureId(String captureId) {
            this.captureId = captureId;
            return this;
        }

        public Builder station(StationInfo station) {
            this.station = station;
            return this;
        }

        public Builder network(NetworkInfo network) {
            this.network = network;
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

        public Builder zipFilename(String zipFilename) {
            this.zipFilename = zipFilename;
            return this;
        }

        public Builder bytes(long bytes) {
            this.bytes = bytes;
            return this;
        }

        public Builder contentHash(String contentHash) {
            this.contentHash = contentHash;
            return this;
        }

        public Builder packetCount(long packetCount) {
            this.packetCount = packetCount;
            return this;
        }

        public Builder stopReason(String stopReason) {
            this.stopReason = stopReason;
            return this;
        }

        public Builder ports(List<PortStat> ports) {
            // Copies the caller's list into a new ArrayList before wrapping it, so later changes
            // to the caller's list do not reach the manifest, and a null argument becomes an empty
            // list.
            this.ports = ports != null ? 
                Collections.unmodifiableList(new ArrayList<>(ports)) : 
                Collections.emptyList();
            return this;
        }

        /**
         * Builds a CaptureManifest instance.
         * 
         * @return the constructed CaptureManifest
         */
        public CaptureManifest build() {
            // Only these four fields are checked; a missing one throws NullPointerException with
            // the given message, and nothing is built.
            Objects.requireNonNull(captureId, "captureId is required");
            Objects.requireNonNull(station, "station is required");
            Objects.requireNonNull(network, "network is required");
            Objects.requireNonNull(startTime, "startTime is required");
            return new CaptureManifest(this);
        }
    }
}
