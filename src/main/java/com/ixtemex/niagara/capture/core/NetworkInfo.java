/*
 * Pairs a network path string with a NetworkType and turns free-form type strings into that enum
 * by case-insensitive substring tests. Instances are immutable: both fields are set once in the
 * constructor, and equals and hashCode use both, so two instances match only when the paths are
 * equal strings and the types are the same constant.
 */
package com.ixtemex.niagara.capture.core;

import java.util.Objects;

/**
 * Network path and type.
 */
public final class NetworkInfo {

    /**
     * Network type enum
     */
    public enum NetworkType {
        BACNET_IP("BACnet/IP"),
        BACNET_ETHERNET("BACnet/Ethernet"),
        BACNET_MSTP("BACnet/MSTP"),
        UNKNOWN("UNKNOWN");

        /**
         * The string written to serialized output, which differs from the constant name; for
         * example BACNET_MSTP yields "BACnet/MSTP".
         */
        private final String jsonValue;

        NetworkType(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        public String getJsonValue() {
            return jsonValue;
        }

        /**
         * Parse Niagara network type string to enum
         */
        public static NetworkType fromNiagaraType(String typeString) {
            if (typeString == null) return UNKNOWN;

            // The order of the checks decides ties: a string containing both "ethernet" and "ip"
            // resolves to BACNET_ETHERNET because "ethernet" is tested first, and "BacnetMstpPort"
            // lowercases to contain "mstp" and yields BACNET_MSTP; null yields UNKNOWN rather than
            // throwing.
            String lower = typeString.toLowerCase();
            if (lower.contains("mstp")) return BACNET_MSTP;
            if (lower.contains("ethernet")) return BACNET_ETHERNET;
            if (lower.contains("ip") || lower.contains("bip")) return BACNET_IP;

            return UNKNOWN;
        }
    }

    private final String path;
    private final NetworkType type;

    /**
     * Neither argument is checked, so a null type is stored as null, unlike PortStat, which
     * substitutes UNKNOWN.
     */
    public NetworkInfo(String path, NetworkType type) {
        this.path = path;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public NetworkType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NetworkInfo that = (NetworkInfo) o;
        return Objects.equals(path, that.path) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, type);
    }

    @Override
    public String toString() {
        return "NetworkInfo{" +
                "path='" + path + '\'' +
                ", type=" + type +
                '}';
    }
}
