/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.fox;

import java.net.ConnectException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.naming.BHost;
import javax.baja.security.BIUserCredentials;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;

/**
 * A FOX session to a remote station. This stand-in reaches the stations of this process that
 * the host registered with {@link #serve} at a host and port, and checks the user and password
 * they were registered with; any other address is refused.
 */
public final class BFoxProxySession extends BObject {
    private static final Map<String, Served> SERVED = new ConcurrentHashMap<>();

    private final String address;
    private final String user;
    private final String pass;
    private volatile BStation remote;

    private static final class Served {
        final BStation station;
        final String user;
        final String pass;

        Served(BStation station, String user, String pass) {
            this.station = station;
            this.user = user;
            this.pass = pass;
        }
    }

    private BFoxProxySession(BHost host, int port, String user, String pass) {
        this.address = key(host.getHostname(), port);
        this.user = user;
        this.pass = pass;
    }

    /** Host side: makes {@code station} reachable at host:port for that user and password. */
    public static void serve(BStation station, String host, int port, String user, String pass) {
        SERVED.put(key(host, port), new Served(station, user, pass));
    }

    /** @return a session, not yet engaged */
    public static BFoxProxySession make(BHost host, int port, boolean secure, String user, String pass) {
        return new BFoxProxySession(host, port, user, pass);
    }

    /** @return a session using stored credentials, not yet engaged */
    public static BFoxProxySession make(BHost host, int port, boolean secure, BIUserCredentials creds) {
        return new BFoxProxySession(host, port, creds.getUsername(), creds.getPassword().getValue());
    }

    /** Connects and logs in, once; throws when nothing listens there or the login is refused. */
    public void engageNoRetry(String purpose) throws Exception {
        Served s = SERVED.get(address);
        if (s == null) throw new ConnectException("Connection refused: " + address);
        if (!s.user.equals(user) || !s.pass.equals(pass)) {
            throw new SecurityException("Authentication failed for " + user + "@" + address);
        }
        remote = s.station;
    }

    /** Releases the engagement made for {@code purpose}. */
    public void disengage(String purpose) {
        remote = null;
    }

    /** Closes the session. */
    public void close() {
        remote = null;
    }

    /** @return the station reached through this engaged session */
    public BStation getRemoteStation() {
        BStation s = remote;
        if (s == null) throw new IllegalStateException("FOX session not engaged: " + address);
        return s;
    }

    private static String key(String host, int port) {
        String h = host;
        try {
            h = InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            // An unknown name stays as written and matches only itself.
        }
        return h + ":" + port;
    }
}
