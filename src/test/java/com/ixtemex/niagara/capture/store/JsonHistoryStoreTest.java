package com.ixtemex.niagara.capture.store;

import com.ixtemex.niagara.capture.core.CaptureHistoryEntry;
import com.ixtemex.niagara.capture.core.CaptureStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class JsonHistoryStoreTest {

    @TempDir
    File dir;

    private static final OffsetDateTime T0 = OffsetDateTime.of(2024, 5, 1, 8, 0, 0, 0, ZoneOffset.ofHours(2));

    private CaptureHistoryEntry entry(String id, int minute, CaptureStatus status, boolean withFile)
            throws IOException {
        File zip = new File(dir, id + ".zip");
        if (withFile) {
            Files.write(zip.toPath(), new byte[]{1, 2, 3});
        }
        return CaptureHistoryEntry.builder().captureId(id).startTime(T0.plusMinutes(minute))
                .status(status).zipFilePath(zip.getAbsolutePath()).build();
    }

    private JsonHistoryStore reloaded() {
        JsonHistoryStore s = new JsonHistoryStore(dir);
        s.load();
        return s;
    }

    private static List<String> ids(List<CaptureHistoryEntry> entries) {
        return entries.stream().map(CaptureHistoryEntry::getCaptureId).collect(Collectors.toList());
    }

    @Test
    void everyChangeIsPersistedAndReloaded() throws IOException {
        JsonHistoryStore empty = new JsonHistoryStore(dir);
        empty.load();
        assertTrue(empty.getAll().isEmpty(), "a missing history file is an empty history");

        JsonHistoryStore store = new JsonHistoryStore(dir);
        CaptureHistoryEntry full = CaptureHistoryEntry.builder().captureId("st_1").startTime(T0)
                .endTime(T0.plusSeconds(75)).durationSeconds(75).sizeBytes(123_456_789_012L)
                .status(CaptureStatus.FAILED_UPLOAD).failureReason("HTTP 500 \"body\"\nline2\\x\u0001 °C")
                .zipFilePath(new File(dir, "st_1.optg1").getAbsolutePath()).build();
        store.add(full);
        store.add(entry("st_2", 1, CaptureStatus.QUEUED, false));
        store.update(store.get("st_2").get().withStatus(CaptureStatus.FAILED_CAPTURE, "Auth"));
        store.update(entry("unknown", 2, CaptureStatus.QUEUED, false));

        CaptureHistoryEntry back = reloaded().get("st_1").orElseThrow();
        assertEquals(full.getStartTime(), back.getStartTime());
        assertEquals(full.getEndTime(), back.getEndTime());
        assertEquals(75, back.getDurationSeconds());
        assertEquals(123_456_789_012L, back.getSizeBytes());
        assertEquals(CaptureStatus.FAILED_UPLOAD, back.getStatus());
        assertEquals(full.getFailureReason(), back.getFailureReason());
        assertEquals(full.getZipFilePath(), back.getZipFilePath());
        assertEquals(List.of("st_1", "st_2"), ids(reloaded().getAll()), "unknown id is not added by update");
        assertEquals("Auth", reloaded().get("st_2").get().getFailureReason());
        assertNull(reloaded().get("st_2").get().getEndTime());

        assertTrue(store.delete("st_2"));
        assertFalse(store.delete("st_2"));
        assertEquals(List.of("st_1"), ids(reloaded().getAll()));
        store.clear();
        assertTrue(reloaded().getAll().isEmpty());
    }

    @Test
    void pendingUploadHoldsQueuedAndFailedUploadOldestFirst() throws IOException {
        JsonHistoryStore store = new JsonHistoryStore(dir);
        store.add(entry("late", 30, CaptureStatus.QUEUED, true));
        store.add(entry("uploaded", 0, CaptureStatus.UPLOADED, false));
        store.add(entry("failedUpload", 20, CaptureStatus.FAILED_UPLOAD, true));
        store.add(entry("failedCapture", 5, CaptureStatus.FAILED_CAPTURE, false));
        store.add(entry("early", 10, CaptureStatus.QUEUED, true));
        store.add(entry("deleted", 1, CaptureStatus.DELETED, false));

        assertEquals(List.of("early", "failedUpload", "late"), ids(store.getPendingUpload()));
        assertEquals(List.of("late", "early"), ids(store.getByStatus(CaptureStatus.QUEUED)));
    }

    @Test
    void rotationDeletesTheOldestLocalBundlesBeyondTheLimit() throws IOException {
        JsonHistoryStore store = new JsonHistoryStore(dir);
        // Added newest first, so rotation must go by start time, not insertion order.
        for (int i = 11; i >= 0; i--) {
            store.add(entry("c" + i, i, i == 3 ? CaptureStatus.FAILED_UPLOAD : CaptureStatus.QUEUED, true));
        }
        store.add(entry("uploadedOld", -5, CaptureStatus.UPLOADED, false));

        assertEquals(2, store.rotateOldCaptures(10));
        assertFalse(new File(dir, "c0.zip").exists());
        assertFalse(new File(dir, "c1.zip").exists());
        assertTrue(new File(dir, "c2.zip").exists());
        assertTrue(new File(dir, "c11.zip").exists());
        JsonHistoryStore back = reloaded();
        assertEquals(CaptureStatus.DELETED, back.get("c0").get().getStatus());
        assertEquals(CaptureStatus.DELETED, back.get("c1").get().getStatus());
        assertEquals(CaptureStatus.UPLOADED, back.get("uploadedOld").get().getStatus());
        assertEquals(10, back.countLocalCaptures());
        assertEquals(0, back.rotateOldCaptures(10));
        assertEquals(7, back.rotateOldCaptures(3));
        assertEquals(List.of("c9", "c10", "c11"), ids(back.getPendingUpload()));
    }

    @Test
    void markUploadedAndMarkDeletedRemoveTheBundleFile() throws IOException {
        JsonHistoryStore store = new JsonHistoryStore(dir);
        store.add(entry("up", 0, CaptureStatus.QUEUED, true));
        store.add(entry("del", 1, CaptureStatus.FAILED_UPLOAD, true));

        assertTrue(store.markUploaded("up"));
        assertTrue(store.markDeleted("del"));
        assertFalse(store.markUploaded("nope"));

        assertFalse(new File(dir, "up.zip").exists());
        assertFalse(new File(dir, "del.zip").exists());
        assertEquals(CaptureStatus.UPLOADED, reloaded().get("up").get().getStatus());
        assertEquals(CaptureStatus.DELETED, reloaded().get("del").get().getStatus());
        assertTrue(reloaded().getPendingUpload().isEmpty());
    }

    @Test
    void entriesWhoseBundleIsGoneAreHealedToDeletedAndNotCounted() throws IOException {
        JsonHistoryStore store = new JsonHistoryStore(dir);
        store.add(entry("gone", 0, CaptureStatus.QUEUED, false));
        store.add(entry("noPath", 1, CaptureStatus.QUEUED, false).toBuilder().zipFilePath(null).build());
        store.add(entry("here1", 2, CaptureStatus.QUEUED, true));
        store.add(entry("here2", 3, CaptureStatus.QUEUED, true));

        assertEquals(2, store.countLocalCaptures());
        assertEquals(CaptureStatus.DELETED, reloaded().get("gone").get().getStatus());
        assertEquals(CaptureStatus.DELETED, reloaded().get("noPath").get().getStatus());

        // Rotation skips (and heals) missing bundles rather than counting them against the limit.
        store.add(entry("gone2", 4, CaptureStatus.FAILED_UPLOAD, false));
        assertEquals(0, store.rotateOldCaptures(2));
        assertTrue(new File(dir, "here1.zip").exists());
        assertEquals(CaptureStatus.DELETED, reloaded().get("gone2").get().getStatus());
    }

    @Test
    void concurrentWritersLoseNoEntries() throws Exception {
        JsonHistoryStore store = new JsonHistoryStore(dir);
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            int base = t * 100;
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 50; i++) {
                    store.add(CaptureHistoryEntry.builder().captureId("c" + (base + i))
                            .startTime(T0.plusSeconds(base + i)).build());
                    store.getPendingUpload();
                }
            });
            threads[t].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        assertEquals(200, reloaded().getAll().size());
    }
}
