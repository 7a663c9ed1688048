/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

/** A value slot. Frozen properties are named by {@link Sys#loadType}, dynamic ones when added. */
public final class Property extends Slot {
    final Object defaultValue;
    final BFacets facets;

    Property(String name, int flags, Object defaultValue, BFacets facets) {
        super(name, flags);
        this.defaultValue = defaultValue;
        this.facets = facets;
    }

    /** @return the value a new component starts with */
    public Object getDefaultValue() {
        return defaultValue;
    }
}
