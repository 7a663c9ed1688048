/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.util;

/** A dotted version number. */
public final class Version {
    private final String text;

    /** @param text the version text, e.g. "4.15" */
    public Version(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
