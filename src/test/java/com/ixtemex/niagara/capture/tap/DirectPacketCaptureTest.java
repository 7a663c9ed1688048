/*
 * Drives DirectPacketCapture the way a BACnet/IP port would: received frames enter through
 * rcvIndication, sent NPDUs through sendRequest, and each test checks the CaptureEvents gathered
 * by the registered callback. Each test gets a fresh capture, TestClock and event list. That keeps
 * state such as a learned local port or recent invoke ids from carrying over between tests. The TX
 * tests move the clock by hand to step through timing.
 */
package com.ixtemex.niagara.capture.tap;

import static com.ixtemex.niagara.capture.tap.BvlcDecoderTest.hex;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtemex.niagara.capture.core.CaptureEvent;
import com.ixtemex.niagara.capture.core.Direction;
import com.ixtemex.niagara.capture.core.NetworkInfo;
import com.ixtemex.niagara.capture.util.TestClock;
import com.tridium.bacnet.stack.BacnetInputStream;
import com.tridium.bacnet.stack.network.NetworkPdu;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Event building of {@link DirectPacketCapture} on a BACnet/IP port (network 1, 192.168.1.2:47808),
 * with frames parsed by the stand-in NetworkPdu.
 */
class DirectPacketCaptureTest {

    /**
     * Link-layer addresses in BACnet/IP form: four IPv4 bytes, then a big-endian UDP port (BA C0
     * is 47808). LOCAL is the port's own address; PEER is the remote device.
     */
    private static final byte[] LOCAL = hex("C0 A8 01 02 BA C0");
    private static final byte[] PEER = hex("C0 A8 01 0A BA C0");

    private final TestClock clock = new TestClock();
    private final List<CaptureEvent> events = new ArrayList<>();
    private DirectPacketCapture capture;

    @BeforeEach
    void setUp() {
        capture = new DirectPacketCapture(clock, new PortContext("192.168.1.2", 47808, 1,
                "BacnetIpPort", NetworkInfo.NetworkType.BACNET_IP));
        capture.addCallback(events::add);
        capture.setEnabled(true);
    }

    private BacnetInputStream receive(String frame, byte[] dstMac, boolean broadcast) {
        BacnetInputStream bis = new BacnetInputStream(hex(frame));
        // PEER is always the sender, and the stream is returned so a test can check how much the
        // capture left unread.
        capture.rcvIndication(PEER, dstMac, bis, broadcast);
        return bis;
    }

    private CaptureEvent only() {
        // Checking the count first means every test that uses this also proves that no extra event
        // was emitted.
        assertEquals(1, events.size());
        return events.get(0);
    }

    @Test
    void rxReadPropertyRequestBecomesEventAndLeavesStreamUnread() {
        String frame = "81 0A 00 13 01 04 00 05 01 0C 0C 00 00 00 01 19 55 29 03";
        BacnetInputStream bis = receive(frame, LOCAL, false);

        CaptureEvent e = only();
        assertEquals(Direction.RX, e.getDirection());
        assertEquals("ReadProperty", e.getService());
        assertEquals(1, e.getInvokeId());
        assertEquals("analog-input", e.getObjectId().getType());
        assertEquals(1, e.getObjectId().getInstance());
        assertEquals("present-value", e.getPropertyId());
        assertFalse(e.isBroadcast());
        assertEquals("192.168.1.10", e.getLink().getSrcIp());
        assertEquals(47808, e.getLink().getSrcPort());
        assertEquals("192.168.1.2", e.getLink().getDstIp());
        assertEquals(1, e.getLink().getSrcNetwork());
        assertEquals(1, e.getLink().getDstNetwork());
        assertTrue(e.getExpectsReply());
        assertEquals(BvlcDecoder.BVLC_ORIGINAL_UNICAST, e.getBvlcFunction());
        // Frame length is the NPDU header (2) plus the APDU (13).
        assertEquals(15, e.getFrameLength());
        assertArrayEquals(hex("81 0A 00 13"), e.getBvlcBytes());
        // available() still equal to the full frame length shows the capture read nothing from the
        // stream, so the port's stack still gets the whole frame.
        assertEquals(hex(frame).length, bis.available());
    }

    @Test
    void rxBvllManagementMessageIsNamedAndNotParsedAsAnNpdu() {
        // Read-BDT-Ack whose first entry (1.2.3.4:47808) starts like an NPDU version byte.
        receive("81 03 00 0E 01 02 03 04 BA C0 FF FF FF FF", LOCAL, false);

        CaptureEvent e = only();
        assertEquals("Read-BDT-Ack", e.getService());
        assertEquals(BvlcDecoder.BVLC_READ_BDT_ACK, e.getBvlcFunction());
        // A null NPDU shows the BVLC function decides how the frame is decoded, not the 01 byte
        // that follows the header.
        assertNull(e.getNpduBytes());
    }

    @Test
    void rxRoutedFrameCarriesRoutingFields() {
        // Control 0x2C sets DNET, SNET and expecting-reply, so the parse reads DNET 5 with the
        // one-byte DADR 0A, then SNET 7 with SADR AB CD, then hop count FE (254).
        receive("81 0A 00 13 01 2C 00 05 01 0A 00 07 02 AB CD FE 20 07 0F", LOCAL, false);

        CaptureEvent e = only();
        assertEquals("WriteProperty-Ack", e.getService());
        assertEquals(7, e.getLink().getSrcNetwork());
        assertEquals(5, e.getLink().getDstNetwork());
        assertEquals(254, e.getHopCount());
        assertArrayEquals(hex("AB CD"), e.getNpduSrcAddress());
        assertArrayEquals(hex("0A"), e.getNpduDestAddress());
        // The NPDU bytes run from the version through the hop count and stop before the APDU.
        assertArrayEquals(hex("01 2C 00 05 01 0A 00 07 02 AB CD FE"), e.getNpduBytes());
    }

    @Test
    void rxSegmentationGivesOneEventForFirstSegmentOnly() {
        receive("81 0A 00 12 01 04 0C 05 09 00 04 0E 0C 02 00 00 05 1E", LOCAL, false);
        receive("81 0A 00 0E 01 04 08 05 09 01 04 1E 29 55", LOCAL, false);
        receive("81 0A 00 0A 01 00 40 09 02 04", LOCAL, false);

        // Three frames give one event: only the first segment is reported, and it carries invoke
        // id 9.
        CaptureEvent e = only();
        assertEquals("ReadPropertyMultiple", e.getService());
        assertEquals(9, e.getInvokeId());
    }

    @Test
    void rxMalformedNpduStillGivesEventThroughRawDecode() {
        // Control 0x20 promises a two-byte DNET but only one byte follows, so the NPDU parse runs
        // out of input. The event must still appear, with the whole frame as its raw bytes.
        String frame = "81 0A 00 07 01 20 00";
        receive(frame, LOCAL, false);

        CaptureEvent e = only();
        assertEquals("Unknown", e.getService());
        assertArrayEquals(hex(frame), e.getRawBytes());
        assertEquals(BvlcDecoder.BVLC_ORIGINAL_UNICAST, e.getBvlcFunction());
    }

    private NetworkPdu npdu(String bytes) throws Exception {
        return NetworkPdu.parseNetworkBytes(LOCAL, PEER, 1, new BacnetInputStream(hex(bytes)), false);
    }

    @Test
    void txSameInvokeIdWithinOneSecondIsReportedOnce() throws Exception {
        String bytes = "01 04 00 05 07 0C 0C 00 00 00 01 19 55";
        capture.sendRequest(PEER, npdu(bytes));
        // The clock starts at 1000 ms. The repeat at 1999 ms falls inside the one-second window
        // and is dropped; the third send, exactly 1000 ms after the first, is reported.
        clock.millis.addAndGet(999);
        capture.sendRequest(PEER, npdu(bytes));
        assertEquals(1, events.size());

        clock.millis.addAndGet(1);
        capture.sendRequest(PEER, npdu(bytes));
        assertEquals(2, events.size());
    }

    @Test
    void txUsesLocalPortLearnedFromRx() throws Exception {
        // The destination MAC ends in BA C1 (47809). The RX event takes index 0, so the TX event
        // is at index 1.
        receive("81 0A 00 0D 01 00 50 01 0C 91 02 91 20", hex("C0 A8 01 02 BA C1"), false);
        capture.sendRequest(PEER, npdu("01 04 00 05 02 0C 0C 00 00 00 01 19 55"));

        assertEquals(47809, events.get(1).getLink().getSrcPort());
    }

    @Test
    void txWhoIsRouterToNetworkNamesMessageAndNetwork() throws Exception {
        // Control 0x80 with message type 0 makes NetworkLayerMsg.of build a WhoIsRouterToNetwork
        // asking for network 5. A network message has no APDU, hence no invoke id.
        capture.sendRequest(hex("C0 A8 01 FF BA C0"), npdu("01 80 00 00 05"));

        CaptureEvent e = only();
        assertEquals("Who-Is-Router-To-Network", e.getService());
        assertEquals(0, e.getNetworkMessageType());
        assertArrayEquals(new int[]{5}, e.getNetworkNumbers());
        assertTrue(e.isBroadcast());
        assertEquals(BvlcDecoder.BVLC_ORIGINAL_BROADCAST, e.getBvlcFunction());
        assertNull(e.getInvokeId());
    }
}
