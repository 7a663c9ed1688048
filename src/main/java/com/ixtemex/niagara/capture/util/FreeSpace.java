package com.ixtemex.niagara.capture.util;

import java.io.File;

/**
 * Filesystem free-space probe.
 */
public final class FreeSpace {
    private FreeSpace() {}

    /**
     * Usable bytes on the filesystem containing {@code dir}.
     * Returns -1 if {@code dir} is null, does not exist, or cannot be accessed.
     */
    public static long usableSpaceBytes(File dir) {
        if (dir == null) {
            return -1;
        }
        try {
            if (!dir.exists()) {
                return -1;
            }
            // Per the JDK, this returns 0 rather than -1 when the path names no partition.
            return dir.getUsableSpace();
        } catch (SecurityException e) {
            return -1;
        }
    }

    /**
     * Decode {@code $XX} hex escapes in a slot name (e.g. {@code $2ftmp} -> {@code /tmp}).
     * Returns the input as-is if it does not contain a {@code $}.
     */
    public static String decodeMountPath(String slotName) {
        if (slotName == null || slotName.indexOf('$') < 0) {
            return slotName;
        }
        StringBuilder sb = new StringBuilder(slotName.length());
        for (int i = 0; i < slotName.length(); i++) {
            char c = slotName.charAt(i);
            // Needs two characters after the '$'. A '$' within the last two characters is copied
            // literally: "$2ftmp" gives "/tmp", while "a$2" stays "a$2".
            if (c == '$' && i + 2 < slotName.length()) {
                try {
                    // Integer.parseInt accepts a leading sign, so "$+f" is decoded to char 15.
                    int v = Integer.parseInt(slotName.substring(i + 1, i + 3), 16);
                    sb.append((char) v);
                    i += 2;
                    continue;
                } catch (NumberFormatException ignore) {
                    // fall through to literal
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Return true if the candidate path lives on the supplied filesystem mount.
     * A trailing "/" on the mount is ignored; the root mount "/" matches any absolute path.
     * Otherwise the path must equal the mount or start with the mount followed by {@code /}.
     */
    public static boolean pathIsUnderMount(String path, String mount) {
        if (path == null || mount == null || mount.isEmpty()) {
            return false;
        }
        // Root is handled separately because trimming it would leave an empty prefix.
        if (mount.equals("/")) {
            return path.startsWith("/");
        }
        String trimmedMount = mount.endsWith("/") ? mount.substring(0, mount.length() - 1) : mount;
        // The added "/" keeps mount "/data" from matching path "/database".
        return path.equals(trimmedMount) || path.startsWith(trimmedMount + "/");
    }
}
