/*
 * Holds the identity of one configured port: IP address, port number, network number, name,
 * network type and an optional MAC. All fields are final and set once in the constructor. The type
 * predicates and getLinkType derive a link category from the network type alone.
 */
package com.ixtemex.niagara.capture.tap;

import com.ixtemex.niagara.capture.core.LinkInfo;
import com.ixtemex.niagara.capture.core.NetworkInfo;

/**
 * Immutable snapshot of the configured port's identity.
 * <p>
 * All fields except the network type are nullable; {@link #UNKNOWN} has no
 * port details and an unknown network type.
 */
public final class PortContext {

    /**
     * Shared placeholder with no port details; getLinkType on it returns "ip" through the default
     * branch.
     */
    public static final PortContext UNKNOWN = new PortContext(
        null, null, null, null, NetworkInfo.NetworkType.UNKNOWN);

    private final String localIp;
    private final Integer localPort;
    private final Integer networkNumber;
    private final String portName;
    private final NetworkInfo.NetworkType networkType;
    private final byte[] localMac;

    public PortContext(String localIp, Integer localPort,
                       Integer networkNumber, String portName,
                       NetworkInfo.NetworkType networkType) {
        // Delegates with a null MAC, so getLocalMac returns null for objects built this way.
        this(localIp, localPort, networkNumber, portName, networkType, null);
    }

    public PortContext(String localIp, Integer localPort,
                       Integer networkNumber, String portName,
                       NetworkInfo.NetworkType networkType, byte[] localMac) {
        this.localIp = localIp;
        this.localPort = localPort;
        this.networkNumber = networkNumber;
        this.portName = portName;
        // A null type becomes UNKNOWN so the switch in getLinkType never gets null, since
        // switching on a null enum throws NullPointerException.
        this.networkType = networkType != null ? networkType : NetworkInfo.NetworkType.UNKNOWN;
        this.localMac = localMac;
    }

    public String getLocalIp() {
        return localIp;
    }

    public Integer getLocalPort() {
        return localPort;
    }

    public Integer getNetworkNumber() {
        return networkNumber;
    }

    public String getPortName() {
        return portName;
    }

    public NetworkInfo.NetworkType getNetworkType() {
        return networkType;
    }

    /**
     * Get the local port's MAC address, or null if not available.
     */
    public byte[] getLocalMac() {
        return localMac;
    }

    public boolean isBacnetIp() {
        return networkType == NetworkInfo.NetworkType.BACNET_IP;
    }

    public boolean isMstp() {
        return networkType == NetworkInfo.NetworkType.BACNET_MSTP;
    }

    public boolean isEthernet() {
        return networkType == NetworkInfo.NetworkType.BACNET_ETHERNET;
    }

    /**
     * Determine link type string; unknown types map to "ip".
     *
     * @return "ip" | "mstp" | "ethernet"
     */
    public String getLinkType() {
        // Example: BACNET_MSTP returns "mstp", while UNKNOWN falls to the default and returns "ip"
        // even though isBacnetIp is false for it.
        switch (networkType) {
            case BACNET_IP:
                return "ip";
            case BACNET_MSTP:
                return "mstp";
            case BACNET_ETHERNET:
                return "ethernet";
            default:
                return "ip";
        }
    }

    @Override
    public String toString() {
        // The MAC is formatted through LinkInfo.macToString rather than the array's default
        // toString, which would print only a type and hash.
        return "PortContext{"
            + "ip=" + localIp
            + ", port=" + localPort
            + ", network=" + networkNumber
            + ", name=" + portName
            + ", type=" + networkType
            + ", localMac=" + LinkInfo.macToString(localMac)
            + '}';
    }
}
