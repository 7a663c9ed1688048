/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

/** An action slot; invoking it calls the component's {@code do<Name>()} method. */
public final class Action extends Slot {
    Action() {
        super(null);
    }
}
