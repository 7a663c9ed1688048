/*
 * Sends HTTP GET requests and multipart file-upload POST requests through HttpURLConnection, and
 * turns every outcome into an HttpResponse instead of throwing. Each public method runs its
 * private worker inside AccessController.doPrivileged. The worker builds the connection in
 * createConnection (method, timeouts from ServerConfig, Accept header, caller headers), writes any
 * body, reads status, body and headers in readResponse, and disconnects in finally. The upload
 * body is an apiKey form field, then the file as an application/zip part, then the closing
 * boundary.
 */
package com.ixtemex.niagara.capture.net;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultHttpAdapter implements HttpAdapter {

    private static final Logger LOG = Logger.getLogger(DefaultHttpAdapter.class.getName());
    private static final int BUFFER_SIZE = 8192;

    @Override
    public HttpResponse get(String url, Map<String, String> headers, ServerConfig config) {
        // doPrivileged runs the request with this code's own permissions rather than those of its
        // callers. The catch below turns a wrapped checked exception into an error response built
        // from its message.
        try {
            return AccessController.doPrivileged(
                (PrivilegedExceptionAction<HttpResponse>) () -> doGet(url, headers, config)
            );
        } catch (PrivilegedActionException e) {
            LOG.log(Level.FINE, "GET request failed: " + url, e.getCause());
            return new HttpResponse(e.getCause().getMessage());
        }
    }

    private HttpResponse doGet(String url, Map<String, String> headers, ServerConfig config) throws Exception {
        HttpURLConnection conn = null;
        try {
            // createConnection only configures the connection. The request is actually sent when
            // readResponse asks for the status code.
            conn = createConnection(url, "GET", headers, config);
            return readResponse(conn);
        } catch (Exception e) {
            LOG.log(Level.FINE, "GET request failed: " + url, e);
            // Failures such as timeouts or a malformed URL come back as an error HttpResponse
            // carrying the exception message, so callers never see the exception itself.
            return new HttpResponse(e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public HttpResponse postFile(String url, Map<String, String> headers,
                                  File file, String uploadFileName, String apiKey, ServerConfig config) {
        try {
            return AccessController.doPrivileged(
                (PrivilegedExceptionAction<HttpResponse>) () -> doPostFile(url, headers, file, uploadFileName, apiKey, config)
            );
        } catch (PrivilegedActionException e) {
            LOG.log(Level.FINE, "POST request failed: " + url, e.getCause());
            return new HttpResponse(e.getCause().getMessage());
        }
    }

    private HttpResponse doPostFile(String url, Map<String, String> headers,
                                     File file, String uploadFileName, String apiKey, ServerConfig config) throws Exception {
        HttpURLConnection conn = null;
        try {
            // The boundary changes with the current millisecond, and every part written below must
            // use this exact value.
            String boundary = "----IxtemexUpload" + System.currentTimeMillis();
            conn = createConnection(url, "POST", headers, config);
            conn.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body streams without its
            // total length being known in advance.
            conn.setChunkedStreamingMode(0);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // The parts are written in a fixed order: field, file, closing boundary. Closing the
            // stream finishes the body before readResponse waits for the server's reply.
            try (OutputStream os = conn.getOutputStream()) {
                writeFormField(os, boundary, "apiKey", apiKey);
                writeFilePart(os, boundary, "file", file, uploadFileName);
                writeBytes(os, "--" + boundary + "--\r\n");
                os.flush();
            }

            return readResponse(conn);
        } catch (Exception e) {
            LOG.log(Level.FINE, "POST request failed: " + url, e);
            return new HttpResponse(e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Writes one text part: boundary line, Content-Disposition header, blank line, then the value.
     * A null value is sent as the text "null" because of string concatenation.
     */
    private void writeFormField(OutputStream os, String boundary, String name, String value) throws IOException {
        writeBytes(os, "--" + boundary + "\r\n");
        writeBytes(os, "Content-Disposition: form-data; name=\"" + name + "\"\r\n");
        writeBytes(os, "\r\n");
        writeBytes(os, value + "\r\n");
    }

    private void writeFilePart(OutputStream os, String boundary, String fieldName, File file, String uploadFileName) throws IOException {
        // An empty or null upload name falls back to the file's own name on disk.
        String name = (uploadFileName != null && !uploadFileName.isEmpty()) ? uploadFileName : file.getName();
        writeBytes(os, "--" + boundary + "\r\n");
        writeBytes(os, "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + sanitizeFileName(name) + "\"\r\n");
        writeBytes(os, "Content-Type: application/zip\r\n");
        writeBytes(os, "\r\n");

        // Copies the file in 8192-byte chunks, so the whole file is never held in memory.
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        }
        // The CRLF ends the file data so that the next boundary line starts on a line of its own.
        writeBytes(os, "\r\n");
    }

    private void writeBytes(OutputStream os, String s) throws IOException {
        os.write(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces control characters, quotes, slashes, backslashes and the characters :*?<>| with
     * underscores. For example "a/b:c.zip" becomes "a_b_c.zip", while "." and ".." fall back to
     * upload.optg1.
     */
    private static String sanitizeFileName(String name) {
        if (name == null || name.isEmpty()) {
            return "upload.optg1";
        }
        String cleaned = name.replaceAll("[\\x00-\\x1F\\x7F\"/\\\\:*?<>|]", "_");
        if (cleaned.isEmpty() || cleaned.equals(".") || cleaned.equals("..")) {
            return "upload.optg1";
        }
        return cleaned;
    }

    private HttpURLConnection createConnection(String url, String method,
                                                 Map<String, String> headers, ServerConfig config) throws IOException {
        // A malformed URL throws here as an IOException, which the calling worker turns into an
        // error response.
        URL urlObj = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

        conn.setRequestMethod(method);
        conn.setConnectTimeout(config.getConnectTimeoutMs());
        conn.setReadTimeout(config.getReadTimeoutMs());
        conn.setRequestProperty("Accept", "application/json");

        // Caller headers are applied after Accept, so a caller can replace it.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        return conn;
    }

    private HttpResponse readResponse(HttpURLConnection conn) throws IOException {
        // This call connects and sends the request if that has not happened yet, then blocks until
        // the reply arrives or the read timeout is hit.
        int statusCode = conn.getResponseCode();

        // A status of 400 or more is read from the error stream, which can be null, in which case
        // the body stays null.
        InputStream is = (statusCode >= 400) ? conn.getErrorStream() : conn.getInputStream();
        String body = null;

        if (is != null) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine removes line breaks, so a body with several lines is joined with no
                // separator between them.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                body = sb.toString();
            }
        }

        Map<String, String> responseHeaders = new HashMap<>();
        // The status line's entry has a null key and is skipped. For a header that repeats, only
        // the first value is kept.
        for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                responseHeaders.put(entry.getKey(), entry.getValue().get(0));
            }
        }

        return new HttpResponse(statusCode, body, responseHeaders);
    }
}
