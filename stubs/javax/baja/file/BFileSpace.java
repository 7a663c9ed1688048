/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.file;

import java.io.File;
import java.util.Arrays;

import javax.baja.sys.BObject;

/** A space of files, here this machine's file system. */
public class BFileSpace extends BObject {
    static final BFileSpace LOCAL = new BFileSpace();

    /** @return the entries of a directory, sorted by name */
    public BIFile[] getChildren(BIFile dir) {
        File[] files = ((BLocalFile) dir).getLocalFile().listFiles();
        if (files == null) return new BIFile[0];
        Arrays.sort(files);
        return Arrays.stream(files).map(BLocalFile::new).toArray(BIFile[]::new);
    }
}
