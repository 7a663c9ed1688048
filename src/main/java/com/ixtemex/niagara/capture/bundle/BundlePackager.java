package com.ixtemex.niagara.capture.bundle;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a finished capture segment (manifest plus capture file) into {@code <captureId>.zip} in
 * the storage directory, and computes SHA-256 digests of bundle files.
 */
public class BundlePackager {
    private static final Logger LOG = Logger.getLogger(BundlePackager.class.getName());

    private final File storageDir;

    /**
     * @param storageDir directory that receives the bundles
     */
    public BundlePackager(File storageDir) {
        this.storageDir = Objects.requireNonNull(storageDir, "storageDir required");
    }

    /**
     * Zips the two files, each under its own file name, into {@code <storageDir>/<captureId>.zip}.
     * An existing bundle of that name is replaced; on failure no partial zip is left behind.
     *
     * @return the zip file
     * @throws IOException if either file cannot be read or the zip cannot be written
     */
    public File createBundle(String captureId, File manifestFile, File captureFile) throws IOException {
        File zipFile = new File(storageDir, captureId + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            addEntry(zip, manifestFile);
            addEntry(zip, captureFile);
        } catch (IOException e) {
            Files.deleteIfExists(zipFile.toPath());
            throw e;
        }
        LOG.fine("[IxtemexCapture] Bundle created: " + zipFile + " (" + zipFile.length() + " bytes)");
        return zipFile;
    }

    /**
     * @return the SHA-256 digest of the file's bytes as 64 lowercase hex digits
     * @throws IOException if the file cannot be read
     */
    public String computeSha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(e);
        }
        byte[] buf = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder(64);
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static void addEntry(ZipOutputStream zip, File file) throws IOException {
        zip.putNextEntry(new ZipEntry(file.getName()));
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
    }
}
