/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

/** Context handed along with a slot change or an action; the stand-in passes null. */
public interface Context {
}
