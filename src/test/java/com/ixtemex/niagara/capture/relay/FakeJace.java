/*
 * Scripted JaceConnection for the relay tests: captures are stored as Base64 strings in insertion
 * order, and listCaptures reports them or throws the set failure. Every download and confirm call
 * is recorded by ID. The fields are package-visible so tests can set raw download text,
 * reachability and the confirm result directly.
 */
package com.ixtemex.niagara.capture.relay;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Scripted JaceConnection: captures by ID, an optional list failure, and call records. */
class FakeJace implements JaceConnection {
    final String name;
    final String apiKey;
    /**
     * LinkedHashMap keeps insertion order, so the first capture added is listed first; the
     * collector tests rely on this when checking which capture goes first.
     */
    final Map<String, String> downloads = new LinkedHashMap<>();
    Exception listFailure;
    boolean reachable = true;
    boolean confirmResult = true;
    final List<String> downloaded = new ArrayList<>();
    final List<String> confirmed = new ArrayList<>();

    FakeJace(String name, String apiKey) {
        this.name = name;
        this.apiKey = apiKey;
    }

    /** Adds a capture whose download returns the given bytes in Base64. */
    FakeJace with(String id, byte[] bytes) {
        // For example, the bytes {1} are stored as "AQ==".
        downloads.put(id, Base64.getEncoder().encodeToString(bytes));
        return this;
    }

    @Override public String getStationName() { return name; }
    @Override public String getApiKey() { return apiKey; }

    @Override
    public List<RemoteCaptureInfo> listCaptures() throws Exception {
        if (listFailure != null) throw listFailure;
        List<RemoteCaptureInfo> out = new ArrayList<>();
        for (String id : downloads.keySet()) {
            out.add(new RemoteCaptureInfo(id, 1, OffsetDateTime.now(), name));
        }
        return out;
    }

    @Override
    public String downloadCapture(String id) {
        downloaded.add(id);
        // The ID is recorded before the lookup, so even an unknown ID (which returns null) appears
        // in downloaded.
        return downloads.get(id);
    }

    @Override
    public boolean confirmDelete(String id) {
        confirmed.add(id);
        // The ID is recorded whatever confirmResult says, so tests can check that confirm was
        // attempted even when it reports failure.
        return confirmResult;
    }

    @Override public boolean isReachable() { return reachable; }
}
