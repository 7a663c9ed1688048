/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.security;

/** A user name and password kept for a remote connection. */
public interface BIUserCredentials {

    /** @return the user name */
    String getUsername();

    /** @return the password */
    BPassword getPassword();
}
