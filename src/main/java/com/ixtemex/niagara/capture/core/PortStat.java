/*
 * Records how many packets were counted on one named port, together with that port's network type
 * and optional PortMetadata. Instances are immutable. A null type is replaced by UNKNOWN, while
 * metadata may stay null. equals and hashCode include the count, so two snapshots of the same port
 * taken at different counts are unequal.
 */
package com.ixtemex.niagara.capture.core;

import java.util.Objects;

/**
 * Port statistics for tracking packet counts per network port.
 */
public final class PortStat {

    private final String portName;
    private final NetworkInfo.NetworkType type;
    private final long packetCount;
    private final PortMetadata metadata;

    /**
     * Delegates with null metadata, for ports where no configuration details were gathered.
     */
    public PortStat(String portName, NetworkInfo.NetworkType type, long packetCount) {
        this(portName, type, packetCount, null);
    }

    public PortStat(String portName, NetworkInfo.NetworkType type, long packetCount, PortMetadata metadata) {
        this.portName = portName;
        // Normalizing null here means getType never returns null, so callers can call getJsonValue
        // on it directly.
        this.type = type != null ? type : NetworkInfo.NetworkType.UNKNOWN;
        this.packetCount = packetCount;
        this.metadata = metadata;
    }

    public String getPortName() {
        return portName;
    }

    public NetworkInfo.NetworkType getType() {
        return type;
    }

    public long getPacketCount() {
        return packetCount;
    }

    public PortMetadata getMetadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PortStat portStat = (PortStat) o;
        // The metadata is compared through PortMetadata.equals field by field; a null metadata
        // equals only another null.
        return packetCount == portStat.packetCount &&
                Objects.equals(portName, portStat.portName) &&
                type == portStat.type &&
                Objects.equals(metadata, portStat.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(portName, type, packetCount, metadata);
    }

    @Override
    public String toString() {
        return "PortStat{" +
                "portName='" + portName + '\'' +
                ", type=" + type +
                ", packetCount=" + packetCount +
                ", metadata=" + metadata +
                '}';
    }
}
