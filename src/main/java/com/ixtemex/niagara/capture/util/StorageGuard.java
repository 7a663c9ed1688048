package com.ixtemex.niagara.capture.util;

import java.io.File;
import java.util.function.LongSupplier;

/**
 * Guards packet-capture operations against low disk space conditions.
 * <p>
 * This interface provides space-based and file-count limits:
 * <ul>
 *   <li>Minimum free space required to start a capture</li>
 *   <li>Minimum free space required to continue running</li>
 *   <li>Maximum number of local capture entries to keep</li>
 * </ul>
 */
public interface StorageGuard {

    /** Default minimum free space to start a capture (100 MB). */
    long DEFAULT_MIN_FREE_SPACE_TO_START_MB = 100;

    /** Default minimum free space to continue a capture (100 MB). */
    long DEFAULT_STOP_IF_FREE_SPACE_BELOW_MB = 100;

    /** Default maximum local capture entries to retain. */
    int DEFAULT_MAX_LOCAL_CAPTURES = 10;

    /**
     * Result of pre-start storage checks.
     */
    enum CheckResult {
        /** Storage is OK for starting a new capture. */
        OK,

        /** Not enough free space to start (below minFreeSpaceToStartMb). */
        INSUFFICIENT_SPACE,

        /** Already at maximum number of local captures. */
        MAX_FILES_REACHED
    }

    /**
     * Check if storage conditions allow starting a new capture.
     *
     * @return check result
     */
    CheckResult canStartCapture();

    /**
     * Check if a running capture should be stopped due to low disk space.
     *
     * @return true if capture should stop due to low disk space
     */
    boolean shouldStopCapture();

    /**
     * Get the current free space on the storage device.
     *
     * @return free space in bytes, or -1 if not available
     */
    long getFreeSpaceBytes();

    /**
     * Get the current free space in megabytes.
     */
    default double getFreeSpaceMb() {
        // Uses floating division, unlike the whole-MB checks in DefaultStorageGuard. An unknown
        // size of -1 bytes comes out as about -0.00000095, so any negative result means unknown
        // rather than a nearly full disk.
        return getFreeSpaceBytes() / (1024.0 * 1024.0);
    }

    /**
     * Get the current number of capture entries in the managed capture directory.
     *
     * @return number of captures
     */
    int getLocalCaptureCount();

    /**
     * Get the storage directory being monitored.
     *
     * @return the directory path
     */
    File getStorageDirectory();

    /**
     * Interface for counting local capture entries.
     */
    interface CaptureCounter {
        /**
         * Count the number of managed capture entries.
         *
         * @return number of captures
         */
        int countLocalCaptures();
    }

    /**
     * Factory method to create a StorageGuard using a managed storage directory.
     *
     * @param storageDir directory to monitor for free space
     * @param historyStore interface to count local capture entries
     * @param freeSpaceSupplier supplier that returns current free space in bytes
     * @return configured StorageGuard implementation
     */
    static StorageGuard create(File storageDir,
                               CaptureCounter historyStore,
                               LongSupplier freeSpaceSupplier) {
        // The start threshold is fixed at DEFAULT_MIN_FREE_SPACE_TO_START_MB.
        return create(storageDir, historyStore, freeSpaceSupplier, () -> DEFAULT_MIN_FREE_SPACE_TO_START_MB);
    }

    /**
     * Factory method with a dynamic minimum-free-space-to-start threshold.
     */
    static StorageGuard create(File storageDir,
                               CaptureCounter historyStore,
                               LongSupplier freeSpaceSupplier,
                               LongSupplier minFreeSpaceToStartMbSupplier) {
        // Only the start threshold is configurable here; the stop threshold and capture limit
        // always use the interface defaults. With both thresholds at 100 MB, a capture started
        // with just over 100 MB free is told to stop as soon as free space drops below 100 MB.
        return new DefaultStorageGuard(storageDir, historyStore,
            minFreeSpaceToStartMbSupplier,
            DEFAULT_STOP_IF_FREE_SPACE_BELOW_MB,
            DEFAULT_MAX_LOCAL_CAPTURES,
            freeSpaceSupplier);
    }
}
