/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

/** An immutable numeric value. */
public abstract class BNumber extends BObject {

    /** @return the number as an int */
    public abstract int getInt();
}
