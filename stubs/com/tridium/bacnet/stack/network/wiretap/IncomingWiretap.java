// Stand-in for the Niagara BACnet stack, written for this module's calls only.
package com.tridium.bacnet.stack.network.wiretap;

import com.tridium.bacnet.stack.BacnetInputStream;

/**
 * Receives every frame a BACnet network port receives, before the stack consumes it.
 */
public interface IncomingWiretap {

    /**
     * A frame was received.
     *
     * @param srcMac link-layer address of the sender (BACnet/IP: 4-byte IPv4 + 2-byte port)
     * @param dstMac link-layer address the frame was sent to
     * @param bis the whole frame as received (BACnet/IP: from the BVLC header on)
     */
    void rcvIndication(byte[] srcMac, byte[] dstMac, BacnetInputStream bis);

    /** As {@link #rcvIndication(byte[], byte[], BacnetInputStream)}, with the link broadcast flag. */
    void rcvIndication(byte[] srcMac, byte[] dstMac, BacnetInputStream bis, boolean broadcast);
}
