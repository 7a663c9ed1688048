/*
 * Stand-in for the Niagara platform services (host side), written for this module's calls only.
 * It is not the platform: the real one is supplied by the station that loads the module.
 */
package com.tridium.platform.tcpip;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The platform's TCP/IP service; its settings are read from this machine's interfaces. */
public class BTcpIpPlatformService extends BComponent {
    public static final Type TYPE = Sys.loadType(BTcpIpPlatformService.class);

    @Override
    public Type getType() {
        return TYPE;
    }

    /** The settings are read on each {@link #getSettings()}, so there is nothing to load. */
    public void checkPropertiesLoaded() {
    }

    /** @return this machine's host settings */
    public BTcpIpHostSettings getSettings() {
        return BTcpIpHostSettings.read();
    }
}
