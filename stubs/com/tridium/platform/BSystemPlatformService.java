/*
 * Stand-in for the Niagara platform services (host side), written for this module's calls only.
 * It is not the platform: the real one is supplied by the station that loads the module.
 */
package com.tridium.platform;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.sys.BComponent;
import javax.baja.sys.BVector;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The platform's system service: product and model come from the settings
 * {@code standin.platform.product} / {@code standin.platform.model}; the filesystems are this
 * machine's mounts.
 */
public class BSystemPlatformService extends BComponent {
    public static final Type TYPE = Sys.loadType(BSystemPlatformService.class);

    @Override
    public Type getType() {
        return TYPE;
    }

    /** @return the product name, "" when not set */
    public String getProduct() {
        return System.getProperty("standin.platform.product", "");
    }

    /** @return the hardware model, "" when not set */
    public String getModel() {
        return System.getProperty("standin.platform.model", "");
    }

    /**
     * @return one {@link BFilesystemAttributes} per mounted filesystem, named by its mount path
     *         with every character other than a letter or digit written as {@code $xx}
     */
    public BVector getFilesystemAttributes() {
        Map<String, Boolean> mounts = new LinkedHashMap<>();
        try {
            List<String> lines = Files.readAllLines(Paths.get("/proc/mounts"));
            for (String line : lines) {
                String[] f = line.split(" ");
                if (f.length < 3) continue;
                String mount = f[1].replace("\\040", " ");
                mounts.put(mount, f[2].equals("tmpfs") || f[2].equals("ramfs"));
            }
        } catch (Exception e) {
            for (File root : File.listRoots()) mounts.put(root.getPath(), false);
        }
        BVector v = new BVector();
        for (Map.Entry<String, Boolean> m : mounts.entrySet()) {
            long freeKb = new File(m.getKey()).getUsableSpace() / 1024L;
            v.add(escape(m.getKey()), new BFilesystemAttributes(freeKb, m.getValue()));
        }
        return v;
    }

    private static String escape(String path) {
        StringBuilder sb = new StringBuilder();
        for (char c : path.toCharArray()) {
            if (Character.isLetterOrDigit(c) && c < 128) sb.append(c);
            else sb.append('$').append(String.format("%02x", (int) c));
        }
        return sb.toString();
    }
}
