/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

/** An icon reference; the stand-in only keeps its ORD text. */
public final class BIcon extends BObject {
    private final String ord;

    private BIcon(String ord) {
        this.ord = ord;
    }

    /** @return an icon for the given ORD text */
    public static BIcon make(String ord) {
        return new BIcon(ord);
    }

    @Override
    public String toString() {
        return ord;
    }
}
