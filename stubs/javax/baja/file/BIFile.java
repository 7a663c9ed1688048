/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;

/** A file or directory in a file space. */
public interface BIFile {

    /** @return the file's name */
    String getFileName();

    /** @return true for a directory */
    boolean isDirectory();

    /** @return the space the file belongs to */
    BFileSpace getFileSpace();

    /** @return the size in bytes */
    long getSize();

    /** @return the last-modified time, epoch milliseconds */
    long getLastModified();

    /** @return a stream of the file's bytes */
    InputStream getInputStream() throws IOException;

    /** Deletes the file. */
    void delete() throws IOException;
}
