// Stand-in: a small working replacement for the capture cloud, not the real service. It serves
// only what the module calls: GET / (keep-alive and ping) and POST /api/v2/upload (multipart
// upload with an apiKey form field and a file part).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Capture cloud replacement on 127.0.0.1. {@code POST /api/v2/upload} parses the
 * multipart/form-data body; when the {@code apiKey} field is one of the accepted keys it stores
 * the {@code file} part in the storage folder under the part's file name and answers 200; an
 * unknown key gives 401, a missing file part 400.
 * {@code GET /} answers 200.
 */
public class CaptureCloudServer {

    private static final String UPLOAD_PATH = "/api/v2/upload";

    private final int requestedPort;
    private final File folder;
    private final Set<String> apiKeys;
    private HttpServer server;

    /**
     * @param port    port on 127.0.0.1; 0 picks a free one (see {@link #getPort()})
     * @param folder  where uploaded files are stored
     * @param apiKeys accepted values of the {@code apiKey} form field
     */
    public CaptureCloudServer(int port, File folder, Set<String> apiKeys) {
        this.requestedPort = port;
        this.folder = folder;
        this.apiKeys = new HashSet<>(apiKeys);
    }

    /**
     * Starts the server: {@code java standin.CaptureCloudServer <port> <folder> <key1,key2,...>}.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: CaptureCloudServer <port> <folder> <key1,key2,...>");
            System.exit(2);
        }
        CaptureCloudServer cloud = new CaptureCloudServer(Integer.parseInt(args[0]), new File(args[1]),
                new HashSet<>(Arrays.asList(args[2].split(","))));
        cloud.start();
        System.out.println("Capture cloud stand-in on http://127.0.0.1:" + cloud.getPort()
                + " storing in " + cloud.folder.getAbsolutePath());
    }

    public void start() throws IOException {
        Files.createDirectories(folder.toPath());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The bound port, once started. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("/".equals(path) && "GET".equals(method)) {
                send(ex, 200, "{\"status\":\"ok\"}");
            } else if (UPLOAD_PATH.equals(path) && "POST".equals(method)) {
                upload(ex);
            } else {
                send(ex, 404, "{\"error\":\"not found\"}");
            }
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            send(ex, 400, "{\"error\":\"multipart/form-data with a boundary expected\"}");
            return;
        }
        String boundary = contentType.substring(b + "boundary=".length()).replace("\"", "").trim();
        byte[] body = ex.getRequestBody().readAllBytes();

        String apiKey = null;
        String fileName = null;
        byte[] fileBytes = null;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int partStart = pos + delimiter.length;
            // "--" right after a delimiter closes the body.
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersStart = partStart + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd >= 0 && headersEnd < next) {
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                // The content runs to the CRLF before the next delimiter.
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                String name = dispositionParam(headers, "name");
                if ("apiKey".equals(name)) {
                    apiKey = new String(content, StandardCharsets.UTF_8);
                } else if ("file".equals(name)) {
                    fileName = dispositionParam(headers, "filename");
                    fileBytes = content;
                }
            }
            pos = next;
        }

        if (apiKey == null || !apiKeys.contains(apiKey)) {
            send(ex, 401, "{\"error\":\"invalid apiKey\"}");
            return;
        }
        if (fileBytes == null) {
            send(ex, 400, "{\"error\":\"missing file part\"}");
            return;
        }
        // Only the last path element of the sent name is used, so a file stays in the folder.
        String stored = new File(fileName == null || fileName.isEmpty() ? "upload.optg1" : fileName).getName();
        Files.write(new File(folder, stored).toPath(), fileBytes);
        send(ex, 200, "{}");
    }

    /** Value of {@code key="..."} in the part's Content-Disposition header, or null. */
    private static String dispositionParam(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String param : line.split(";")) {
                String p = param.trim();
                if (p.startsWith(key + "=")) {
                    String v = p.substring(key.length() + 1);
                    return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2
                            ? v.substring(1, v.length() - 1) : v;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
