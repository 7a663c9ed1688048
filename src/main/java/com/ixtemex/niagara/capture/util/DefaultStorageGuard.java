/*
 * Decides from a free-space reading whether a capture may start and whether a running one should
 * stop, comparing whole megabytes against two thresholds. Free space comes from an injected
 * supplier. A negative reading, or an exception from the supplier, counts as unknown, and then
 * neither check blocks. The start threshold is re-read from its supplier on every call, while the
 * stop threshold and the capture limit are fixed at construction. Capture counts come from the
 * CaptureCounter.
 */
package com.ixtemex.niagara.capture.util;

import java.io.File;
import java.util.Objects;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

/**
 * Default implementation of {@link StorageGuard}.
 */
public final class DefaultStorageGuard implements StorageGuard {

    private static final Logger LOG = Logger.getLogger(DefaultStorageGuard.class.getName());

    private final File storageDir;
    private final CaptureCounter captureCounter;
    private final LongSupplier minFreeSpaceToStartMbSupplier;
    private final long stopIfFreeSpaceBelowMb;
    private final int maxLocalCaptures;
    private final LongSupplier freeSpaceSupplier;

    /**
     * Create a storage guard with fixed thresholds.
     */
    public DefaultStorageGuard(File storageDir,
                               CaptureCounter captureCounter,
                               long minFreeSpaceToStartMb,
                               long stopIfFreeSpaceBelowMb,
                               int maxLocalCaptures,
                               LongSupplier freeSpaceSupplier) {
        // Wraps the fixed value in a constant lambda so both constructors share the supplier-based
        // threshold path.
        this(storageDir, captureCounter, () -> minFreeSpaceToStartMb,
            stopIfFreeSpaceBelowMb, maxLocalCaptures, freeSpaceSupplier);
    }

    /**
     * Create a storage guard whose start threshold is read from a supplier on each check.
     */
    public DefaultStorageGuard(File storageDir,
                               CaptureCounter captureCounter,
                               LongSupplier minFreeSpaceToStartMbSupplier,
                               long stopIfFreeSpaceBelowMb,
                               int maxLocalCaptures,
                               LongSupplier freeSpaceSupplier) {
        // The directory, counter and both suppliers are required and fail fast with
        // NullPointerException; the numeric limits are stored without range checks.
        this.storageDir = Objects.requireNonNull(storageDir, "storageDir is required");
        this.captureCounter = Objects.requireNonNull(captureCounter, "captureCounter is required");
        this.minFreeSpaceToStartMbSupplier = Objects.requireNonNull(minFreeSpaceToStartMbSupplier,
            "minFreeSpaceToStartMbSupplier is required");
        this.stopIfFreeSpaceBelowMb = stopIfFreeSpaceBelowMb;
        this.maxLocalCaptures = maxLocalCaptures;
        this.freeSpaceSupplier = Objects.requireNonNull(freeSpaceSupplier,
            "freeSpaceSupplier is required");
    }

    @Override
    public CheckResult canStartCapture() {
        long freeSpaceBytes = getFreeSpaceBytes();

        // If we can't detect free space, do not block.
        if (freeSpaceBytes < 0) {
            return CheckResult.OK;
        }

        // Integer division truncates: 104,857,599 bytes, just under 100 MiB, gives 99, which fails
        // the default 100 MB start threshold.
        long freeSpaceMb = freeSpaceBytes / (1024 * 1024);
        // Evaluated on each call, so a changed setting takes effect at the next check.
        if (freeSpaceMb < minFreeSpaceToStartMbSupplier.getAsLong()) {
            return CheckResult.INSUFFICIENT_SPACE;
        }

        return CheckResult.OK;
    }

    @Override
    public boolean shouldStopCapture() {
        long freeSpaceBytes = getFreeSpaceBytes();

        // If we can't detect free space, do not force-stop.
        if (freeSpaceBytes < 0) {
            return false;
        }

        long freeSpaceMb = freeSpaceBytes / (1024 * 1024);
        // Strictly less than: exactly 100 MB free with a threshold of 100 does not stop the
        // capture.
        return freeSpaceMb < stopIfFreeSpaceBelowMb;
    }

    @Override
    public long getFreeSpaceBytes() {
        // Any exception from the supplier is logged at fine level and mapped to -1, the unknown
        // marker that both checks treat as non-blocking.
        try {
            return freeSpaceSupplier.getAsLong();
        } catch (Exception e) {
            LOG.fine("[IxtemexCapture] Cannot read free disk space: " + e.getMessage());
            return -1;
        }
    }

    @Override
    public int getLocalCaptureCount() {
        return captureCounter.countLocalCaptures();
    }

    @Override
    public File getStorageDirectory() {
        return storageDir;
    }

    public long getMinFreeSpaceToStartMb() {
        // Reads the supplier afresh, so successive calls may return different values.
        return minFreeSpaceToStartMbSupplier.getAsLong();
    }

    public long getStopIfFreeSpaceBelowMb() {
        return stopIfFreeSpaceBelowMb;
    }

    public int getMaxLocalCaptures() {
        return maxLocalCaptures;
    }
}
