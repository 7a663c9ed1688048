/*
 * Checks each CollectOutcome that JaceCollector.collectOne gives for one FakeJace against a
 * FakeHttp cloud. The cases are JACE-side failures, an empty JACE, rejected and failed uploads,
 * and success with or without a confirmed delete. Every collector works in the same JUnit
 * temporary directory, and several tests assert it is empty afterwards, so the temp bundle must be
 * removed on both the success and the failure paths. Uploads are checked through FakeHttp's
 * records and confirmations through FakeJace.confirmed.
 */
package com.ixtemex.niagara.capture.relay;

import com.ixtemex.niagara.capture.net.FakeHttp;
import com.ixtemex.niagara.capture.net.HttpAdapter;
import com.ixtemex.niagara.capture.net.ServerConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** JaceCollector's outcomes with a scripted JACE and cloud. */
class JaceCollectorTest {

    @TempDir
    File tmp;

    private final ServerConfig config = ServerConfig.fromUrl("http://127.0.0.1:9").build();

    /**
     * A new collector for each call, but all of them share tmp, so one empty-directory check at
     * the end covers every collect in the test.
     */
    private CollectOutcome collect(FakeJace jace, FakeHttp http) {
        return new JaceCollector(jace, http, tmp).collectOne(config);
    }

    @Test
    void jaceSideFailuresAreJaceErrorsAndNothingIsUploaded() {
        FakeHttp http = new FakeHttp();

        FakeJace listFails = new FakeJace("J1", "k");
        listFails.listFailure = new IOException("fox refused");
        CollectOutcome o = collect(listFails, http);
        assertEquals(JaceCollector.CollectResult.JACE_ERROR, o.getResult());
        assertTrue(o.getMessage().contains("IOException: fox refused"), o.getMessage());

        FakeJace downloadFails = new FakeJace("J1", "k");
        // Raw download text is put into the map directly, bypassing with(), so the collector gets
        // this string in place of Base64. The message must quote both the ID and the text.
        downloadFails.downloads.put("c1", "error: file gone");
        o = collect(downloadFails, http);
        assertEquals(JaceCollector.CollectResult.JACE_ERROR, o.getResult());
        assertTrue(o.getMessage().contains("c1 (error: file gone)"), o.getMessage());

        FakeJace badBase64 = new FakeJace("J1", "k");
        // This text is not valid Base64. Decoding fails with an IllegalArgumentException while the
        // temp file is written, and that counts as a JACE error, not an upload failure.
        badBase64.downloads.put("c1", "not*base64!");
        o = collect(badBase64, http);
        assertEquals(JaceCollector.CollectResult.JACE_ERROR, o.getResult());
        assertTrue(o.getMessage().startsWith("temp write failed: IllegalArgumentException"), o.getMessage());

        // None of the three cases reaches the upload or the confirm, and the failed temp write
        // leaves no file behind.
        assertEquals(List.of(), http.uploads);
        assertEquals(List.of(), downloadFails.confirmed);
        assertEquals(0, tmp.listFiles().length);
    }

    @Test
    void emptyJaceIsNothingPending() {
        CollectOutcome o = collect(new FakeJace("J1", "k"), new FakeHttp());
        assertEquals(JaceCollector.CollectResult.NOTHING_PENDING, o.getResult());
    }

    @Test
    void rejectedUploadsCarryStatusAndAuthRejectionsNameTheStation() {
        FakeHttp http = new FakeHttp();
        // A 401 is an auth rejection: the message ends with a hint naming the station's apiKey
        // setting, and nothing is confirmed, so the capture stays on the JACE.
        http.upload = new HttpAdapter.HttpResponse(401, "no", Map.of());
        FakeJace jace = new FakeJace("JACE-07", "k").with("c1", new byte[] {1});
        CollectOutcome o = collect(jace, http);
        assertEquals(JaceCollector.CollectResult.UPLOAD_FAILED, o.getResult());
        assertEquals(401, o.getStatus());
        assertTrue(o.getMessage().endsWith("(BJaceTarget.apiKey for JACE-07)"), o.getMessage());
        assertEquals(List.of(), jace.confirmed);

        // A 500 gets a fixed message with no station hint; the directory check below covers both
        // collects.
        http.upload = new HttpAdapter.HttpResponse(500, null, Map.of());
        o = collect(new FakeJace("JACE-07", "k").with("c1", new byte[] {1}), http);
        assertEquals(500, o.getStatus());
        assertEquals("500 - cloud server error - try again later", o.getMessage());
        assertEquals(0, tmp.listFiles().length);
    }

    @Test
    void transportFailuresHaveNoStatus() {
        FakeHttp http = new FakeHttp();
        // A response with only a message has no HTTP status, so getStatus is null and the message
        // gets a "transport error: " prefix.
        http.upload = new HttpAdapter.HttpResponse("Connection reset");
        FakeJace jace = new FakeJace("J1", "k").with("c1", new byte[] {1});
        CollectOutcome o = collect(jace, http);
        assertEquals(JaceCollector.CollectResult.UPLOAD_FAILED, o.getResult());
        assertNull(o.getStatus());
        assertEquals("transport error: Connection reset", o.getMessage());

        // The same JACE is reused; c1 is still listed because the first collect never confirmed
        // it. A thrown exception becomes its simple class name and message.
        http.uploadThrows = new IllegalStateException("boom");
        o = collect(jace, http);
        assertEquals(JaceCollector.CollectResult.UPLOAD_FAILED, o.getResult());
        assertNull(o.getStatus());
        assertEquals("IllegalStateException: boom", o.getMessage());
        assertEquals(List.of(), jace.confirmed);
    }

    @Test
    void successUploadsTheOldestBundleWithTheTargetKeyThenConfirms() {
        // Includes 0 and -1 to show the bytes survive the Base64 decode and temp file unchanged,
        // negative byte values included.
        byte[] first = {9, 8, 7, 0, -1};
        FakeJace jace = new FakeJace("J1", "key-J1").with("c1", first).with("c2", new byte[] {2});
        FakeHttp http = new FakeHttp();

        CollectOutcome o = collect(jace, http);

        assertEquals(JaceCollector.CollectResult.SUCCESS, o.getResult());
        // Only c1, the first one listed, is downloaded and uploaded, under the name c1.optg1 with
        // the JACE's own key; c2 is left for a later collect.
        assertEquals(List.of("c1.optg1 key=key-J1"), http.uploads);
        assertArrayEquals(first, http.uploadedBytes.get(0));
        assertEquals(List.of("c1"), jace.downloaded);
        assertEquals(List.of("c1"), jace.confirmed);
        assertEquals(0, tmp.listFiles().length);
    }

    @Test
    void failedConfirmAfterUploadIsStillSuccess() {
        FakeJace jace = new FakeJace("J1", "k").with("c1", new byte[] {1});
        // The confirm reports failure after a successful upload; the outcome is still SUCCESS and
        // the temp file is still removed.
        jace.confirmResult = false;
        FakeHttp http = new FakeHttp();

        assertEquals(JaceCollector.CollectResult.SUCCESS, collect(jace, http).getResult());
        assertEquals(1, http.uploads.size());
        assertEquals(0, tmp.listFiles().length);
    }
}
