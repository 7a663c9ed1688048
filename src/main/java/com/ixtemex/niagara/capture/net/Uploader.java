/*
 * Runs a daemon loop that posts capture zip files from the history store's pending list to the
 * configured upload URL, at most one upload per pass, and records each outcome as a status change
 * in the store plus a listener call. A pass proceeds only when a config with an address is set,
 * the keep-alive monitor reports REACHABLE and 60 s have passed since the last success. Between
 * passes the thread waits on a shared monitor that setConfig, queueUpload, wakeUp and stop can
 * notify. The config sits in an atomic reference so other threads can swap it while the loop reads
 * it for each pass and each upload.
 */
package com.ixtemex.niagara.capture.net;

import com.ixtemex.niagara.capture.core.CaptureHistoryEntry;
import com.ixtemex.niagara.capture.core.CaptureStatus;
import com.ixtemex.niagara.capture.core.ServerValidationState;
import com.ixtemex.niagara.capture.store.HistoryStore;
import com.ixtemex.niagara.capture.util.Clock;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Background thread that uploads capture zip files to the REST API.
 * Checks KeepAliveMonitor state before uploading. Enforces 60-second success
 * delay between uploads. Retries failed uploads every 15 seconds.
 */
public class Uploader implements Runnable {

    private static final Logger LOG = Logger.getLogger(Uploader.class.getName());
    private static final long RETRY_INTERVAL_MS = 15000;
    private static final long SUCCESS_DELAY_MS = 60000;
    private static final long IDLE_TIMEOUT_MS = 300000;

    public interface UploadListener {
        void onUploadComplete(String captureId, boolean success, String message);
    }

    private final HttpAdapter httpAdapter;
    private final Clock clock;
    private final HistoryStore historyStore;
    private final KeepAliveMonitor keepAliveMonitor;

    private final AtomicReference<ServerConfig> configRef;
    /**
     * Set by start and cleared by stop; the loop checks it at the top of each pass and again just
     * before waiting.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Object lock = new Object();

    private volatile UploadListener listener;
    private Thread uploadThread;
    /**
     * Zero means no success yet; only processQueue on the loop thread writes it, so uploads
     * through uploadNow do not start the cooldown.
     */
    private long lastSuccessfulUploadTime = 0;

    public Uploader(final HttpAdapter httpAdapter,
                    final Clock clock,
                    final HistoryStore historyStore,
                    final KeepAliveMonitor keepAliveMonitor) {
        this.httpAdapter = httpAdapter;
        this.clock = clock;
        this.historyStore = historyStore;
        this.keepAliveMonitor = keepAliveMonitor;
        this.configRef = new AtomicReference<>();
    }

    /**
     * Sets the server configuration. Also wakes the uploader loop.
     */
    public void setConfig(final ServerConfig config) {
        configRef.set(config);
        wakeUp();
    }

    /**
     * Sets a listener for upload completion events.
     */
    public void setUploadListener(final UploadListener listener) {
        this.listener = listener;
    }

    public void start() {
        // The compare-and-set lets only one caller create a thread while running, and daemon
        // status keeps the thread from holding the JVM open.
        if (running.compareAndSet(false, true)) {
            uploadThread = new Thread(this, "Uploader");
            uploadThread.setDaemon(true);
            uploadThread.start();
            LOG.info("Uploader started");
        }
    }

    public void stop() {
        // running is cleared before the notify so the woken loop exits at its next check instead
        // of waiting again.
        running.set(false);
        wakeUp();
        if (uploadThread != null) {
            try {
                // The join waits at most 1 s; a pass that is mid-upload can still be running when
                // stop returns, and it ends at the next running check.
                uploadThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            uploadThread = null;
        }
        LOG.info("Uploader stopped");
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Queues a capture for upload. Transitions the capture to QUEUED state if needed.
     */
    public void queueUpload(final String captureId) {
        // An unknown id changes nothing but still wakes the loop.
        historyStore.get(captureId).ifPresent(entry -> {
            if (entry.getStatus() != CaptureStatus.QUEUED) {
                historyStore.update(entry.withStatus(CaptureStatus.QUEUED));
            }
        });
        wakeUp();
    }

    public void wakeUp() {
        // notifyAll must hold the monitor the loop waits on, or it throws
        // IllegalMonitorStateException.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Uploads a single capture immediately.
     *
     * @return true if upload succeeded
     */
    public boolean uploadNow(final String captureId) {
        // Runs on the caller's thread and skips the keep-alive and cooldown checks in
        // processQueue; an unknown id returns false.
        return historyStore.get(captureId)
                .map(this::attemptUpload)
                .orElse(false);
    }

    @Override
    public void run() {
        while (running.get()) {
            try {
                boolean uploaded = processQueue();
                long sleepTime;
                // After a success the next pass waits 60 s. With FAILED_UPLOAD entries pending it
                // waits 15 s, otherwise 5 min, but never past the end of a running success
                // cooldown. Any wakeUp cuts the wait short.
                if (uploaded) {
                    sleepTime = SUCCESS_DELAY_MS;
                } else {
                    sleepTime = hasFailedUploads() ? RETRY_INTERVAL_MS : IDLE_TIMEOUT_MS;
                    // Example: with no failures pending and the last success 20 s ago, the wait is
                    // min(300 s, 40 s) = 40 s.
                    long sinceSuccess = clock.currentTimeMillis() - lastSuccessfulUploadTime;
                    if (lastSuccessfulUploadTime > 0 && sinceSuccess < SUCCESS_DELAY_MS) {
                        sleepTime = Math.min(sleepTime, SUCCESS_DELAY_MS - sinceSuccess);
                    }
                }
                synchronized (lock) {
                    // Rechecking running inside the monitor keeps the thread from starting a full
                    // wait after stop has already cleared the flag.
                    if (running.get()) {
                        lock.wait(sleepTime);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop after restoring the flag; other exceptions are logged
                // and the loop retries after 15 s.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Error in upload loop", e);
                try {
                    synchronized (lock) {
                        if (running.get()) {
                            lock.wait(RETRY_INTERVAL_MS);
                        }
                    }
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    private boolean processQueue() {
        ServerConfig config = configRef.get();
        if (config == null || !config.isConfigured()) {
            LOG.warning("Upload skipped: server not configured");
            return false;
        }

        if (keepAliveMonitor.getState() != ServerValidationState.REACHABLE) {
            LOG.warning("Upload skipped: server state is " + keepAliveMonitor.getState());
            return false;
        }

        long now = clock.currentTimeMillis();
        // This also holds back wake-ups: a queueUpload 30 s after a success returns here, and the
        // loop's next wait is capped at the remaining 30 s.
        if (lastSuccessfulUploadTime > 0 && (now - lastSuccessfulUploadTime) < SUCCESS_DELAY_MS) {
            LOG.fine("Upload deferred: within success delay cooldown");
            return false;
        }

        List<CaptureHistoryEntry> pending = historyStore.getPendingUpload();
        if (pending.isEmpty()) {
            LOG.fine("Upload skipped: no pending uploads");
            return false;
        }

        for (CaptureHistoryEntry entry : pending) {
            boolean success = attemptUpload(entry);
            // Returning after the first success limits each pass to one upload, so entries go out
            // at most one per 60 s.
            if (success) {
                lastSuccessfulUploadTime = clock.currentTimeMillis();
                return true;
            }
            // Stop at the first retryable failure; permanent failures move on to the next entry
            CaptureHistoryEntry updated = historyStore.get(entry.getCaptureId()).orElse(null);
            // The entry is re-read because attemptUpload stores a new status, while the loop's
            // entry still holds the old one.
            if (updated != null && updated.getStatus() == CaptureStatus.FAILED_UPLOAD) {
                return false;
            }
        }
        return false;
    }

    private boolean hasFailedUploads() {
        // Makes a second store query and counts only entries whose status is FAILED_UPLOAD; the
        // result chooses the 15 s retry wait over the 5 min idle wait.
        List<CaptureHistoryEntry> pending = historyStore.getPendingUpload();
        return pending.stream().anyMatch(e -> e.getStatus() == CaptureStatus.FAILED_UPLOAD);
    }

    private boolean attemptUpload(final CaptureHistoryEntry entry) {
        ServerConfig config = configRef.get();
        if (config == null || !config.isConfigured()) {
            LOG.warning("Cannot upload: server not configured");
            return false;
        }

        File zipFile = new File(entry.getZipFilePath());
        boolean fileExists;
        // exists can throw SecurityException; that case and a missing file both mark the capture
        // FAILED_CAPTURE, which processQueue passes over instead of stopping on.
        try {
            fileExists = zipFile.exists();
        } catch (SecurityException e) {
            LOG.warning("Cannot access zip file for capture " + entry.getCaptureId() + ": " + e.getMessage());
            historyStore.update(entry.withStatus(CaptureStatus.FAILED_CAPTURE, "Cannot access zip file: " + e.getMessage()));
            notifyListener(entry.getCaptureId(), false, "Cannot access zip file");
            return false;
        }
        if (!fileExists) {
            LOG.warning("Cannot upload: zip file not found: " + entry.getZipFilePath());
            historyStore.update(entry.withStatus(CaptureStatus.FAILED_CAPTURE, "Zip file not found"));
            notifyListener(entry.getCaptureId(), false, "Zip file not found");
            return false;
        }

        try {
            String uploadUrl = config.getUploadUrl();
            LOG.info("Uploading capture " + entry.getCaptureId() + " to " + uploadUrl);

            HttpAdapter.HttpResponse response = httpAdapter.postFile(
                    uploadUrl, null, zipFile, zipFile.getName(), config.getApiKey(), config);

            // The response is classified in this order: success, then connection error with no
            // status, then status code.
            if (response.isSuccess()) {
                LOG.info("Upload successful: " + entry.getCaptureId());
                historyStore.markUploaded(entry.getCaptureId());
                notifyListener(entry.getCaptureId(), true, null);
                return true;
            }

            if (response.isConnectionError()) {
                String errMsg = response.getErrorMessage() != null ? response.getErrorMessage() : "no response";
                String msg = "Upload transport error: " + errMsg;
                LOG.warning(msg);
                historyStore.update(entry.withStatus(CaptureStatus.FAILED_UPLOAD, "transport: " + errMsg));
                notifyListener(entry.getCaptureId(), false, msg);
                return false;
            }

            int status = response.getStatusCode();
            String msg = "Upload failed: " + UploadFailureHints.describe(status);
            String bodyExcerpt = UploadFailureHints.excerpt(response.getBody());
            if (bodyExcerpt != null) {
                msg = msg + " body=" + bodyExcerpt;
            }
            LOG.warning(msg);

            // 401, 403 and 413 become FAILED_CAPTURE; all other statuses, including 404, 429 and
            // 5xx, become FAILED_UPLOAD and count toward the 15 s retry. A 500 with body oops logs
            // "Upload failed: 500 - cloud server error - try again later body=oops".
            if (status == 401 || status == 403) {
                historyStore.update(entry.withStatus(CaptureStatus.FAILED_CAPTURE, "Authentication failed"));
            } else if (status == 413) {
                historyStore.update(entry.withStatus(CaptureStatus.FAILED_CAPTURE, "File too large"));
            } else {
                historyStore.update(entry.withStatus(CaptureStatus.FAILED_UPLOAD, "HTTP " + status));
            }
            notifyListener(entry.getCaptureId(), false, msg);
            return false;

        } catch (Exception e) {
            LOG.log(Level.WARNING, "Upload error for " + entry.getCaptureId(), e);
            historyStore.update(entry.withStatus(CaptureStatus.FAILED_UPLOAD, e.getMessage()));
            notifyListener(entry.getCaptureId(), false, e.getMessage());
            return false;
        }
    }

    private void notifyListener(final String captureId, final boolean success, final String message) {
        // Listener exceptions are caught so that one thrown after markUploaded does not reach
        // attemptUpload's catch and overwrite the uploaded status with FAILED_UPLOAD. The listener
        // runs on the uploader thread, or on the caller's thread for uploadNow.
        if (listener != null) {
            try {
                listener.onUploadComplete(captureId, success, message);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Error in upload listener", e);
            }
        }
    }

    public int getPendingCount() {
        // Queries the store on each call, so the count reflects its current pending list.
        return historyStore.getPendingUpload().size();
    }
}
