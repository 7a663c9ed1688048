// Stand-in for the Niagara BACnet stack, written for this module's calls only.
package com.tridium.bacnet.stack.network;

import com.tridium.bacnet.stack.BacnetInputStream;
import com.tridium.bacnet.stack.network.messages.NetworkLayerMsg;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A parsed NPDU: version, control, optional destination (DNET/DLEN/DADR) and source
 * (SNET/SLEN/SADR) with hop count, then either an APDU or, for network-layer messages, a
 * {@link NetworkLayerMsg} subclass with the message type and its content.
 */
public class NetworkPdu {

    private static final int CONTROL_NETWORK_MSG = 0x80;
    private static final int CONTROL_DNET = 0x20;
    private static final int CONTROL_SNET = 0x08;
    private static final int CONTROL_EXPECTING_REPLY = 0x04;

    private final byte[] srcMac;
    private final int version;
    private final int control;
    private final int dnet;
    private final byte[] dadr;
    private final int snet;
    private final byte[] sadr;
    private final int hopCount;
    /** Everything after the header: the APDU, or the message type and content of a network-layer message. */
    private final byte[] payload;

    private NetworkPdu(byte[] srcMac, int version, int control, int dnet, byte[] dadr,
                       int snet, byte[] sadr, int hopCount, byte[] payload) {
        this.srcMac = srcMac;
        this.version = version;
        this.control = control;
        this.dnet = dnet;
        this.dadr = dadr;
        this.snet = snet;
        this.sadr = sadr;
        this.hopCount = hopCount;
        this.payload = payload;
    }

    /** Same header and payload as {@code header}; used by the network-layer message subclasses. */
    protected NetworkPdu(NetworkPdu header) {
        this(header.srcMac, header.version, header.control, header.dnet, header.dadr,
             header.snet, header.sadr, header.hopCount, header.payload);
    }

    /**
     * Parses the NPDU at the stream's position (the BVLC header already skipped) up to the end
     * of the stream.
     *
     * @param srcMac link-layer address of the sender, kept as {@link #getSrcMacAddress()}
     * @param dstMac link-layer destination; not used by this stand-in
     * @param networkNumber the receiving port's network number; not used by this stand-in
     * @param bis the NPDU bytes
     * @param broadcast link broadcast flag; not used by this stand-in
     * @return the NPDU, a {@link NetworkLayerMsg} (subclass) for network-layer messages
     * @throws IOException if the version is not 1 or the NPDU is cut short
     */
    public static NetworkPdu parseNetworkBytes(byte[] srcMac, byte[] dstMac, int networkNumber,
                                               BacnetInputStream bis, boolean broadcast)
            throws IOException {
        int version = readByte(bis);
        if (version != 0x01) throw new IOException("NPDU version " + version);
        int control = readByte(bis);
        int dnet = 0;
        byte[] dadr = null;
        int snet = 0;
        byte[] sadr = null;
        int hopCount = 0;
        if ((control & CONTROL_DNET) != 0) {
            dnet = (readByte(bis) << 8) | readByte(bis);
            dadr = readBytes(bis, readByte(bis));
        }
        if ((control & CONTROL_SNET) != 0) {
            snet = (readByte(bis) << 8) | readByte(bis);
            sadr = readBytes(bis, readByte(bis));
        }
        if ((control & CONTROL_DNET) != 0) {
            hopCount = readByte(bis);
        }
        byte[] payload = readBytes(bis, bis.available());
        NetworkPdu npdu = new NetworkPdu(srcMac, version, control, dnet, dadr,
                                         snet, sadr, hopCount, payload);
        if ((control & CONTROL_NETWORK_MSG) == 0) return npdu;
        if (payload.length == 0) throw new EOFException("network-layer message without a message type");
        return NetworkLayerMsg.of(npdu, payload[0] & 0xFF);
    }

    private static int readByte(BacnetInputStream bis) throws EOFException {
        int b = bis.read();
        if (b < 0) throw new EOFException("NPDU cut short");
        return b;
    }

    private static byte[] readBytes(BacnetInputStream bis, int n) throws EOFException {
        byte[] b = new byte[n];
        if (n > 0 && bis.read(b, 0, n) != n) throw new EOFException("NPDU cut short");
        return b;
    }

    /** Writes the NPDU as it goes on the wire (no BVLC header). */
    public void writeNetworkBytes(OutputStream out) throws IOException {
        out.write(version);
        out.write(control);
        if (isDNET()) {
            out.write(dnet >> 8);
            out.write(dnet);
            out.write(dadr.length);
            out.write(dadr);
        }
        if (isSNET()) {
            out.write(snet >> 8);
            out.write(snet);
            out.write(sadr.length);
            out.write(sadr);
        }
        if (isDNET()) out.write(hopCount);
        out.write(payload);
    }

    /** The APDU as a stream, or null for a network-layer message. */
    public BacnetInputStream getRawAPDU() {
        return isNetworkLayerMsg() ? null : new BacnetInputStream(payload);
    }

    /** Message type and content of a network-layer message; the APDU otherwise. */
    protected byte[] getPayload() { return payload; }

    public int getVersion() { return version; }

    public boolean getDataExpectingReply() { return (control & CONTROL_EXPECTING_REPLY) != 0; }

    public boolean isNetworkLayerMsg() { return (control & CONTROL_NETWORK_MSG) != 0; }

    public boolean isDNET() { return (control & CONTROL_DNET) != 0; }

    public int getDNET() { return dnet; }

    /** Destination MAC on DNET; empty for a broadcast on DNET. */
    public byte[] getDADR() { return dadr; }

    public boolean isSNET() { return (control & CONTROL_SNET) != 0; }

    public int getSNET() { return snet; }

    public byte[] getSADR() { return sadr; }

    /** Hop count; 0 when there is no destination network. */
    public int getHopCount() { return hopCount; }

    /** Link-layer address of the sender given to {@link #parseNetworkBytes}. */
    public byte[] getSrcMacAddress() { return srcMac; }
}
