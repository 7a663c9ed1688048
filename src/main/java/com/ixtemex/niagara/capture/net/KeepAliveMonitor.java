/*
 * Polls a server's keep-alive URL on a daemon thread and tracks whether it answers, as a
 * ServerValidationState. The config and the state live in atomic references, so setConfig,
 * getState and checkNow can be called from other threads while the loop runs, and every check
 * reads the latest config. A missing or unconfigured config gives NOT_APPLICABLE, a successful
 * response gives REACHABLE, and a failed response or an exception gives UNREACHABLE. The listener
 * is called only when the state actually changes.
 */
package com.ixtemex.niagara.capture.net;

import com.ixtemex.niagara.capture.core.ServerValidationState;
import com.ixtemex.niagara.capture.util.Clock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeepAliveMonitor implements Runnable {

    private static final Logger LOG = Logger.getLogger(KeepAliveMonitor.class.getName());
    /**
     * The sleep follows each check, so the real period is 15 seconds plus however long the check
     * takes.
     */
    private static final long POLL_INTERVAL_MS = 15_000L;

    private final HttpAdapter httpAdapter;
    private final Clock clock;
    private final AtomicReference<ServerConfig> configRef;
    private final AtomicReference<ServerValidationState> stateRef;
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Volatile so that a listener set from another thread is seen by the monitor thread.
     */
    private volatile StateChangeListener listener;

    private Thread monitorThread;

    public KeepAliveMonitor(HttpAdapter httpAdapter, Clock clock) {
        this.httpAdapter = httpAdapter;
        this.clock = clock;
        this.configRef = new AtomicReference<>();
        // Starting at NOT_APPLICABLE means the first successful check is a real change and
        // triggers the listener.
        this.stateRef = new AtomicReference<>(ServerValidationState.NOT_APPLICABLE);
    }

    public void setConfig(ServerConfig config) {
        configRef.set(config);
    }

    public ServerConfig getConfig() {
        return configRef.get();
    }

    public void setStateChangeListener(StateChangeListener listener) {
        this.listener = listener;
    }

    public ServerValidationState getState() {
        return stateRef.get();
    }

    public void start() {
        // compareAndSet makes repeated calls to start create only one thread while the monitor is
        // running.
        if (running.compareAndSet(false, true)) {
            monitorThread = new Thread(this, "KeepAliveMonitor");
            // A daemon thread does not keep the JVM alive on its own.
            monitorThread.setDaemon(true);
            monitorThread.start();
            LOG.info("KeepAliveMonitor started");
        }
    }

    public void stop() {
        // Clearing the flag first makes the loop exit even if the interrupt cannot be delivered.
        // The interrupt wakes the sleep, and join waits at most one second for the thread to end.
        running.set(false);
        if (monitorThread != null) {
            try {
                monitorThread.interrupt();
                monitorThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (SecurityException e) {
                LOG.fine("Cannot interrupt monitor thread due to security restrictions");
            }
            monitorThread = null;
        }
        LOG.fine("KeepAliveMonitor stopped");
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Runs the check on the caller's thread, so it can overlap with a check from the loop; both
     * update the same state atomically.
     */
    public ServerValidationState checkNow() {
        return performCheck();
    }

    @Override
    public void run() {
        while (running.get()) {
            try {
                performCheck();
                clock.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Error during keep-alive check", e);
            }
        }
    }

    private ServerValidationState performCheck() {
        ServerConfig config = configRef.get();

        if (config == null || !config.isConfigured()) {
            updateState(ServerValidationState.NOT_APPLICABLE);
            return stateRef.get();
        }

        try {
            Map<String, String> headers = new HashMap<>();
            HttpAdapter.HttpResponse response = httpAdapter.get(config.getKeepAliveUrl(), headers, config);

            // The adapter reports failures as responses rather than exceptions, so most failures
            // land in the else branch instead of the catch.
            if (response.isSuccess()) {
                updateState(ServerValidationState.REACHABLE);
            } else {
                LOG.fine("Keep-alive check failed with status: " + response.getStatusCode());
                updateState(ServerValidationState.UNREACHABLE);
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "Keep-alive check error", e);
            updateState(ServerValidationState.UNREACHABLE);
        }

        return stateRef.get();
    }

    private void updateState(ServerValidationState newState) {
        // getAndSet swaps the state atomically, so when two threads store the same new state, only
        // one of them sees the change and notifies the listener.
        ServerValidationState oldState = stateRef.getAndSet(newState);
        if (oldState != newState) {
            LOG.fine("Server validation state changed: " + oldState + " -> " + newState);
            if (listener != null) {
                // The listener runs on whichever thread did the check. Its exceptions are logged,
                // so a faulty listener cannot stop the polling loop.
                try {
                    listener.onServerStateChanged(newState);
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Error in state change listener", e);
                }
            }
        }
    }

    /**
     * Callback for state transitions. It receives only the new state.
     */
    public interface StateChangeListener {
        void onServerStateChanged(ServerValidationState newState);
    }
}
