/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

/** An immutable string value. */
public final class BString extends BObject {
    private final String value;

    private BString(String value) {
        this.value = value;
    }

    /** @return the value for the given text */
    public static BString make(String value) {
        return new BString(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
