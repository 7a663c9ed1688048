/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

/** An icon reference; the stand-in shows no icons and keeps nothing of it. */
public final class BIcon extends BObject {
    private BIcon() {}

    /** @return an icon for the given ORD text */
    public static BIcon make(String ord) {
        return new BIcon();
    }
}
