package com.ixtemex.niagara.capture.store;

import com.ixtemex.niagara.capture.core.CaptureHistoryEntry;
import com.ixtemex.niagara.capture.core.CaptureStatus;
import static com.ixtemex.niagara.capture.io.JsonCaptureWriter.quote;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link HistoryStore} kept in memory and persisted to {@code capture-history.json} in the
 * storage directory after every change.
 *
 * <p>File layout, one entry object per line, null fields left out:
 * <pre>
 * {
 *   "entries": [
 *     {"captureId": "st_1700000000", "startTime": "2023-11-14T22:13:20Z", "endTime": "...",
 *      "durationSeconds": 60, "sizeBytes": 1234, "status": "QUEUED", "failureReason": "...",
 *      "zipFilePath": "/.../st_1700000000.zip"}
 *   ]
 * }
 * </pre>
 * All methods are synchronized on the store, so the capture and uploader threads can share it.
 * Moving an entry to UPLOADED or DELETED through {@link #markUploaded}, {@link #markDeleted} or
 * {@link #rotateOldCaptures} also deletes its bundle file, since those states keep no local file.
 */
public class JsonHistoryStore implements HistoryStore {
    private static final Logger LOG = Logger.getLogger(JsonHistoryStore.class.getName());
    private static final DateTimeFormatter ISO_FORMAT = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    /** Name of the history file inside the storage directory. */
    private static final String FILE_NAME = "capture-history.json";

    private final File historyFile;
    /** Entries by capture ID, in insertion order. */
    private final Map<String, CaptureHistoryEntry> entries = new LinkedHashMap<>();

    /**
     * @param storageDir directory holding the bundles and the history file
     */
    public JsonHistoryStore(File storageDir) {
        this.historyFile = new File(Objects.requireNonNull(storageDir, "storageDir required"), FILE_NAME);
    }

    /**
     * Adds the entry, replacing any entry with the same capture ID.
     */
    @Override
    public synchronized void add(CaptureHistoryEntry entry) {
        entries.put(entry.getCaptureId(), entry);
        save();
    }

    /**
     * Replaces the entry with the same capture ID; an unknown ID is ignored.
     */
    @Override
    public synchronized void update(CaptureHistoryEntry entry) {
        if (entries.containsKey(entry.getCaptureId())) {
            entries.put(entry.getCaptureId(), entry);
            save();
        } else {
            LOG.fine("[IxtemexCapture] History update for unknown capture ignored: " + entry.getCaptureId());
        }
    }

    @Override
    public synchronized Optional<CaptureHistoryEntry> get(String captureId) {
        return Optional.ofNullable(entries.get(captureId));
    }

    @Override
    public synchronized List<CaptureHistoryEntry> getAll() {
        return new ArrayList<>(entries.values());
    }

    @Override
    public synchronized List<CaptureHistoryEntry> getByStatus(CaptureStatus status) {
        List<CaptureHistoryEntry> result = new ArrayList<>();
        for (CaptureHistoryEntry e : entries.values()) {
            if (e.getStatus() == status) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Entries whose status {@link CaptureStatus#shouldRetryUpload() should be uploaded}, oldest
     * start time first.
     */
    @Override
    public synchronized List<CaptureHistoryEntry> getPendingUpload() {
        List<CaptureHistoryEntry> result = new ArrayList<>();
        for (CaptureHistoryEntry e : entries.values()) {
            if (e.getStatus().shouldRetryUpload()) {
                result.add(e);
            }
        }
        result.sort(Comparator.comparing(CaptureHistoryEntry::getStartTime));
        return result;
    }

    /**
     * Removes the entry from the history; its bundle file, if any, is left on disk.
     */
    @Override
    public synchronized boolean delete(String captureId) {
        if (entries.remove(captureId) == null) {
            return false;
        }
        save();
        return true;
    }

    /**
     * Sets DELETED and deletes the entry's bundle file.
     */
    @Override
    public synchronized boolean markDeleted(String captureId) {
        return mark(captureId, CaptureStatus.DELETED);
    }

    /**
     * Sets UPLOADED and deletes the entry's bundle file.
     */
    @Override
    public synchronized boolean markUploaded(String captureId) {
        return mark(captureId, CaptureStatus.UPLOADED);
    }

    /**
     * Deletes the bundle files of the oldest captures that still have local files (by start
     * time) until at most {@code maxLocal} remain, and marks them DELETED. Entries whose bundle
     * file is already gone are marked DELETED first and not counted.
     *
     * @return the number of captures whose bundles were deleted
     */
    @Override
    public synchronized int rotateOldCaptures(int maxLocal) {
        List<CaptureHistoryEntry> local = new ArrayList<>();
        boolean changed = false;
        for (CaptureHistoryEntry e : new ArrayList<>(entries.values())) {
            if (!e.getStatus().hasLocalFiles()) {
                continue;
            }
            if (e.getZipFilePath() == null || !new File(e.getZipFilePath()).exists()) {
                entries.put(e.getCaptureId(), e.withStatus(CaptureStatus.DELETED));
                changed = true;
            } else {
                local.add(e);
            }
        }
        local.sort(Comparator.comparing(CaptureHistoryEntry::getStartTime));
        int removed = 0;
        for (int i = 0; i < local.size() - Math.max(maxLocal, 0); i++) {
            CaptureHistoryEntry e = local.get(i);
            deleteBundle(e);
            entries.put(e.getCaptureId(), e.withStatus(CaptureStatus.DELETED));
            removed++;
            changed = true;
        }
        if (changed) {
            save();
        }
        return removed;
    }

    /**
     * Writes all entries to the history file (through a temporary file that replaces it).
     * A write failure is logged; the entries stay in memory.
     */
    @Override
    public synchronized void save() {
        StringBuilder sb = new StringBuilder("{\n  \"entries\": [");
        boolean first = true;
        for (CaptureHistoryEntry e : entries.values()) {
            sb.append(first ? "\n    " : ",\n    ");
            first = false;
            sb.append("{\"captureId\": ").append(quote(e.getCaptureId()));
            sb.append(", \"startTime\": ").append(quote(e.getStartTime().format(ISO_FORMAT)));
            if (e.getEndTime() != null) {
                sb.append(", \"endTime\": ").append(quote(e.getEndTime().format(ISO_FORMAT)));
            }
            sb.append(", \"durationSeconds\": ").append(e.getDurationSeconds());
            sb.append(", \"sizeBytes\": ").append(e.getSizeBytes());
            sb.append(", \"status\": ").append(quote(e.getStatus().name()));
            if (e.getFailureReason() != null) {
                sb.append(", \"failureReason\": ").append(quote(e.getFailureReason()));
            }
            if (e.getZipFilePath() != null) {
                sb.append(", \"zipFilePath\": ").append(quote(e.getZipFilePath()));
            }
            sb.append('}');
        }
        sb.append(first ? "]\n}\n" : "\n  ]\n}\n");
        try {
            File dir = historyFile.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File tmp = new File(dir, FILE_NAME + ".tmp");
            Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            // ATOMIC_MOVE renames over the old file in one step; REPLACE_EXISTING alone deletes it
            // first, so a reader (or a crash) in between would find no history at all.
            Files.move(tmp.toPath(), historyFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "[IxtemexCapture] Failed to save capture history: " + historyFile, e);
        }
    }

    /**
     * Replaces the entries with those in the history file. A missing file gives an empty history;
     * an unreadable or malformed file is logged and also gives an empty history.
     */
    @Override
    public synchronized void load() {
        entries.clear();
        if (!historyFile.exists()) {
            return;
        }
        try {
            String text = new String(Files.readAllBytes(historyFile.toPath()), StandardCharsets.UTF_8);
            for (Map<String, Object> m : new Reader(text).readEntries()) {
                CaptureHistoryEntry e = CaptureHistoryEntry.builder()
                    .captureId((String) m.get("captureId"))
                    .startTime(time(m.get("startTime")))
                    .endTime(time(m.get("endTime")))
                    .durationSeconds(number(m.get("durationSeconds")))
                    .sizeBytes(number(m.get("sizeBytes")))
                    .status(CaptureStatus.valueOf((String) m.get("status")))
                    .failureReason((String) m.get("failureReason"))
                    .zipFilePath((String) m.get("zipFilePath"))
                    .build();
                entries.put(e.getCaptureId(), e);
            }
            LOG.fine("[IxtemexCapture] Loaded " + entries.size() + " history entries from " + historyFile);
        } catch (IOException | RuntimeException e) {
            entries.clear();
            LOG.log(Level.WARNING, "[IxtemexCapture] Cannot read capture history " + historyFile
                + " - starting with an empty history", e);
        }
    }

    /**
     * Removes all entries and saves the empty history; bundle files are left on disk.
     */
    @Override
    public synchronized void clear() {
        entries.clear();
        save();
    }

    private boolean mark(String captureId, CaptureStatus status) {
        CaptureHistoryEntry e = entries.get(captureId);
        if (e == null) {
            return false;
        }
        deleteBundle(e);
        entries.put(captureId, e.withStatus(status));
        save();
        return true;
    }

    private static void deleteBundle(CaptureHistoryEntry e) {
        if (e.getZipFilePath() == null) {
            return;
        }
        File f = new File(e.getZipFilePath());
        if (f.exists() && !f.delete()) {
            LOG.warning("[IxtemexCapture] Failed to delete bundle file: " + f.getAbsolutePath());
        }
    }

    private static OffsetDateTime time(Object value) {
        return value == null ? null : OffsetDateTime.parse((String) value, ISO_FORMAT);
    }

    private static long number(Object value) {
        return value == null ? 0L : (Long) value;
    }

    /**
     * Reads the layout written by {@link #save()}: an object whose {@code "entries"} array holds
     * flat objects with string, integer or null values.
     */
    private static final class Reader {
        private final String s;
        private int pos;

        Reader(String s) {
            this.s = s;
        }

        List<Map<String, Object>> readEntries() {
            List<Map<String, Object>> result = new ArrayList<>();
            expect('{');
            if (peek() == '}') {
                return result;
            }
            do {
                String key = readString();
                expect(':');
                if (!"entries".equals(key)) {
                    throw error("unexpected field " + key);
                }
                expect('[');
                if (peek() == ']') {
                    pos++;
                    continue;
                }
                do {
                    result.add(readFlatObject());
                } while (consume(','));
                expect(']');
            } while (consume(','));
            expect('}');
            return result;
        }

        private Map<String, Object> readFlatObject() {
            Map<String, Object> m = new HashMap<>();
            expect('{');
            if (consume('}')) {
                return m;
            }
            do {
                String key = readString();
                expect(':');
                m.put(key, readValue());
            } while (consume(','));
            expect('}');
            return m;
        }

        private Object readValue() {
            char c = peek();
            if (c == '"') {
                return readString();
            }
            if (s.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            if (c == '-') {
                pos++;
            }
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                pos++;
            }
            if (start == pos) {
                throw error("value expected");
            }
            return Long.parseLong(s.substring(start, pos));
        }

        private String readString() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) {
                    throw error("unterminated string");
                }
                char c = s.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char esc = s.charAt(pos++);
                switch (esc) {
                    case 'u':
                        sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    default:
                        sb.append(esc);
                }
            }
        }

        private char peek() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
            if (pos >= s.length()) {
                throw error("unexpected end");
            }
            return s.charAt(pos);
        }

        private boolean consume(char c) {
            if (peek() == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!consume(c)) {
                throw error("'" + c + "' expected");
            }
        }

        private IllegalStateException error(String what) {
            return new IllegalStateException("Malformed history file at " + pos + ": " + what);
        }
    }
}
