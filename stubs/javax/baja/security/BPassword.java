/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.security;

import javax.baja.sys.BObject;

/** A password value; its text form hides the secret. */
public final class BPassword extends BObject {
    /** The empty password. */
    public static final BPassword DEFAULT = new BPassword("");

    private final String value;

    private BPassword(String value) {
        this.value = value;
    }

    /** @return a password holding that secret */
    public static BPassword make(String value) {
        return new BPassword(value);
    }

    /** @return the secret */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value.isEmpty() ? "" : "********";
    }
}
