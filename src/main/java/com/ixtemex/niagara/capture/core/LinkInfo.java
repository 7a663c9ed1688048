package com.ixtemex.niagara.capture.core;

import java.util.Objects;

/**
 * Link layer addressing information.
 * <p>
 * Contains source and destination addressing information from the data link layer,
 * including IP addresses, MAC addresses, ports, and network numbers.
 * </p>
 * <p>
 * This is an immutable value object.
 * </p>
 */
public final class LinkInfo {

    private final String type;
    private final String srcIp;
    private final Integer srcPort;
    private final String dstIp;
    private final Integer dstPort;
    private final String srcMac;
    private final String dstMac;
    private final Integer srcNetwork;
    private final Integer dstNetwork;
    /**
     * source and destination are either derived from IP and port or copied as given. They are
     * never parsed back into the other fields here.
     */
    private final String source;
    private final String destination;
    private final String iface;

    private LinkInfo(Builder builder) {
        this.type = builder.type;
        this.srcIp = builder.srcIp;
        this.srcPort = builder.srcPort;
        this.dstIp = builder.dstIp;
        this.dstPort = builder.dstPort;
        this.srcMac = builder.srcMac;
        this.dstMac = builder.dstMac;
        this.srcNetwork = builder.srcNetwork;
        this.dstNetwork = builder.dstNetwork;
        this.iface = builder.iface;

        // Use IP:port when both are set, otherwise the explicit source/destination
        if (srcIp != null && srcPort != null) {
            this.source = srcIp + ":" + srcPort;
        } else {
            // If either the IP or the port is missing, the builder's source is used unchanged, and
            // it may be null.
            this.source = builder.source;
        }

        if (dstIp != null && dstPort != null) {
            this.destination = dstIp + ":" + dstPort;
        } else {
            this.destination = builder.destination;
        }
    }

    /**
     * Creates link info from source and destination address strings.
     *
     * @param source source address (IP:port or MAC)
     * @param destination destination address (IP:port or MAC)
     * @param iface network interface
     */
    public LinkInfo(String source, String destination, String iface) {
        // The given strings are kept verbatim even when they don't parse. This constructor always
        // sets type "ip" and leaves the MAC and network fields null.
        this.source = source;
        this.destination = destination;
        this.iface = iface;
        this.type = "ip";

        // Try to parse IP:port from source/destination
        String[] srcParts = parseAddress(source);
        this.srcIp = srcParts[0];
        this.srcPort = parsePort(srcParts[1]);

        String[] dstParts = parseAddress(destination);
        this.dstIp = dstParts[0];
        this.dstPort = parsePort(dstParts[1]);

        this.srcMac = null;
        this.dstMac = null;
        this.srcNetwork = null;
        this.dstNetwork = null;
    }

    /**
     * The split is at the last colon, so the host part may itself contain colons. Null or
     * colon-free input gives two nulls.
     */
    private static String[] parseAddress(String address) {
        if (address == null || !address.contains(":")) {
            return new String[]{null, null};
        }
        int lastColon = address.lastIndexOf(':');
        return new String[]{
                address.substring(0, lastColon),
                address.substring(lastColon + 1)
        };
    }

    /**
     * This never throws: null and non-numeric text both give null. The range is not checked, so
     * "-1" and "99999" are returned as parsed.
     */
    private static Integer parsePort(String port) {
        if (port == null) {
            return null;
        }
        try {
            return Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Creates a new builder for LinkInfo.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    public String getType() {
        return type;
    }

    public String getSrcIp() {
        return srcIp;
    }

    public Integer getSrcPort() {
        return srcPort;
    }

    public String getDstIp() {
        return dstIp;
    }

    public Integer getDstPort() {
        return dstPort;
    }

    public String getSrcMac() {
        return srcMac;
    }

    public String getDstMac() {
        return dstMac;
    }

    public Integer getSrcNetwork() {
        return srcNetwork;
    }

    public Integer getDstNetwork() {
        return dstNetwork;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public String getInterface() {
        return iface;
    }

    /**
     * source and destination are not compared, so two instances that differ only there are equal.
     * hashCode leaves them out to match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LinkInfo linkInfo = (LinkInfo) o;
        return Objects.equals(type, linkInfo.type) &&
                Objects.equals(srcIp, linkInfo.srcIp) &&
                Objects.equals(srcPort, linkInfo.srcPort) &&
                Objects.equals(dstIp, linkInfo.dstIp) &&
                Objects.equals(dstPort, linkInfo.dstPort) &&
                Objects.equals(srcMac, linkInfo.srcMac) &&
                Objects.equals(dstMac, linkInfo.dstMac) &&
                Objects.equals(srcNetwork, linkInfo.srcNetwork) &&
                Objects.equals(dstNetwork, linkInfo.dstNetwork) &&
                Objects.equals(iface, linkInfo.iface);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, srcIp, srcPort, dstIp, dstPort, srcMac, dstMac,
                srcNetwork, dstNetwork, iface);
    }

    @Override
    public String toString() {
        return "LinkInfo{" +
                "type='" + type + '\'' +
                ", srcIp='" + srcIp + '\'' +
                ", srcPort=" + srcPort +
                ", dstIp='" + dstIp + '\'' +
                ", dstPort=" + dstPort +
                ", srcMac='" + srcMac + '\'' +
                ", dstMac='" + dstMac + '\'' +
                ", srcNetwork=" + srcNetwork +
                ", dstNetwork=" + dstNetwork +
                ", iface='" + iface + '\'' +
                '}';
    }

    /**
     * Converts a byte array MAC address to a colon-separated hex string.
     *
     * @param mac the MAC address bytes
     * @return MAC address string (e.g., "00:11:22:33:44:55"), or null if mac is null or empty
     */
    public static String macToString(byte[] mac) {
        // Masking with 0xFF keeps each byte in 0..255, so byte -1 prints "ff". Output is lowercase
        // hex joined by colons, of any length.
        if (mac == null || mac.length == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format("%02x", mac[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Converts a byte array MAC address (IP:port format) to an IP string.
     *
     * @param mac the MAC address bytes (6 bytes: 4 for IP + 2 for port)
     * @return IP address string (e.g., "192.168.1.10"), or null if mac is null or invalid length
     */
    public static String macToIp(byte[] mac) {
        if (mac == null || mac.length != 6) return null;
        return (mac[0] & 0xFF) + "." + (mac[1] & 0xFF) + "." + (mac[2] & 0xFF) + "." + (mac[3] & 0xFF);
    }

    /**
     * Converts a byte array MAC address (IP:port format) to a port number.
     *
     * @param mac the MAC address bytes (6 bytes: 4 for IP + 2 for port)
     * @return port number, or null if mac is null or invalid length
     */
    public static Integer macToPort(byte[] mac) {
        if (mac == null || mac.length != 6) return null;
        // The port is big-endian in bytes 4 and 5: 0xBA << 8 | 0xC0 = 47616 + 192 = 47808.
        return ((mac[4] & 0xFF) << 8) | (mac[5] & 0xFF);
    }

    /**
     * Builder for creating LinkInfo instances.
     */
    public static final class Builder {
        /**
         * "ip" is the default type, the same value the string constructor always sets.
         */
        private String type = "ip";
        private String srcIp;
        private Integer srcPort;
        private String dstIp;
        private Integer dstPort;
        private String srcMac;
        private String dstMac;
        private Integer srcNetwork;
        private Integer dstNetwork;
        private String iface;
        private String source;
        private String destination;

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder srcIp(String srcIp) {
            this.srcIp = srcIp;
            return this;
        }

        public Builder srcPort(Integer srcPort) {
            this.srcPort = srcPort;
            return this;
        }

        public Builder dstIp(String dstIp) {
            this.dstIp = dstIp;
            return this;
        }

        public Builder dstPort(Integer dstPort) {
            this.dstPort = dstPort;
            return this;
        }

        public Builder srcMac(String srcMac) {
            this.srcMac = srcMac;
            return this;
        }

        /**
         * Going through macToString, a null or empty array leaves srcMac null.
         */
        public Builder srcMac(byte[] mac) {
            this.srcMac = macToString(mac);
            return this;
        }

        public Builder dstMac(String dstMac) {
            this.dstMac = dstMac;
            return this;
        }

        public Builder dstMac(byte[] mac) {
            this.dstMac = macToString(mac);
            return this;
        }

        public Builder srcNetwork(Integer srcNetwork) {
            this.srcNetwork = srcNetwork;
            return this;
        }

        public Builder dstNetwork(Integer dstNetwork) {
            this.dstNetwork = dstNetwork;
            return this;
        }

        public Builder iface(String iface) {
            this.iface = iface;
            return this;
        }

        /**
         * This is ignored at build time whenever both srcIp and srcPort are set.
         */
        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder destination(String destination) {
            this.destination = destination;
            return this;
        }

        public LinkInfo build() {
            return new LinkInfo(this);
        }
    }
}
