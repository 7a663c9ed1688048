/*
 * Stand-in for the Niagara platform services (host side), written for this module's calls only.
 * It is not the platform: the real one is supplied by the station that loads the module.
 */
package com.tridium.platform.tcpip;

import javax.baja.sys.BComponent;

/** One network adapter's IPv4 settings. */
public class BTcpIpAdapterSettings extends BComponent {
    private final String adapterId;
    private final String ipAddress;
    private final String subnetMask;
    private final String defaultGateway;

    BTcpIpAdapterSettings(String adapterId, String ipAddress, String subnetMask, String defaultGateway) {
        this.adapterId = adapterId;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.defaultGateway = defaultGateway;
    }

    public String getAdapterId() { return adapterId; }
    public String getIpAddress() { return ipAddress; }
    public String getSubnetMask() { return subnetMask; }
    public String getDefaultGateway() { return defaultGateway; }
}
