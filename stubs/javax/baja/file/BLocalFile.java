/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.baja.sys.BObject;

/** A file of this machine. */
public final class BLocalFile extends BObject implements BIFile {
    private final File file;

    /** @param file the local file */
    public BLocalFile(File file) {
        this.file = file;
    }

    /** @return the local file */
    public File getLocalFile() {
        return file;
    }

    @Override public String getFileName() { return file.getName(); }
    @Override public boolean isDirectory() { return file.isDirectory(); }
    @Override public BFileSpace getFileSpace() { return BFileSpace.LOCAL; }
    @Override public long getSize() { return file.length(); }
    @Override public long getLastModified() { return file.lastModified(); }
    @Override public InputStream getInputStream() throws IOException { return Files.newInputStream(file.toPath()); }
    @Override public void delete() throws IOException { Files.delete(file.toPath()); }
}
