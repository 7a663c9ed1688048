/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

/** Slot flag bits. */
public final class Flags {
    /** The slot cannot be set by a user. */
    public static final int READONLY = 1;
    /** The action is available to operators. */
    public static final int OPERATOR = 4;
    /** The slot shows in summary views. */
    public static final int SUMMARY = 8;

    private Flags() {}
}
