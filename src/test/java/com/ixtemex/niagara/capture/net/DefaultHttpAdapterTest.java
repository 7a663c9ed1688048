/*
 * Checks DefaultHttpAdapter's wire behaviour against a JDK HttpServer on an ephemeral loopback
 * port. The single handler records each request's method, three headers and raw body into the
 * atomic fields, then answers with replyStatus and replyBody, which a test may change before it
 * calls the adapter. The tests compare postFile's exact multipart bytes, check how an error-status
 * body is read, and check the result when nothing listens on the port.
 */
package com.ixtemex.niagara.capture.net;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The request DefaultHttpAdapter sends and how it reads answers, against a JDK HttpServer. */
class DefaultHttpAdapterTest {

    @TempDir
    File dir;

    private HttpServer server;
    private final AtomicReference<String> method = new AtomicReference<>();
    private final AtomicReference<Map<String, String>> headers = new AtomicReference<>();
    private final AtomicReference<byte[]> body = new AtomicReference<>();
    /**
     * Volatile because the handler reads these on the server's thread after the test thread sets
     * them.
     */
    private volatile int replyStatus = 200;
    private volatile String replyBody = "{\"ok\":true}";

    /**
     * Only the server address is set; each call is given its full URL from url().
     */
    private final ServerConfig config = ServerConfig.builder().serverAddress("127.0.0.1").build();

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the OS pick a free port; url() reads the bound port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            method.set(ex.getRequestMethod());
            // Header values pass through String.valueOf, so a missing header is stored as "null"
            // instead of making Map.of throw on a null value.
            headers.set(Map.of(
                    "content-type", String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")),
                    "accept", String.valueOf(ex.getRequestHeaders().getFirst("Accept")),
                    "x-site", String.valueOf(ex.getRequestHeaders().getFirst("X-Site"))));
            body.set(ex.getRequestBody().readAllBytes());
            byte[] out = replyBody.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, not the character count, so the reply
            // is framed exactly.
            ex.sendResponseHeaders(replyStatus, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    void postFileSendsApiKeyFieldThenFilePartWithCallerHeaders() throws Exception {
        File f = new File(dir, "local.bin");
        // The content holds 0, 0xFF and a CRLF, so the file part must be copied byte for byte,
        // with no text decoding or line-ending change.
        byte[] content = {0, 1, 2, (byte) 0xFF, '\r', '\n', 'x'};
        Files.write(f.toPath(), content);

        HttpAdapter.HttpResponse r = new DefaultHttpAdapter().postFile(
                url("/api/v2/upload"), Map.of("X-Site", "north"), f, "st_1.optg1", "key-1", config);

        assertTrue(r.isSuccess());
        assertEquals(200, r.getStatusCode());
        assertEquals("{\"ok\":true}", r.getBody());
        assertEquals("POST", method.get());
        assertEquals("north", headers.get().get("x-site"));
        assertEquals("application/json", headers.get().get("accept"));
        String ct = headers.get().get("content-type");
        assertTrue(ct.startsWith("multipart/form-data; boundary="), ct);
        // The offset 9 is the length of "boundary=", so b is the bare boundary token the adapter
        // generated.
        String b = ct.substring(ct.indexOf("boundary=") + 9);

        // Expected layout: the apiKey field comes first, then the file part named by the upload
        // name, never the local name local.bin, and typed application/zip.
        String head = "--" + b + "\r\n"
                + "Content-Disposition: form-data; name=\"apiKey\"\r\n\r\n"
                + "key-1\r\n"
                + "--" + b + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"st_1.optg1\"\r\n"
                + "Content-Type: application/zip\r\n\r\n";
        String tail = "\r\n--" + b + "--\r\n";
        byte[] expected = concat(head.getBytes(StandardCharsets.UTF_8), content, tail.getBytes(StandardCharsets.UTF_8));
        // ISO-8859-1 maps each byte to one char, so the 0xFF byte survives the comparison and a
        // mismatch prints as a readable string diff.
        assertEquals(new String(expected, StandardCharsets.ISO_8859_1), new String(body.get(), StandardCharsets.ISO_8859_1));
    }

    @Test
    void errorStatusBodyIsReadFromTheErrorStream() {
        replyStatus = 403;
        // The reply holds a newline, which the assertion below expects to be gone from getBody().
        replyBody = "denied\nfor key";

        // Null is passed for the headers; the request must still go out as a GET.
        HttpAdapter.HttpResponse r = new DefaultHttpAdapter().get(url("/"), null, config);

        assertEquals("GET", method.get());
        assertFalse(r.isSuccess());
        assertFalse(r.isConnectionError());
        assertEquals(403, r.getStatusCode());
        assertEquals("deniedfor key", r.getBody());
    }

    @Test
    void refusedConnectionIsAConnectionErrorAndNeverASuccess() throws Exception {
        int freePort;
        // Binding and then closing the socket yields a loopback port with no listener, so the
        // adapter's connect is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freePort = s.getLocalPort();
        }

        HttpAdapter.HttpResponse r = new DefaultHttpAdapter().get("http://127.0.0.1:" + freePort + "/", null, config);

        // A refused connection must be flagged as a connection error, not a success, and must
        // carry a message.
        assertTrue(r.isConnectionError());
        assertFalse(r.isSuccess());
        assertNotNull(r.getErrorMessage());
    }

    /**
     * Joins the arrays in order; two passes, first for the total length and then to copy each part
     * at its running offset.
     */
    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        int i = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, i, p.length);
            i += p.length;
        }
        return out;
    }
}
