/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.naming;

/** One {@code scheme:body} part of an ORD. */
public interface OrdQuery {

    /** @return the scheme, e.g. "file" */
    String getScheme();

    /** @return the text after the scheme's colon */
    String getBody();
}
