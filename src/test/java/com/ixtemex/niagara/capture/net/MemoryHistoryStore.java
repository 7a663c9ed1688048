package com.ixtemex.niagara.capture.net;

import com.ixtemex.niagara.capture.core.CaptureHistoryEntry;
import com.ixtemex.niagara.capture.core.CaptureStatus;
import com.ixtemex.niagara.capture.store.HistoryStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/** In-memory HistoryStore for the Uploader tests; entries keep insertion order. */
class MemoryHistoryStore implements HistoryStore {

    private final Map<String, CaptureHistoryEntry> entries = new LinkedHashMap<>();

    @Override public synchronized void add(CaptureHistoryEntry e) { entries.put(e.getCaptureId(), e); }
    @Override public synchronized void update(CaptureHistoryEntry e) { entries.put(e.getCaptureId(), e); }
    @Override public synchronized Optional<CaptureHistoryEntry> get(String id) { return Optional.ofNullable(entries.get(id)); }
    @Override public synchronized List<CaptureHistoryEntry> getAll() { return new ArrayList<>(entries.values()); }
    @Override public synchronized List<CaptureHistoryEntry> getByStatus(CaptureStatus s) {
        return entries.values().stream().filter(e -> e.getStatus() == s).collect(Collectors.toList());
    }
    @Override public synchronized List<CaptureHistoryEntry> getPendingUpload() {
        return entries.values().stream().filter(e -> e.getStatus().shouldRetryUpload()).collect(Collectors.toList());
    }
    @Override public synchronized boolean delete(String id) { return entries.remove(id) != null; }
    @Override public synchronized boolean markDeleted(String id) { return mark(id, CaptureStatus.DELETED); }
    @Override public synchronized boolean markUploaded(String id) { return mark(id, CaptureStatus.UPLOADED); }
    @Override public void save() { }
    @Override public void load() { }
    @Override public synchronized void clear() { entries.clear(); }

    private boolean mark(String id, CaptureStatus s) {
        CaptureHistoryEntry e = entries.get(id);
        if (e == null) return false;
        entries.put(id, e.withStatus(s));
        return true;
    }
}
