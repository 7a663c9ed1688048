/*
 * Holds immutable connection settings for the upload server and turns them into full URLs.
 * Instances come only from the nested Builder: a fresh one, a copy of an existing config made by
 * toBuilder, or one pre-filled by parsing a URL in fromUrl. build hands the builder's current
 * values to the private constructor. The keep-alive and upload URLs are assembled on each call
 * from the scheme, address, optional port and path.
 */
package com.ixtemex.niagara.capture.net;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

/**
 * Configuration for the REST API server. Immutable after construction.
 * Use Builder to construct instances.
 */
public final class ServerConfig {

    public static final String SERVER_URL = "https://app.capture-cloud.example";

    public static final String DEFAULT_SCHEME = "https";
    public static final int DEFAULT_PORT_HTTPS = 443;
    public static final int DEFAULT_PORT_HTTP = 80;
    public static final String DEFAULT_KEEP_ALIVE_PATH = "/";
    public static final String DEFAULT_UPLOAD_PATH = "/api/v2/upload";
    public static final String DEFAULT_API_KEY_HEADER = "X-Api-Key";
    public static final int DEFAULT_CONNECT_TIMEOUT_MS = 5000;
    public static final int DEFAULT_READ_TIMEOUT_MS = 5000;

    private final String serverAddress;
    private final String apiKey;
    private final String scheme;
    private final int port;
    private final String keepAlivePath;
    private final String uploadPath;
    private final String apiKeyHeaderName;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;

    private ServerConfig(final Builder builder) {
        this.serverAddress = builder.serverAddress;
        this.apiKey = builder.apiKey;
        this.scheme = builder.scheme;
        this.port = builder.port;
        this.keepAlivePath = builder.keepAlivePath;
        this.uploadPath = builder.uploadPath;
        this.apiKeyHeaderName = builder.apiKeyHeaderName;
        this.connectTimeoutMs = builder.connectTimeoutMs;
        this.readTimeoutMs = builder.readTimeoutMs;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getScheme() {
        return scheme;
    }

    public int getPort() {
        return port;
    }

    public String getKeepAlivePath() {
        return keepAlivePath;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public String getApiKeyHeaderName() {
        return apiKeyHeaderName;
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    /**
     * Only the address is checked: null, empty or whitespace-only means not configured, while a
     * null scheme or key does not; the Uploader skips uploads when this is false.
     */
    public boolean isConfigured() {
        return serverAddress != null && !serverAddress.trim().isEmpty();
    }

    public String getKeepAliveUrl() {
        return buildUrl(keepAlivePath);
    }

    public String getUploadUrl() {
        return buildUrl(uploadPath);
    }

    private String buildUrl(final String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(scheme).append("://").append(serverAddress);
        int defaultPort = "https".equalsIgnoreCase(scheme) ? DEFAULT_PORT_HTTPS : DEFAULT_PORT_HTTP;
        if (port != defaultPort) {
            sb.append(":").append(port);
        }
        sb.append(path);
        return sb.toString();
    }

    /**
     * Builds a ServerConfig.Builder from a URL.
     * If no scheme is present, https is assumed. Malformed URLs keep the original text as the address.
     *
     * @param url URL text; may be {@code null} or blank.
     * @return builder configured from the URL components.
     */
    public static Builder fromUrl(final String url) {
        // A null or blank input returns the untouched builder, so the address stays null and the
        // built config reports not configured.
        Builder b = new Builder();
        if (url == null || url.trim().isEmpty()) {
            return b;
        }
        String u = url.trim();
        String original = u;
        // Text without a scheme separator is parsed as https, so srv:8443 yields scheme https,
        // host srv and port 8443; any path in the input is not carried over, and the builder keeps
        // its default paths.
        if (!u.contains("://")) {
            u = "https://" + u;
        }
        try {
            URI uri = new URI(u);
            String s = uri.getScheme() != null ? uri.getScheme() : "https";
            // When no host can be parsed (e.g. a host name with an underscore), the authority is
            // used as the address, with its port, so the scheme is not kept twice; without an
            // authority, the trimmed input text is used as the address unchanged.
            String host = uri.getHost() != null ? uri.getHost()
                    : uri.getRawAuthority() != null ? uri.getRawAuthority() : original;
            int p = uri.getPort();
            // URI reports -1 when no port is written, so the scheme's default is filled in to keep
            // the port consistent with the parsed scheme.
            if (p < 0) {
                p = "https".equalsIgnoreCase(s) ? DEFAULT_PORT_HTTPS : DEFAULT_PORT_HTTP;
            }
            b.scheme(s).serverAddress(host).port(p);
        } catch (URISyntaxException e) {
            // On a parse failure only the address is set, so scheme and port keep their defaults
            // of https and 443.
            b.serverAddress(original);
        }
        return b;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The chain calls scheme before port, so an http config stored with port 443 is restored as
     * 443 rather than being switched to 80.
     */
    public Builder toBuilder() {
        return new Builder()
                .serverAddress(serverAddress)
                .apiKey(apiKey)
                .scheme(scheme)
                .port(port)
                .keepAlivePath(keepAlivePath)
                .uploadPath(uploadPath)
                .apiKeyHeaderName(apiKeyHeaderName)
                .connectTimeoutMs(connectTimeoutMs)
                .readTimeoutMs(readTimeoutMs);
    }

    /**
     * Fluent builder for {@link ServerConfig}. Setting scheme={@code http}
     * automatically switches the port to {@link #DEFAULT_PORT_HTTP} if the port
     * is at {@link #DEFAULT_PORT_HTTPS}; a later {@link #port(int)}
     * call overrides it.
     */
    public static final class Builder {

        /**
         * Starts null, so a builder that never receives an address builds a config whose
         * isConfigured is false.
         */
        private String serverAddress;
        private String apiKey;
        private String scheme = DEFAULT_SCHEME;
        private int port = DEFAULT_PORT_HTTPS;
        private String keepAlivePath = DEFAULT_KEEP_ALIVE_PATH;
        private String uploadPath = DEFAULT_UPLOAD_PATH;
        private String apiKeyHeaderName = DEFAULT_API_KEY_HEADER;
        private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS;
        private int readTimeoutMs = DEFAULT_READ_TIMEOUT_MS;

        public Builder serverAddress(final String v) {
            this.serverAddress = v;
            return this;
        }

        public Builder apiKey(final String v) {
            this.apiKey = v;
            return this;
        }

        public Builder scheme(final String v) {
            this.scheme = v;
            // The switch happens only while the port is exactly 443: port(8443) followed by
            // scheme("http") keeps 8443, and calling scheme("https") after an http switch leaves
            // the port at 80, which buildUrl then writes out as :80.
            if ("http".equalsIgnoreCase(v) && port == DEFAULT_PORT_HTTPS) {
                this.port = DEFAULT_PORT_HTTP;
            }
            return this;
        }

        public Builder port(final int v) {
            this.port = v;
            return this;
        }

        public Builder keepAlivePath(final String v) {
            this.keepAlivePath = v;
            return this;
        }

        public Builder uploadPath(final String v) {
            this.uploadPath = v;
            return this;
        }

        public Builder apiKeyHeaderName(final String v) {
            this.apiKeyHeaderName = v;
            return this;
        }

        public Builder connectTimeoutMs(final int v) {
            this.connectTimeoutMs = v;
            return this;
        }

        public Builder readTimeoutMs(final int v) {
            this.readTimeoutMs = v;
            return this;
        }

        public ServerConfig build() {
            return new ServerConfig(this);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ServerConfig that = (ServerConfig) o;
        // Equality and the hash cover only port, address and scheme, so configs that differ only
        // in key, paths, header name or timeouts compare equal.
        return port == that.port
                && Objects.equals(serverAddress, that.serverAddress)
                && Objects.equals(scheme, that.scheme);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverAddress, scheme, port);
    }
}
