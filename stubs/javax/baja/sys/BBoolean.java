/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

/** An immutable boolean value. */
public final class BBoolean extends BObject {
    private final boolean value;

    private BBoolean(boolean value) {
        this.value = value;
    }

    /** @return the boolean */
    public boolean getBoolean() {
        return value;
    }
}
