/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

/** Root of every framework object. */
public abstract class BObject {

    /** @return the object's type, loaded once per class */
    public Type getType() {
        return Sys.loadType(getClass());
    }

    /** @return the icon shown for this object, none by default */
    public BIcon getIcon() {
        return null;
    }
}
