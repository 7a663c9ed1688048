/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

/** A named member of a component: a property or an action. */
public abstract class Slot {
    String name;

    Slot(String name) {
        this.name = name;
    }

    /** @return the slot name */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
