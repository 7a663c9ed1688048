/*
 * Stands in for HttpAdapter in uploader tests. get always returns the keepAlive answer. postFile
 * records the upload name with its api key, the URL and the file's bytes, then returns the answer
 * set for that key or else the shared upload answer. Tests set the public fields directly.
 */
package com.ixtemex.niagara.capture.net;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** HttpAdapter with a fixed keep-alive answer and upload answers; records each upload. */
public class FakeHttp implements HttpAdapter {
    public HttpResponse keepAlive = new HttpResponse(200, "", Map.of());
    public HttpResponse upload = new HttpResponse(200, "{}", Map.of());
    /** Upload answers for particular api keys, overriding {@link #upload}. */
    public final Map<String, HttpResponse> uploadByKey = new HashMap<>();
    /**
     * When set, every postFile throws it before anything is recorded, so uploads stays unchanged.
     */
    public RuntimeException uploadThrows;
    /** "name key=apiKey" of each upload; uploads may come from another thread. */
    public final List<String> uploads = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> uploadedBytes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because postFile may run on the uploader's thread while the test thread reads it.
     */
    public volatile String lastUploadUrl;

    @Override
    public HttpResponse get(String url, Map<String, String> headers, ServerConfig config) {
        return keepAlive;
    }

    @Override
    public HttpResponse postFile(String url, Map<String, String> headers, File file,
                                 String uploadFileName, String apiKey, ServerConfig config) {
        if (uploadThrows != null) throw uploadThrows;
        uploads.add(uploadFileName + " key=" + apiKey);
        lastUploadUrl = url;
        try {
            // The file's bytes are read during the call, so a later deletion of the bundle does
            // not affect what the test inspects.
            uploadedBytes.add(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return uploadByKey.getOrDefault(apiKey, upload);
    }
}
