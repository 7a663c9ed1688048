/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

/** A named member of a component: a property or an action. */
public abstract class Slot {
    String name;
    final int flags;

    Slot(String name, int flags) {
        this.name = name;
        this.flags = flags;
    }

    /** @return the slot name */
    public String getName() {
        return name;
    }

    /** @return the slot flags */
    public int getFlags() {
        return flags;
    }

    @Override
    public String toString() {
        return name;
    }
}
