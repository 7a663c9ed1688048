/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.naming;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BFileSystem;
import javax.baja.file.BLocalFile;
import javax.baja.file.FilePath;
import javax.baja.fox.BFoxProxySession;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

/**
 * An object address: queries joined by {@code |}, such as {@code file:^ixtemex} or
 * {@code station:|slot:/Services}. Resolved in the current station, or in the remote station
 * of an engaged {@link BFoxProxySession} given as the base.
 */
public final class BOrd extends BObject {
    private final String text;

    private BOrd(String text) {
        this.text = text;
    }

    /** @return the ORD for that text */
    public static BOrd make(String text) {
        return new BOrd(text);
    }

    /** @return its queries; {@code file:} ones are {@link FilePath}s */
    public OrdQuery[] parse() {
        List<OrdQuery> queries = new ArrayList<>();
        for (String part : text.split("\\|")) {
            int colon = part.indexOf(':');
            if (colon < 0) throw new IllegalArgumentException("Invalid ORD query: " + part);
            String scheme = part.substring(0, colon).trim();
            String body = part.substring(colon + 1);
            queries.add(scheme.equals("file") ? new FilePath(body) : new Query(scheme, body));
        }
        return queries.toArray(new OrdQuery[0]);
    }

    /**
     * @param base null or a component for the current station, or an engaged FOX session
     * @return the file or component the ORD names
     */
    public BObject get(BObject base) {
        BStation station = base instanceof BFoxProxySession
            ? ((BFoxProxySession) base).getRemoteStation() : Sys.getStation();
        if (station == null) throw new IllegalStateException("No station to resolve " + text);
        BObject current = station;
        for (OrdQuery q : parse()) {
            if (q instanceof FilePath) {
                File f = BFileSystem.INSTANCE.pathToLocalFile(station, (FilePath) q);
                if (!f.exists()) throw new IllegalArgumentException("Unresolved ORD: " + text);
                current = new BLocalFile(f);
            } else if (q.getScheme().equals("slot")) {
                for (String name : q.getBody().split("/")) {
                    if (name.isEmpty()) continue;
                    Object v = current instanceof BComponent ? ((BComponent) current).get(name) : null;
                    if (!(v instanceof BObject)) throw new IllegalArgumentException("Unresolved ORD: " + text);
                    current = (BObject) v;
                }
            }
        }
        return current;
    }

    @Override
    public String toString() {
        return text;
    }

    /** A query of a scheme other than {@code file}. */
    private static final class Query implements OrdQuery {
        private final String scheme;
        private final String body;

        Query(String scheme, String body) {
            this.scheme = scheme;
            this.body = body;
        }

        @Override public String getScheme() { return scheme; }
        @Override public String getBody() { return body; }
    }
}
