/*
 * Feeds hex-written packets to BvlcDecoder.decode and checks the fields of the DecodedPacket it
 * returns. The nested groups cover BVLC functions, NPDU routing fields, APDU types and values,
 * segmentation, and malformed input. The same decoder accepts input that starts with a BVLC
 * header, a bare NPDU or a bare APDU. Missing layers show up as -1, null or 0 fields, not as
 * errors. Truncated headers set an error message and keep the raw bytes. A cut inside a service
 * body is not an error: the fields that could not be read stay null.
 */
package com.ixtemex.niagara.capture.tap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Rules and branches of {@link BvlcDecoder}: BVLC functions, NPDU routing fields, each APDU
 * type, segmentation and malformed input.
 */
class BvlcDecoderTest {

    /**
     * JUnit creates a new outer instance, and so a new decoder, for each test, nested ones
     * included, so no decoder state carries between tests.
     */
    private final BvlcDecoder decoder = new BvlcDecoder();

    /**
     * Removes the spaces, then parses each two-digit pair in base 16. The byte cast turns values
     * above 7F negative, so "0A FF" gives {10, -1}. With an odd digit count the last digit is
     * dropped by the integer division.
     */
    static byte[] hex(String s) {
        String h = s.replace(" ", "");
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private BvlcDecoder.DecodedPacket decode(String hexBytes) {
        byte[] b = hex(hexBytes);
        // Passes the whole array length, so every test decodes the full buffer.
        return decoder.decode(b, b.length);
    }

    @Nested
    class Bvlc {

        @Test
        void originalUnicastReadPropertyKeepsHeaderAndIsNotBroadcast() {
            // BVLC unicast, NPDU expecting reply, ReadProperty analog-input 1 present-value [3].
            BvlcDecoder.DecodedPacket p = decode("81 0A 00 13 01 04 00 05 01 0C 0C 00 00 00 01 19 55 29 03");

            assertEquals(BvlcDecoder.BVLC_ORIGINAL_UNICAST, p.bvlcFunction);
            assertEquals(0x13, p.bvlcLength);
            assertFalse(p.isBroadcast);
            // bvlcBytes holds only the four BVLC header bytes and npduBytes only the two NPDU
            // header bytes; the APDU after them is in neither.
            assertArrayEquals(hex("81 0A 00 13"), p.bvlcBytes);
            assertArrayEquals(hex("01 04"), p.npduBytes);
            assertTrue(p.expectsReply);
            assertNull(p.error);
        }

        @Test
        void originalBroadcastMarksBroadcast() {
            // Broadcast follows the BVLC function here, while the service name is still decoded
            // from the NPDU and APDU behind it.
            BvlcDecoder.DecodedPacket p = decode("81 0B 00 14 01 00 10 00 C4 02 00 00 05 22 01 E0 91 00 21 0F");

            assertTrue(p.isBroadcast);
            assertEquals("I-Am", p.serviceName);
        }

        /**
         * The display name is the second CSV column. CsvSource trims the spaces padding each
         * value, so the aligned columns are fine.
         */
        @ParameterizedTest(name = "{1}")
        @CsvSource({
            "81 00 00 06 00 00,                             Result",
            "81 05 00 06 01 2C,                             Register-FD",
            "81 03 00 0E 01 02 03 04 BA C0 FF FF FF FF,     Read-BDT-Ack",
        })
        void managementMessagesAreNamedAndCarryNoNpdu(String bytes, String name) {
            BvlcDecoder.DecodedPacket p = decode(bytes);

            assertNull(p.error);
            assertEquals(name, p.serviceName);
            // substring(0, 11) takes the first four hex pairs and their three spaces, so bvlcBytes
            // must be exactly the four-byte header.
            assertArrayEquals(hex(bytes.substring(0, 11)), p.bvlcBytes);
            assertNull(p.npduBytes);
            // Without an NPDU, npduVersion stays at its default of 0.
            assertEquals(0, p.npduVersion);
        }

        @Test
        void forwardedNpduCarriesOriginAddress() {
            BvlcDecoder.DecodedPacket p = decode("81 04 00 0E C0 A8 01 0A BA C0 01 00 10 08");

            assertEquals(BvlcDecoder.BVLC_FORWARDED_NPDU, p.bvlcFunction);
            assertEquals("192.168.1.10", p.forwardedFromAddress);
            assertEquals(47808, p.forwardedFromPort);
            // Length 10 is the four-byte header plus the origin address and port, which count as
            // BVLC header and not as NPDU.
            assertEquals(10, p.bvlcBytes.length);
            assertEquals("Who-Is", p.serviceName);
        }
    }

    @Nested
    class Npdu {

        @Test
        void routedNpduWithoutBvlcCarriesDestinationSourceAndHopCount() {
            // Raw NPDU: DNET 5 / DADR 0A, SNET 7 / SADR AB CD, hop count 254, then a Simple-ACK.
            BvlcDecoder.DecodedPacket p = decode("01 2C 00 05 01 0A 00 07 02 AB CD FE 20 07 0F");

            // -1 marks input with no BVLC header; the decoder begins directly with the NPDU.
            assertEquals(-1, p.bvlcFunction);
            assertNull(p.bvlcBytes);
            assertEquals(5, p.destNetwork);
            assertArrayEquals(hex("0A"), p.destAddress);
            assertEquals(7, p.srcNetwork);
            assertArrayEquals(hex("AB CD"), p.srcAddress);
            assertEquals(254, p.hopCount);
            // npduBytes runs through the hop count and stops before the APDU.
            assertArrayEquals(hex("01 2C 00 05 01 0A 00 07 02 AB CD FE"), p.npduBytes);
            assertFalse(p.isBroadcast);
            assertEquals("WriteProperty-Ack", p.serviceName);
            assertEquals(7, p.invokeId);
        }

        @Test
        void emptyDestinationAddressIsBroadcastEvenOverUnicastBvlc() {
            BvlcDecoder.DecodedPacket p = decode("81 0A 00 0C 01 20 FF FF 00 FF 10 08");

            // A destination network with an empty address leaves destAddress null and marks the
            // packet broadcast, even though the BVLC function is unicast.
            assertEquals(0xFFFF, p.destNetwork);
            assertNull(p.destAddress);
            assertTrue(p.isBroadcast);
        }

        @Test
        void networkLayerMessageHasNoApdu() {
            BvlcDecoder.DecodedPacket p = decode("81 0B 00 0B 01 80 01 00 05 00 06");

            assertTrue(p.isNetworkMessage);
            assertEquals("NetworkMessage", p.serviceName);
            // A network-layer message has no APDU, so apduPayload is null.
            assertNull(p.apduPayload);
        }
    }

    @Nested
    class Apdu {

        @Test
        void apduOnlyConfirmedReadPropertyDecodesObjectPropertyAndIndex() {
            // With no BVLC or NPDU header the input is read as a bare APDU, so apduPayload equals
            // the whole input.
            BvlcDecoder.DecodedPacket p = decode("00 05 01 0C 0C 00 00 00 01 19 55 29 03");

            assertEquals(BvlcDecoder.APDU_CONFIRMED_REQUEST, p.apduType);
            assertEquals("ReadProperty", p.serviceName);
            assertEquals(1, p.invokeId);
            assertEquals(0, p.objectType);
            assertEquals(1, p.objectInstance);
            // deviceInstance is set only when the object is the device type, 8 (see the I-Am and
            // device ReadProperty tests); here objectType is 0.
            assertNull(p.deviceInstance);
            assertEquals(85, p.propertyId);
            assertEquals(3, p.propertyArrayIndex);
            assertArrayEquals(hex("00 05 01 0C 0C 00 00 00 01 19 55 29 03"), p.apduPayload);
        }

        @Test
        void iAmGivesDeviceInstance() {
            BvlcDecoder.DecodedPacket p = decode("01 00 10 00 C4 02 00 00 05 22 01 E0 91 00 21 0F");

            assertEquals("I-Am", p.serviceName);
            assertEquals(8, p.objectType);
            assertEquals(5, p.deviceInstance);
        }

        @Test
        void whoIsIsBroadcastAndTargetedWhenItHasARange() {
            BvlcDecoder.DecodedPacket p = decode("81 0A 00 0E 01 00 10 08 09 00 19 64");

            assertTrue(p.isBroadcast);
            // A Who-Is with a range gets a "(targeted)" suffix; the forwarded Who-Is above has no
            // range and keeps the plain name.
            assertEquals("Who-Is (targeted)", p.serviceName);
        }

        @Test
        void readPropertyOfDeviceObjectSetsDeviceInstance() {
            BvlcDecoder.DecodedPacket p = decode("01 00 00 05 02 0C 0C 02 00 00 05 19 4D");

            assertEquals(8, p.objectType);
            assertEquals(5, p.deviceInstance);
            assertEquals(77, p.propertyId);
        }

        /**
         * Each row's value bytes are spliced between the fixed opening and closing tags of the
         * ReadProperty-Ack below.
         */
        @ParameterizedTest(name = "{0}")
        @CsvSource({
            "real,     44 42 48 00 00,          real,     50.0",
            "unsigned, 22 01 2C,                unsigned, 300",
            "signed,   32 FF 38,                signed,   -200",
            "boolean,  11,                      bool,     true",
            "enum,     91 03,                   enum,     3",
            "string,   75 06 00 48 61 6C 6C 6F, string,   Hallo",
            "double,   55 08 40 49 00 00 00 00 00 00, double, 50.0",
        })
        void complexAckReadPropertyDecodesValue(String name, String valueBytes, String type, String expected) {
            BvlcDecoder.DecodedPacket p = decode("01 00 30 01 0C 0C 00 00 00 01 19 55 3E " + valueBytes + " 3F");

            assertEquals(BvlcDecoder.APDU_COMPLEX_ACK, p.apduType);
            assertEquals("ReadProperty-Ack", p.serviceName);
            assertEquals(1, p.invokeId);
            assertEquals(1, p.objectInstance);
            assertEquals(85, p.propertyId);
            assertEquals(type, p.propertyValueType);
            // String.valueOf lets one text column serve every value type, so both real and double
            // are expected as "50.0".
            assertEquals(expected, String.valueOf(p.propertyValue));
        }

        @Test
        void emptyValueLeavesValueUnset() {
            // Nothing between the tags leaves the value and its type null; it is not an error.
            BvlcDecoder.DecodedPacket p = decode("01 00 30 01 0C 0C 00 00 00 01 19 55 3E 3F");

            assertEquals("ReadProperty-Ack", p.serviceName);
            assertNull(p.propertyValue);
            assertNull(p.propertyValueType);
        }

        @Test
        void errorWithNpduGivesClassAndCode() {
            BvlcDecoder.DecodedPacket p = decode("81 0A 00 0D 01 00 50 01 0C 91 02 91 20");

            // The name joins "Error:" with the service of the failed request; errorClass and
            // errorCode come from the two enumerated values.
            assertEquals("Error:ReadProperty", p.serviceName);
            assertEquals(1, p.invokeId);
            assertEquals(2, p.errorClass);
            assertEquals(32, p.errorCode);
        }

        @Test
        void apduOnlyErrorGivesClassAndCode() {
            // The same error APDU without BVLC or NPDU decodes to the same fields.
            BvlcDecoder.DecodedPacket p = decode("50 01 0C 91 02 91 20");

            assertEquals("Error:ReadProperty", p.serviceName);
            assertEquals(2, p.errorClass);
            assertEquals(32, p.errorCode);
        }

        @Test
        void rejectAndAbortGiveInvokeId() {
            BvlcDecoder.DecodedPacket reject = decode("01 00 60 05 09");
            BvlcDecoder.DecodedPacket abort = decode("01 00 70 06 04");

            assertEquals("Reject", reject.serviceName);
            assertEquals(5, reject.invokeId);
            assertEquals("Abort", abort.serviceName);
            assertEquals(6, abort.invokeId);
        }

        @ParameterizedTest(name = "{0}")
        @CsvSource({
            "20 07 0F, WriteProperty-Ack, 7",
            "60 05 09, Reject,            5",
            "70 06 04, Abort,             6",
            "F0 01,    Unknown-APDU-15,   0",
        })
        void apduOnlyTypes(String apdu, String service, int invokeId) {
            // A bare unknown type 15 is named "Unknown-APDU-15" with invokeId 0, while the same
            // APDU behind an NPDU header is named "Unknown-15"; the label depends on whether an
            // NPDU came first.
            BvlcDecoder.DecodedPacket p = decode(apdu);

            assertEquals(-1, p.bvlcFunction);
            assertNull(p.npduBytes);
            assertEquals(service, p.serviceName);
            assertEquals(invokeId, p.invokeId);
        }

        @Test
        void unknownApduTypeWithNpdu() {
            assertEquals("Unknown-15", decode("01 00 F0 01").serviceName);
        }
    }

    @Nested
    class Segmentation {

        @Test
        void firstSegmentOfConfirmedRequestKeepsService() {
            // SEG + MOR, invoke 9, sequence 0, window 4, ReadPropertyMultiple of device 5.
            BvlcDecoder.DecodedPacket p = decode("01 04 0C 05 09 00 04 0E 0C 02 00 00 05 1E");

            // The first segment, sequence 0, still carries the service header, so the service name
            // and device instance are decoded.
            assertTrue(p.isSegmented);
            assertTrue(p.moreFollows);
            assertEquals(0, p.sequenceNumber);
            assertEquals(9, p.invokeId);
            assertEquals("ReadPropertyMultiple", p.serviceName);
            assertEquals(5, p.deviceInstance);
        }

        @Test
        void laterSegmentsAreLabelledSegment() {
            // Later segments carry no service header and are labelled "Segment". moreFollows comes
            // from each segment's own flag: false for the request, true for the ack.
            BvlcDecoder.DecodedPacket request = decode("01 04 08 05 09 01 04 1E 29 55");
            BvlcDecoder.DecodedPacket ack = decode("01 00 3C 09 02 04 29 55");

            assertEquals("Segment", request.serviceName);
            assertEquals(1, request.sequenceNumber);
            assertFalse(request.moreFollows);
            assertEquals("Segment", ack.serviceName);
            assertEquals(2, ack.sequenceNumber);
            assertTrue(ack.moreFollows);
            assertEquals(9, ack.invokeId);
        }

        @Test
        void segmentAck() {
            BvlcDecoder.DecodedPacket p = decode("01 00 40 09 02 04");

            // A segment ack's type is checked against BacnetConstants, not BvlcDecoder.
            assertEquals(BacnetConstants.PDU_TYPE_SEGMENT_ACK, p.apduType);
            assertEquals("SegmentAck", p.serviceName);
            assertEquals(9, p.invokeId);
            assertEquals(2, p.sequenceNumber);
        }
    }

    @Nested
    class Malformed {

        @Test
        void nullOrOneByteGivesNull() {
            // Null input or a single byte gives no packet at all, unlike the malformed cases
            // below, which return a packet with an error set.
            assertNull(decoder.decode(null, 0));
            assertNull(decoder.decode(hex("81"), 1));
        }

        /**
         * The error column is only a prefix, matched with startsWith, so the decoder may append
         * details after it.
         */
        @ParameterizedTest(name = "{1}")
        @CsvSource({
            "81 04 00 08 C0 A8 01 0A,         FORWARDED_NPDU too short",
            "81 0A 00 04,                     No NPDU data",
            "81 0A 00 06 02 00,               Invalid NPDU version: 2",
            "01 20 00,                        NPDU dest address too short",
            "01 20 00 05 03 0A,               NPDU dest address data too short",
            "01 08 00,                        NPDU src address too short",
            "01 08 00 07 02 AB,               NPDU src address data too short",
            "01 20 00 05 00,                  NPDU hop count missing",
            "01 00,                           No APDU data",
            "81 0A 00,                        Decode error",
        })
        void truncatedOrInvalidHeadersReportError(String bytes, String error) {
            BvlcDecoder.DecodedPacket p = decode(bytes);

            assertTrue(p.error.startsWith(error), p.error);
            // rawData keeps the exact input bytes even when decoding stops with an error.
            assertArrayEquals(hex(bytes), p.rawData);
        }

        @Test
        void truncatedServiceBodyDecodesWhatIsThere() {
            // ReadProperty cut inside the object id, and a real cut after two of its four bytes.
            BvlcDecoder.DecodedPacket request = decode("01 04 00 05 01 0C 0C 00 00");
            BvlcDecoder.DecodedPacket ack = decode("01 00 30 01 0C 0C 00 00 00 01 19 55 3E 44 42 48");

            // A truncated service body is not an error: the service is still named and the fields
            // that could not be read stay null, such as objectType here and propertyValue in the
            // ack.
            assertNull(request.error);
            assertEquals("ReadProperty", request.serviceName);
            assertNull(request.objectType);
            assertNull(ack.error);
            assertEquals(85, ack.propertyId);
            assertNull(ack.propertyValue);
        }
    }
}
