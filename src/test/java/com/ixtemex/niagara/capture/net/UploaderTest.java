package com.ixtemex.niagara.capture.net;

import com.ixtemex.niagara.capture.core.CaptureHistoryEntry;
import com.ixtemex.niagara.capture.core.CaptureStatus;
import com.ixtemex.niagara.capture.core.ServerValidationState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Uploader's status rules and its success cooldown, against a scripted HttpAdapter. */
class UploaderTest {

    @TempDir
    File dir;

    /** Answers GET with 200 and each upload with the next scripted response. */
    static class ScriptedHttp implements HttpAdapter {
        final List<HttpResponse> uploads = new ArrayList<>();
        final List<String> postedNames = new ArrayList<>();

        @Override
        public HttpResponse get(String url, Map<String, String> headers, ServerConfig config) {
            return new HttpResponse(200, "", Map.of());
        }

        @Override
        public synchronized HttpResponse postFile(String url, Map<String, String> headers, File file,
                                                  String uploadFileName, String apiKey, ServerConfig config) {
            postedNames.add(uploadFileName);
            return uploads.isEmpty() ? new HttpResponse(200, "{}", Map.of()) : uploads.remove(0);
        }

        synchronized int posted() {
            return postedNames.size();
        }
    }

    private final ServerConfig config = ServerConfig.fromUrl("http://127.0.0.1:9").apiKey("k").build();

    private CaptureHistoryEntry queued(MemoryHistoryStore store, String id) throws Exception {
        File zip = new File(dir, id + ".zip");
        Files.write(zip.toPath(), new byte[] {1, 2, 3});
        CaptureHistoryEntry e = CaptureHistoryEntry.builder().captureId(id)
                .startTime(OffsetDateTime.now()).zipFilePath(zip.getPath()).build();
        store.add(e);
        return e;
    }

    @Test
    void eachResponseKindSetsItsHistoryStatus() throws Exception {
        Object[][] cases = {
            // response, expected status, expected failure reason
            {new HttpAdapter.HttpResponse(200, "{}", Map.of()), CaptureStatus.UPLOADED, null},
            {new HttpAdapter.HttpResponse(401, "bad key", Map.of()), CaptureStatus.FAILED_CAPTURE, "Authentication failed"},
            {new HttpAdapter.HttpResponse(403, null, Map.of()), CaptureStatus.FAILED_CAPTURE, "Authentication failed"},
            {new HttpAdapter.HttpResponse(413, null, Map.of()), CaptureStatus.FAILED_CAPTURE, "File too large"},
            {new HttpAdapter.HttpResponse(503, "down", Map.of()), CaptureStatus.FAILED_UPLOAD, "HTTP 503"},
            {new HttpAdapter.HttpResponse("Connection refused"), CaptureStatus.FAILED_UPLOAD, "transport: Connection refused"},
            {new HttpAdapter.HttpResponse((String) null), CaptureStatus.FAILED_UPLOAD, "transport: no response"},
        };
        for (Object[] c : cases) {
            MemoryHistoryStore store = new MemoryHistoryStore();
            ScriptedHttp http = new ScriptedHttp();
            http.uploads.add((HttpAdapter.HttpResponse) c[0]);
            Uploader uploader = new Uploader(http, new TestClock(), store, new KeepAliveMonitor(http, new TestClock()));
            uploader.setConfig(config);
            String id = "cap" + ((HttpAdapter.HttpResponse) c[0]).getStatusCode();
            queued(store, id);

            boolean ok = uploader.uploadNow(id);

            CaptureHistoryEntry after = store.get(id).orElseThrow();
            assertEquals(c[1], after.getStatus(), "status for " + id);
            assertEquals(c[2] == null, ok, "result for " + id);
            if (c[2] != null) {
                assertEquals(c[2], after.getFailureReason(), "reason for " + id);
            }
        }
    }

    @Test
    void loopUploadsOnlyWhenReachableAndWaitsOutTheCooldown() throws Exception {
        MemoryHistoryStore store = new MemoryHistoryStore();
        ScriptedHttp http = new ScriptedHttp();
        TestClock clock = new TestClock();
        KeepAliveMonitor monitor = new KeepAliveMonitor(http, clock);
        Uploader uploader = new Uploader(http, clock, store, monitor);
        uploader.setConfig(config);
        queued(store, "a");
        queued(store, "b");
        uploader.start();
        try {
            // Keep-alive has not found the server yet: nothing is sent.
            nudge(uploader, 300);
            assertEquals(0, http.posted());

            monitor.setConfig(config);
            assertEquals(ServerValidationState.REACHABLE, monitor.checkNow());
            awaitPosted(uploader, http, 1);

            // Within 60 s of the success the second bundle waits.
            nudge(uploader, 300);
            assertEquals(1, http.posted());

            clock.millis.addAndGet(60_001);
            awaitPosted(uploader, http, 2);
            assertEquals(List.of("a.zip", "b.zip"), http.postedNames);
            assertEquals(CaptureStatus.UPLOADED, store.get("b").orElseThrow().getStatus());
        } finally {
            uploader.stop();
        }
    }

    private static void nudge(Uploader uploader, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            uploader.wakeUp();
            Thread.sleep(20);
        }
    }

    private static void awaitPosted(Uploader uploader, ScriptedHttp http, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        while (http.posted() < n && System.currentTimeMillis() < end) {
            uploader.wakeUp();
            Thread.sleep(20);
        }
        assertTrue(http.posted() >= n, "expected " + n + " upload(s), got " + http.posted());
        assertFalse(http.posted() > n, "too many uploads: " + http.posted());
    }
}
