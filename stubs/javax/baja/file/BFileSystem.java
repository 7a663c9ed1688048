/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.file;

import java.io.File;

import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

/** Maps file paths to this machine's files. */
public final class BFileSystem {
    /** The one file system. */
    public static final BFileSystem INSTANCE = new BFileSystem();

    private BFileSystem() {}

    /** @return the local file for a path of the current station, or null with no station */
    public File pathToLocalFile(FilePath path) {
        BStation station = Sys.getStation();
        return station == null ? null : pathToLocalFile(station, path);
    }

    /** @return the local file for a path of the given station ({@code ^x} = home/x) */
    public File pathToLocalFile(BStation station, FilePath path) {
        String body = path.getBody();
        if (body.startsWith("^")) return new File(station.getHome(), body.substring(1));
        return new File(body);
    }
}
