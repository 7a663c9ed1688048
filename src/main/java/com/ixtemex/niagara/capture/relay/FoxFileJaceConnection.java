package com.ixtemex.niagara.capture.relay;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.fox.BFoxProxySession;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;

/**
 * A {@link JaceConnection} that reaches the JACE's {@code file:^ixtemex} directory over a FOX
 * session. The pending captures are the {@code .optg1} bundles in that directory; the capture ID
 * is the file name without {@code .optg1}. Every call opens its own session, engages it, and
 * disengages and closes it before returning.
 */
public class FoxFileJaceConnection implements JaceConnection {

    private static final Logger LOG = Logger.getLogger(FoxFileJaceConnection.class.getName());
    private static final String REMOTE_DIR_ORD = "file:^ixtemex";
    private static final String BUNDLE_SUFFIX = ".optg1";

    private final String stationName;
    private final String host;
    private final int port;
    private final boolean secure;
    private final String user;
    private final String pass;
    private final String apiKey;

    /**
     * @param stationName name reported in outcomes (the supervisor passes the target's slot name)
     * @param host        FOX host of the JACE
     * @param port        FOX port
     * @param secure      true for foxs
     * @param user        FOX user
     * @param pass        FOX password
     * @param apiKey      the target's key for uploading this JACE's bundles
     */
    public FoxFileJaceConnection(String stationName, String host, int port, boolean secure,
                                 String user, String pass, String apiKey) {
        this.stationName = stationName;
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.user = user;
        this.pass = pass;
        this.apiKey = apiKey;
    }

    @Override
    public String getStationName() {
        return stationName;
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    /**
     * Lists the {@code .optg1} files in the remote {@code file:^ixtemex}, oldest first by
     * last-modified time; the start time of each entry is that time in UTC.
     */
    @Override
    public List<RemoteCaptureInfo> listCaptures() throws Exception {
        String purpose = purpose("list");
        BFoxProxySession session = open(purpose);
        try {
            BObject resolved = BOrd.make(REMOTE_DIR_ORD).get(session);
            if (!(resolved instanceof BIFile) || !((BIFile) resolved).isDirectory()) {
                throw new IOException(REMOTE_DIR_ORD + " is not a directory on " + stationName);
            }
            BIFile dir = (BIFile) resolved;
            BIFile[] children = dir.getFileSpace().getChildren(dir);
            List<BIFile> bundles = new ArrayList<>();
            if (children != null) {
                for (BIFile child : children) {
                    String name = child.getFileName();
                    if (name != null && name.endsWith(BUNDLE_SUFFIX) && !child.isDirectory()) {
                        bundles.add(child);
                    }
                }
            }
            // Oldest first, so JaceCollector takes the oldest bundle; equal times go by name.
            bundles.sort(Comparator.comparingLong(BIFile::getLastModified)
                    .thenComparing(BIFile::getFileName));
            List<RemoteCaptureInfo> result = new ArrayList<>();
            for (BIFile f : bundles) {
                String name = f.getFileName();
                String id = name.substring(0, name.length() - BUNDLE_SUFFIX.length());
                OffsetDateTime modified = OffsetDateTime.ofInstant(
                        Instant.ofEpochMilli(f.getLastModified()), ZoneOffset.UTC);
                result.add(new RemoteCaptureInfo(id, f.getSize(), modified, stationName));
            }
            LOG.fine("[Relay] " + stationName + ": " + result.size() + " bundle(s) in " + REMOTE_DIR_ORD);
            return result;
        } finally {
            close(session, purpose);
        }
    }

    /**
     * Reads {@code <captureId>.optg1} from the remote directory and returns its bytes in Base64,
     * or {@code "error: <exception>: <message>"} when the session or the read fails.
     */
    @Override
    public String downloadCapture(String captureId) {
        String purpose = purpose("download");
        BFoxProxySession session = null;
        try {
            session = open(purpose);
            BIFile file = resolveBundle(session, captureId);
            byte[] bytes;
            try (InputStream in = file.getInputStream()) {
                bytes = in.readAllBytes();
            }
            return Base64.getEncoder().encodeToString(bytes);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "[Relay] " + stationName + ": download of " + captureId + " failed", e);
            return "error: " + e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            close(session, purpose);
        }
    }

    /**
     * Deletes {@code <captureId>.optg1} in the remote directory.
     *
     * @return false when the session or the delete fails
     */
    @Override
    public boolean confirmDelete(String captureId) {
        String purpose = purpose("delete");
        BFoxProxySession session = null;
        try {
            session = open(purpose);
            resolveBundle(session, captureId).delete();
            return true;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "[Relay] " + stationName + ": delete of " + captureId + " failed", e);
            return false;
        } finally {
            close(session, purpose);
        }
    }

    /**
     * Whether a session to the JACE engages with these credentials.
     */
    @Override
    public boolean isReachable() {
        String purpose = purpose("reach");
        BFoxProxySession session = null;
        try {
            session = open(purpose);
            return true;
        } catch (Exception e) {
            LOG.log(Level.FINE, "[Relay] " + stationName + ": not reachable", e);
            return false;
        } finally {
            close(session, purpose);
        }
    }

    private String purpose(String call) {
        return "ixtemex-relay-" + call + "-" + System.identityHashCode(this);
    }

    /**
     * Makes and engages a session. When engaging fails the session is closed before the
     * exception is passed on.
     */
    private BFoxProxySession open(String purpose) throws Exception {
        BFoxProxySession session = BFoxProxySession.make(BHost.getHost(host), port, secure, user, pass);
        try {
            session.engageNoRetry(purpose);
        } catch (Exception e) {
            close(session, purpose);
            throw e;
        }
        return session;
    }

    private BIFile resolveBundle(BFoxProxySession session, String captureId) throws IOException {
        String ord = REMOTE_DIR_ORD + "/" + captureId + BUNDLE_SUFFIX;
        BObject resolved = BOrd.make(ord).get(session);
        if (!(resolved instanceof BIFile)) {
            throw new IOException(ord + " is not a file on " + stationName);
        }
        return (BIFile) resolved;
    }

    private void close(BFoxProxySession session, String purpose) {
        if (session == null) {
            return;
        }
        // Separate try blocks so close still runs when disengage throws.
        try { session.disengage(purpose); } catch (Exception ignore) { LOG.log(Level.FINE, "disengage failed", ignore); }
        try { session.close(); } catch (Exception ignore) { LOG.log(Level.FINE, "close failed", ignore); }
    }
}
