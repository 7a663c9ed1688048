package com.ixtemex.niagara.capture.tap;

import com.ixtemex.niagara.capture.core.BacnetError;
import com.ixtemex.niagara.capture.core.BacnetObjectId;
import com.ixtemex.niagara.capture.core.CaptureEvent;
import com.ixtemex.niagara.capture.core.Direction;
import com.ixtemex.niagara.capture.core.LinkInfo;
import com.ixtemex.niagara.capture.util.Clock;
import com.tridium.bacnet.stack.BacnetInputStream;
import com.tridium.bacnet.stack.network.NetworkPdu;
import com.tridium.bacnet.stack.network.messages.IAmRouterToNetwork;
import com.tridium.bacnet.stack.network.messages.NetworkLayerMsg;
import com.tridium.bacnet.stack.network.messages.WhoIsRouterToNetwork;
import com.tridium.bacnet.stack.network.wiretap.IncomingWiretap;
import com.tridium.bacnet.stack.network.wiretap.OutgoingWiretap;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Packet capture that registers directly with BACnet port wiretaps.
 *
 * <p>Captures both RX and TX packets by acting as an incoming and outgoing
 * wiretap and turning each packet into a {@link CaptureEvent}.
 *
 * <ul>
 *   <li>Registers as IncomingWiretap/OutgoingWiretap</li>
 *   <li>Captures NPDU network routing info</li>
 *   <li>Delivers an event for every decoded packet</li>
 * </ul>
 */
public class DirectPacketCapture implements IncomingWiretap, OutgoingWiretap {

    private static final Logger LOG = Logger.getLogger(DirectPacketCapture.class.getName());

    private final Clock clock;
    private final PortContext portContext;
    private final BvlcDecoder decoder;
    /**
     * Copy-on-write lets callbacks be added or removed while another thread is delivering events.
     */
    private final CopyOnWriteArrayList<PacketCallback> callbacks = new CopyOnWriteArrayList<PacketCallback>();
    private final AtomicLong packetCount = new AtomicLong(0);

    /**
     * Volatile because capture is switched on and off from a thread other than the one making
     * wiretap calls.
     */
    private volatile boolean enabled = false;

    // Deduplication for TX packets with the same invoke ID
    private volatile int lastTxInvokeId = -1;
    private volatile long lastTxTimestamp = 0;
    /**
     * Sends of the same invoke ID less than this many clock milliseconds apart are reported once.
     */
    private static final long TX_DEDUP_WINDOW_MS = 1000; // 1 second window

    /** Actual local BACnet/IP UDP port in use, learned from observed RX traffic. */
    private volatile Integer observedLocalPort = null;

    /** Creates a DirectPacketCapture with an unknown port context. */
    public DirectPacketCapture(Clock clock) {
        this(clock, PortContext.UNKNOWN);
    }

    /** Creates a DirectPacketCapture with the given clock and port context. */
    public DirectPacketCapture(Clock clock, PortContext portContext) {
        this.clock = clock;
        // A null context becomes UNKNOWN, so portContext is never null in later calls.
        this.portContext = portContext != null ? portContext : PortContext.UNKNOWN;
        this.decoder = new BvlcDecoder();
    }

    /** Enable or disable packet capture. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            // Reset deduplication state when starting
            lastTxInvokeId = -1;
            // Cleared on enable, so the first send after a restart is not dropped just because it
            // reuses the last invoke ID. Disabling keeps observedLocalPort.
            lastTxTimestamp = 0;
            LOG.fine("[IxtemexCapture] Direct packet capture enabled");
        } else {
            LOG.fine("[IxtemexCapture] Direct packet capture disabled");
        }
    }

    /** Returns true if this driver is currently enabled. */
    public boolean isEnabled() {
        return enabled;
    }

    /** Adds a callback to receive captured packets. */
    public void addCallback(PacketCallback callback) {
        callbacks.add(callback);
    }

    /** Removes a previously added packet callback. */
    public void removeCallback(PacketCallback callback) {
        callbacks.remove(callback);
    }

    /** Returns the total number of packets processed so far. */
    public long getPacketCount() {
        return packetCount.get();
    }

    /** Resets the packet counter to zero. */
    public void resetPacketCount() {
        packetCount.set(0);
    }

    // --------------------------------------------------
    // IncomingWiretap implementation
    // --------------------------------------------------

    @Override
    public void rcvIndication(byte[] srcMac, byte[] dstMac, BacnetInputStream bis) {
        rcvIndication(srcMac, dstMac, bis, false);
    }

    @Override
    public void rcvIndication(byte[] srcMac, byte[] dstMac, BacnetInputStream bis, boolean isBroadcast) {
        if (!enabled) return;

        try {
            // The NetworkPdu path is tried first. The legacy path runs only when it returns false.
            if (tryRcvViaNetworkPdu(srcMac, dstMac, bis, isBroadcast)) return;
            rcvIndicationLegacy(srcMac, dstMac, bis, isBroadcast);

        } catch (Exception e) {
            LOG.log(Level.WARNING, "[IxtemexCapture] Error processing received packet", e);
        }
    }

    /**
     * Legacy fallback RX path: reads raw BVLC bytes from the stream and decodes them.
     * Used when we cannot build a NetworkPdu wrapper for event creation.
     */
    private void rcvIndicationLegacy(byte[] srcMac, byte[] dstMac, BacnetInputStream bis, boolean isBroadcast) {
        try {
            byte[] packetData = readAvailableBytes(bis);
            if (packetData == null || packetData.length == 0) return;

            // Counted as soon as bytes are read, so continuation segments and SegmentAcks skipped
            // below are counted too.
            packetCount.incrementAndGet();

            if (LOG.isLoggable(Level.INFO)) {
                StringBuilder hex = new StringBuilder();
                int showBytes = Math.min(packetData.length, 20);
                for (int i = 0; i < showBytes; i++) hex.append(String.format("%02X ", packetData[i] & 0xFF));
                if (packetData.length > showBytes) hex.append("...");
                LOG.fine("[IxtemexCapture] RX " + packetData.length + " bytes: " + hex.toString().trim());
            }

            BvlcDecoder.DecodedPacket decoded = decoder.decode(packetData, packetData.length);
            if (decoded != null) {
                LOG.fine("[IxtemexCapture] RX decoded: " + decoded.toString());

                // Only the first segment of a segmented message produces an event.
                if (decoded.isSegmented && decoded.sequenceNumber > 0) {
                    LOG.fine("[IxtemexCapture] RX skipping continuation segment seq=" + decoded.sequenceNumber);
                    return;
                }
                if (decoded.apduType == BacnetConstants.PDU_TYPE_SEGMENT_ACK) {
                    LOG.fine("[IxtemexCapture] RX skipping SegmentAck");
                    return;
                }

                // The frame is a broadcast if the wiretap flag, an all-0xFF destination MAC or the
                // decoder says so.
                boolean broadcast = isBroadcast || isBroadcastMac(dstMac) || decoded.isBroadcast;
                CaptureEvent event = createRxEvent(decoded, broadcast, srcMac, dstMac, packetData.length, packetData);
                deliverEvent(event);
            } else {
                LOG.fine("[IxtemexCapture] RX decode returned null");
            }

        } catch (Exception e) {
            LOG.log(Level.WARNING, "[IxtemexCapture] Error processing received packet", e);
        }
    }

    /**
     * Decode RX via a {@link NetworkPdu} built by skipping the BVLC header of a copy
     * of the stream and re-parsing the rest through {@code parseNetworkBytes}. Returns
     * true if handled (event delivered or intentionally skipped), false if the caller
     * should fall back to the legacy path.
     */
    private boolean tryRcvViaNetworkPdu(byte[] srcMac, byte[] dstMac,
                                        BacnetInputStream bis, boolean isBroadcast) {
        if (!portContext.isBacnetIp()) return false;

        NetworkPdu npdu;
        try {
            // Parsing works on a copy of the stream, so nothing here reads from bis itself. If
            // this method returns false, the legacy path reads bis from its start.
            BacnetInputStream full = bis.copy();
            int bvlcType = full.read();
            // Only BACnet/IP framing is handled here. Any other first byte returns false, so the
            // legacy decoder still gets the frame.
            if (bvlcType != BvlcDecoder.BVLC_TYPE_BACNET_IP) return false;
            int bvlcFunc = full.read();
            // A BVLL management message has no NPDU to parse; the legacy decoder names it.
            if (!BvlcDecoder.carriesNpdu(bvlcFunc)) return false;
            // Skips the two-byte BVLC length. The rest of the stream starts at the NPDU, or at the
            // forwarding address for a Forwarded-NPDU.
            full.read(); full.read();
            // Forwarded-NPDU prepends 6 bytes (original IP:port) before the BACnet data.
            if (bvlcFunc == BvlcDecoder.BVLC_FORWARDED_NPDU) {
                // The six bytes are a 4-byte IPv4 address and a 2-byte port. They are skipped so
                // parseNetworkBytes starts at the NPDU version byte.
                for (int i = 0; i < 6; i++) full.read();
            }

            // An unknown port network number is passed as 0.
            Integer localNet = portContext.getNetworkNumber();
            npdu = invokeParseNetworkBytes(srcMac, dstMac,
                    localNet != null ? localNet.intValue() : 0, full, isBroadcast);
        } catch (Throwable t) {
            LOG.fine("[IxtemexCapture] RX NetworkPdu re-parse failed, using legacy path: " + t);
            return false;
        }
        // A null result is not treated as a skip: it sends the frame to the legacy path.
        if (npdu == null) return false;

        NpduInfo npduInfo = extractNpduInfo(npdu);

        // Network-layer messages have no APDU to decode - emit a dedicated event.
        if (npduInfo.isNetworkMessage) {
            // A network-layer message has no APDU. It is counted and delivered here without
            // calling the decoder.
            boolean broadcast = isBroadcast || isBroadcastMac(dstMac) || npduInfo.broadcast;
            packetCount.incrementAndGet();
            deliverEvent(createRxNetworkMessageEvent(npduInfo, broadcast, srcMac, dstMac));
            return true;
        }

        // Unify: feed the APDU bytes back through BvlcDecoder so service/invokeId/payload
        // are decoded by the same code path used everywhere else.
        byte[] apduData = extractApduFromNetworkPdu(npdu);
        // The NPDU was already parsed, but an empty APDU still falls back to the legacy path,
        // which decodes the raw BVLC bytes.
        if (apduData == null || apduData.length == 0) return false;

        // The same decoder used on the legacy path, so service, invoke ID and payload are decoded
        // the same way on both.
        BvlcDecoder.DecodedPacket decoded = decoder.decode(apduData, apduData.length);
        if (decoded == null) return false;

        // Returning true here, rather than false, stops the legacy path from emitting these frames
        // again. Only the first segment (sequence 0) becomes an event, and SegmentAcks never do.
        if (decoded.isSegmented && decoded.sequenceNumber > 0) return true;
        if (decoded.apduType == BacnetConstants.PDU_TYPE_SEGMENT_ACK) return true;

        applyNpduInfo(decoded, npduInfo);

        boolean broadcast = isBroadcast || isBroadcastMac(dstMac)
                || npduInfo.broadcast || decoded.isBroadcast;
        // The length is the rebuilt NPDU header plus the APDU, not the length on the wire. A
        // 2-byte header with an 18-byte APDU gives 20; any BVLC or Forwarded-NPDU bytes are not
        // counted.
        int frameLength = (npduInfo.npduBytes != null ? npduInfo.npduBytes.length : 0)
                + apduData.length;

        packetCount.incrementAndGet();
        deliverEvent(createRxEvent(decoded, broadcast, srcMac, dstMac, frameLength, apduData));
        return true;
    }

    // --------------------------------------------------
    // NetworkPdu.parseNetworkBytes access (reflection, version-safe)
    // --------------------------------------------------

    private static final class ParseNetworkBytesRef {
        /**
         * Holder class: the reflective lookup runs once, on first use, under the JVM's
         * class-initialisation locking. METHOD is null when neither overload exists, and then
         * every RX frame takes the legacy path.
         */
        static final Method METHOD;
        static final boolean FIVE_ARG;

        static {
            Method m = null;
            boolean five = false;
            try {
                // The five-argument overload is preferred because it also takes the broadcast
                // flag. The four-argument one is tried only when it is absent.
                m = NetworkPdu.class.getMethod("parseNetworkBytes",
                        new Class[]{ byte[].class, byte[].class, int.class,
                                BacnetInputStream.class, boolean.class });
                five = true;
            } catch (NoSuchMethodException noFiveArg) {
                try {
                    m = NetworkPdu.class.getMethod("parseNetworkBytes",
                            new Class[]{ byte[].class, byte[].class, int.class,
                                    BacnetInputStream.class });
                } catch (NoSuchMethodException noFourArg) {
                    m = null;
                }
            }
            METHOD = m;
            FIVE_ARG = five;
        }
    }

    /**
     * Invoke the static {@code NetworkPdu.parseNetworkBytes} via cached reflection,
     * threading the source-broadcast flag when the overload supports it. Throws if the
     * method is absent or the call fails; the caller falls back to the legacy path.
     */
    private NetworkPdu invokeParseNetworkBytes(byte[] srcMac, byte[] dstMac, int networkNumber,
                                               BacnetInputStream bis, boolean isBroadcast)
            throws Exception {
        Method m = ParseNetworkBytesRef.METHOD;
        if (m == null) throw new NoSuchMethodException("NetworkPdu.parseNetworkBytes not found (4-arg or 5-arg)");
        // Arguments are boxed so they fit Method.invoke. When only the four-argument overload
        // exists, isBroadcast is dropped.
        return ParseNetworkBytesRef.FIVE_ARG
                ? (NetworkPdu) m.invoke(null, srcMac, dstMac, Integer.valueOf(networkNumber),
                           bis, Boolean.valueOf(isBroadcast))
                : (NetworkPdu) m.invoke(null, srcMac, dstMac, Integer.valueOf(networkNumber), bis);
    }

    /**
     * Copy NPDU + addressing fields from an NpduInfo onto a freshly decoded packet
     * so the unified event path carries the network-layer details.
     */
    private void applyNpduInfo(BvlcDecoder.DecodedPacket decoded, NpduInfo npduInfo) {
        decoded.npduVersion = npduInfo.version;
        decoded.npduControl = npduInfo.control;
        decoded.expectsReply = npduInfo.expectsReply;
        decoded.isNetworkMessage = npduInfo.isNetworkMessage;
        // Absent networks come in as -1 and are stored as 0. The event builders test for > 0, so
        // an absent network counts as local.
        decoded.srcNetwork = npduInfo.srcNetwork > 0 ? npduInfo.srcNetwork : 0;
        decoded.srcAddress = npduInfo.srcAddress;
        decoded.destNetwork = npduInfo.dstNetwork > 0 ? npduInfo.dstNetwork : 0;
        decoded.destAddress = npduInfo.dstAddress;
        decoded.hopCount = npduInfo.hopCount;
        decoded.npduBytes = npduInfo.npduBytes;
    }

    // --------------------------------------------------
    // OutgoingWiretap implementation
    // --------------------------------------------------

    @Override
    public void sendRequest(byte[] pdu, NetworkPdu npdu) {
        if (!enabled) return;

        try {
            if (npdu == null) {
                LOG.fine("[IxtemexCapture] TX sendRequest called with null npdu");
                return;
            }

            String npduClass = npdu.getClass().getName();
            LOG.fine("[IxtemexCapture] TX sendRequest called, npdu class: " + npduClass);

            // Every call with a non-null npdu is counted before decoding. Duplicates skipped below
            // and frames that cannot be decoded still raise the count.
            packetCount.incrementAndGet();

            // Check if destination is broadcast
            boolean broadcast = isBroadcastDestination(pdu);

            // First tries to serialize the NetworkPdu via writeNetworkBytes so we
            // can decode with the unified BvlcDecoder; falls back to legacy
            // APDU-extract path if that fails.
            byte[] networkBytes = serializeNetworkPdu(npdu);
            // At least three bytes are needed: the NPDU version and control bytes plus something
            // after them. A shorter result goes to the APDU-extract path.
            if (networkBytes != null && networkBytes.length > 2) {
                LOG.fine("[IxtemexCapture] TX using writeNetworkBytes path ("
                        + networkBytes.length + " bytes)");

                BvlcDecoder.DecodedPacket decoded = decoder.decode(networkBytes, networkBytes.length);
                // A decode without a service name is not used here. The same NetworkPdu is then
                // run through APDU extraction instead.
                if (decoded != null && decoded.serviceName != null) {
                    LOG.fine("[IxtemexCapture] TX decoded (unified): " + decoded.toString());

                    // Deduplication: skip if we just sent the same invokeId recently
                    long now = clock.currentTimeMillis();
                    // Both TX paths share one deduplication state. Invoke ID 0 and negative IDs
                    // are never treated as duplicates. The check is strictly less than the window,
                    // so a repeat exactly 1000 ms later is kept.
                    if (decoded.invokeId > 0 && decoded.invokeId == lastTxInvokeId &&
                            (now - lastTxTimestamp) < TX_DEDUP_WINDOW_MS) {
                        LOG.fine("[IxtemexCapture] TX skipping duplicate invokeId=" + decoded.invokeId);
                        return;
                    }

                    // The time is stored even for invoke ID 0. That ID cannot match below, so a
                    // later send with ID 0 still goes through.
                    lastTxInvokeId = decoded.invokeId;
                    lastTxTimestamp = now;

                    CaptureEvent event = createTxEventUnified(decoded, broadcast, pdu,
                            networkBytes, npdu);
                    deliverEvent(event);
                    return;
                }
                LOG.fine("[IxtemexCapture] TX writeNetworkBytes decoded but no service, falling back");
            }

            // Fallback: extract APDU bytes and decode directly (legacy path).
            byte[] apduData = extractApduFromNetworkPdu(npdu);
            // This is reached for network-layer messages too, since extraction returns null for
            // them. Such a send produces no event on this path.
            if (apduData == null || apduData.length == 0) {
                if (LOG.isLoggable(Level.INFO)) {
                    String destIp = "(unknown)";
                    if (pdu != null && pdu.length >= 6) {
                        destIp = String.format("%d.%d.%d.%d:%d",
                                pdu[0] & 0xFF, pdu[1] & 0xFF, pdu[2] & 0xFF, pdu[3] & 0xFF,
                                ((pdu[4] & 0xFF) << 8) | (pdu[5] & 0xFF));
                    }
                    LOG.fine("[IxtemexCapture] TX to " + destIp + " - no APDU data from " + npduClass);
                }
                return;
            }

            if (LOG.isLoggable(Level.INFO)) {
                StringBuilder hex = new StringBuilder();
                int showBytes = Math.min(apduData.length, 20);
                for (int i = 0; i < showBytes; i++) {
                    hex.append(String.format("%02X ", apduData[i] & 0xFF));
                }
                if (apduData.length > showBytes) hex.append("...");
                LOG.fine("[IxtemexCapture] TX " + apduData.length + " bytes (legacy path): " + hex.toString().trim());
            }

            // Extract NPDU info from the NetworkPdu
            NpduInfo npduInfo = extractNpduInfo(npdu);

            // Decode the raw bytes using our decoder (will take APDU path)
            BvlcDecoder.DecodedPacket decoded = decoder.decode(apduData, apduData.length);
            // The legacy path rebuilds NPDU fields from the NetworkPdu, because the extracted
            // bytes hold only the APDU.
            if (decoded != null) {
                LOG.fine("[IxtemexCapture] TX decoded (legacy): " + decoded.toString());

                // Deduplication: skip if we just sent the same invokeId recently
                long now = clock.currentTimeMillis();
                if (decoded.invokeId > 0 && decoded.invokeId == lastTxInvokeId &&
                        (now - lastTxTimestamp) < TX_DEDUP_WINDOW_MS) {
                    LOG.fine("[IxtemexCapture] TX skipping duplicate invokeId=" + decoded.invokeId);
                    return;
                }

                lastTxInvokeId = decoded.invokeId;
                lastTxTimestamp = now;

                CaptureEvent event = createTxEvent(decoded, broadcast, pdu, apduData, npduInfo);
                deliverEvent(event);
            } else {
                LOG.fine("[IxtemexCapture] TX decode returned null");
            }

        } catch (Exception e) {
            LOG.log(Level.WARNING, "[IxtemexCapture] Error processing sent packet", e);
        }
    }

    /**
     * Serialize a {@link NetworkPdu} via {@code writeNetworkBytes}. Tried before the
     * reflective APDU extraction. Returns the written bytes, or null if nothing was
     * written or serialization failed.
     */
    private byte[] serializeNetworkPdu(NetworkPdu npdu) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            npdu.writeNetworkBytes(baos);
            byte[] bytes = baos.toByteArray();
            return (bytes.length > 0) ? bytes : null;

        } catch (Exception e) {
            LOG.fine("[IxtemexCapture] TX writeNetworkBytes() failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Extract APDU bytes from a NetworkPdu.
     * Tries multiple approaches to get the APDU data.
     */
    private byte[] extractApduFromNetworkPdu(NetworkPdu npdu) {
        try {
            String className = npdu.getClass().getName();

            // Approach 0a: Try getRawAPDU() method
            try {
                // Approaches run in order and the first non-empty result wins. The order therefore
                // decides which bytes the event carries.
                Method getRawAPDU = npdu.getClass().getMethod("getRawAPDU");
                Object rawApdu = getRawAPDU.invoke(npdu);
                if (rawApdu != null) {
                    LOG.fine("[IxtemexCapture] TX getRawAPDU() returned: " + rawApdu.getClass().getName());
                    byte[] data = readBytesFromStream(rawApdu);
                    if (data != null && data.length > 0) {
                        LOG.fine("[IxtemexCapture] TX extracted " + data.length + " bytes via getRawAPDU()");
                        return data;
                    }
                }
            } catch (NoSuchMethodException e) {
                LOG.fine("[IxtemexCapture] TX getRawAPDU() not available on " + className);
            } catch (Exception e) {
                LOG.fine("[IxtemexCapture] TX getRawAPDU() failed: " + e.getMessage());
            }

            // Approach 0b: Try rawApduBytes field directly
            try {
                Field rawApduBytesField = npdu.getClass().getDeclaredField("rawApduBytes");
                // The private field can only be reached after setAccessible. doPrivileged lets
                // that call run under a security manager. The array returned is the field's own
                // array, so callers must not change it.
                byte[] rawApduBytes = AccessController.doPrivileged((PrivilegedExceptionAction<byte[]>) () -> {
                    rawApduBytesField.setAccessible(true);
                    return (byte[]) rawApduBytesField.get(npdu);
                });
                if (rawApduBytes != null && rawApduBytes.length > 0) {
                    LOG.fine("[IxtemexCapture] TX extracted " + rawApduBytes.length + " bytes via rawApduBytes field");
                    return rawApduBytes;
                }
            } catch (NoSuchFieldException e) {
                LOG.fine("[IxtemexCapture] TX rawApduBytes field not found on " + className);
            } catch (Exception e) {
                LOG.fine("[IxtemexCapture] TX rawApduBytes field not accessible: " + e.getMessage());
            }

            // Approach 1: Try to get underlying APDU via getAPDU()
            try {
                Method getAPDU = npdu.getClass().getMethod("getAPDU");
                Object apdu = getAPDU.invoke(npdu);
                if (apdu != null) {
                    String apduClass = apdu.getClass().getName();
                    LOG.fine("[IxtemexCapture] TX getAPDU() returned: " + apduClass);

                    // Try getServiceRequest() first - this gives us the raw service bytes
                    try {
                        // The service request bytes have no APDU header. The header is rebuilt
                        // below from the PDU class name, the service choice and the invoke ID.
                        Method getServiceRequest = apdu.getClass().getMethod("getServiceRequest");
                        byte[] serviceData = (byte[]) getServiceRequest.invoke(apdu);
                        if (serviceData != null && serviceData.length > 0) {
                            // We need to reconstruct the full APDU header
                            // Get service choice from the APDU
                            int serviceChoice = -1;
                            try {
                                Method getServiceChoice = apdu.getClass().getMethod("getServiceChoice");
                                // If the lookup fails, serviceChoice stays -1, which becomes the
                                // byte 0xFF in the rebuilt header.
                                serviceChoice = (Integer) getServiceChoice.invoke(apdu);
                            } catch (Exception e) {
                                LOG.fine("[IxtemexCapture] Could not get service choice: " + e.getMessage());
                            }

                            // Build full APDU: [PDU_Type_Flags] [ServiceChoice] [ServiceData]
                            byte[] data = buildApduWithHeader(apdu, serviceChoice, serviceData);
                            // Returning here skips encodeApdu, even when that would have produced
                            // the APDU's own encoding.
                            LOG.fine("[IxtemexCapture] TX extracted " + data.length + " bytes via getServiceRequest(), service=" + serviceChoice);
                            return data;
                        }
                    } catch (NoSuchMethodException e) {
                        LOG.fine("[IxtemexCapture] getServiceRequest() not available on " + apduClass);
                    }

                    // Fallback: Try encode() on APDU if available
                    byte[] data = encodeApdu(apdu);
                    if (data != null && data.length > 0) {
                        LOG.fine("[IxtemexCapture] TX extracted " + data.length + " bytes via getAPDU().encode()");
                        return data;
                    }

                    // Log available methods on APDU object
                    if (LOG.isLoggable(Level.INFO)) {
                        logObjectMethods(apdu, "ApplicationPdu");
                    }
                } else {
                    LOG.fine("[IxtemexCapture] TX getAPDU() returned null");
                }
            } catch (NoSuchMethodException e) {
                LOG.fine("[IxtemexCapture] TX getAPDU() not available on " + className);
            } catch (Exception e) {
                LOG.log(Level.INFO, "[IxtemexCapture] TX getAPDU() invocation failed", e);
            }

            // Network layer messages (WhoIsRouterToNetwork, etc.) are not APDUs,
            // so no APDU data is expected for them
            if (className.contains("WhoIsRouterToNetwork") ||
                className.contains("NetworkNumberIs") ||
                className.contains("IAmRouterToNetwork") ||
                className.contains("RejectMessageToNetwork")) {
                // Reached only when every approach above gave nothing. The match is on substrings
                // of the class name, so any class whose name contains one of these is treated as a
                // network-layer message.
                LOG.fine("[IxtemexCapture] Network layer message: " + className);
                return null;
            }

            LOG.fine("[IxtemexCapture] Could not extract APDU from " + className);
            return null;

        } catch (Exception e) {
            LOG.log(Level.INFO, "[IxtemexCapture] Error extracting APDU from NetworkPdu", e);
            return null;
        }
    }

    /**
     * Read bytes from a stream-like object (masApdu, ByteArrayInputStream, etc.).
     * Uses reflection to call available(), mark(), reset(), read() methods.
     */
    private byte[] readBytesFromStream(Object stream) {
        try {
            // Get available bytes
            Method availableMethod = stream.getClass().getMethod("available");
            int available = (Integer) availableMethod.invoke(stream);
            LOG.fine("[IxtemexCapture] TX stream available() = " + available);
            if (available <= 0) return null;

            // Check if stream supports mark/reset
            Method markSupportedMethod = stream.getClass().getMethod("markSupported");
            boolean markSupported = (Boolean) markSupportedMethod.invoke(stream);
            LOG.fine("[IxtemexCapture] TX stream markSupported() = " + markSupported);

            if (markSupported) {
                // Use mark/reset approach
                Method markMethod = stream.getClass().getMethod("mark", int.class);
                Method resetMethod = stream.getClass().getMethod("reset");
                Method readMethod = stream.getClass().getMethod("read", byte[].class);

                // The read limit has 1024 bytes of headroom over available(), so the reset below
                // still works if the read returns more than expected.
                markMethod.invoke(stream, available + 1024);

                byte[] data = new byte[available];
                int bytesRead = (Integer) readMethod.invoke(stream, data);

                // Reset puts the stream back where it was, so the stack can still read the APDU
                // after this peek.
                resetMethod.invoke(stream);
                LOG.fine("[IxtemexCapture] TX stream read " + bytesRead + " bytes");

                if (bytesRead > 0) {
                    if (bytesRead < data.length) {
                        byte[] resized = new byte[bytesRead];
                        System.arraycopy(data, 0, resized, 0, bytesRead);
                        return resized;
                    }
                    return data;
                }
            } else {
                // No mark/reset - try toByteArray() if available, otherwise skip
                // Don't consume the stream as it might be used later
                try {
                    Method toByteArrayMethod = stream.getClass().getMethod("toByteArray");
                    // Streams without mark/reset are never read here, because a read would use up
                    // bytes the stack still needs. Only a toByteArray() copy is tried.
                    return (byte[]) toByteArrayMethod.invoke(stream);
                } catch (NoSuchMethodException e) {
                    LOG.fine("[IxtemexCapture] Stream does not support mark/reset or toByteArray");
                }
            }

        } catch (Exception e) {
            LOG.log(Level.INFO, "[IxtemexCapture] Error reading from stream", e);
        }
        return null;
    }

    /**
     * Try to encode an APDU object to bytes via reflection.
     */
    private byte[] encodeApdu(Object apdu) {
        try {
            // Method 1: Try to write to a stream
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // Try encode(OutputStream) on the APDU object
                try {
                    Method encodeMethod = apdu.getClass().getMethod(
                        "encode", OutputStream.class);
                    // encode and write share one buffer. If encode writes nothing, write's output
                    // lands in the same buffer after it.
                    encodeMethod.invoke(apdu, baos);
                    byte[] data = baos.toByteArray();
                    if (data.length > 0) return data;
                } catch (NoSuchMethodException e) {
                    // Continue to next approach
                }

                // Try write(OutputStream)
                try {
                    Method writeMethod = apdu.getClass().getMethod(
                        "write", OutputStream.class);
                    writeMethod.invoke(apdu, baos);
                    byte[] data = baos.toByteArray();
                    if (data.length > 0) return data;
                } catch (NoSuchMethodException e) {
                    // Continue to next approach
                }

            } catch (Exception e) {
                LOG.fine("[IxtemexCapture] Stream encoding failed: " + e.getMessage());
            }

            // Method 2: Try toByteArray() method
            try {
                // From here on, an exception other than NoSuchMethodException goes to the outer
                // catch and skips every later method.
                Method toByteArrayMethod = apdu.getClass().getMethod("toByteArray");
                byte[] data = (byte[]) toByteArrayMethod.invoke(apdu);
                if (data != null && data.length > 0) return data;
            } catch (NoSuchMethodException e) {
                // Continue
            }

            // Method 3: Try getBytes() method
            try {
                Method getBytesMethod = apdu.getClass().getMethod("getBytes");
                byte[] data = (byte[]) getBytesMethod.invoke(apdu);
                if (data != null && data.length > 0) return data;
            } catch (NoSuchMethodException e) {
                // Continue
            }

            // Method 4: Try encode() without args that returns byte[]
            try {
                Method encodeMethod = apdu.getClass().getMethod("encode");
                Object result = encodeMethod.invoke(apdu);
                if (result instanceof byte[]) return (byte[]) result;
            } catch (NoSuchMethodException e) {
                // No further approaches
            }

        } catch (Exception e) {
            LOG.fine("[IxtemexCapture] Error encoding APDU: " + e.getMessage());
        }
        return null;
    }

    /**
     * Build a full APDU with header from service choice and service data.
     * APDU format for confirmed request: [0x00] [0x05] [InvokeID] [ServiceChoice] [ServiceData]
     * For unconfirmed request: [0x10] [ServiceChoice] [ServiceData]
     */
    private byte[] buildApduWithHeader(Object apdu, int serviceChoice, byte[] serviceData) {
        try {
            // Determine APDU type and build header
            String apduClass = apdu.getClass().getName();

            // The match is case-sensitive, so "UnconfirmedRequest" does not match
            // "ConfirmedRequest" and takes the unconfirmed branch.
            boolean isConfirmed = apduClass.contains("ConfirmedRequest");

            if (isConfirmed) {
                // Log available methods for debugging
                if (LOG.isLoggable(Level.INFO)) {
                    logObjectMethods(apdu, "ConfirmedRequestPdu");
                }

                // Get invoke ID by trying several possible accessor names
                // Note: getSequenceNumber() may return the service choice for certain services!
                int invokeId = -1;
                String methodUsed = "none";

                // Names are tried in order, and the first one that returns a Number gives the
                // invoke ID.
                String[] invokeIdMethods = {"getInvokeId", "invokeId", "getInvoke", "getId"};
                for (String methodName : invokeIdMethods) {
                    try {
                        Method method = apdu.getClass().getMethod(methodName);
                        Object result = method.invoke(apdu);
                        if (result instanceof Integer) {
                            invokeId = (Integer) result;
                            methodUsed = methodName;
                            LOG.fine("[IxtemexCapture] TX invoke ID from " + methodName + "() = " + invokeId);
                            break;
                        } else if (result instanceof Number) {
                            invokeId = ((Number) result).intValue();
                            methodUsed = methodName;
                            LOG.fine("[IxtemexCapture] TX invoke ID from " + methodName + "() = " + invokeId);
                            break;
                        }
                    } catch (NoSuchMethodException e) {
                        // Continue to next method
                    } catch (Exception e) {
                        LOG.fine("[IxtemexCapture] " + methodName + "() failed: " + e.getMessage());
                    }
                }

                // Fallback to getSequenceNumber() but verify it's not the service choice
                if (invokeId < 0) {
                    // getSequenceNumber is used only when it differs from the service choice.
                    // Otherwise the invoke ID falls back to 0.
                    try {
                        Method getSeq = apdu.getClass().getMethod("getSequenceNumber");
                        Object seqResult = getSeq.invoke(apdu);
                        if (seqResult instanceof Integer) {
                            int seqNum = (Integer) seqResult;
                            LOG.fine("[IxtemexCapture] TX using getSequenceNumber()=" + seqNum +
                                     " as invoke ID (serviceChoice=" + serviceChoice + ")");
                            // Only use if it's different from service choice
                            if (seqNum != serviceChoice) {
                                invokeId = seqNum;
                                methodUsed = "getSequenceNumber";
                            } else {
                                LOG.fine("[IxtemexCapture] TX getSequenceNumber() equals serviceChoice, using 0");
                                invokeId = 0;
                                methodUsed = "unknown(using 0)";
                            }
                        }
                    } catch (Exception e) {
                        LOG.fine("[IxtemexCapture] getSequenceNumber() not available: " + e.getMessage());
                        invokeId = 0;
                    }
                }

                LOG.fine("[IxtemexCapture] TX confirmed request: invokeId=" + invokeId + " (via " + methodUsed + "), serviceChoice=" + serviceChoice);

                // Confirmed request header
                byte[] data = new byte[4 + serviceData.length];
                data[0] = 0x00; // PDU type 0, no segmentation
                data[1] = 0x05; // Max segments = unspecified, max APDU = 1476
                // Only the low 8 bits are kept, so 300 would be written as 44. An ID still at -1
                // is written as 0.
                data[2] = (byte) (invokeId >= 0 ? invokeId : 0);
                // The header is 4 bytes. Ten bytes of service data give a 14-byte array with the
                // data starting at index 4.
                data[3] = (byte) serviceChoice;
                System.arraycopy(serviceData, 0, data, 4, serviceData.length);
                return data;
            } else {
                // Unconfirmed request: PDU type 0x10
                LOG.fine("[IxtemexCapture] TX unconfirmed request: serviceChoice=" + serviceChoice);
                // The unconfirmed header is 2 bytes: PDU type and service choice.
                byte[] data = new byte[2 + serviceData.length];
                data[0] = 0x10; // PDU type 1 (unconfirmed request)
                data[1] = (byte) serviceChoice;
                System.arraycopy(serviceData, 0, data, 2, serviceData.length);
                return data;
            }
        } catch (Exception e) {
            LOG.fine("[IxtemexCapture] Error building APDU header: " + e.getMessage());
            // Fallback: just prepend PDU type 0x10 and service choice
            byte[] data = new byte[2 + serviceData.length];
            data[0] = 0x10;
            data[1] = (byte) serviceChoice;
            System.arraycopy(serviceData, 0, data, 2, serviceData.length);
            return data;
        }
    }

    /**
     * Log available methods on an object for debugging.
     */
    private void logObjectMethods(Object obj, String label) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("[IxtemexCapture] ").append(label).append(" class: ").append(obj.getClass().getName());
            sb.append(" methods: ");

            Method[] methods = obj.getClass().getMethods();
            int count = 0;
            for (Method m : methods) {
                if (m.getDeclaringClass() != Object.class) {
                    if (count > 0) sb.append(", ");
                    sb.append(m.getName()).append("()");
                    if (m.getReturnType() != void.class) {
                        sb.append("->").append(m.getReturnType().getSimpleName());
                    }
                    count++;
                    // At most 20 method names are logged, so the log line stays bounded.
                    if (count >= 20) {
                        sb.append("...(+" + (methods.length - count) + " more)");
                        break;
                    }
                }
            }
            LOG.fine(sb.toString());
        } catch (Exception e) {
            LOG.fine("[IxtemexCapture] Error logging methods: " + e.getMessage());
        }
    }

    // --------------------------------------------------
    // Private helpers
    // --------------------------------------------------

    /** Checks whether a MAC address is all-broadcast (0xFF). */
    private boolean isBroadcastMac(byte[] mac) {
        // An empty or null MAC is never a broadcast. Otherwise every byte must be 0xFF, as in FF
        // FF FF FF FF FF.
        if (mac == null || mac.length == 0) return false;
        for (byte b : mac) {
            if ((b & 0xFF) != 0xFF) return false;
        }
        return true;
    }

    /** Checks whether a BACnet/IP destination is broadcast based on IP address. */
    private boolean isBroadcastDestination(byte[] pdu) {
        // For BACnet/IP, pdu is [IP(4)][Port(2)]
        // Broadcast if IP is all 0xFF or its last byte is 0xFF
        if (pdu == null || pdu.length < 4) return false;

        // Check for 255.255.255.255 broadcast
        if ((pdu[0] & 0xFF) == 0xFF && (pdu[1] & 0xFF) == 0xFF &&
            (pdu[2] & 0xFF) == 0xFF && (pdu[3] & 0xFF) == 0xFF) {
            return true;
        }

        // Check for subnet broadcast (last byte 0xFF)
        if ((pdu[3] & 0xFF) == 0xFF) {
            return true;
        }

        return false;
    }

    /**
     * Read all available bytes from the input stream without consuming them.
     * The stream is reset afterwards so later readers still see the bytes.
     */
    private byte[] readAvailableBytes(BacnetInputStream bis) {
        try {
            int available = bis.available();
            if (available <= 0) return null;

            if (!bis.markSupported()) {
                LOG.fine("[IxtemexCapture] Stream does not support mark/reset, skipping read");
                return null;
            }

            // The mark limit is available + 1024, so reset() still succeeds if read() goes past
            // available(). The bytes are only peeked; reset below returns the stream to its mark.
            bis.mark(available + 1024);
            byte[] data = new byte[available];
            int read = bis.read(data);
            bis.reset();

            if (read == available) {
                return data;
            } else {
                // A short read is trimmed so callers see only the bytes actually read.
                byte[] resized = new byte[read];
                System.arraycopy(data, 0, resized, 0, read);
                return resized;
            }

        } catch (Exception e) {
            LOG.log(Level.INFO, "Could not read from BacnetInputStream", e);
            try {
                // Reset is attempted on failure too, so a part-read stream does not leave the
                // stack short of bytes. A failed reset is ignored.
                bis.reset();
            } catch (Exception ignored) {}
            return null;
        }
    }

    /**
     * Extract NPDU control information from a NetworkPdu object.
     * This uses the public API to get network layer details, including
     * the remaining hop count and whether this is a network-layer message.
     */
    private NpduInfo extractNpduInfo(NetworkPdu npdu) {
        try {
            // Use public API methods for NPDU reconstruction
            int version = npdu.getVersion();
            boolean expectsReply = npdu.getDataExpectingReply();
            boolean isNetworkMsg = npdu.isNetworkLayerMsg();

            // Get source info
            int snet = npdu.isSNET() ? npdu.getSNET() : -1;
            // A network of -1 means there is no SNET or DNET. The address arrays are read only
            // when the matching network is present.
            byte[] sadr = npdu.isSNET() ? npdu.getSADR() : null;

            // Get destination info
            int dnet = npdu.isDNET() ? npdu.getDNET() : -1;
            byte[] dadr = npdu.isDNET() ? npdu.getDADR() : null;

            // Get hop count (remaining routing hops)
            int hopCount = npdu.getHopCount();

            // Check for global broadcast
            boolean broadcast = npdu.isDNET() && npdu.getDNET() == BacnetConstants.BROADCAST_NET;

            // Reconstruct NPDU control byte
            int control = 0;
            // Control bits follow the BACnet NPDU layout: 0x80 network message, 0x20 DNET present,
            // 0x08 SNET present, 0x04 expecting reply. The two priority bits are always 0 here.
            if (isNetworkMsg) control |= 0x80;
            if (npdu.isDNET()) control |= 0x20;
            if (npdu.isSNET()) control |= 0x08;
            if (expectsReply)  control |= 0x04;

            // Build minimal NPDU header bytes
            byte[] npduBytes = null;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Field order is version, control, DNET/DLEN/DADR, SNET/SLEN/SADR, then hop count.
                // With DNET 5, a 1-byte DADR and no SNET, that gives 7 bytes: version, 0x20, 0x00
                // 0x05, 0x01, address, hop.
                baos.write(version);
                baos.write(control);

                // Write destination if present
                if (npdu.isDNET()) {
                    int dnetVal = npdu.getDNET();
                    baos.write((dnetVal >> 8) & 0xFF);
                    baos.write(dnetVal & 0xFF);
                    byte[] dadrVal = npdu.getDADR();
                    baos.write(dadrVal != null ? dadrVal.length : 0);
                    if (dadrVal != null && dadrVal.length > 0) {
                        baos.write(dadrVal, 0, dadrVal.length);
                    }
                }

                // Write source if present
                if (npdu.isSNET()) {
                    int snetVal = npdu.getSNET();
                    baos.write((snetVal >> 8) & 0xFF);
                    baos.write(snetVal & 0xFF);
                    byte[] sadrVal = npdu.getSADR();
                    baos.write(sadrVal != null ? sadrVal.length : 0);
                    if (sadrVal != null && sadrVal.length > 0) {
                        baos.write(sadrVal, 0, sadrVal.length);
                    }
                }

                // Write hop count if DNET present
                if (npdu.isDNET()) {
                    // The hop count is written only when DNET is present, because the NPDU format
                    // carries it only then.
                    baos.write(npdu.getHopCount() & 0xFF);
                }

                npduBytes = baos.toByteArray();
            } catch (Exception e) {
                LOG.fine("[IxtemexCapture] TX NPDU header reconstruction failed: " + e.getMessage());
            }

            // Try to get source MAC from NetworkPdu
            byte[] srcMac = null;
            try {
                // A missing source MAC is not fatal. createTxEvent then falls back to the port's
                // local IP.
                srcMac = npdu.getSrcMacAddress();
            } catch (Exception e) {
                LOG.fine("[IxtemexCapture] TX getSrcMacAddress() failed: " + e.getMessage());
            }

            // Network-layer message detail, if this is a network-layer message.
            NetMsgInfo netMsg = isNetworkMsg
                ? extractNetworkMessage(npdu) : new NetMsgInfo();

            LOG.fine("[IxtemexCapture] NPDU: version=" + version + " control=0x" + Integer.toHexString(control) +
                     " snet=" + snet + " dnet=" + dnet + " hopCount=" + hopCount +
                     " broadcast=" + broadcast +
                     " npduBytes=" + (npduBytes != null ? npduBytes.length : 0) + "B" +
                     (isNetworkMsg ? " netMsg=" + netMsg.name + "(" + netMsg.type + ")" : ""));

            return new NpduInfo(version, control, expectsReply, isNetworkMsg,
                               snet, sadr, dnet, dadr, hopCount, broadcast,
                               npduBytes, srcMac,
                               netMsg.type, netMsg.name, netMsg.numbers);

        } catch (Exception e) {
            // In the fallback, npduBytes is null and isNetworkMessage is false. The RX path
            // therefore goes on to decode the APDU, and createRxEvent leaves out all NPDU fields.
            LOG.log(Level.FINE, "[IxtemexCapture] extractNpduInfo failed, using defaults", e);
            // Fallback with minimal info
            return new NpduInfo(0, 0, false, false,
                               -1, null, -1, null, 0, false, null, null,
                               -1, null, null);
        }
    }

    /**
     * Internal holder for NPDU information, including hop count and
     * network-layer message details.
     */
    private static final class NpduInfo {
        final int version;
        final int control;
        final boolean expectsReply;
        final boolean isNetworkMessage;
        final int srcNetwork;
        final byte[] srcAddress;
        final int dstNetwork;
        final byte[] dstAddress;
        final int hopCount;       // Remaining hop count for routed messages
        final boolean broadcast; // Global broadcast flag (DNET 0xFFFF)
        final byte[] npduBytes;

        // Source MAC reported by the NetworkPdu (for TX packets)
        final byte[] srcMac;

        // Decoded network-layer message detail. -1 / null when this is not
        // a network-layer message, or the field is unavailable.
        final int networkMessageType;
        final String networkMessageName;
        final int[] networkNumbers;

        NpduInfo(int version, int control, boolean expectsReply, boolean isNetworkMessage,
                 int srcNetwork, byte[] srcAddress, int dstNetwork, byte[] dstAddress,
                 int hopCount, boolean broadcast, byte[] npduBytes, byte[] srcMac,
                 int networkMessageType, String networkMessageName, int[] networkNumbers) {
            this.version = version;
            this.control = control;
            this.expectsReply = expectsReply;
            this.isNetworkMessage = isNetworkMessage;
            this.srcNetwork = srcNetwork;
            this.srcAddress = srcAddress;
            this.dstNetwork = dstNetwork;
            this.dstAddress = dstAddress;
            this.hopCount = hopCount;
            this.broadcast = broadcast;
            this.npduBytes = npduBytes;
            this.srcMac = srcMac;
            this.networkMessageType = networkMessageType;
            this.networkMessageName = networkMessageName;
            this.networkNumbers = networkNumbers;
        }
    }

    /** Network-layer-message detail extracted from the live NetworkPdu subclass. */
    private static final class NetMsgInfo {
        int type = -1;
        String name = null;
        int[] numbers = null;
    }

    /**
     * Extract the decoded network-layer message (type, symbolic name, and the
     * network numbers of I-Am-Router-To-Network / Who-Is-Router-To-Network) via
     * {@code instanceof} casts. Subclass methods are called only on the matching
     * type; failures yield a partial result rather than an exception.
     */
    private NetMsgInfo extractNetworkMessage(NetworkPdu npdu) {
        // Network numbers are filled only for I-Am-Router-To-Network and Who-Is-Router-To-Network.
        // For other messages they stay null.
        NetMsgInfo m = new NetMsgInfo();
        try {
            if (npdu instanceof NetworkLayerMsg) {
                NetworkLayerMsg nlm = (NetworkLayerMsg) npdu;
                m.type = nlm.getMessageType();
                m.name = nlm.getMsgString();
                if (npdu instanceof IAmRouterToNetwork) {
                    m.numbers = ((IAmRouterToNetwork) npdu).getNetworkNumbers();
                } else if (npdu instanceof WhoIsRouterToNetwork) {
                    WhoIsRouterToNetwork w = (WhoIsRouterToNetwork) npdu;
                    // A Who-Is-Router-To-Network without a network number leaves numbers null, not
                    // an empty array.
                    if (w.isNetworkNumber()) m.numbers = new int[]{ w.getNetworkNumber() };
                }
            }
        } catch (Exception e) {
            LOG.fine("[IxtemexCapture] network-message extract failed: " + e.getMessage());
        }
        return m;
    }

    // --------------------------------------------------
    // Event creation
    // --------------------------------------------------

    /**
     * Build an RX CaptureEvent from a decoded packet.
     * Uses both decoded packet data and NetworkPdu info for best results.
     */
    private CaptureEvent createRxEvent(BvlcDecoder.DecodedPacket decoded,
                                       boolean broadcast, byte[] srcMac, byte[] dstMac,
                                       int frameLength, byte[] rawBytes) {
        LinkInfo.Builder linkBuilder = LinkInfo.builder()
            .type(portContext.getLinkType())
            .srcMac(srcMac)
            .dstMac(dstMac)
            .iface(portContext.getPortName());

        if (portContext.isBacnetIp()) {
            String srcIp = LinkInfo.macToIp(srcMac);
            Integer srcPort = LinkInfo.macToPort(srcMac);
            if (srcIp != null) {
                linkBuilder.srcIp(srcIp);
                linkBuilder.srcPort(srcPort);
            }
            String dstIp = LinkInfo.macToIp(dstMac);
            Integer dstPort = LinkInfo.macToPort(dstMac);
            if (dstIp != null) {
                linkBuilder.dstIp(dstIp);
                linkBuilder.dstPort(dstPort);
            }
            // Learn the actual local UDP port from observed traffic: only from unicast
            // frames addressed to the local IP whose port differs from the one learned.
            if (!broadcast && !decoded.isBroadcast
                    && dstPort != null && dstIp != null
                    && dstIp.equals(portContext.getLocalIp())
                    && !dstPort.equals(observedLocalPort)) {
                // This logs at INFO and updates on each change. Unicast arriving on two different
                // local ports makes the learned value switch back and forth.
                LOG.info("[IxtemexCapture] Learned actual local UDP port " + dstPort
                        + " for port '" + portContext.getPortName()
                        + "' (configured=" + portContext.getLocalPort() + ")");
                // The learned port replaces the configured one as the TX source port in
                // effectiveLocalPort.
                observedLocalPort = dstPort;
            }
        }

        // Network routing fields. Local frames fall back to the port's network
        // number, or -1 when it is unknown.
        boolean hasNpdu = (decoded.npduBytes != null);
        // Routing fields are set only when NPDU bytes exist. A frame whose NPDU extraction failed
        // gets no network numbers.
        if (hasNpdu) {
            if (decoded.srcNetwork > 0) {
                linkBuilder.srcNetwork(decoded.srcNetwork);
            } else if (decoded.srcAddress == null) {
                // A network of 0 with no address means the frame is local, so the port's own
                // network applies. A network of 0 with an address leaves the field unset.
                Integer net = portContext.getNetworkNumber();
                linkBuilder.srcNetwork(net != null ? net : -1);
            }
            if (decoded.destNetwork > 0) {
                linkBuilder.dstNetwork(decoded.destNetwork);
            } else if (decoded.destAddress == null) {
                Integer net = portContext.getNetworkNumber();
                linkBuilder.dstNetwork(net != null ? net : -1);
            }
        }

        // For a BVLC Forwarded-NPDU, surface the originating device's address
        // carried in the wrapper as the source.
        if (decoded.forwardedFromAddress != null) {
            // This overrides the IP and port set above. srcMac keeps the link-layer sender.
            linkBuilder.srcIp(decoded.forwardedFromAddress);
            linkBuilder.srcPort(decoded.forwardedFromPort);
        }

        CaptureEvent.Builder builder = CaptureEvent.builder()
            .timestamp(clock.now())
            .direction(Direction.RX)
            .broadcast(broadcast || decoded.isBroadcast)
            .service(decoded.serviceName != null ? decoded.serviceName : "Unknown")
            .rawSummary(decoded.toString())
            .link(linkBuilder.build())
            .frameLength(frameLength)
            .rawBytes(rawBytes)
            .source("packet-capture")
            .apduPayload(decoded.apduPayload)
            .bvlcBytes(decoded.bvlcBytes);

        // NPDU control fields, set independently of the BVLC header.
        if (hasNpdu) {
            builder.npduVersion(decoded.npduVersion)
                   .npduControl(decoded.npduControl)
                   .expectsReply(decoded.expectsReply)
                   .isNetworkMessage(decoded.isNetworkMessage)
                   .npduSrcAddress(decoded.srcAddress)
                   .npduDestAddress(decoded.destAddress)
                   .hopCount(decoded.hopCount)
                   .npduBytes(decoded.npduBytes);
        }

        // BVLC metadata: real header when present, otherwise a synthesized one
        // derived from the broadcast flag.
        if (decoded.bvlcType == BvlcDecoder.BVLC_TYPE_BACNET_IP) {
            // A real header is present only when the decoder saw BVLC bytes. APDU-only input from
            // the NetworkPdu path gets the synthesized header below.
            builder.bvlcType(decoded.bvlcType)
                   .bvlcFunction(decoded.bvlcFunction)
                   .bvlcLength(decoded.bvlcLength);
        } else if (portContext.isBacnetIp()) {
            // The function is inferred from the broadcast flag, so it may differ from the function
            // byte actually received.
            int bvlcFunc = (broadcast || decoded.isBroadcast)
                ? BvlcDecoder.BVLC_ORIGINAL_BROADCAST
                : BvlcDecoder.BVLC_ORIGINAL_UNICAST;
            // The BVLC length counts its own 4 header bytes. A 20-byte frame gives 24, written as
            // 0x00 0x18.
            int bvlcLen = 4 + frameLength;
            builder.bvlcType(BvlcDecoder.BVLC_TYPE_BACNET_IP)
                   .bvlcFunction(bvlcFunc)
                   .bvlcLength(bvlcLen);
            // Decoder-supplied BVLC bytes are kept, even though the type, function and length
            // above were synthesized.
            if (decoded.bvlcBytes == null) {
                byte[] synthBvlc = new byte[4];
                synthBvlc[0] = (byte) BvlcDecoder.BVLC_TYPE_BACNET_IP;
                synthBvlc[1] = (byte)bvlcFunc;
                synthBvlc[2] = (byte)((bvlcLen >> 8) & 0xFF);
                synthBvlc[3] = (byte)(bvlcLen & 0xFF);
                builder.bvlcBytes(synthBvlc);
            }
        }

        // Add APDU details if decoded
        if (decoded.invokeId > 0) {
            // Invoke ID 0 is not recorded on the event.
            builder.invokeId(decoded.invokeId);
        }

        if (decoded.deviceInstance != null) {
            builder.deviceInstance(decoded.deviceInstance);
        }

        if (decoded.objectType != null && decoded.objectInstance != null) {
            String typeName = BvlcDecoder.objectTypeName(decoded.objectType);
            builder.objectId(new BacnetObjectId(typeName, decoded.objectInstance));
        }

        if (decoded.propertyId != null) {
            builder.propertyId(BvlcDecoder.propertyIdName(decoded.propertyId));
        }

        if (decoded.propertyValue != null) {
            builder.value(decoded.propertyValue);
        }

        if (decoded.errorClass != null && decoded.errorCode != null) {
            builder.error(new BacnetError(
                BvlcDecoder.errorClassName(decoded.errorClass),
                BvlcDecoder.errorCodeName(decoded.errorCode),
                null
            ));
        }

        return builder.build();
    }

    /**
     * The local UDP port to use as the TX source: the port learned from RX
     * traffic if any, otherwise the configured local port.
     */
    private Integer effectiveLocalPort() {
        Integer observed = observedLocalPort;
        // The field is read once into a local, so a concurrent update cannot change the value
        // between the check and the return.
        return observed != null ? observed : portContext.getLocalPort();
    }

    /**
     * Build a TX CaptureEvent from the unified BvlcDecoder pipeline.
     * Used when writeNetworkBytes() produces decodable bytes.
     */
    private CaptureEvent createTxEventUnified(BvlcDecoder.DecodedPacket decoded,
                                              boolean broadcast, byte[] pdu,
                                              byte[] networkBytes, NetworkPdu npdu) {
        LinkInfo.Builder linkBuilder = LinkInfo.builder()
            .type(portContext.getLinkType())
            .iface(portContext.getPortName());

        if (portContext.isBacnetIp()) {
            // Source comes from the port context's local IP and effective local port.
            if (portContext.getLocalIp() != null) {
                Integer localPort = effectiveLocalPort();
                linkBuilder.srcIp(portContext.getLocalIp());
                // The source is filled only when a local IP is configured. The port then comes
                // from effectiveLocalPort, which is null only if neither a learned nor a
                // configured port exists.
                linkBuilder.srcPort(localPort);
                // Synthesize a 6-byte endpoint MAC for consumers keyed by srcMac.
                // This MAC is only kept inside CaptureEvent.link.srcMac.
                linkBuilder.srcMac(synthesizeBipMac(portContext.getLocalIp(), localPort));
            }

            // Destination from the original pdu (sendRequest's BACnet destination).
            if (pdu != null && pdu.length >= 6) {
                String dstIp = String.format("%d.%d.%d.%d",
                    pdu[0] & 0xFF, pdu[1] & 0xFF, pdu[2] & 0xFF, pdu[3] & 0xFF);
                int dstPort = ((pdu[4] & 0xFF) << 8) | (pdu[5] & 0xFF);
                linkBuilder.dstIp(dstIp);
                linkBuilder.dstPort(dstPort);
                // The raw 6-byte destination is kept as the MAC, next to the formatted IP and
                // port.
                linkBuilder.dstMac(pdu);
            }
        } else if (portContext.isEthernet() || portContext.isMstp()) {
            // sendRequest's pdu is a real MAC; use directly.
            if (portContext.getLocalMac() != null) {
                linkBuilder.srcMac(portContext.getLocalMac());
            }
            if (pdu != null && pdu.length > 0) {
                linkBuilder.dstMac(pdu);
            }
        } else if (pdu != null && pdu.length >= 6) {
            // Unknown port type: treat pdu as BACnet IP for compat.
            String dstIp = String.format("%d.%d.%d.%d",
                pdu[0] & 0xFF, pdu[1] & 0xFF, pdu[2] & 0xFF, pdu[3] & 0xFF);
            int dstPort = ((pdu[4] & 0xFF) << 8) | (pdu[5] & 0xFF);
            linkBuilder.dstIp(dstIp);
            linkBuilder.dstPort(dstPort);
        }

        // Network routing fields. Local frames fall back to the port's network
        // number, or -1 when it is unknown.
        if (decoded.srcNetwork > 0) {
            linkBuilder.srcNetwork(decoded.srcNetwork);
        } else if (decoded.srcAddress == null) {
            Integer net = portContext.getNetworkNumber();
            linkBuilder.srcNetwork(net != null ? net : -1);
        }
        if (decoded.destNetwork > 0) {
            linkBuilder.dstNetwork(decoded.destNetwork);
        } else if (decoded.destAddress == null) {
            Integer net = portContext.getNetworkNumber();
            linkBuilder.dstNetwork(net != null ? net : -1);
        }

        // writeNetworkBytes output has no BVLC header, so this is NPDU plus APDU length.
        int frameLength = networkBytes.length;

        CaptureEvent.Builder builder = CaptureEvent.builder()
            .timestamp(clock.now())
            .direction(Direction.TX)
            .broadcast(broadcast || decoded.isBroadcast)
            .service(decoded.serviceName != null ? decoded.serviceName : "Unknown")
            .rawSummary(decoded.toString())
            .link(linkBuilder.build())
            .frameLength(frameLength)
            .rawBytes(networkBytes)
            .source("packet-capture")
            .npduVersion(decoded.npduVersion)
            .npduControl(decoded.npduControl)
            .expectsReply(decoded.expectsReply)
            .isNetworkMessage(decoded.isNetworkMessage)
            .npduSrcAddress(decoded.srcAddress)
            .npduDestAddress(decoded.destAddress)
            .hopCount(decoded.hopCount)
            .apduPayload(decoded.apduPayload)
            .npduBytes(decoded.npduBytes);

        // Surface decoded network-layer-message detail on the TX path too.
        if (decoded.isNetworkMessage && npdu != null) {
            NetMsgInfo m = extractNetworkMessage(npdu);
            if (m.type >= 0) {
                builder.networkMessageType(m.type)
                       .networkMessageName(m.name)
                       .networkNumbers(m.numbers);
                // For network-layer messages, the message name replaces the decoder's service
                // name.
                if (m.name != null) builder.service(m.name);
            }
        }

        if (portContext.isBacnetIp()) {
            int bvlcFunc = (broadcast || decoded.isBroadcast)
                ? BvlcDecoder.BVLC_ORIGINAL_BROADCAST
                : BvlcDecoder.BVLC_ORIGINAL_UNICAST;
            // The BVLC header here is always synthesized. A 30-byte NPDU+APDU gives a length of
            // 34.
            int bvlcLen = 4 + frameLength;
            builder.bvlcType(BvlcDecoder.BVLC_TYPE_BACNET_IP).bvlcFunction(bvlcFunc).bvlcLength(bvlcLen);

            byte[] synthBvlc = new byte[4];
            synthBvlc[0] = (byte) BvlcDecoder.BVLC_TYPE_BACNET_IP;
            synthBvlc[1] = (byte) bvlcFunc;
            synthBvlc[2] = (byte) ((bvlcLen >> 8) & 0xFF);
            synthBvlc[3] = (byte) (bvlcLen & 0xFF);
            builder.bvlcBytes(synthBvlc);
        }

        if (decoded.invokeId > 0) builder.invokeId(decoded.invokeId);
        if (decoded.deviceInstance != null) builder.deviceInstance(decoded.deviceInstance);
        if (decoded.objectType != null && decoded.objectInstance != null) {
            String typeName = BvlcDecoder.objectTypeName(decoded.objectType);
            builder.objectId(new BacnetObjectId(typeName, decoded.objectInstance));
        }
        if (decoded.propertyId != null) builder.propertyId(BvlcDecoder.propertyIdName(decoded.propertyId));
        if (decoded.propertyValue != null) builder.value(decoded.propertyValue);
        if (decoded.errorClass != null && decoded.errorCode != null) {
            builder.error(new BacnetError(
                BvlcDecoder.errorClassName(decoded.errorClass),
                BvlcDecoder.errorCodeName(decoded.errorCode),
                null));
        }

        return builder.build();
    }

    /**
     * Create a dedicated RX event for a network-layer message (no APDU). BVLC
     * fields are synthesized for BACnet/IP ports.
     */
    private CaptureEvent createRxNetworkMessageEvent(NpduInfo npduInfo, boolean broadcast,
                                                     byte[] srcMac, byte[] dstMac) {
        LinkInfo.Builder linkBuilder = LinkInfo.builder()
            .type(portContext.getLinkType())
            .srcMac(srcMac)
            .dstMac(dstMac)
            .iface(portContext.getPortName());

        if (portContext.isBacnetIp()) {
            String srcIp = LinkInfo.macToIp(srcMac);
            Integer srcPort = LinkInfo.macToPort(srcMac);
            if (srcIp != null) {
                linkBuilder.srcIp(srcIp);
                linkBuilder.srcPort(srcPort);
            }
            String dstIp = LinkInfo.macToIp(dstMac);
            Integer dstPort = LinkInfo.macToPort(dstMac);
            if (dstIp != null) {
                linkBuilder.dstIp(dstIp);
                linkBuilder.dstPort(dstPort);
            }
        }

        // Unlike the other builders, this one has no fallback to the port's network number. Absent
        // networks are simply left unset.
        if (npduInfo.srcNetwork > 0) linkBuilder.srcNetwork(npduInfo.srcNetwork);
        if (npduInfo.dstNetwork > 0) linkBuilder.dstNetwork(npduInfo.dstNetwork);

        // The frame length covers only the rebuilt NPDU header, and is 0 when that header could
        // not be built.
        int frameLength = npduInfo.npduBytes != null ? npduInfo.npduBytes.length : 0;
        String service = npduInfo.networkMessageName != null
            ? npduInfo.networkMessageName : "NetworkMessage";

        CaptureEvent.Builder builder = CaptureEvent.builder()
            .timestamp(clock.now())
            .direction(Direction.RX)
            .broadcast(broadcast)
            .service(service)
            .rawSummary(service)
            .link(linkBuilder.build())
            .frameLength(frameLength)
            .rawBytes(npduInfo.npduBytes)
            .source("packet-capture")
            .npduVersion(npduInfo.version)
            .npduControl(npduInfo.control)
            .expectsReply(npduInfo.expectsReply)
            .isNetworkMessage(true)
            .npduSrcAddress(npduInfo.srcAddress)
            .npduDestAddress(npduInfo.dstAddress)
            .hopCount(npduInfo.hopCount)
            .npduBytes(npduInfo.npduBytes)
            .networkMessageType(npduInfo.networkMessageType >= 0
                ? Integer.valueOf(npduInfo.networkMessageType) : null)
            .networkMessageName(npduInfo.networkMessageName)
            .networkNumbers(npduInfo.networkNumbers);

        if (portContext.isBacnetIp()) {
            int bvlcFunc = broadcast
                ? BvlcDecoder.BVLC_ORIGINAL_BROADCAST
                : BvlcDecoder.BVLC_ORIGINAL_UNICAST;
            int bvlcLen = 4 + frameLength;
            builder.bvlcType(BvlcDecoder.BVLC_TYPE_BACNET_IP)
                   .bvlcFunction(bvlcFunc)
                   .bvlcLength(bvlcLen);

            byte[] synthBvlc = new byte[4];
            synthBvlc[0] = (byte) BvlcDecoder.BVLC_TYPE_BACNET_IP;
            synthBvlc[1] = (byte) bvlcFunc;
            synthBvlc[2] = (byte) ((bvlcLen >> 8) & 0xFF);
            synthBvlc[3] = (byte) (bvlcLen & 0xFF);
            builder.bvlcBytes(synthBvlc);
        }

        return builder.build();
    }

    /**
     * Build a TX CaptureEvent from a raw APDU byte path (legacy).
     * @param decoded The decoded packet
     * @param broadcast Whether destination is broadcast
     * @param pdu The raw destination bytes from sendRequest
     * @param apduData The APDU bytes as decoded
     * @param npduInfo NPDU info extracted from NetworkPdu
     */
    private CaptureEvent createTxEvent(BvlcDecoder.DecodedPacket decoded,
                                       boolean broadcast, byte[] pdu,
                                       byte[] apduData, NpduInfo npduInfo) {
        LinkInfo.Builder linkBuilder = LinkInfo.builder()
            .type(portContext.getLinkType())
            .iface(portContext.getPortName());

        if (portContext.isBacnetIp()) {
            // BACnet IP — derive endpoints from npdu.getSrcMacAddress and from
            // sendRequest's pdu (the destination address).
            if (npduInfo.srcMac != null && npduInfo.srcMac.length == 6) {
                // The NetworkPdu source MAC is used only when it is 6 bytes long (IPv4 plus port).
                // If macToIp returns null for it, the source stays empty, because the local-IP
                // fallback below is not tried.
                String srcIp = LinkInfo.macToIp(npduInfo.srcMac);
                Integer srcPort = LinkInfo.macToPort(npduInfo.srcMac);
                if (srcIp != null) {
                    linkBuilder.srcIp(srcIp);
                    linkBuilder.srcPort(srcPort);
                    linkBuilder.srcMac(npduInfo.srcMac);
                }
            } else if (portContext.getLocalIp() != null) {
                // Used only when the NetworkPdu supplied no 6-byte source MAC.
                Integer localPort = effectiveLocalPort();
                linkBuilder.srcIp(portContext.getLocalIp());
                linkBuilder.srcPort(localPort);
                linkBuilder.srcMac(synthesizeBipMac(portContext.getLocalIp(), localPort));
            }

            if (pdu != null && pdu.length >= 6) {
                String dstIp = String.format("%d.%d.%d.%d",
                    pdu[0] & 0xFF, pdu[1] & 0xFF, pdu[2] & 0xFF, pdu[3] & 0xFF);
                int dstPort = ((pdu[4] & 0xFF) << 8) | (pdu[5] & 0xFF);
                linkBuilder.dstIp(dstIp);
                linkBuilder.dstPort(dstPort);
                linkBuilder.dstMac(pdu);
            }
        } else if (portContext.isEthernet()) {
            // BACnet/Ethernet: pdu is the destination MAC; this port is the source.
            if (portContext.getLocalMac() != null) {
                linkBuilder.srcMac(portContext.getLocalMac());
            }
            if (pdu != null && pdu.length > 0) {
                linkBuilder.dstMac(pdu);
            }
        } else if (portContext.isMstp()) {
            // BACnet/MSTP: pdu is the destination MS/TP address.
            if (portContext.getLocalMac() != null) {
                linkBuilder.srcMac(portContext.getLocalMac());
            }
            if (pdu != null && pdu.length > 0) {
                linkBuilder.dstMac(pdu);
            }
        } else if (pdu != null && pdu.length >= 6) {
            // Unknown port type — fall back to BACnet-IP byte interpretation of pdu.
            String dstIp = String.format("%d.%d.%d.%d",
                pdu[0] & 0xFF, pdu[1] & 0xFF, pdu[2] & 0xFF, pdu[3] & 0xFF);
            int dstPort = ((pdu[4] & 0xFF) << 8) | (pdu[5] & 0xFF);
            linkBuilder.dstIp(dstIp);
            linkBuilder.dstPort(dstPort);
        }

        // Network routing fields from NPDU. Local frames fall back to the port's
        // network number, or -1 when it is unknown.
        if (npduInfo.srcNetwork > 0) {
            linkBuilder.srcNetwork(npduInfo.srcNetwork);
        } else if (npduInfo.srcAddress == null) {
            Integer net = portContext.getNetworkNumber();
            linkBuilder.srcNetwork(net != null ? net : -1);
        }
        if (npduInfo.dstNetwork > 0) {
            linkBuilder.dstNetwork(npduInfo.dstNetwork);
        } else if (npduInfo.dstAddress == null) {
            Integer net = portContext.getNetworkNumber();
            linkBuilder.dstNetwork(net != null ? net : -1);
        }

        // The length counts decoded.apduPayload, while rawBytes carries apduData. The frame length
        // therefore depends on what the decoder kept as payload.
        int npduLen = npduInfo.npduBytes != null ? npduInfo.npduBytes.length : 0;
        int apduLen = decoded.apduPayload != null ? decoded.apduPayload.length : 0;
        int frameLength = npduLen + apduLen;

        CaptureEvent.Builder builder = CaptureEvent.builder()
            .timestamp(clock.now())
            .direction(Direction.TX)
            .broadcast(broadcast || npduInfo.broadcast || decoded.isBroadcast)
            .service(decoded.serviceName != null ? decoded.serviceName : "Unknown")
            .rawSummary(decoded.toString())
            .link(linkBuilder.build())
            .frameLength(frameLength)
            .rawBytes(apduData)
            .source("packet-capture")
            // NPDU info from NetworkPdu
            .npduVersion(npduInfo.version)
            .npduControl(npduInfo.control)
            .expectsReply(npduInfo.expectsReply)
            .isNetworkMessage(npduInfo.isNetworkMessage)
            .npduSrcAddress(npduInfo.srcAddress)
            .npduDestAddress(npduInfo.dstAddress)
            .hopCount(npduInfo.hopCount)
            // APDU payload
            .apduPayload(decoded.apduPayload)
            .npduBytes(npduInfo.npduBytes);

        if (portContext.isBacnetIp()) {
            // BVLC function depends on whether the destination is a broadcast.
            boolean isBroadcastDst = broadcast || npduInfo.broadcast || decoded.isBroadcast;
            int bvlcFunc = isBroadcastDst
                ? BvlcDecoder.BVLC_ORIGINAL_BROADCAST
                : BvlcDecoder.BVLC_ORIGINAL_UNICAST;
            // The BVLC length is 4 plus the rebuilt NPDU header plus the APDU payload. A 2-byte
            // header and a 12-byte payload give 18.
            int bvlcLen = 4 + (npduInfo.npduBytes != null ? npduInfo.npduBytes.length : 0) + apduLen;
            builder.bvlcType(BvlcDecoder.BVLC_TYPE_BACNET_IP)
                   .bvlcFunction(bvlcFunc)
                   .bvlcLength(bvlcLen);

            byte[] bvlcBytes = new byte[4];
            bvlcBytes[0] = (byte) BvlcDecoder.BVLC_TYPE_BACNET_IP;
            bvlcBytes[1] = (byte)bvlcFunc;
            bvlcBytes[2] = (byte)((bvlcLen >> 8) & 0xFF);
            bvlcBytes[3] = (byte)(bvlcLen & 0xFF);
            builder.bvlcBytes(bvlcBytes);
        }

        // Add APDU details if decoded
        if (decoded.invokeId > 0) {
            builder.invokeId(decoded.invokeId);
        }

        if (decoded.deviceInstance != null) {
            builder.deviceInstance(decoded.deviceInstance);
        }

        if (decoded.objectType != null && decoded.objectInstance != null) {
            String typeName = BvlcDecoder.objectTypeName(decoded.objectType);
            builder.objectId(new BacnetObjectId(typeName, decoded.objectInstance));
        }

        if (decoded.propertyId != null) {
            builder.propertyId(BvlcDecoder.propertyIdName(decoded.propertyId));
        }

        if (decoded.propertyValue != null) {
            builder.value(decoded.propertyValue);
        }

        if (decoded.errorClass != null && decoded.errorCode != null) {
            builder.error(new BacnetError(
                BvlcDecoder.errorClassName(decoded.errorClass),
                BvlcDecoder.errorCodeName(decoded.errorCode),
                null
            ));
        }

        return builder.build();
    }

    /**
     * Synthesize a 6-byte BACnet/IP endpoint MAC (4-byte IPv4 + 2-byte big-endian
     * port) from an IP string and a UDP port; the port defaults to 47808.
     *
     * <p>Returns null on any parse failure.
     */
    private static String synthesizeBipMac(String ip, Integer port) {
        if (ip == null) return null;
        try {
            String[] parts = ip.split("\\.");
            if (parts.length != 4) return null;
            // 0xBAC0 is 47808, the default BACnet/IP port.
            int p = port != null ? port : 0xBAC0;
            byte[] mac = new byte[6];
            // Octets are not range-checked: "300" becomes (byte) 44. A non-numeric octet throws
            // and the method returns null.
            for (int i = 0; i < 4; i++) mac[i] = (byte) Integer.parseInt(parts[i]);
            mac[4] = (byte) ((p >> 8) & 0xFF);
            mac[5] = (byte) (p & 0xFF);
            return LinkInfo.macToString(mac);
        } catch (Exception e) {
            return null;
        }
    }

    /** Deliver a captured event to all registered callbacks. */
    private void deliverEvent(CaptureEvent event) {
        // Iteration runs over a snapshot. Callbacks added or removed during delivery take effect
        // from the next event. Callbacks run on the thread that called the wiretap method.
        for (PacketCallback callback : callbacks) {
            try {
                // Each callback is isolated, so one that throws does not stop delivery to the
                // others.
                callback.onPacketCaptured(event);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "[IxtemexCapture] Error in packet callback", e);
            }
        }
    }

    // --------------------------------------------------
    // Callback interface
    // --------------------------------------------------

    /** Callback receiving captured packets from DirectPacketCapture. */
    public interface PacketCallback {
        /** Called for each captured CaptureEvent. */
        void onPacketCaptured(CaptureEvent event);
    }
}
