/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

import java.util.LinkedHashMap;
import java.util.Map;

/** Name/value hints attached to a slot, such as the texts shown for true and false. */
public final class BFacets extends BObject {
    private final Map<String, Object> values = new LinkedHashMap<>();

    private BFacets() {}

    /** @return facets holding the two given name/value pairs */
    public static BFacets make(String name1, Object value1, String name2, Object value2) {
        BFacets f = new BFacets();
        f.values.put(name1, value1);
        f.values.put(name2, value2);
        return f;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
