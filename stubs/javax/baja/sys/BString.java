/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

/** An immutable string value; the stand-in only hands it to facets, which keep nothing. */
public final class BString extends BObject {
    private BString() {}

    /** @return the value for the given text */
    public static BString make(String value) {
        return new BString();
    }
}
