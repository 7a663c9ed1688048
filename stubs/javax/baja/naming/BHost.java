/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.naming;

import javax.baja.sys.BObject;

/** A remote host by name or address. */
public final class BHost extends BObject {
    private final String hostname;

    private BHost(String hostname) {
        this.hostname = hostname;
    }

    /** @return the host of that name or address */
    public static BHost getHost(String hostname) {
        return new BHost(hostname);
    }

    /** @return the name or address */
    public String getHostname() {
        return hostname;
    }
}
