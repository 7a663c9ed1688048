package com.ixtemex.niagara.capture.util;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;

/**
 * Utility for resolving station-relative paths to actual filesystem File objects.
 * <p>
 * Station-relative paths are addressed via file: ORDs and resolved to local files.
 * <p>
 * Examples:
 * <pre>
 * // Resolve station-relative path to local File
 * File captureDir = StationFileResolver.resolveStationPath("capture/history");
 *
 * // Ensure a station directory exists
 * File configDir = StationFileResolver.ensureStationDirectory("capture/config");
 *
 * // Get ORD string for a station path
 * String ord = StationFileResolver.getOrdString("capture/history/data.json");
 * </pre>
 */
public final class StationFileResolver {

    private static final Logger LOG = Logger.getLogger(StationFileResolver.class.getName());

    private StationFileResolver() {}

    /**
     * Resolve a station-relative path (without "file:^" prefix) to a local File object.
     *
     * @param relativePath path relative to station root, e.g., "capture/history"
     * @return resolved File object (may not exist yet)
     * @throws IllegalStateException if path cannot be resolved
     */
    public static File resolveStationPath(String relativePath) {
        // relativePath is concatenated unchecked, so a null produces the ORD "file:^null".
        String ordString = "file:^" + relativePath;
        BOrd ord = BOrd.make(ordString);
        return resolveOrd(ord);
    }

    /**
     * Resolve a file ORD to a local File object.
     *
     * @param fileOrd ORD whose last query is a FilePath
     * @return resolved File object
     * @throws IllegalStateException if ORD cannot be resolved
     */
    public static File resolveOrd(BOrd fileOrd) {
        try {
            // Any exception from here on, including the IllegalStateExceptions thrown below,
            // reaches the catch at the end. Callers therefore always get an IllegalStateException.
            OrdQuery[] queries = fileOrd.parse();
            if (queries.length == 0) {
                throw new IllegalStateException("Invalid ORD: " + fileOrd);
            }

            // Check if ORD ends with a FilePath query
            OrdQuery lastQuery = queries[queries.length - 1];
            if (!(lastQuery instanceof FilePath)) {
                throw new IllegalStateException("ORD does not resolve to a file path: " + fileOrd);
            }

            // Resolve to a local File via BFileSystem
            FilePath filePath = (FilePath) lastQuery;
            // A null result is treated as unresolvable.
            File localFile = BFileSystem.INSTANCE.pathToLocalFile(filePath);
            if (localFile == null) {
                throw new IllegalStateException("Could not resolve to local file: " + fileOrd);
            }

            LOG.fine("Resolved " + fileOrd + " -> " + localFile.getAbsolutePath());
            return localFile;

        } catch (Exception e) {
            // The method's own IllegalStateExceptions are also caught here. Every failure is
            // therefore logged at SEVERE and wrapped once more, with the original as its cause.
            LOG.log(Level.SEVERE, "Failed to resolve station file path: " + fileOrd, e);
            throw new IllegalStateException("Failed to resolve station file path: " + fileOrd, e);
        }
    }

    /**
     * Ensure a station directory exists, creating it if necessary.
     *
     * @param relativePath path relative to station root, e.g., "capture/history"
     * @return resolved and created (if needed) directory File
     * @throws IllegalStateException if directory cannot be created or resolved
     */
    public static File ensureStationDirectory(String relativePath) {
        File dir = resolveStationPath(relativePath);
        // Only existence is checked, not whether the path is a directory.
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                LOG.fine("Created station directory: " + dir.getAbsolutePath());
            } else {
                throw new IllegalStateException("Failed to create directory: " + dir.getAbsolutePath());
            }
        }
        return dir;
    }

    /**
     * Get ORD string for a station-relative path.
     *
     * @param relativePath path relative to station root, e.g., "capture/history/data.json"
     * @return ORD string in the form "file:^path"
     */
    public static String getOrdString(String relativePath) {
        // Builds the same string as resolveStationPath without resolving it, so this never throws.
        return "file:^" + relativePath;
    }
}
