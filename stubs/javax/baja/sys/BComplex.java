/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

/** An object that lives in a slot of a parent. */
public abstract class BComplex extends BObject {
    String name;
    BComplex parent;

    /** @return the name of the slot holding this object, or null */
    public String getName() {
        return name;
    }

    /** @return the object holding this one, or null */
    public BComplex getParent() {
        return parent;
    }
}
