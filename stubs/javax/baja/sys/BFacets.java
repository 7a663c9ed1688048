/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

/** Name/value hints attached to a slot, such as the texts shown for true and false. */
public final class BFacets extends BObject {
    private BFacets() {}

    /** @return facets for the two given name/value pairs; the stand-in keeps none of them */
    public static BFacets make(String name1, Object value1, String name2, Object value2) {
        return new BFacets();
    }
}
