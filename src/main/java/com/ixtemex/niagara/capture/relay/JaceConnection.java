package com.ixtemex.niagara.capture.relay;

import java.util.List;

/**
 * Abstracts how the JACE Relay Service talks to a downstream JACE station.
 *
 * <p>Implementations must provide:
 * <ul>
 *   <li>{@link #listCaptures()} — retrieve pending captures from the JACE</li>
 *   <li>{@link #downloadCapture(String)} — download a single capture as
 *       Base64-encoded bytes</li>
 *   <li>{@link #confirmDelete(String)} — confirm that a capture has been
 *       uploaded to the cloud and may be deleted on the JACE</li>
 *   <li>{@link #isReachable()} — check if the JACE is online</li>
 * </ul>
 */
public interface JaceConnection {

    /**
     * Returns the friendly name of this JACE station (e.g., "JACE-01").
     * Used for logging.
     *
     * @return station friendly name
     */
    String getStationName();

    /**
     * Returns the per-target API key ({@code BJaceTarget.apiKey}) for this
     * JACE, used when uploading a downloaded capture bundle to the cloud.
     *
     * @return API key string
     */
    String getApiKey();

    /**
     * Returns a list of capture metadata currently pending upload on the
     * JACE. The list may be empty.
     *
     * <p>Each entry describes one .optg1 file on the JACE that has not yet
     * been confirmed-deleted.
     *
     * @return list of capture metadata
     * @throws Exception if the JACE cannot be reached or returns an error
     */
    List<RemoteCaptureInfo> listCaptures() throws Exception;

    /**
     * Downloads a single capture's raw .optg1 bytes from the JACE,
     * encoded as a Base64 string.
     *
     * @param captureId the unique capture identifier (e.g., "abc-123")
     * @return Base64-encoded .optg1 bytes, or an "error:" prefixed string
     *         on failure
     */
    String downloadCapture(String captureId);

    /**
     * Confirms to the JACE that a capture has been successfully uploaded
     * to the cloud, so the JACE may safely delete its local copy.
     *
     * @param captureId the unique capture identifier
     * @return {@code true} if the JACE confirmed deletion, {@code false}
     *         on error
     */
    boolean confirmDelete(String captureId);

    /**
     * Checks whether the JACE station is currently reachable.
     *
     * @return {@code true} if a connection can be established,
     *         {@code false} otherwise
     */
    boolean isReachable();
}
