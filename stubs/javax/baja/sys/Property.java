/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

/** A value slot. Frozen properties are named by {@link Sys#loadType}, dynamic ones when added. */
public final class Property extends Slot {
    final Object defaultValue;

    Property(String name, Object defaultValue) {
        super(name);
        this.defaultValue = defaultValue;
    }

    /** @return the value a new component starts with */
    public Object getDefaultValue() {
        return defaultValue;
    }
}
