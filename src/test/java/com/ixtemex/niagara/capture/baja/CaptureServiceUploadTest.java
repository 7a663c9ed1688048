/*
 * Exercises direct upload of finished bundles to a local capture-cloud HTTP server started on a
 * free port with one accepted API key. Each test builds and starts its own station through
 * start(), runs a single-frame capture session, and reads the station's history file to follow the
 * bundle's status while the uploader works on another thread. The tests cover a successful upload,
 * an unknown key, pinging, a server that is down until retryUploads, and switching upload mode at
 * run time.
 */
package com.ixtemex.niagara.capture.baja;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.sys.BStation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixtemex.niagara.capture.core.CaptureEvent;
import com.ixtemex.niagara.capture.core.Direction;
import com.ixtemex.niagara.capture.core.LinkInfo;
import com.tridium.platform.BSystemPlatformService;

import standin.CaptureCloudServer;

/** DIRECT uploads to the capture-cloud stand-in, through the service in a started station. */
class CaptureServiceUploadTest {
    /**
     * The only API key the server accepts.
     */
    private static final String KEY = "key-jace1";

    @TempDir File home;
    @TempDir File cloudDir;
    private CaptureCloudServer cloud;
    private BStation station;
    private BIxtemexPacketCaptureService service;

    @BeforeEach
    void cloudUp() throws IOException {
        // Port 0 lets the server take a free port; it stores accepted bundles in cloudDir under
        // their file names.
        cloud = new CaptureCloudServer(0, cloudDir, Set.of(KEY));
        cloud.start();
    }

    @AfterEach
    void stop() {
        // A station exists only once a test has called start().
        if (station != null) station.stopStation();
        cloud.stop();
    }

    @Test
    void directModeUploadsEachFinishedBundleToTheCloud() throws Exception {
        start(cloudUrl(), KEY, true);
        // The check has already run by the time startStation returns, so it reflects the running
        // server.
        assertEquals("Server reachable", service.getServerValidation());

        String id = capture();
        File local = new File(home, "ixtemex/" + id + ".zip");
        // Upload happens in the background; success means the history says UPLOADED, the local
        // file is gone and the local count is back to zero.
        Stations.await("the upload", () -> "UPLOADED".equals(historyStatus(id)) && !local.exists()
            && service.getLocalCaptureCount() == 0);
        File sent = new File(cloudDir, id + ".zip");
        // The size recorded in the history must equal the size of the file the server stored.
        assertEquals(historyLine(id).replaceAll(".*\"sizeBytes\": (\\d+).*", "$1"), String.valueOf(sent.length()));
        // The manifest inside the uploaded zip carries the same capture id.
        assertTrue(CaptureServiceCaptureTest.unzip(Files.readAllBytes(sent.toPath())).get("manifest.json")
            .contains("\"captureId\": \"" + id + "\""));
    }

    @Test
    void anUnknownApiKeyEndsTheBundleAsFailedCapture() throws Exception {
        start(cloudUrl(), "wrong-key", true);

        String id = capture();
        // A refused key ends the bundle as FAILED_CAPTURE with the reason in the history, and
        // nothing reaches the server.
        Stations.await("the refused upload", () -> "FAILED_CAPTURE".equals(historyStatus(id)));
        assertTrue(historyLine(id).contains("\"failureReason\": \"Authentication failed\""), historyLine(id));
        assertEquals(0, cloudDir.list().length);
    }

    @Test
    void pingServerReportsTheCloudsAnswer() throws Exception {
        start(cloudUrl(), KEY, false);
        service.pingServer();
        // A successful ping reports OK with the HTTP status code.
        assertEquals("ping OK - 200", service.getStatus());

        cloud.stop();
        service.pingServer();
        // After the server stops, the ping fails with a real reason rather than a null message,
        // and validation follows this latest result.
        assertTrue(service.getStatus().startsWith("ping failed - "), service.getStatus());
        assertFalse(service.getStatus().endsWith("null"), service.getStatus());
        assertEquals("Server unreachable", service.getServerValidation());
    }

    @Test
    void aBundleWaitsWhileTheCloudIsDownAndRetryUploadsSendsItOnceItIsBack() throws Exception {
        // The port is kept so a new server can later be started at the address the service was
        // configured with.
        int port = cloud.getPort();
        cloud.stop();
        start(cloudUrl(port), KEY, true);
        assertEquals("Server unreachable", service.getServerValidation());

        String id = capture();
        File local = new File(home, "ixtemex/" + id + ".zip");
        byte[] bundle = Files.readAllBytes(local.toPath());
        // With the server down, the bundle stays queued in the store folder.
        assertEquals("QUEUED", historyStatus(id));

        cloud = new CaptureCloudServer(port, cloudDir, Set.of(KEY));
        cloud.start();
        // retryUploads sends the queued bundle; the bytes stored remotely must equal the local
        // bundle exactly.
        service.retryUploads();
        Stations.await("the retried upload", () -> "UPLOADED".equals(historyStatus(id)) && !local.exists());
        assertArrayEquals(bundle, Files.readAllBytes(new File(cloudDir, id + ".zip").toPath()));
        assertEquals("Server reachable", service.getServerValidation());
    }

    @Test
    void switchingUploadModeAtRunTimeStopsAndRestartsTheUploader() throws Exception {
        start(cloudUrl(), KEY, true);
        assertEquals("Server reachable", service.getServerValidation());

        // Switching to supervisor at run time stops the uploader, and validation becomes N/A.
        service.setUploadMode(BUploadMode.supervisor);
        assertEquals("N/A", service.getServerValidation());
        String id = capture();
        service.retryUploads();
        // With no uploader running, retryUploads changes nothing: status stays idle and the bundle
        // stays queued on disk.
        assertEquals("idle", service.getStatus(), "no uploader is running to retry");
        assertTrue(new File(home, "ixtemex/" + id + ".zip").exists());
        assertEquals("QUEUED", historyStatus(id));

        // Switching back to direct starts a new uploader, which then uploads the bundle left
        // queued.
        service.setUploadMode(BUploadMode.direct);
        Stations.await("the upload after switching back", () -> "UPLOADED".equals(historyStatus(id)));
        assertTrue(new File(cloudDir, id + ".zip").isFile());
        assertEquals("Server reachable", service.getServerValidation());
    }

    // ---------------------------------------------------------------------------------------

    private void start(String url, String apiKey, boolean enabled) {
        // A new service per test, configured before the station is built and started.
        service = new BIxtemexPacketCaptureService();
        service.setServerUrl(url);
        service.setApiKey(apiKey);
        service.setEnabled(enabled);
        station = Stations.station("jace1", home, service, new BSystemPlatformService());
        station.startStation();
    }

    private String cloudUrl() {
        return cloudUrl(cloud.getPort());
    }

    private static String cloudUrl(int port) {
        return "http://127.0.0.1:" + port;
    }

    /** Runs one capture session with one frame; @return its capture id, from the history file */
    private String capture() throws IOException {
        service.setCapture(true);
        service.onPacketReceived(CaptureEvent.builder()
            .timestamp(OffsetDateTime.now())
            .direction(Direction.RX)
            .link(LinkInfo.builder().iface("BacnetIpPort").build())
            .rawBytes(CaptureServiceCaptureTest.frame(1))
            .build());
        service.setCapture(false);
        // Each test runs only one capture, so the first captureId in the history is this
        // session's.
        Matcher m = Pattern.compile("\"captureId\": \"([^\"]+)\"").matcher(history());
        assertTrue(m.find());
        return m.group(1);
    }

    private String history() {
        try {
            return Files.readString(new File(home, "ixtemex/capture-history.json").toPath());
        } catch (IOException e) {
            // Rethrown unchecked so history() can be called from await conditions, which cannot
            // throw IOException.
            throw new UncheckedIOException(e);
        }
    }

    private String historyLine(String captureId) {
        for (String line : history().split("\n")) {
            if (line.contains("\"captureId\": \"" + captureId + "\"")) return line;
        }
        // An empty result makes historyStatus report absent.
        return "";
    }

    private String historyStatus(String captureId) {
        Matcher m = Pattern.compile("\"status\": \"(\\w+)\"").matcher(historyLine(captureId));
        return m.find() ? m.group(1) : "absent";
    }
}
