/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.file;

import javax.baja.naming.OrdQuery;

/** The {@code file:} query of an ORD; a body starting with {@code ^} is under the station home. */
public final class FilePath implements OrdQuery {
    private final String body;

    /** @param body the path text, e.g. "^ixtemex" */
    public FilePath(String body) {
        this.body = body;
    }

    @Override
    public String getScheme() {
        return "file";
    }

    @Override
    public String getBody() {
        return body;
    }
}
