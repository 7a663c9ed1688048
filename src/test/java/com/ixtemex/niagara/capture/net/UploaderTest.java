/*
 * Checks the Uploader against FakeHttp and a TestClock, with a JsonHistoryStore in a temp folder.
 * queued() writes a three-byte zip and adds a history entry pointing to it, which uploadNow and
 * the background loop then pick up. The tests map each kind of response to the history status and
 * failure reason it must leave, check that a host name with an underscore still yields the upload
 * URL with its port, and check that the loop waits for the keep-alive monitor to report the server
 * reachable and for a cooldown after each success.
 */
package com.ixtemex.niagara.capture.net;

import com.ixtemex.niagara.capture.core.CaptureHistoryEntry;
import com.ixtemex.niagara.capture.core.CaptureStatus;
import com.ixtemex.niagara.capture.core.ServerValidationState;
import com.ixtemex.niagara.capture.store.JsonHistoryStore;
import com.ixtemex.niagara.capture.util.TestClock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Uploader's status rules and its success cooldown, against a fake HttpAdapter. */
class UploaderTest {

    @TempDir
    File dir;

    /**
     * The URL is never contacted, because FakeHttp answers every call; "k" is the key that shows
     * up in the recorded uploads as "key=k".
     */
    private final ServerConfig config = ServerConfig.fromUrl("http://127.0.0.1:9").apiKey("k").build();

    private CaptureHistoryEntry queued(JsonHistoryStore store, String id) throws Exception {
        File zip = new File(dir, id + ".zip");
        Files.write(zip.toPath(), new byte[] {1, 2, 3});
        CaptureHistoryEntry e = CaptureHistoryEntry.builder().captureId(id)
                .startTime(OffsetDateTime.now()).zipFilePath(zip.getPath()).build();
        store.add(e);
        return e;
    }

    @Test
    void eachResponseKindSetsItsHistoryStatus() throws Exception {
        // 401 and 413 are expected to mark the capture itself failed, while 503 and transport
        // errors mark only the upload failed; a transport response with a null message reads as
        // "no response".
        Object[][] cases = {
            // response, expected status, expected failure reason
            {new HttpAdapter.HttpResponse(200, "{}", Map.of()), CaptureStatus.UPLOADED, null},
            {new HttpAdapter.HttpResponse(401, "bad key", Map.of()), CaptureStatus.FAILED_CAPTURE, "Authentication failed"},
            {new HttpAdapter.HttpResponse(413, null, Map.of()), CaptureStatus.FAILED_CAPTURE, "File too large"},
            {new HttpAdapter.HttpResponse(503, "down", Map.of()), CaptureStatus.FAILED_UPLOAD, "HTTP 503"},
            {new HttpAdapter.HttpResponse("Connection refused"), CaptureStatus.FAILED_UPLOAD, "transport: Connection refused"},
            {new HttpAdapter.HttpResponse((String) null), CaptureStatus.FAILED_UPLOAD, "transport: no response"},
        };
        // One store serves every case; each case uses its own id, cap0 to cap5, so entries never
        // collide.
        JsonHistoryStore store = new JsonHistoryStore(dir);
        for (int i = 0; i < cases.length; i++) {
            Object[] c = cases[i];
            FakeHttp http = new FakeHttp();
            http.upload = (HttpAdapter.HttpResponse) c[0];
            // A fresh FakeHttp and Uploader per case, so only that case's response is in play.
            Uploader uploader = new Uploader(http, new TestClock(), store, new KeepAliveMonitor(http, new TestClock()));
            uploader.setConfig(config);
            String id = "cap" + i;
            queued(store, id);

            boolean ok = uploader.uploadNow(id);

            CaptureHistoryEntry after = store.get(id).orElseThrow();
            assertEquals(c[1], after.getStatus(), "status for " + id);
            // uploadNow must return true exactly when no failure reason is expected, which is only
            // the 200 case.
            assertEquals(c[2] == null, ok, "result for " + id);
            if (c[2] != null) {
                assertEquals(c[2], after.getFailureReason(), "reason for " + id);
            }
        }
    }

    @Test
    void aHostNameTheUriParserCannotReadIsPostedToWithItsPort() throws Exception {
        JsonHistoryStore store = new JsonHistoryStore(dir);
        FakeHttp http = new FakeHttp();
        Uploader uploader = new Uploader(http, new TestClock(), store, new KeepAliveMonitor(http, new TestClock()));
        // The host contains an underscore; the expected URL keeps port 8080 and appends
        // /api/v2/upload.
        uploader.setConfig(ServerConfig.fromUrl("http://capture_cloud:8080").apiKey("k").build());
        queued(store, "a");

        assertTrue(uploader.uploadNow("a"));
        assertEquals("http://capture_cloud:8080/api/v2/upload", http.lastUploadUrl);
    }

    @Test
    void loopUploadsOnlyWhenReachableAndWaitsOutTheCooldown() throws Exception {
        JsonHistoryStore store = new JsonHistoryStore(dir);
        FakeHttp http = new FakeHttp();
        TestClock clock = new TestClock();
        KeepAliveMonitor monitor = new KeepAliveMonitor(http, clock);
        // The monitor and the uploader share one TestClock, so advancing clock.millis moves time
        // for both.
        Uploader uploader = new Uploader(http, clock, store, monitor);
        uploader.setConfig(config);
        queued(store, "a");
        queued(store, "b");
        uploader.start();
        try {
            // Keep-alive has not found the server yet: nothing is sent.
            nudge(uploader, 300);
            assertEquals(0, http.uploads.size());

            // Only after the monitor gets a config does checkNow reach FakeHttp, whose 200
            // keep-alive answer makes the server REACHABLE.
            monitor.setConfig(config);
            assertEquals(ServerValidationState.REACHABLE, monitor.checkNow());
            awaitPosted(uploader, http, 1);

            // Within 60 s of the success the second bundle waits.
            nudge(uploader, 300);
            assertEquals(1, http.uploads.size());

            // 60 001 ms takes the clock just past the 60 s window after the first success, so the
            // second bundle may go.
            clock.millis.addAndGet(60_001);
            awaitPosted(uploader, http, 2);
            // The uploads are expected in queue order, a before b, each under the configured key.
            assertEquals(List.of("a.zip key=k", "b.zip key=k"), http.uploads);
            assertEquals(CaptureStatus.UPLOADED, store.get("b").orElseThrow().getStatus());
        } finally {
            uploader.stop();
        }
    }

    /**
     * Wakes the loop every 20 ms for ms of real time, giving it many chances to upload when it
     * should not.
     */
    private static void nudge(Uploader uploader, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            uploader.wakeUp();
            Thread.sleep(20);
        }
    }

    /**
     * Waits up to 5 s of real time for n uploads, then fails if there are fewer, or more than n.
     */
    private static void awaitPosted(Uploader uploader, FakeHttp http, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        while (http.uploads.size() < n && System.currentTimeMillis() < end) {
            uploader.wakeUp();
            Thread.sleep(20);
        }
        assertTrue(http.uploads.size() >= n, "expected " + n + " upload(s), got " + http.uploads.size());
        assertFalse(http.uploads.size() > n, "too many uploads: " + http.uploads.size());
    }
}
