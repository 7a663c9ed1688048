package com.ixtemex.niagara.capture.net;

import com.ixtemex.niagara.capture.core.CaptureHistoryEntry;
import com.ixtemex.niagara.capture.core.CaptureStatus;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.Set;

import standin.CaptureCloudServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Uploader + DefaultHttpAdapter against the capture cloud stand-in. */
class UploaderCloudTest {

    @TempDir
    File dir;

    @Test
    void knownKeyStoresTheBundleByteIdenticalUnknownKeyIsRejected() throws Exception {
        File cloudDir = new File(dir, "cloud");
        CaptureCloudServer cloud = new CaptureCloudServer(0, cloudDir, Set.of("good-key"));
        cloud.start();
        try {
            byte[] bundle = new byte[300_000];
            new java.util.Random(7).nextBytes(bundle);
            MemoryHistoryStore store = new MemoryHistoryStore();
            for (String id : new String[] {"st_1", "st_2"}) {
                File zip = new File(dir, id + ".optg1");
                Files.write(zip.toPath(), bundle);
                store.add(CaptureHistoryEntry.builder().captureId(id).startTime(OffsetDateTime.now())
                        .zipFilePath(zip.getPath()).build());
            }
            HttpAdapter http = HttpAdapter.createDefault();
            TestClock clock = new TestClock();
            String url = "http://127.0.0.1:" + cloud.getPort();

            Uploader good = new Uploader(http, clock, store, new KeepAliveMonitor(http, clock));
            good.setConfig(ServerConfig.fromUrl(url).apiKey("good-key").build());
            assertTrue(good.uploadNow("st_1"));
            assertArrayEquals(bundle, Files.readAllBytes(new File(cloudDir, "st_1.optg1").toPath()));
            assertEquals(CaptureStatus.UPLOADED, store.get("st_1").orElseThrow().getStatus());

            Uploader bad = new Uploader(http, clock, store, new KeepAliveMonitor(http, clock));
            bad.setConfig(ServerConfig.fromUrl(url).apiKey("other-key").build());
            assertFalse(bad.uploadNow("st_2"));
            assertFalse(new File(cloudDir, "st_2.optg1").exists());
            CaptureHistoryEntry rejected = store.get("st_2").orElseThrow();
            assertEquals(CaptureStatus.FAILED_CAPTURE, rejected.getStatus());
            assertEquals("Authentication failed", rejected.getFailureReason());
        } finally {
            cloud.stop();
        }
    }
}
