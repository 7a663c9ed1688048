package com.ixtemex.niagara.capture.core;

import com.ixtemex.niagara.capture.bundle.BundleEncryptor;
import com.ixtemex.niagara.capture.bundle.BundlePackager;
import com.ixtemex.niagara.capture.io.CaptureWriter;
import com.ixtemex.niagara.capture.io.HexCaptureWriter;
import com.ixtemex.niagara.capture.io.JsonCaptureWriter;
import com.ixtemex.niagara.capture.net.Uploader;
import com.ixtemex.niagara.capture.store.HistoryStore;
import com.ixtemex.niagara.capture.tap.BacnetTap;
import com.ixtemex.niagara.capture.util.Clock;
import com.ixtemex.niagara.capture.util.StorageGuard;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Central coordinator for the capture lifecycle.
 *
 * <p>Responsibilities:
 * <ul>
 *   <li>Manages capture state and notifies listeners of transitions</li>
 *   <li>Coordinates capture session: start tap, write events, enforce limits</li>
 *   <li>Enforces packet-count, size, and duration limits during capture</li>
 *   <li>On limit hit: roll a full segment, finalize it, and continue capturing
 *       in a fresh one</li>
 *   <li>Periodic storage check during capture</li>
 *   <li>Finalization: close files, write manifest, create bundle, cleanup, upload</li>
 * </ul>
 */
public class CaptureController implements BacnetTap.CaptureEventListener {

    private static final Logger LOG = Logger.getLogger(CaptureController.class.getName());

    /**
     * This is a per-port count for one segment. The network type is taken from the first event
     * seen on that port and is not updated afterwards.
     */
    private static final class PortTally {
        private NetworkInfo.NetworkType type = NetworkInfo.NetworkType.UNKNOWN;
        private long count;
    }

    /** Default maximum capture duration per segment (60 minutes). */
    public static final int MAX_CAPTURE_DURATION_MINUTES = 60;

    /** Default maximum capture file size per segment (50 MB). */
    public static final long MAX_CAPTURE_SIZE_BYTES = 50L * 1024 * 1024;

    /** Default maximum BACnet packets captured before rolling (300,000). */
    public static final long MAX_PACKET_COUNT = 300_000L;

    /** Interval for storage space checks during capture (seconds). */
    private static final int STORAGE_CHECK_INTERVAL_SECONDS = 30;

    // Runtime limits; defaults apply until the setters supply other values.
    private volatile long maxCaptureSizeBytes = MAX_CAPTURE_SIZE_BYTES;
    private volatile long maxPacketCount = MAX_PACKET_COUNT;

    private final AtomicReference<CaptureRunState> stateRef = new AtomicReference<>(CaptureRunState.IDLE);
    private final AtomicReference<OutputFormat> outputFormatRef = new AtomicReference<>(OutputFormat.JSON);

    /** The frame encoding applied to the next capture (null falls back to JSON). */
    public void setOutputFormat(OutputFormat format) {
        outputFormatRef.set(format != null ? format : OutputFormat.JSON);
    }

    public OutputFormat getOutputFormat() {
        return outputFormatRef.get();
    }

    private final BacnetTap bacnetTap;
    private final StorageGuard storageGuard;
    private final HistoryStore historyStore;
    private final BundlePackager bundlePackager;
    private final Uploader uploader;
    private final Clock clock;
    private final StationInfo stationInfo;
    private final NetworkInfo networkInfo;

    private volatile StateChangeListener listener;
    private volatile boolean enabled = false;
    /** Metadata for ports seen during a capture, keyed by port name. */
    private volatile Map<String, PortMetadata> portMetadataProvider = Collections.emptyMap();

    /**
     * Interface for receiving capture state change notifications.
     */
    public interface StateChangeListener {
        void onStateChanged(CaptureRunState oldState, CaptureRunState newState);
        void onSizeChanged(double sizeMb);
        void onCaptureComplete(String captureId, boolean success, String failureReason);
    }

    // Capture session state. captureLock serialises the session across the BACnet
    // callback thread, the duration timer, and external stop/start. sessionInstance
    // tags each capture so a stale timer cannot end a *different* session.
    private final Object captureLock = new Object();
    /** Per-port packet tally for the current capture (port name -> tally). */
    private final Map<String, PortTally> portTallies = new LinkedHashMap<>();

    private volatile OffsetDateTime captureStartTime;
    private volatile CaptureWriter currentWriter;
    private volatile String currentCaptureId;
    private volatile long eventCount;

    private volatile ScheduledExecutorService scheduler;
    private volatile ScheduledFuture<?> maxDurationFuture;
    private volatile ScheduledFuture<?> storageCheckFuture;
    /** Duration (minutes) for the current session — fixed at start so later changes can't re-arm a different timer. */
    private volatile int sessionMaxDurationMinutes = MAX_CAPTURE_DURATION_MINUTES;
    /** Latest duration (minutes) applied via {@link #setMaxSessionDurationMinutes}; adopted per-session at start. */
    private volatile int configuredMaxDurationMinutes = MAX_CAPTURE_DURATION_MINUTES;
    /** True once a capture is ending (set before {@code scheduler.shutdown()}). */
    private volatile boolean stopping = false;
    /** Increments per capture session; stale timers/events compare against it. */
    private volatile long sessionInstance = 0L;
    /** Guard so capture IDs stay unique if the clock yields the same epoch second repeatedly. */
    private long lastCaptureEpoch = -1L;
    private int sameEpochSeq = 0;

    /**
     * Creates a capture controller with required dependencies.
     *
     * @param bacnetTap the BACnet tap for capturing events
     * @param storageGuard the storage guard for space management
     * @param historyStore the history store for capture entries
     * @param bundlePackager the bundle packager
     * @param uploader the uploader for queuing uploads
     * @param clock the clock
     * @param stationInfo station information
     * @param networkInfo network information
     */
    public CaptureController(BacnetTap bacnetTap, StorageGuard storageGuard,
                             HistoryStore historyStore, BundlePackager bundlePackager,
                             Uploader uploader, Clock clock, StationInfo stationInfo,
                             NetworkInfo networkInfo) {
        this.bacnetTap = bacnetTap;
        this.storageGuard = storageGuard;
        this.historyStore = historyStore;
        this.bundlePackager = bundlePackager;
        this.uploader = uploader;
        this.clock = clock;
        this.stationInfo = stationInfo;
        this.networkInfo = networkInfo;
    }

    /**
     * Sets the state change listener.
     */
    public void setStateChangeListener(StateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Bundle encryptor; when set, every finalized bundle is encrypted (*.optg1).
     * If no encryptor is configured, the bundle stays unencrypted.
     *
     * <p>Volatile so an encryptor configured after construction becomes visible
     * across threads.</p>
     */
    private volatile BundleEncryptor bundleEncryptor;

    public void setBundleEncryptor(BundleEncryptor encryptor) {
        this.bundleEncryptor = encryptor;
    }

    /** Returns the configured bundle encryptor, or {@code null}. */
    public BundleEncryptor getBundleEncryptor() {
        return bundleEncryptor;
    }

    /**
     * Supplies metadata used to enrich the per-port manifest at capture
     * finalization, keyed by port name; a null provider is treated as an empty map.
     *
     * @param provider the port-metadata lookup, or null to clear it
     */
    public void setPortMetadataProvider(Map<String, PortMetadata> provider) {
        this.portMetadataProvider = provider != null ? provider : Collections.emptyMap();
    }

    /**
     * Sets the max capture file size per segment.
     *
     * @param bytes max size in bytes
     */
    public void setMaxCaptureSizeBytes(long bytes) {
        this.maxCaptureSizeBytes = bytes;
    }

    /**
     * Sets the max packet count per segment.
     *
     * @param count max packet count
     */
    public void setMaxPacketCount(long count) {
        this.maxPacketCount = count;
    }

    /**
     * Sets the max session duration, in minutes.
     *
     * <p>A {@code <= 0} value falls back to {@link #MAX_CAPTURE_DURATION_MINUTES}.
     * The value is adopted when a capture starts, so changes made mid-capture
     * take effect on the next capture.</p>
     *
     * @param minutes maximum session duration in minutes
     */
    public void setMaxSessionDurationMinutes(int minutes) {
        this.configuredMaxDurationMinutes = minutes > 0 ? minutes : MAX_CAPTURE_DURATION_MINUTES;
    }

    /**
     * Gets the current capture state.
     */
    public CaptureRunState getState() {
        return stateRef.get();
    }

    /** Current capture size in MB (0 when no capture is active). */
    public double getCurrentSizeMb() {
        // The volatile field is copied once, so a roll nulling it between the check and the call
        // cannot cause a null dereference.
        CaptureWriter w = currentWriter;
        return w != null ? w.getSizeMb() : 0.0;
    }

    /**
     * Sets whether the capture service is enabled.
     * When disabled, transitions to DISABLED state.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            // Stop any active capture
            if (getState() == CaptureRunState.CAPTURING) {
                stopCapture("Capture service disabled");
            }
            updateState(CaptureRunState.DISABLED);
        } else if (getState() == CaptureRunState.DISABLED) {
            updateState(CaptureRunState.IDLE);
        }
    }

    /**
     * Returns whether the capture service is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Starts a new capture session using the previously-configured max session
     * duration (see {@link #setMaxSessionDurationMinutes}).
     *
     * @return true if capture started successfully
     */
    public boolean startCapture() {
        return startCapture(configuredMaxDurationMinutes);
    }

    /**
     * Starts a new capture session with an explicit session length.
     *
     * @param maxDurationMinutes session length in minutes (0 or less → {@link #MAX_CAPTURE_DURATION_MINUTES})
     * @return true if capture started successfully
     */
    public boolean startCapture(int maxDurationMinutes) {
        if (!enabled) {
            LOG.warning("Cannot start capture: service is disabled");
            return false;
        }

        if (!getState().canStartCapture()) {
            LOG.warning("Cannot start capture in state: " + getState());
            return false;
        }

        // Check storage
        StorageGuard.CheckResult check = storageGuard.canStartCapture();
        // This check runs before sessionInstance is bumped, so a refusal here leaves any earlier
        // session's tag untouched.
        if (check == StorageGuard.CheckResult.INSUFFICIENT_SPACE) {
            updateState(CaptureRunState.ERROR_INSUFFICIENT_STORAGE);
            return false;
        }

        // Fix this session's instance and max duration before arming anything.
        long instance;
        synchronized (captureLock) {
            this.stopping = false;
            instance = ++this.sessionInstance;
            // A value of 0 or less becomes 60 minutes, so the timer is never armed with a zero or
            // negative delay.
            this.sessionMaxDurationMinutes =
                    maxDurationMinutes > 0 ? maxDurationMinutes : MAX_CAPTURE_DURATION_MINUTES;
        }
        // The scheduler must exist before openSegment, because scheduleDurationTimer silently arms
        // nothing while scheduler is null. If it were created later, the first segment would never
        // roll on duration.
        scheduler = Executors.newSingleThreadScheduledExecutor();

        if (!openSegment(instance)) {
            // This also shuts down the scheduler just created, so a failed start leaves no thread
            // behind.
            cancelTimers();
            updateState(CaptureRunState.ERROR_INSUFFICIENT_STORAGE);
            return false;
        }
        // The tap is started only after the first segment is open. Events delivered with no writer
        // in place are dropped, so starting it earlier would lose packets.
        bacnetTap.start(this);

        // Periodic storage check during capture
        storageCheckFuture = scheduler.scheduleAtFixedRate(
                this::checkStorageDuringCapture,
                STORAGE_CHECK_INTERVAL_SECONDS,
                STORAGE_CHECK_INTERVAL_SECONDS,
                TimeUnit.SECONDS
        );

        LOG.fine("Capture started: " + currentCaptureId);
        updateState(CaptureRunState.CAPTURING);
        return true;
    }

    /**
     * Opens a fresh capture segment: a new writer (own capture dir), cleared
     * counters, and a new capture id. Called to start a session and again each
     * time a segment is rolled at a limit, so the BACnet tap keeps recording into
     * a new segment without an abrupt stop. Returns false (and opens nothing) if
     * the session was stopped or superseded meanwhile or the writer fails to open.
     */
    private boolean openSegment(long expectedInstance) {
        OffsetDateTime now = clock.now();

        // Reserve a unique capture id under the lock (so concurrent sessions can't
        // share one).
        String captureId;
        synchronized (captureLock) {
            // A stop, or a newer startCapture, bumps sessionInstance or sets stopping. Either
            // change makes this segment belong to a dead session, so nothing is opened.
            if (stopping || sessionInstance != expectedInstance) {
                return false;
            }
            captureId = generateCaptureId(now.toEpochSecond());
        }

        // Create (and open) the writer outside the lock — it touches the filesystem and
        // may throw. Each segment gets its own subdir under the storage root.
        File captureDir = new File(storageGuard.getStorageDirectory(), captureId);
        CaptureWriter w = (outputFormatRef.get() == OutputFormat.HEX)
                ? new HexCaptureWriter(captureDir)
                : new JsonCaptureWriter(captureDir);
        try {
            w.open();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Failed to open capture writer", e);
            return false;
        }

        // Atomic swap: if a stop/disable raced in since we reserved the id, abandon this
        // segment and clean up its (still-empty) dir.
        synchronized (captureLock) {
            if (stopping || sessionInstance != expectedInstance) {
                try { w.close(); } catch (Exception ignored) {}
                deleteDirectory(captureDir);
                return false;
            }
            captureStartTime = now;
            currentCaptureId = captureId;
            currentWriter = w;
            eventCount = 0;
            portTallies.clear();
        }
        scheduleDurationTimer();
        return true;
    }

    /** Builds a (unique) capture id: {@code <sanitized-station>_<epoch>}, seq-suffixed on a same-second collision. */
    private String generateCaptureId(long now) {
        String sanitizedName = sanitizeForFilesystem(stationInfo.getName());
        String base = sanitizedName + "_" + now;
        // This is only called under captureLock, so lastCaptureEpoch and sameEpochSeq need no
        // further guarding. Example: station "Main Bldg #2" at epoch 1000 gives
        // "Main_Bldg_2_1000", and a second id in the same second gives "Main_Bldg_2_1000_1".
        if (now == lastCaptureEpoch) {
            return base + "_" + (++sameEpochSeq);
        }
        lastCaptureEpoch = now;
        sameEpochSeq = 0;
        return base;
    }

    /**
     * (Re-)arms the per-segment max-duration timer from {@code sessionMaxDurationMinutes}.
     * Called at the first segment and again after every roll.
     */
    private void scheduleDurationTimer() {
        ScheduledExecutorService s = scheduler;
        if (s == null) {
            return;
        }
        try {
            // The old timer is cancelled first so each segment has at most one pending duration
            // roll.
            if (maxDurationFuture != null) {
                maxDurationFuture.cancel(false);
            }
            maxDurationFuture = s.schedule(this::rollOnDuration,
                    sessionMaxDurationMinutes, TimeUnit.MINUTES);
        } catch (RejectedExecutionException e) {
            // Scheduler is shutting down — a capture is in the middle of stopping.
            LOG.fine("Duration timer not armed: capture is stopping");
        }
    }

    /**
     * Timer callback: the current segment hit its max duration — roll it into a new
     * segment rather than stopping. A session that is already stopping/inactive is
     * left untouched.
     */
    private void rollOnDuration() {
        boolean reschedule = false;
        CaptureWriter writer = null;
        String captureId = null;
        OffsetDateTime startTime = null;
        long count = 0;
        long instance = 0;
        List<PortStat> ports = null;
        synchronized (captureLock) {
            if (currentWriter == null) {
                return; // no active segment (inactive or stopping)
            }
            instance = sessionInstance;
            // An empty segment is never finalized. The timer is re-armed for a full
            // sessionMaxDurationMinutes and recording continues in the same segment and directory.
            if (eventCount == 0) {
                // Empty segment: don't emit a zero-packet capture. Re-arm and keep
                // recording here rather than roll an empty bundle.
                reschedule = true;
            } else {
                writer = currentWriter;
                captureId = currentCaptureId;
                startTime = captureStartTime;
                count = eventCount;
                ports = buildPortStats();
                // Claiming the segment under the lock means an event arriving meanwhile finds no
                // writer and cannot also roll this segment.
                currentWriter = null;
                currentCaptureId = null;
                captureStartTime = null;
                eventCount = 0;
                portTallies.clear();
            }
        }
        if (reschedule) {
            scheduleDurationTimer();
            return;
        }
        rollSegment("Maximum duration reached", writer, captureId, startTime, count, ports, instance);
    }

    /**
     * Stops the current capture session and finalizes.
     *
     * @return true if stopped successfully
     */
    public boolean stopCapture() {
        return stopCapture(null);
    }

    /**
     * Stops the current capture with an optional reason.
     *
     * @param reason reason for stopping (null for normal stop)
     * @return true if stopped successfully
     */
    public boolean stopCapture(String reason) {
        // Atomically take ownership of the final segment. This is the single-finalize
        // gate: if a stop is already in progress, or the controller is not capturing,
        // refuse. Concurrent/duplicate stops (button + timer + threshold) cannot
        // double-finalize or close the writer twice.
        CaptureWriter writer;
        String captureId;
        OffsetDateTime startTime;
        long count;
        List<PortStat> ports;
        synchronized (captureLock) {
            // The first caller sets stopping and takes the writer; every later caller returns
            // false. The shared flag also makes any in-flight roll or openSegment abandon its
            // work.
            if (stopping || getState() != CaptureRunState.CAPTURING) {
                return false;
            }
            stopping = true;
            writer = currentWriter;
            captureId = currentCaptureId;
            startTime = captureStartTime;
            count = eventCount;
            // The port stats are built before portTallies is cleared, since clearing first would
            // leave an empty list.
            ports = (writer != null) ? buildPortStats() : null;
            currentWriter = null;
            currentCaptureId = null;
            captureStartTime = null;
            eventCount = 0;
            portTallies.clear();
        }

        // The tap is stopped and the timers cancelled before finalizing. After this point no
        // event, roll or storage check can start work on the session being closed.
        bacnetTap.stop();
        cancelTimers();

        LOG.fine("Stopping capture: " + captureId + (reason != null ? " - " + reason : ""));

        boolean success = true;
        // A session can be CAPTURING with no segment open (e.g. stopped while a roll
        // was between segments), so guard the finalize — the transition to
        // IDLE/ERROR below must still happen.
        if (writer != null) {
            success = finalizeCapture(reason, writer, captureId, startTime, count, ports);
        }

        // Recheck storage and transition appropriately
        StorageGuard.CheckResult check = storageGuard.canStartCapture();
        if (check == StorageGuard.CheckResult.INSUFFICIENT_SPACE) {
            updateState(CaptureRunState.ERROR_INSUFFICIENT_STORAGE);
        } else {
            updateState(CaptureRunState.IDLE);
        }

        return success;
    }

    /**
     * Cancels all scheduled tasks and shuts the scheduler down.
     *
     * <p>Security: SecurityException is caught to handle restricted execution
     * contexts.</p>
     */
    private void cancelTimers() {
        try {
            if (maxDurationFuture != null) {
                maxDurationFuture.cancel(false);
            }
            if (storageCheckFuture != null) {
                storageCheckFuture.cancel(false);
            }
            if (scheduler != null) {
                scheduler.shutdown();
            }
        } catch (SecurityException e) {
            LOG.fine("Cannot cancel scheduled tasks due to security restrictions");
        }
    }

    /**
     * End the current capture session with a failure state (e.g. the next segment
     * cannot start). Guarded by {@code sessionInstance == instance} so a stale
     * session cannot end a different one.
     */
    private void endSession(CaptureRunState finalState, long instance) {
        synchronized (captureLock) {
            // Only the session tagged `instance` can be ended here, and only while CAPTURING and
            // not already stopping. This way a stale roll thread cannot end a later session.
            if (stopping || sessionInstance != instance || getState() != CaptureRunState.CAPTURING) {
                return;
            }
            stopping = true;
        }
        bacnetTap.stop();
        cancelTimers();
        updateState(finalState);
    }

    /**
     * Opens the next segment, then finalizes the one being rolled at a limit (packet count,
     * size, or duration), and keeps capturing — the BACnet tap is NOT stopped.
     * Only ends the session (failure) if the next segment cannot be opened. A no-op
     * once the session has been stopped or superseded, so a stop racing a roll
     * always wins and is not clobbered.
     */
    private void rollSegment(String reason, CaptureWriter writer, String captureId,
                             OffsetDateTime startTime, long count,
                             List<PortStat> ports,
                             long instance) {
        LOG.info("Capture segment full (" + reason + ") — finalizing " + captureId
                + " and rolling to a new segment");

        // The next segment is opened before this one is finalized (in the finally below), so
        // events arriving while this one is closed, zipped and recorded are written, not dropped.
        try {
            // A stop may have raced in since the caller claimed this segment. If the
            // session is gone, don't open anything.
            synchronized (captureLock) {
                if (stopping || sessionInstance != instance) {
                    return;
                }
            }

            // Open the next segment; failure ends the session for real.
            if (storageGuard.canStartCapture() == StorageGuard.CheckResult.INSUFFICIENT_SPACE) {
                LOG.warning("Insufficient free space to start the next capture segment — stopping capture");
                // No writer is open for the next segment, and the previous one is finalized below.
                // Ending the session without a finalize of its own loses no data.
                endSession(CaptureRunState.ERROR_INSUFFICIENT_STORAGE, instance);
                return;
            }
            if (!openSegment(instance)) {
                // Re-check before claiming a failure — a stop that raced in must not be
                // reported as an error.
                synchronized (captureLock) {
                    if (stopping || sessionInstance != instance) {
                        return;
                    }
                }
                LOG.severe("Failed to start the next capture segment — stopping capture");
                endSession(CaptureRunState.ERROR_INSUFFICIENT_STORAGE, instance);
                return;
            }
            LOG.fine("Capture continuing in new segment: " + currentCaptureId);
            if (listener != null) {
                // The new segment starts empty, so listeners are reset to 0 MB.
                listener.onSizeChanged(0.0);
            }
        } finally {
            // Finalize this segment. The caller already took ownership (set currentWriter
            // null) under captureLock, so only this thread finalizes it.
            finalizeCapture(reason, writer, captureId, startTime, count, ports);
        }
    }

    // === CaptureEventListener Implementation ===

    @Override
    public void onCaptureEvent(CaptureEvent event) {
        // All state reads/writes happen under captureLock so a stop or roll running
        // on another thread can't swap the writer mid-write. Finalization/teardown
        // happens OUTSIDE the lock (so it can't deadlock against a stop) but is
        // gated by writer ownership: exactly one thread gets a non-null writer and
        // finalizes, so no double-finalize.
        String endReason = null;       // write error: stop the whole session
        String rollReason = null;      // packet-count / size: roll to a new segment
        boolean notifySize = false;
        double sizeMb = 0;
        // Segment handed off for finalization (set under lock, finalized outside).
        CaptureWriter rolledWriter = null;
        String rolledId = null;
        OffsetDateTime rolledStart = null;
        long rolledCount = 0;
        long rolledInstance = 0;
        List<PortStat> rolledPorts = null;
        // Any roll or stop claims the writer by nulling currentWriter under this same lock. An
        // event that arrives after that sees null and is dropped, so no write ever reaches a
        // writer that is being finalized.
        synchronized (captureLock) {
            CaptureWriter w = currentWriter;
            if (w == null) {
                return; // no active segment
            }
            try {
                w.write(event);
                eventCount++;
                recordPort(event);

                // With maxPacketCount = 300,000, the 300,000th event is written into the old
                // segment and triggers the roll. The next event lands in the new segment, or is
                // dropped if the new segment is not open yet.
                boolean packetLimit = eventCount >= maxPacketCount;
                boolean sizeLimit = false;
                // The size limit is only sampled on every 10th event, and not at all when the
                // packet limit already fired. A segment can therefore pass maxCaptureSizeBytes by
                // up to nine events before it rolls. For example, a roll on size happens at event
                // 10, 20, 30 and so on.
                if (!packetLimit && eventCount % 10 == 0) {
                    notifySize = true;
                    sizeMb = w.getSizeMb();
                    sizeLimit = w.getBytesWritten() >= maxCaptureSizeBytes;
                }
                if (packetLimit || sizeLimit) {
                    rollReason = packetLimit
                            ? "Maximum packet count reached (" + maxPacketCount + ")"
                            : "Maximum file size reached (" + (maxCaptureSizeBytes / (1024 * 1024)) + " MB)";
                    // Hand the full segment off; the next segment is opened by rollSegment.
                    rolledWriter = w;
                    rolledId = currentCaptureId;
                    rolledStart = captureStartTime;
                    rolledCount = eventCount;
                    rolledPorts = buildPortStats();
                    rolledInstance = sessionInstance;
                    currentWriter = null;
                    currentCaptureId = null;
                    captureStartTime = null;
                    eventCount = 0;
                    portTallies.clear();
                }
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Error writing capture event", e);
                // eventCount is not incremented when write throws. The session is then ended
                // through stopCapture, whose "error" text makes the final segment FAILED_CAPTURE.
                endReason = "Write error: " + e.getMessage();
            }
        }

        if (notifySize && listener != null) {
            // The listener is called outside captureLock so that a slow or re-entrant listener
            // cannot block event writes.
            listener.onSizeChanged(sizeMb);
        }

        if (endReason != null) {
            stopCapture(endReason);
        } else if (rollReason != null) {
            // Start a new segment, then close + finalize the full one, on this thread.
            rollSegment(rollReason, rolledWriter, rolledId, rolledStart, rolledCount,
                    rolledPorts, rolledInstance);
        }
    }

    /** Storage periodic check — ends the session (not rolls) when space runs out. */
    private void checkStorageDuringCapture() {
        if (storageGuard.shouldStopCapture()) {
            stopCapture("Storage space critically low");
        }
    }

    /** Tallies a packet against its source port (caller must hold captureLock). */
    private void recordPort(CaptureEvent event) {
        LinkInfo link = event.getLink();
        // Events without a link or interface name are all counted under "unknown".
        String portName = (link != null && link.getInterface() != null)
                ? link.getInterface() : "unknown";
        PortTally t = portTallies.get(portName);
        if (t == null) {
            t = new PortTally();
            t.type = (link != null) ? NetworkInfo.NetworkType.fromNiagaraType(link.getType())
                    : NetworkInfo.NetworkType.UNKNOWN;
            portTallies.put(portName, t);
        }
        t.count++;
    }

    /** Snapshots the per-port tallies as {@link PortStat}s for the manifest (caller must hold captureLock). */
    private List<PortStat> buildPortStats() {
        List<PortStat> stats = new ArrayList<>();
        // The provider is read once so that all ports in one snapshot use the same map, even if
        // setPortMetadataProvider runs concurrently. A port with no entry gets null metadata.
        Map<String, PortMetadata> meta = portMetadataProvider;
        for (Map.Entry<String, PortTally> e : portTallies.entrySet()) {
            PortMetadata m = meta.get(e.getKey());
            stats.add(new PortStat(
                    e.getKey(), e.getValue().type, e.getValue().count, m));
        }
        return stats;
    }

    /**
     * Finalizes a capture segment. Operates on a writer that was claimed with sole
     * ownership, so it never races a concurrent stop/disable for the same segment.
     */
    private boolean finalizeCapture(String failureReason, CaptureWriter writer,
                                    String captureId, OffsetDateTime startTime,
                                    long count, List<PortStat> ports) {
        OffsetDateTime endTime = clock.now();
        // startTime must be non-null here; this call runs before the try, so a null start time
        // would throw out of finalizeCapture uncaught. Every caller passes the start time claimed
        // together with a non-null writer under captureLock, where the two are set together.
        long durationSeconds = Duration.between(startTime, endTime).getSeconds();
        // Failure is inferred from the reason text alone. "Write error: ..." marks the segment
        // FAILED_CAPTURE and skips the upload. "Maximum duration reached", "Storage space
        // critically low" and "Capture service disabled" contain neither "error" nor "Error", so
        // those segments are QUEUED and uploaded.
        boolean isFailed = failureReason != null &&
                (failureReason.contains("error") || failureReason.contains("Error"));

        try {
            writer.close();

            long sizeBytes = writer.getBytesWritten();

            // Write manifest
            CaptureManifest manifest = CaptureManifest.builder()
                    .captureId(captureId)
                    .station(stationInfo)
                    .network(networkInfo)
                    .startTime(startTime)
                    .endTime(endTime)
                    .durationSeconds(durationSeconds)
                    .packetCount(count)
                    .ports(ports)
                    .zipFilename(captureId + ".zip")
                    .bytes(sizeBytes)
                    .stopReason(failureReason)
                    .build();

            writer.writeManifest(manifest);

            // Create bundle
            File zipFile = bundlePackager.createBundle(
                    captureId,
                    writer.getManifestFile(),
                    writer.getCaptureFile()
            );

            if (zipFile == null) {
                throw new IOException("Failed to create bundle");
            }

            // Encrypt the bundle if an encryptor is configured; on encryption
            // failure the plaintext zip is kept locally and not queued for upload.
            if (bundleEncryptor != null) {
                LOG.info("Encrypting bundle: " + zipFile.getName());
                File encryptedFile = new File(
                        zipFile.getAbsoluteFile().getParentFile(),
                        captureId + ".optg1");
                try {
                    // The encrypted file is written next to the zip as "<captureId>.optg1". On
                    // success, zipFile points to it from then on, so the SHA-256, the history size
                    // and the history path all describe the encrypted file.
                    bundleEncryptor.encryptBundle(zipFile, encryptedFile);
                    // Delete the unencrypted zip before any SHA-256/upload/size use.
                    if (!zipFile.delete()) {
                        LOG.warning("Failed to delete plaintext zip after encryption: " + zipFile);
                    }
                    zipFile = encryptedFile;
                    LOG.info("Bundle encrypted successfully: " + encryptedFile.getName());
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "Failed to encrypt bundle, keeping plaintext", e);
                    // A partial .optg1 left by a failed encryption is removed, so only the
                    // plaintext zip remains. The segment is then marked failed and is not queued
                    // for upload.
                    if (encryptedFile.exists()) {
                        encryptedFile.delete();
                    }
                    isFailed = true;
                    failureReason = "Encryption error: " + e.getMessage();
                }
            } else {
                LOG.info("Bundle encryptor not configured - bundle will NOT be encrypted");
            }

            // Clean up working directory (keep only the bundle)
            File captureDir = new File(storageGuard.getStorageDirectory(), captureId);
            deleteDirectory(captureDir);

            // Compute SHA-256
            bundlePackager.computeSha256(zipFile);

            // Add to history
            CaptureHistoryEntry historyEntry = CaptureHistoryEntry.builder()
                    .captureId(captureId)
                    .startTime(startTime)
                    .endTime(endTime)
                    .durationSeconds(durationSeconds)
                    .sizeBytes(zipFile.length())
                    .status(isFailed ? CaptureStatus.FAILED_CAPTURE : CaptureStatus.QUEUED)
                    .failureReason(isFailed ? failureReason : null)
                    .zipFilePath(zipFile.getAbsolutePath())
                    .build();

            historyStore.add(historyEntry);

            // FIFO rotation: Keep last 10 captures, delete older ones
            int removedCount = historyStore.rotateOldCaptures(StorageGuard.DEFAULT_MAX_LOCAL_CAPTURES);
            if (removedCount > 0) {
                LOG.info("FIFO rotation: removed " + removedCount + " old capture(s) to stay within limit");
            }

            // Queue for upload (if not failed)
            if (!isFailed) {
                uploader.queueUpload(captureId);
            }

            // Notify listener
            if (listener != null) {
                listener.onCaptureComplete(captureId, !isFailed, failureReason);
            }

            LOG.info("Capture finalized: " + captureId + " (" + count + " events, " + sizeBytes + " bytes)");
            return true;

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error finalizing capture", e);

            // Clean up capture directory on error
            File captureDir = new File(storageGuard.getStorageDirectory(), captureId);
            deleteDirectory(captureDir);

            // Add failed entry to history
            CaptureHistoryEntry historyEntry = CaptureHistoryEntry.builder()
                    .captureId(captureId)
                    .startTime(startTime)
                    .endTime(endTime)
                    .durationSeconds(durationSeconds)
                    .status(CaptureStatus.FAILED_CAPTURE)
                    .failureReason("Finalization error: " + e.getMessage())
                    .build();

            historyStore.add(historyEntry);

            // Notify failure
            if (listener != null) {
                listener.onCaptureComplete(captureId, false, e.getMessage());
            }

            return false;
        }
    }

    /**
     * Updates state and notifies listener.
     */
    private void updateState(CaptureRunState newState) {
        // getAndSet makes each transition observed exactly once. Setting the same state again
        // notifies no one.
        CaptureRunState oldState = stateRef.getAndSet(newState);
        if (oldState != newState) {
            LOG.fine("Capture state changed: " + oldState + " -> " + newState);
            if (listener != null) {
                try {
                    listener.onStateChanged(oldState, newState);
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Error in state change listener", e);
                }
            }
        }
    }

    /**
     * Gets the current capture ID if capturing.
     */
    public String getCurrentCaptureId() {
        return currentCaptureId;
    }

    /**
     * Gets the capture start time if capturing.
     */
    public OffsetDateTime getCaptureStartTime() {
        return captureStartTime;
    }

    /**
     * Gets the current event count.
     */
    public long getEventCount() {
        return eventCount;
    }

    /**
     * Sanitizes a string for use in filesystem path.
     * Replaces invalid characters with underscores.
     */
    static String sanitizeForFilesystem(String name) {
        // A null or empty name falls back to "station", as does a name that sanitizes to nothing.
        // For example, "###" becomes "___", then "_", then "", and finally "station".
        if (name == null || name.isEmpty()) {
            return "station";
        }
        // Replace characters that are invalid in file/directory names
        String sanitized = name.replaceAll("[^a-zA-Z0-9\\-]", "_");
        // Collapse multiple underscores into one
        sanitized = sanitized.replaceAll("_+", "_");
        // Trim leading/trailing underscores
        sanitized = sanitized.replaceAll("^_|_$", "");
        // Ensure non-empty result
        return sanitized.isEmpty() ? "station" : sanitized;
    }

    /**
     * Recursively deletes a directory and all its contents.
     */
    private void deleteDirectory(File dir) {
        if (!dir.exists()) {
            return;
        }
        // listFiles returns null for an unreadable directory or a plain file. In either case only
        // the delete of dir itself is attempted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else if (!file.delete()) {
                    LOG.warning("Failed to delete file: " + file.getAbsolutePath());
                }
            }
        }
        if (!dir.delete()) {
            LOG.warning("Failed to delete directory: " + dir.getAbsolutePath());
        }
    }
}
