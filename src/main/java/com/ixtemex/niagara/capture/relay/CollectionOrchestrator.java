package com.ixtemex.niagara.capture.relay;

import com.ixtemex.niagara.capture.core.ServerValidationState;
import com.ixtemex.niagara.capture.net.HttpAdapter;
import com.ixtemex.niagara.capture.net.KeepAliveMonitor;
import com.ixtemex.niagara.capture.net.ServerConfig;
import com.ixtemex.niagara.capture.util.Clock;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the supervisor's collection cycles: when the cloud server is configured and reachable,
 * each discovered JACE gets one {@link JaceCollector#collectOne} per cycle. Cycles run on a
 * daemon thread once per interval, or on demand through {@link #runOneCycle()}.
 */
public class CollectionOrchestrator implements Runnable {

    private static final Logger LOG = Logger.getLogger(CollectionOrchestrator.class.getName());
    private static final long DEFAULT_INTERVAL_MS = 60_000L;
    // Sub-directory of the storage dir that holds JaceCollector's temporary bundle file.
    private static final String TEMP_DIR_NAME = "relay-tmp";

    /**
     * Receives the cycle's reports. Called on the thread that runs the cycle.
     */
    public interface StatusListener {
        void onStatusChanged(String status);

        void onCycleComplete(int collected, int jaceCount);

        void onJaceOutcome(String stationName, String outcome);
    }

    private final Supplier<List<JaceConnection>> discover;
    private final HttpAdapter httpAdapter;
    private final KeepAliveMonitor keepAliveMonitor;
    private final Clock clock;
    private final File tempDir;

    private final AtomicReference<ServerConfig> configRef = new AtomicReference<>();
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile StatusListener listener;
    private volatile long collectionIntervalMs = DEFAULT_INTERVAL_MS;

    private Thread loopThread;

    /**
     * @param discover         builds the JACE connections for one cycle
     * @param httpAdapter      used by the collectors for uploads
     * @param keepAliveMonitor checked at the start of each cycle
     * @param clock            paces the loop
     * @param storageDir       the temporary bundle file is kept in a sub-directory of it
     */
    public CollectionOrchestrator(Supplier<List<JaceConnection>> discover,
                                  HttpAdapter httpAdapter,
                                  KeepAliveMonitor keepAliveMonitor,
                                  Clock clock,
                                  File storageDir) {
        this.discover = discover;
        this.httpAdapter = httpAdapter;
        this.keepAliveMonitor = keepAliveMonitor;
        this.clock = clock;
        this.tempDir = new File(storageDir, TEMP_DIR_NAME);
    }

    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the cloud server the collectors upload to.
     */
    public void setConfig(ServerConfig config) {
        configRef.set(config);
    }

    /**
     * Sets the pause between loop cycles; a running loop uses it from its next pause on.
     */
    public void setCollectionIntervalMs(long intervalMs) {
        this.collectionIntervalMs = intervalMs;
    }

    public void start() {
        if (running.compareAndSet(false, true)) {
            loopThread = new Thread(this, "CollectionOrchestrator");
            loopThread.setDaemon(true);
            loopThread.start();
            LOG.info("[Relay] Collection loop started");
        }
    }

    public void stop() {
        running.set(false);
        if (loopThread != null) {
            try {
                loopThread.interrupt();
                // Waits at most one second; a cycle in progress may still be finishing.
                loopThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            loopThread = null;
        }
        LOG.info("[Relay] Collection loop stopped");
    }

    /**
     * Waits one interval, then runs a cycle, until stopped. Waiting first leaves the first
     * collection after enabling to the interval or to an explicit {@link #runOneCycle()}.
     */
    @Override
    public void run() {
        while (running.get()) {
            try {
                clock.sleep(collectionIntervalMs);
                if (running.get()) {
                    runOneCycle();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "[Relay] Error in collection cycle", e);
            }
        }
    }

    /**
     * Runs one cycle on the calling thread. Cycles do not overlap: a call made while another
     * cycle runs waits for it, since the collectors share one temporary file.
     */
    public synchronized void runOneCycle() {
        ServerConfig config = configRef.get();
        if (config == null || !config.isConfigured()) {
            LOG.warning("[Relay] Collection skipped: server not configured");
            reportStatus("error - server not configured");
            return;
        }

        ServerValidationState state = keepAliveMonitor.checkNow();
        if (state != ServerValidationState.REACHABLE) {
            LOG.warning("[Relay] Collection skipped: server state is " + state);
            reportStatus("waiting - " + state.getDisplayText());
            return;
        }

        List<JaceConnection> connections = discover.get();
        if (!tempDir.isDirectory() && !tempDir.mkdirs()) {
            LOG.warning("[Relay] Cannot create temp dir: " + tempDir.getAbsolutePath());
        }

        int collected = 0;
        int failed = 0;
        for (JaceConnection conn : connections) {
            String stationName = conn.getStationName();
            String outcomeText;
            if (!conn.isReachable()) {
                LOG.warning("[Relay] " + stationName + ": JACE unreachable");
                outcomeText = "error - JACE unreachable (no FOX session: check host, port, credentials)";
                failed++;
            } else {
                CollectOutcome outcome = new JaceCollector(conn, httpAdapter, tempDir).collectOne(config);
                outcomeText = describe(outcome);
                switch (outcome.getResult()) {
                    case SUCCESS:
                        collected++;
                        break;
                    case NOTHING_PENDING:
                        break;
                    default:
                        failed++;
                        break;
                }
            }
            StatusListener l = listener;
            if (l != null) {
                l.onJaceOutcome(stationName, outcomeText);
            }
        }

        StatusListener l = listener;
        if (l != null) {
            l.onCycleComplete(collected, connections.size());
        }
        // For example "collected 1 bundle(s) from 2 JACE(s), 1 error(s)".
        reportStatus("collected " + collected + " bundle(s) from " + connections.size() + " JACE(s)"
                + (failed > 0 ? ", " + failed + " error(s)" : ""));
    }

    /**
     * Outcome text for a JACE's lastResult; the supervisor appends the time.
     */
    private static String describe(CollectOutcome outcome) {
        switch (outcome.getResult()) {
            case SUCCESS:
                return "OK - uploaded 1 bundle";
            case NOTHING_PENDING:
                return "OK - nothing pending";
            case JACE_ERROR:
                return "error - JACE: " + outcome.getMessage();
            default:
                // A rejected upload's message already starts with its status, e.g.
                // "401 - unauthorized - check apiKey (...)"; a transport error has no status.
                return (outcome.getStatus() != null ? "error - upload rejected: " : "error - upload: ")
                        + outcome.getMessage();
        }
    }

    private void reportStatus(String status) {
        StatusListener l = listener;
        if (l != null) {
            l.onStatusChanged(status);
        }
    }
}
