package com.ixtemex.niagara.capture.tap;

/**
 * BACnet protocol constants used by the capture path.
 */
public final class BacnetConstants {

    /**
     * APDU type of a Segment-ACK, the high nibble of the first APDU byte. Compared with
     * {@code DecodedPacket.apduType}; the same value as {@link BvlcDecoder#APDU_SEGMENT_ACK}.
     */
    public static final int PDU_TYPE_SEGMENT_ACK = BvlcDecoder.APDU_SEGMENT_ACK;

    /** Destination network number 0xFFFF: a global broadcast to all networks. */
    public static final int BROADCAST_NET = 0xFFFF;

    private BacnetConstants() {
    }
}
