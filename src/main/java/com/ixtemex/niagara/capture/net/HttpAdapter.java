package com.ixtemex.niagara.capture.net;

import java.io.File;
import java.util.Map;

/**
 * Sends the HTTP requests of the keep-alive check, the ping actions and the uploads. Failures
 * come back as an {@link HttpResponse} instead of being thrown.
 */
public interface HttpAdapter {

    /**
     * Sends a GET request.
     *
     * @param url     full request URL
     * @param headers extra request headers; may be {@code null}
     * @param config  supplies the connect and read timeouts
     * @return the response, or a connection-error response when no HTTP status was received
     */
    HttpResponse get(String url, Map<String, String> headers, ServerConfig config);

    /**
     * Posts a file as multipart/form-data: the {@code apiKey} form field, then the {@code file}
     * part.
     *
     * @param url            full request URL
     * @param headers        extra request headers; may be {@code null}
     * @param file           local file to send
     * @param uploadFileName file name sent in the part; {@code null} or empty uses the file's name
     * @param apiKey         value of the {@code apiKey} form field
     * @param config         supplies the connect and read timeouts
     * @return the response, or a connection-error response when no HTTP status was received
     */
    HttpResponse postFile(String url, Map<String, String> headers,
                          File file, String uploadFileName, String apiKey, ServerConfig config);

    /**
     * Returns a new {@link DefaultHttpAdapter} on each call.
     */
    static HttpAdapter createDefault() {
        return new DefaultHttpAdapter();
    }

    /**
     * Result of one request: either an HTTP status with its body, or a connection error with no
     * status.
     */
    final class HttpResponse {

        private final boolean connectionError;
        private final String errorMessage;
        private final int statusCode;
        private final String body;

        /**
         * A connection error: no HTTP status was received.
         *
         * @param errorMessage what went wrong; may be {@code null}
         */
        public HttpResponse(String errorMessage) {
            this.connectionError = true;
            this.errorMessage = errorMessage;
            this.statusCode = -1;
            this.body = null;
        }

        /**
         * A received HTTP response.
         *
         * @param statusCode HTTP status code
         * @param body       response body; may be {@code null}
         * @param headers    response headers (first value per name); not kept, no caller reads them
         */
        public HttpResponse(int statusCode, String body, Map<String, String> headers) {
            this.connectionError = false;
            this.errorMessage = null;
            this.statusCode = statusCode;
            this.body = body;
        }

        /**
         * True for a 2xx status; never true for a connection error.
         */
        public boolean isSuccess() {
            return !connectionError && statusCode >= 200 && statusCode < 300;
        }

        public boolean isConnectionError() {
            return connectionError;
        }

        /**
         * The connection error's message; {@code null} for a received HTTP response.
         */
        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * The HTTP status, or -1 for a connection error.
         */
        public int getStatusCode() {
            return statusCode;
        }

        /**
         * The response body; {@code null} for a connection error or an empty error stream.
         */
        public String getBody() {
            return body;
        }
    }
}
