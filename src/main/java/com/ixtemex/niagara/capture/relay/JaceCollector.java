package com.ixtemex.niagara.capture.relay;

import com.ixtemex.niagara.capture.net.HttpAdapter;
import com.ixtemex.niagara.capture.net.ServerConfig;
import com.ixtemex.niagara.capture.net.UploadFailureHints;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.logging.Logger;

/**
 * Collects packet captures from a single downstream JACE station and uploads
 * them to the cloud.
 *
 * <p>This class is coded against {@link JaceConnection} so any connection
 * implementation can be plugged in.
 *
 * <h3>Collection Flow</h3>
 * <ol>
 *   <li>List pending captures on the JACE via {@link JaceConnection#listCaptures()}.</li>
 *   <li>For the first capture in the list, download it via
 *       {@link JaceConnection#downloadCapture(String)}.</li>
 *   <li>Upload the downloaded bytes to the cloud via
 *       {@link HttpAdapter#postFile}.</li>
 *   <li>Confirm deletion on the JACE via {@link JaceConnection#confirmDelete(String)}.</li>
 *   <li>Clean up the temporary file.</li>
 * </ol>
 *
 * <h3>Error Handling</h3>
 * <ul>
 *   <li>JACE errors (cannot list or download, or the temp file cannot be
 *       written) → {@link CollectResult#JACE_ERROR}</li>
 *   <li>Upload failures → {@link CollectResult#UPLOAD_FAILED}; on 401/403 the
 *       message names {@code BJaceTarget.apiKey} for that specific JACE.</li>
 *   <li>All errors are logged with the JACE friendly name for traceability.</li>
 * </ul>
 */
public class JaceCollector {

    private static final Logger LOG = Logger.getLogger(JaceCollector.class.getName());

    /** Temporary file name for downloaded captures. */
    private static final String TEMP_FILE_NAME = "relay_temp.optg1"; //$NON-NLS-1$

    /** Extension appended to each downloaded capture bundle. */
    private static final String BUNDLE_SUFFIX = ".optg1"; //$NON-NLS-1$

    /**
     * Outcome of a single {@link #collectOne(ServerConfig)} call.
     *
     * <ul>
     *   <li>{@link #SUCCESS} — one capture downloaded and acknowledged by the
     *       cloud.</li>
     *   <li>{@link #NOTHING_PENDING} — the JACE responded but has no captures
     *       to upload.</li>
     *   <li>{@link #JACE_ERROR} — couldn't list or download on the JACE side,
     *       or the downloaded bundle couldn't be written locally.</li>
     *   <li>{@link #UPLOAD_FAILED} — downloaded but the upload to the cloud
     *       failed or was rejected.</li>
     * </ul>
     */
    public enum CollectResult {
        SUCCESS,
        NOTHING_PENDING,
        JACE_ERROR,
        UPLOAD_FAILED
    }

    private final JaceConnection connection;
    private final HttpAdapter httpAdapter;
    private final File tempDir;

    /**
     * Creates a new JaceCollector for a single downstream station.
     *
     * @param connection  the JACE connection
     * @param httpAdapter the HTTP adapter for uploads
     * @param tempDir     directory for temporary capture files
     */
    public JaceCollector(JaceConnection connection, HttpAdapter httpAdapter, File tempDir) {
        this.connection = connection;
        this.httpAdapter = httpAdapter;
        this.tempDir = tempDir;
    }

    /**
     * Attempts to collect one capture from this JACE station and upload it
     * to the cloud.
     *
     * @param config cloud server configuration pointing at the upload
     *               endpoint
     * @return an outcome describing what happened — never {@code null}
     */
    public CollectOutcome collectOne(ServerConfig config) {
        String stationName = connection.getStationName();

        // Step 1: List pending captures
        List<RemoteCaptureInfo> captures;
        try {
            captures = connection.listCaptures();
        } catch (Exception e) {
            String cls = e.getClass().getSimpleName();
            LOG.warning("[Relay] " + stationName //$NON-NLS-1$
                    + ": listCaptures threw " + cls + ": " //$NON-NLS-1$ //$NON-NLS-2$
                    + e.getMessage());
            return CollectOutcome.jaceError("listCaptures threw " + cls + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // A null list is treated the same as an empty one: NOTHING_PENDING, not an error.
        if (captures == null || captures.isEmpty()) {
            LOG.info("[Relay] " + stationName + ": no captures pending"); //$NON-NLS-1$ //$NON-NLS-2$
            return CollectOutcome.nothingPending();
        }

        // Step 2: Take the first capture
        RemoteCaptureInfo capture = captures.get(0);
        // Only the first listed capture is handled; the rest stay on the JACE for later calls.
        String captureId = capture.getCaptureId();

        // Step 3: Download
        String base64Data = connection.downloadCapture(captureId);
        // A leading "error:" is how a JaceConnection reports a failed download. It is checked
        // before decoding so error text never reaches the Base64 decoder and the JACE's own reason
        // goes into the log.
        if (base64Data == null || base64Data.startsWith("error:")) { //$NON-NLS-1$
            String why = base64Data != null ? base64Data : "null response"; //$NON-NLS-1$
            LOG.warning("[Relay] " + stationName + ": download failed for captureId=" //$NON-NLS-1$ //$NON-NLS-2$
                    + captureId + " (" + why + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            return CollectOutcome.jaceError("download failed for " + captureId + " (" + why + ")");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        // Step 4: Save as temporary .optg1 file
        File tempFile = new File(tempDir, TEMP_FILE_NAME);
        try {
            // The Base64 decoder throws IllegalArgumentException on malformed input. That is
            // caught below and reported as JACE_ERROR rather than UPLOAD_FAILED, because nothing
            // has been sent to the cloud yet.
            byte[] bundleBytes = Base64.getDecoder().decode(base64Data);
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(bundleBytes);
            }
        } catch (Exception e) {
            String cls = e.getClass().getSimpleName();
            LOG.warning("[Relay] " + stationName //$NON-NLS-1$
                    + ": failed to write temp file for captureId=" + captureId //$NON-NLS-1$
                    + ": " + cls + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            // The file may never have been created if decoding failed. deleteTempFile checks
            // exists() first, so that case is a quiet no-op.
            deleteTempFile(tempFile);
            return CollectOutcome.jaceError("temp write failed: " + cls + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Step 5: Upload to cloud with this target's API key.
        String uploadFileName = captureId + BUNDLE_SUFFIX;
        HttpAdapter.HttpResponse response;
        try {
            // The API key comes from the connection, not from config, so each JACE uploads with
            // its own key. This is why a 401 or 403 below names the station.
            response = httpAdapter.postFile(
                    config.getUploadUrl(),
                    null,
                    tempFile,
                    uploadFileName,
                    connection.getApiKey(),
                    config);
        } catch (Exception e) {
            String cls = e.getClass().getSimpleName();
            LOG.warning("[Relay] " + stationName //$NON-NLS-1$
                    + ": upload threw " + cls + " for captureId=" //$NON-NLS-1$ //$NON-NLS-2$
                    + captureId + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            deleteTempFile(tempFile);
            return CollectOutcome.uploadFailed(cls + ": " + e.getMessage(), null); //$NON-NLS-1$
        }

        // A transport error has no HTTP status, so the outcome carries a null status. It is
        // checked before isSuccess() so a missing response is not read as a status code.
        if (response.isConnectionError()) {
            String errMsg = response.getErrorMessage() != null
                    ? response.getErrorMessage()
                    : "no response"; //$NON-NLS-1$
            LOG.warning("[Relay] " + stationName + ": upload transport error for captureId=" //$NON-NLS-1$ //$NON-NLS-2$
                    + captureId + ": " + errMsg); //$NON-NLS-1$
            deleteTempFile(tempFile);
            return CollectOutcome.uploadFailed("transport error: " + errMsg, null); //$NON-NLS-1$
        }

        if (!response.isSuccess()) {
            int status = response.getStatusCode();
            String hint = UploadFailureHints.describe(status);
            String bodyExcerpt = UploadFailureHints.excerpt(response.getBody());
            LOG.warning("[Relay] " + stationName //$NON-NLS-1$
                    + ": upload failed for captureId=" + captureId //$NON-NLS-1$
                    + " status=" + status + " (" + hint + ")" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + (bodyExcerpt != null ? " body=" + bodyExcerpt : "")); //$NON-NLS-1$ //$NON-NLS-2$
            deleteTempFile(tempFile);

            // Append a tech-actionable hint about which apiKey to fix.
            String detail = hint;
            // Only auth rejections get the apiKey pointer; other statuses keep just the hint. For
            // example, 403 on JACE-01 gives "<hint> (BJaceTarget.apiKey for JACE-01)".
            if (status == 401 || status == 403) {
                detail = detail + " (BJaceTarget.apiKey for " + stationName + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            return CollectOutcome.uploadFailed(detail, status);
        }

        // Step 6: Confirm deletion on the JACE
        boolean confirmed = connection.confirmDelete(captureId);
        // The upload has already succeeded, so a failed confirm still ends in success. The JACE
        // keeps the capture, and a later call may list and upload it again.
        if (!confirmed) {
            LOG.warning("[Relay] " + stationName //$NON-NLS-1$
                    + ": confirmDelete failed for captureId=" //$NON-NLS-1$
                    + captureId + "; cloud has the file, JACE retains copy"); //$NON-NLS-1$
            // Not fatal — the cloud already has the file. But log clearly.
        }

        // Step 7: Clean up temp file
        deleteTempFile(tempFile);

        LOG.info("[Relay] " + stationName + ": successfully collected captureId=" + captureId); //$NON-NLS-1$ //$NON-NLS-2$
        return CollectOutcome.success();
    }

    /**
     * Deletes the temporary capture file, logging a warning on failure.
     */
    private void deleteTempFile(File tempFile) {
        if (tempFile != null && tempFile.exists()) {
            if (!tempFile.delete()) {
                LOG.warning("[Relay] Failed to delete temp file: " + tempFile.getAbsolutePath()); //$NON-NLS-1$
            }
        }
    }
}
