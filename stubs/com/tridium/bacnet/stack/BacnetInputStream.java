// Stand-in for the Niagara BACnet stack, written for this module's calls only.
package com.tridium.bacnet.stack;

import java.io.ByteArrayInputStream;

/**
 * Byte stream over one received frame or one APDU. Supports mark/reset, so readers can peek
 * at the bytes and leave them for the stack.
 */
public class BacnetInputStream extends ByteArrayInputStream {

    /** A stream over all of {@code bytes}, which it reads without copying. */
    public BacnetInputStream(byte[] bytes) {
        super(bytes);
    }

    /**
     * An independent stream over the bytes this one has not read yet; reading the copy leaves
     * this stream where it is.
     */
    public synchronized BacnetInputStream copy() {
        BacnetInputStream c = new BacnetInputStream(buf);
        c.pos = pos;
        c.mark = pos;
        c.count = count;
        return c;
    }
}
