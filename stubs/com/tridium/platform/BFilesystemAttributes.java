/*
 * Stand-in for the Niagara platform services (host side), written for this module's calls only.
 * It is not the platform: the real one is supplied by the station that loads the module.
 */
package com.tridium.platform;

import javax.baja.sys.BComponent;

/** Free space and kind of one mounted filesystem. */
public class BFilesystemAttributes extends BComponent {
    private final long freeSpaceKb;
    private final boolean ramDisk;

    /**
     * @param freeSpaceKb free space in KiB
     * @param ramDisk     true for a memory-backed filesystem
     */
    public BFilesystemAttributes(long freeSpaceKb, boolean ramDisk) {
        this.freeSpaceKb = freeSpaceKb;
        this.ramDisk = ramDisk;
    }

    /** @return free space in KiB */
    public long getFreeSpace() {
        return freeSpaceKb;
    }

    /** @return true for a memory-backed filesystem (tmpfs, ramfs) */
    public boolean getIsRamDisk() {
        return ramDisk;
    }
}
