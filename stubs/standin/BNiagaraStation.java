/*
 * Stand-in for the Niagara network driver (host side), written for this module's calls only:
 * the capture module's import reads these getters by reflection.
 */
package standin;

import javax.baja.naming.BHost;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;

/** A remote station known to this station, reached through its client connection settings. */
public class BNiagaraStation extends BComponent {
    private final ClientConnection clientConnection;

    /**
     * @param host     the remote station's host
     * @param port     its FOX port
     * @param useFoxs  true for a TLS connection
     * @param user     the user to log in as
     * @param password that user's password
     */
    public BNiagaraStation(String host, int port, boolean useFoxs, String user, String password) {
        clientConnection = new ClientConnection(host, port, useFoxs, user, password);
    }

    /** @return the client connection settings */
    public ClientConnection getClientConnection() {
        return clientConnection;
    }

    /** Client connection settings of a remote station. */
    public static final class ClientConnection {
        private final BHost remoteHost;
        private final int port;
        private final boolean useFoxs;
        private final CredentialStore credentialStore;

        ClientConnection(String host, int port, boolean useFoxs, String user, String password) {
            this.remoteHost = BHost.getHost(host);
            this.port = port;
            this.useFoxs = useFoxs;
            this.credentialStore = new CredentialStore(user, BPassword.make(password));
        }

        public BHost getRemoteHost() { return remoteHost; }
        public Integer getPort() { return port; }
        public String getUsername() { return credentialStore.getCredentials().getUsername(); }
        public Boolean getUseFoxs() { return useFoxs; }
        public CredentialStore getCredentialStore() { return credentialStore; }
    }

    /** The credentials stored for a client connection. */
    public static final class CredentialStore {
        private final BIUserCredentials credentials;

        CredentialStore(String user, BPassword password) {
            credentials = new BIUserCredentials() {
                @Override public String getUsername() { return user; }
                @Override public BPassword getPassword() { return password; }
            };
        }

        public BIUserCredentials getCredentials() { return credentials; }
    }
}
