/*
 * Stand-in for the Niagara platform services (host side), written for this module's calls only.
 * It is not the platform: the real one is supplied by the station that loads the module.
 */
package com.tridium.platform.tcpip;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.baja.sys.BComponent;
import javax.baja.sys.BVector;

/** Host TCP/IP settings: one adapter per IPv4 interface, gateways from the routing table. */
public class BTcpIpHostSettings extends BComponent {
    private final BVector adapters = new BVector();
    private String defaultGateway = "";

    static BTcpIpHostSettings read() {
        BTcpIpHostSettings host = new BTcpIpHostSettings();
        Map<String, String> gateways = readGateways();
        host.defaultGateway = gateways.values().stream().findFirst().orElse("");
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (!(ia.getAddress() instanceof Inet4Address)) continue;
                    host.adapters.add(ni.getName(), new BTcpIpAdapterSettings(ni.getName(),
                        ia.getAddress().getHostAddress(), mask(ia.getNetworkPrefixLength()),
                        gateways.getOrDefault(ni.getName(), "")));
                    break;
                }
            }
        } catch (Exception e) {
            // No readable interfaces: the host has no adapters.
        }
        return host;
    }

    /** Default gateway per interface from /proc/net/route (absent on other systems). */
    private static Map<String, String> readGateways() {
        Map<String, String> gw = new HashMap<>();
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 3 || !f[1].equals("00000000")) continue;
                long g = Long.parseLong(f[2], 16);
                gw.put(f[0], (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "." + ((g >> 24) & 0xff));
            }
        } catch (Exception e) {
            // No routing table: no gateways.
        }
        return gw;
    }

    private static String mask(int prefix) {
        long m = prefix == 0 ? 0 : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
        return ((m >> 24) & 0xff) + "." + ((m >> 16) & 0xff) + "." + ((m >> 8) & 0xff) + "." + (m & 0xff);
    }

    /** @return the adapters */
    public BVector getAdapters() {
        return adapters;
    }

    /** @return the host's default gateway, "" when none */
    public String getDefaultGateway() {
        return defaultGateway;
    }
}
