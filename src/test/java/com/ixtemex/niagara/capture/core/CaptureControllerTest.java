/*
 * Drives a CaptureController end to end inside a temp folder. Each test builds one through
 * controller(), feeds synthetic ReadProperty events into the ServiceBacnetTap, and then reads back
 * the history store and the zipped bundles. The StorageGuard takes its free-space figure from the
 * freeBytes counter, so a test can shrink disk space in the middle of a session. The completion
 * listener records each finished capture as "ok:reason". Segment rolls, the session ending on
 * disable or low storage, packager failure and encryption failure are each checked through store
 * entries, bundle manifests and the files left behind.
 */
package com.ixtemex.niagara.capture.core;

import com.ixtemex.niagara.capture.bundle.BundleEncryptor;
import com.ixtemex.niagara.capture.bundle.BundlePackager;
import com.ixtemex.niagara.capture.net.Uploader;
import com.ixtemex.niagara.capture.store.JsonHistoryStore;
import com.ixtemex.niagara.capture.tap.ServiceBacnetTap;
import com.ixtemex.niagara.capture.util.Clock;
import com.ixtemex.niagara.capture.util.StorageGuard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

class CaptureControllerTest {

    @TempDir
    File dir;

    /**
     * Free space as the StorageGuard sees it: 10L << 30 is 10 GiB, enough for any start, while the
     * low-storage test drops it to 50L << 20 (50 MiB), at which the start is refused.
     */
    private final AtomicLong freeBytes = new AtomicLong(10L << 30);
    /**
     * Filled by onCaptureComplete as "true:reason" or "false:reason"; a copy-on-write list so
     * entries added by the controller are visible to the assertions.
     */
    private final List<String> completions = new CopyOnWriteArrayList<>();
    /**
     * Replaced on every controller() call, so feed() and the assertions always target the newest
     * controller's store and tap.
     */
    private JsonHistoryStore store;
    private ServiceBacnetTap tap;

    /**
     * Builds a controller on a fresh store in dir, using the system clock, an Uploader given null
     * for its adapter and monitor, and fixed station and network info.
     */
    private CaptureController controller(BundlePackager packager) {
        store = new JsonHistoryStore(dir);
        Clock clock = Clock.system();
        tap = new ServiceBacnetTap(clock);
        // The guard reads freeBytes::get on demand, so a later freeBytes.set changes its answer
        // without rebuilding the controller.
        CaptureController c = new CaptureController(tap, StorageGuard.create(dir, store, freeBytes::get),
                store, packager, new Uploader(null, clock, store, null), clock,
                new StationInfo("Main Bldg #2", "id-1", StationInfo.Platform.JACE, "4.14"),
                new NetworkInfo("Drivers/BacnetNetwork", NetworkInfo.NetworkType.BACNET_IP));
        c.setStateChangeListener(new CaptureController.StateChangeListener() {
            @Override public void onStateChanged(CaptureRunState o, CaptureRunState n) { }
            @Override public void onSizeChanged(double mb) { }
            @Override public void onCaptureComplete(String id, boolean ok, String reason) {
                completions.add(ok + ":" + reason);
            }
        });
        // Enabled before returning, because a disabled controller refuses startCapture, as the
        // disabling test shows.
        c.setEnabled(true);
        return c;
    }

    private CaptureController controller() {
        // The default packager writes its bundles straight into dir, next to the history file.
        return controller(new BundlePackager(dir));
    }

    /**
     * Pushes one RX ReadProperty event per i in [from, to) into the tap, as if the driver had
     * received it, each with invokeId i and the same four-byte raw frame.
     */
    private void feed(int from, int to) {
        for (int i = from; i < to; i++) {
            tap.onPacketReceived(CaptureEvent.builder().direction(Direction.RX).service("ReadProperty")
                    .invokeId(i).rawBytes(new byte[]{(byte) 0x81, 0x0a, 0, 4})
                    .link(LinkInfo.builder().type("ip").iface("BacnetIp").build()).build());
        }
    }

    /** Entry name to text for every entry of the bundle. */
    private static Map<String, String> unzip(File zip) throws IOException {
        Map<String, String> out = new HashMap<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                // Each entry is decoded as UTF-8 text, which suits the manifest and capture.txt
                // entries the tests read.
                out.put(e.getName(), new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static int lines(String text) {
        // An empty text counts as 0 rather than the 1 that splitting "" gives; a trailing newline
        // adds no line, because split drops trailing empty strings.
        return text.isEmpty() ? 0 : text.split("\n").length;
    }

    /** Everything in the storage folder except the history file, sorted. */
    private List<String> storageFiles() {
        // Drops the history file so only bundles and still-open segment folders remain; an empty
        // result means nothing was left behind.
        return Arrays.stream(dir.list()).filter(n -> !n.startsWith("capture-history")).sorted().toList();
    }

    @Test
    void sizeLimitIsCheckedEveryTenthEventAndHexSegmentsRollToo() throws IOException {
        CaptureController c = controller();
        c.setOutputFormat(OutputFormat.HEX);
        // A 1-byte limit is exceeded at every size check, so the segment sizes show how often the
        // check runs: with 25 events, segments of 10, 10 and 5.
        c.setMaxCaptureSizeBytes(1);
        assertTrue(c.startCapture());
        feed(0, 25);
        assertTrue(c.stopCapture());

        List<CaptureHistoryEntry> all = store.getAll();
        assertEquals(3, all.size());
        // The last segment of 5 is closed by stopCapture, not by the limit, so only the first two
        // manifests carry the size stop reason, shown as 0 MB.
        int[] counts = {10, 10, 5};
        for (int i = 0; i < 3; i++) {
            Map<String, String> bundle = unzip(new File(all.get(i).getZipFilePath()));
            assertEquals(counts[i], lines(bundle.get("capture.txt")));
            assertTrue(bundle.get("manifest.json").contains("\"outputFormat\": \"hex\""));
            assertEquals(i < 2, bundle.get("manifest.json")
                    .contains("\"stopReason\": \"Maximum file size reached (0 MB)\""));
        }
    }

    @Test
    void eventsArrivingWhileARolledSegmentIsZippedGoToTheNextSegment() throws IOException {
        // This packager injects traffic during the first roll, to check where events go while a
        // segment is being zipped.
        CaptureController c = controller(new BundlePackager(dir) {
            @Override
            public File createBundle(String id, File manifest, File capture) throws IOException {
                // The store is empty only while the first segment is packaged, so the extra event
                // is fed exactly once.
                if (store.getAll().isEmpty()) {
                    feed(2, 3); // traffic keeps arriving while the first segment is zipped
                }
                return super.createBundle(id, manifest, capture);
            }
        });
        // With a limit of 2 packets, events 0 and 1 fill the first segment; event 2 arrives during
        // its zipping and must land in the second segment, which stopCapture then packages with
        // packetCount 1.
        c.setMaxPacketCount(2);
        assertTrue(c.startCapture());
        feed(0, 2);
        assertTrue(c.stopCapture());

        List<CaptureHistoryEntry> all = store.getAll();
        assertEquals(2, all.size());
        assertTrue(unzip(new File(all.get(1).getZipFilePath())).get("manifest.json")
                .contains("\"packetCount\": 1"));
    }

    @Test
    void disablingEndsTheSessionWithItsReasonAndBlocksNewStarts() throws IOException {
        CaptureController c = controller();
        assertTrue(c.startCapture());
        feed(0, 2);
        // Disabling mid-session packages the open segment as QUEUED, with "Capture service
        // disabled" as its stop reason, and leaves nothing running.
        c.setEnabled(false);

        assertEquals(CaptureRunState.DISABLED, c.getState());
        assertFalse(c.startCapture());
        assertFalse(c.stopCapture(), "nothing left to stop");
        CaptureHistoryEntry e = store.getAll().get(0);
        assertEquals(1, store.getAll().size());
        assertEquals(CaptureStatus.QUEUED, e.getStatus());
        assertTrue(unzip(new File(e.getZipFilePath())).get("manifest.json")
                .contains("\"stopReason\": \"Capture service disabled\""));
    }

    @Test
    void lowStorageRefusesTheStartAndEndsTheSessionAtTheNextRoll() throws IOException {
        CaptureController c = controller();
        // At 50 MiB free the start is refused with ERROR_INSUFFICIENT_STORAGE, and no segment
        // folder is created.
        freeBytes.set(50L << 20);
        assertFalse(c.startCapture());
        assertEquals(CaptureRunState.ERROR_INSUFFICIENT_STORAGE, c.getState());
        assertTrue(storageFiles().isEmpty());

        freeBytes.set(10L << 30);
        c.setMaxPacketCount(2);
        assertTrue(c.startCapture(), "a storage error can be retried once space is back");
        feed(0, 1);
        // Space drops after the first event, so the roll triggered by the second event finds too
        // little space and ends the session; the finished two-packet bundle is still queued.
        freeBytes.set(50L << 20);
        feed(1, 3); // second event fills the segment; the third finds the session ended

        assertEquals(CaptureRunState.ERROR_INSUFFICIENT_STORAGE, c.getState());
        assertEquals(1, store.getAll().size());
        assertEquals(CaptureStatus.QUEUED, store.getAll().get(0).getStatus());
        assertTrue(unzip(new File(store.getAll().get(0).getZipFilePath())).get("manifest.json")
                .contains("\"packetCount\": 2"));
        assertEquals(1, storageFiles().size(), "no segment folder is left open");
        assertFalse(tap.isRunning());
    }

    @Test
    void packagerFailureRecordsAFailedCaptureAndCleansUp() {
        // The packager's folder does not exist, so bundle creation fails: stopCapture returns
        // false, the entry is FAILED_CAPTURE with no zip path, the listener gets false, and the
        // segment files are removed.
        CaptureController c = controller(new BundlePackager(new File(dir, "missing")));
        assertTrue(c.startCapture());
        feed(0, 2);
        assertFalse(c.stopCapture());

        assertEquals(CaptureRunState.IDLE, c.getState());
        CaptureHistoryEntry e = store.getAll().get(0);
        assertEquals(CaptureStatus.FAILED_CAPTURE, e.getStatus());
        assertTrue(e.getFailureReason().startsWith("Finalization error"), e.getFailureReason());
        assertNull(e.getZipFilePath());
        assertTrue(store.getPendingUpload().isEmpty());
        assertTrue(completions.get(0).startsWith("false:"));
        assertTrue(storageFiles().isEmpty());
    }

    @Test
    void aFailingKeyKeepsThePlaintextAsFailed() throws Exception {
        CaptureController c = controller();
        // A 512-bit key is too small for OAEP with SHA-256, so wrapping the AES key fails.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(512);
        c.setBundleEncryptor(new BundleEncryptor(gen.generateKeyPair().getPublic()));
        assertTrue(c.startCapture());
        feed(0, 2);
        // stopCapture still reports true here; the encryption failure shows only in the history
        // entry.
        assertTrue(c.stopCapture());

        CaptureHistoryEntry failed = store.getAll().get(0);
        assertEquals(CaptureStatus.FAILED_CAPTURE, failed.getStatus());
        assertTrue(failed.getFailureReason().startsWith("Encryption error"), failed.getFailureReason());
        // The plaintext .zip stays on disk and no .optg1 is produced; a FAILED_CAPTURE entry is
        // also kept off the pending-upload list.
        assertTrue(new File(dir, failed.getCaptureId() + ".zip").exists());
        assertFalse(new File(dir, failed.getCaptureId() + ".optg1").exists());
        assertTrue(store.getPendingUpload().isEmpty());
    }
}
