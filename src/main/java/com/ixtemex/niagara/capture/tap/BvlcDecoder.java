/*
 * Turns one captured BACnet/IP payload into a DecodedPacket by walking the BVLC, NPDU and APDU
 * layers in that order with a single read offset. Each layer either hands the offset on or stops
 * with a message in the error field. decode accepts three starting points: a full BVLC frame, a
 * bare NPDU whose first byte is version 1, or a bare APDU, which goes to decodeApduOnly. The APDU
 * switch hands each PDU type to a helper, and those helpers pull object identifiers, property
 * identifiers, one property value or error codes out of ReadProperty, WriteProperty,
 * ReadPropertyMultiple, I-Am and Error payloads. The decoder keeps no per-packet fields, so every
 * call builds a fresh result, and the static name lookups turn numeric codes into labels with a
 * numbered fallback for codes they do not list.
 */
package com.ixtemex.niagara.capture.tap;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * BACnet/IP BVLC (BACnet Virtual Link Control) packet decoder.
 *
 * This decoder handles:
 * - BVLC header (BACnet/IP framing)
 * - NPDU header (Network layer: version, control, routing)
 * - APDU header (Application layer: PDU type, service)
 */
public class BvlcDecoder {

    /**
     * Shared by every instance; decode logs caught exceptions with their stack trace, while the
     * helpers log only the exception message.
     */
    private static final Logger LOG = Logger.getLogger(BvlcDecoder.class.getName());

    // ========== BVLC Types ==========
    public static final int BVLC_TYPE_BACNET_IP = 0x81;

    // ========== BVLC Functions ==========
    public static final int BVLC_RESULT = 0x00;
    public static final int BVLC_WRITE_BDT = 0x01;
    public static final int BVLC_READ_BDT = 0x02;
    public static final int BVLC_READ_BDT_ACK = 0x03;
    public static final int BVLC_FORWARDED_NPDU = 0x04;
    public static final int BVLC_REGISTER_FD = 0x05;
    public static final int BVLC_READ_FDT = 0x06;
    public static final int BVLC_READ_FDT_ACK = 0x07;
    public static final int BVLC_DELETE_FDT_ENTRY = 0x08;
    public static final int BVLC_DISTRIBUTE_BROADCAST = 0x09;
    public static final int BVLC_ORIGINAL_UNICAST = 0x0A;
    public static final int BVLC_ORIGINAL_BROADCAST = 0x0B;

    // ========== APDU PDU Types ==========
    public static final int APDU_CONFIRMED_REQUEST = 0x00;
    /**
     * These values are compared against the upper nibble of the first APDU byte, so a first byte
     * of 0x30 selects APDU_COMPLEX_ACK (3) regardless of its lower flag bits.
     */
    public static final int APDU_UNCONFIRMED_REQUEST = 0x01;
    public static final int APDU_SIMPLE_ACK = 0x02;
    public static final int APDU_COMPLEX_ACK = 0x03;
    public static final int APDU_SEGMENT_ACK = 0x04;
    public static final int APDU_ERROR = 0x05;
    public static final int APDU_REJECT = 0x06;
    public static final int APDU_ABORT = 0x07;

    // ========== Confirmed Services ==========
    public static final int SERVICE_ACKNOWLEDGE_ALARM = 0;
    /**
     * Confirmed service numbers are the byte read after the invoke id and any segment fields in a
     * request or Complex-ACK, or right after the invoke id in a Simple-ACK or Error; values
     * without a constant here still decode and take confirmedServiceName's fallback label.
     */
    public static final int SERVICE_COV_NOTIFICATION = 1;
    public static final int SERVICE_EVENT_NOTIFICATION = 2;
    public static final int SERVICE_GET_ALARM_SUMMARY = 3;
    public static final int SERVICE_GET_ENROLLMENT_SUMMARY = 4;
    public static final int SERVICE_SUBSCRIBE_COV = 5;
    public static final int SERVICE_ATOMIC_READ_FILE = 6;
    public static final int SERVICE_ATOMIC_WRITE_FILE = 7;
    public static final int SERVICE_ADD_LIST_ELEMENT = 8;
    public static final int SERVICE_REMOVE_LIST_ELEMENT = 9;
    public static final int SERVICE_CREATE_OBJECT = 10;
    public static final int SERVICE_DELETE_OBJECT = 11;
    public static final int SERVICE_READ_PROPERTY = 12;
    public static final int SERVICE_READ_PROPERTY_MULTIPLE = 14;
    public static final int SERVICE_WRITE_PROPERTY = 15;
    public static final int SERVICE_WRITE_PROPERTY_MULTIPLE = 16;
    public static final int SERVICE_DEVICE_COMMUNICATION_CONTROL = 17;
    public static final int SERVICE_CONFIRMED_PRIVATE_TRANSFER = 18;
    public static final int SERVICE_CONFIRMED_TEXT_MESSAGE = 19;
    public static final int SERVICE_REINITIALIZE_DEVICE = 20;
    public static final int SERVICE_VT_OPEN = 21;
    public static final int SERVICE_VT_CLOSE = 22;
    public static final int SERVICE_VT_DATA = 23;
    public static final int SERVICE_READ_RANGE = 26;
    public static final int SERVICE_SUBSCRIBE_COV_PROPERTY = 28;
    public static final int SERVICE_GET_EVENT_INFORMATION = 29;

    // ========== Unconfirmed Services ==========
    public static final int UNCONFIRMED_I_AM = 0;
    /**
     * Read from the byte right after the APDU type byte; only I-Am (0) and Who-Is (8) get further
     * parsing in decodeUnconfirmedRequest.
     */
    public static final int UNCONFIRMED_I_HAVE = 1;
    public static final int UNCONFIRMED_COV_NOTIFICATION = 2;
    public static final int UNCONFIRMED_EVENT_NOTIFICATION = 3;
    public static final int UNCONFIRMED_PRIVATE_TRANSFER = 4;
    public static final int UNCONFIRMED_TEXT_MESSAGE = 5;
    public static final int UNCONFIRMED_TIME_SYNC = 6;
    public static final int UNCONFIRMED_WHO_HAS = 7;
    public static final int UNCONFIRMED_WHO_IS = 8;
    public static final int UNCONFIRMED_UTC_TIME_SYNC = 9;

    /**
     * Decoded BACnet packet with all headers parsed.
     */
    public static class DecodedPacket {
        // BVLC layer
        public int bvlcType;
        /**
         * Set to -1 when the packet had no BVLC header, which is how toString knows to leave out
         * the BVLC prefix.
         */
        public int bvlcFunction;
        /**
         * Taken from the two header bytes after the function, big-endian, so 0x00 0x19 gives 25;
         * for bare NPDU or APDU input it holds the supplied length instead.
         */
        public int bvlcLength;
        /**
         * Set by the BVLC function, by a zero-length NPDU destination address, or by a Who-Is
         * request; after the BVLC assignment, later steps only ever turn it on.
         */
        public boolean isBroadcast;
        /**
         * Originating node's address as dotted-decimal text plus its port, filled only for
         * Forwarded-NPDU frames; otherwise null and 0.
         */
        public String forwardedFromAddress;
        public int forwardedFromPort;

        // NPDU layer
        public int npduVersion;
        public int npduControl;
        public boolean isNetworkMessage;
        public boolean expectsReply;
        /**
         * Network numbers and MAC bytes come from the NPDU only when the matching control bit is
         * set; the address arrays stay null when absent or when their length byte is zero.
         */
        public int destNetwork;
        public byte[] destAddress;
        public int srcNetwork;
        public byte[] srcAddress;
        /**
         * Read only when a destination is present; remains 0 otherwise.
         */
        public int hopCount;

        // APDU layer
        public int apduType;
        /**
         * Zero both when absent and when the packet carries invoke id 0, which is why toString
         * prints it only when positive.
         */
        public int invokeId;
        public int serviceChoice;
        public String serviceName;
        /**
         * Copy of every byte from the first APDU byte up to length, header included, so element 0
         * is the PDU type byte.
         */
        public byte[] apduPayload;

        // Parsed service-specific data
        public Integer objectType;
        /**
         * The low 22 bits of the object identifier; objectType holds the upper 10 bits.
         */
        public Integer objectInstance;
        /**
         * Copied from objectInstance whenever the decoded type is 8, and always for I-Am.
         */
        public Integer deviceInstance;      // For I-Am and device objects
        public Integer propertyId;
        /**
         * Null unless a context tag 2 follows the property identifier.
         */
        public Integer propertyArrayIndex;
        /**
         * Holds a Boolean, Integer, Float, Double or String depending on the application tag, with
         * propertyValueType naming which; a Null tag leaves this null but sets the type to "null",
         * so test the type field to tell it apart from no value at all.
         */
        public Object propertyValue;
        public String propertyValueType;

        // Error info
        public Integer errorClass;
        /**
         * Filled only from Error PDUs whose parameters use application tag 9; either one may stay
         * null while the other is set.
         */
        public Integer errorCode;
        /**
         * Non-null means decoding stopped early; fields set before the stop keep their values.
         */
        public String error;

        // Segmentation
        public boolean isSegmented;
        /**
         * The two segment flags come from bits 0x08 and 0x04 of the first APDU byte in confirmed
         * requests and Complex-ACKs; sequenceNumber is also filled by Segment-ACKs.
         */
        public boolean moreFollows;
        public int sequenceNumber;

        // Raw data
        public byte[] rawData;
        /**
         * Raw header slices: bvlcBytes is the four-byte BVLC header plus the six forwarding bytes
         * for Forwarded-NPDU, and npduBytes runs from the version byte through the hop count.
         */
        public byte[] bvlcBytes;
        public byte[] npduBytes;

        /**
         * Builds a one-line summary such as "BVLC[Original-Unicast] ReadProperty analog-input:3
         * invokeId=5", naming the service when known and the APDU type otherwise.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Bare NPDU and bare APDU input set the function to -1, which keeps the prefix out;
            // function 0 (Result) still passes this check.
            if (bvlcFunction >= 0) {
                sb.append("BVLC[").append(bvlcFunctionName(bvlcFunction)).append("] ");
            }
            if (serviceName != null) {
                sb.append(serviceName);
            } else {
                // apduType defaults to 0, so a packet that stopped before any service name was set
                // prints Confirmed-Request here.
                sb.append(apduTypeName(apduType));
            }
            if (deviceInstance != null) {
                sb.append(" device=").append(deviceInstance);
            }
            // A device object already printed as device= is not printed again, so an I-Am from
            // device 5 shows device=5 only; other object types print as name:instance.
            if (objectType != null && !(objectType == OBJECT_TYPE_DEVICE && deviceInstance != null)) {
                sb.append(" ").append(objectTypeName(objectType)).append(":").append(objectInstance);
            }
            if (isBroadcast) {
                sb.append(" [broadcast]");
            }
            // Invoke id 0 cannot be told apart from no invoke id and is left out.
            if (invokeId > 0) {
                sb.append(" invokeId=").append(invokeId);
            }
            return sb.toString();
        }
    }

    /**
     * Decodes a BACnet/IP packet.
     *
     * @param data The raw packet data
     * @param length The length of meaningful data
     * @return Decoded packet, or null if data is null or shorter than 2 bytes
     */
    public DecodedPacket decode(byte[] data, int length) {
        // A null array or fewer than two bytes is the only case that returns null; every other
        // input returns a result, possibly carrying an error. length must not exceed data.length,
        // because the copy below runs before the try block and its exception would reach the
        // caller.
        if (data == null || length < 2) {
            return null;
        }

        DecodedPacket result = new DecodedPacket();
        // rawData is a separate array holding the first length bytes, so later changes to data do
        // not alter it.
        result.rawData = new byte[length];
        System.arraycopy(data, 0, result.rawData, 0, length);

        // Any exception inside, such as an index past the array end, is caught at the bottom and
        // turned into the error field while keeping whatever was already decoded.
        try {
            // Single cursor shared by all layers; each step reads at offset and advances it, so
            // the order of the reads below must match the order of the bytes on the wire.
            int offset = 0;

            // Check for BVLC (BACnet/IP)
            if ((data[offset] & 0xFF) == BVLC_TYPE_BACNET_IP) {

                // Reads indices 0 to 3 without comparing them to length, relying on the array
                // holding four bytes; a shorter array throws into the catch block.
                result.bvlcType = data[offset++] & 0xFF;
                result.bvlcFunction = data[offset++] & 0xFF;
                result.bvlcLength = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);

                // Check if broadcast
                result.isBroadcast = (result.bvlcFunction == BVLC_ORIGINAL_BROADCAST ||
                    result.bvlcFunction == BVLC_DISTRIBUTE_BROADCAST);

                // Handle Forwarded-NPDU which includes originating address
                if (result.bvlcFunction == BVLC_FORWARDED_NPDU) {
                    // Forwarded-NPDU places four address bytes and two port bytes between the BVLC
                    // header and the NPDU, so six more bytes must fit and the NPDU then starts at
                    // offset 10.
                    if (offset + 6 > length) {
                        result.error = "FORWARDED_NPDU too short";
                        // Returning here leaves NPDU and APDU fields unset, and bvlcBytes stays
                        // null because that copy happens further down.
                        return result;
                    }
                    // Each byte is masked to 0..255 before formatting so bytes above 127 do not
                    // print as negative numbers.
                    result.forwardedFromAddress = String.format("%d.%d.%d.%d",
                        data[offset] & 0xFF, data[offset + 1] & 0xFF,
                        data[offset + 2] & 0xFF, data[offset + 3] & 0xFF);
                    // Big-endian port, so bytes 0xBA 0xC0 give 47808.
                    result.forwardedFromPort = ((data[offset + 4] & 0xFF) << 8) |
                        (data[offset + 5] & 0xFF);
                    offset += 6;
                }

            } else if (data[offset] == 0x01) {
                // Raw NPDU without BVLC
                result.bvlcType = 0;
                // A first byte of 0x01 is taken as the NPDU version, so parsing drops straight
                // into the NPDU code with offset still 0.
                result.bvlcFunction = -1;
                result.bvlcLength = length;
            } else {
                // May be raw APDU without BVLC or NPDU
                result.bvlcType = 0;
                // Neither 0x81 nor 0x01 in the first byte: the whole buffer is treated as an APDU,
                // so bvlcBytes, npduBytes and every NPDU field keep their defaults.
                result.bvlcFunction = -1;
                result.bvlcLength = length;
                // Try to decode as APDU directly
                return decodeApduOnly(data, 0, length, result);
            }

            // Save BVLC bytes
            if ((data[0] & 0xFF) == BVLC_TYPE_BACNET_IP && offset > 0) {
                // Keeps the header as captured: 4 bytes normally, 10 for Forwarded-NPDU.
                result.bvlcBytes = new byte[offset];
                System.arraycopy(data, 0, result.bvlcBytes, 0, offset);
            }

            // A BVLL management message (BVLC-Result, Register-Foreign-Device, Read-BDT and the
            // like) carries no NPDU: it is named after its BVLC function and not parsed further.
            if (result.bvlcType == BVLC_TYPE_BACNET_IP && !carriesNpdu(result.bvlcFunction)) {
                // For example function 0x05 ends here with serviceName Register-FD and no NPDU or
                // APDU fields set; unknown function codes also end here, named Unknown-N.
                result.serviceName = bvlcFunctionName(result.bvlcFunction);
                return result;
            }

            // Remembered so npduBytes can be sliced out after the optional address and hop-count
            // fields are consumed.
            final int npduStart = offset;

            // Parse NPDU
            if (offset >= length) {
                // Reached when the frame ends right after its BVLC header.
                result.error = "No NPDU data";
                return result;
            }

            // NPDU Version
            result.npduVersion = data[offset++] & 0xFF;
            // Only version 1 is accepted; any other value stops decoding with the version number
            // in the error text.
            if (result.npduVersion != 0x01) {
                result.error = "Invalid NPDU version: " + result.npduVersion;
                return result;
            }

            // NPDU Control byte
            result.npduControl = data[offset++] & 0xFF;
            // Control bits used here: 0x80 network-layer message, 0x20 destination present, 0x08
            // source present, 0x04 reply expected; for example control 0x28 means both address
            // blocks follow and an APDU is expected.
            result.isNetworkMessage = (result.npduControl & 0x80) != 0;
            result.expectsReply = (result.npduControl & 0x04) != 0;
            boolean hasDest = (result.npduControl & 0x20) != 0;
            boolean hasSrc = (result.npduControl & 0x08) != 0;

            // Destination address (if present)
            if (hasDest) {
                // Network number (two bytes) and the length byte must fit before the address
                // length is known.
                if (offset + 3 > length) {
                    result.error = "NPDU dest address too short";
                    return result;
                }
                // Big-endian network number, then the MAC length byte, then that many address
                // bytes.
                result.destNetwork = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
                int destLen = data[offset++] & 0xFF;
                if (destLen > 0) {
                    // Checked again once the length byte is known, because the address length
                    // varies from packet to packet.
                    if (offset + destLen > length) {
                        result.error = "NPDU dest address data too short";
                        return result;
                    }
                    result.destAddress = new byte[destLen];
                    System.arraycopy(data, offset, result.destAddress, 0, destLen);
                    offset += destLen;
                }
                // A zero-length destination MAC carries no address and marks the packet as
                // broadcast.
                if (destLen == 0) {
                    result.isBroadcast = true;
                }
            }

            // Source address (if present)
            if (hasSrc) {
                if (offset + 3 > length) {
                    result.error = "NPDU src address too short";
                    return result;
                }
                // Same layout as the destination; a zero-length source only leaves srcAddress null
                // and does not touch isBroadcast.
                result.srcNetwork = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
                int srcLen = data[offset++] & 0xFF;
                if (srcLen > 0) {
                    if (offset + srcLen > length) {
                        result.error = "NPDU src address data too short";
                        return result;
                    }
                    result.srcAddress = new byte[srcLen];
                    System.arraycopy(data, offset, result.srcAddress, 0, srcLen);
                    offset += srcLen;
                }
            }

            // Hop count (if dest present)
            if (hasDest) {
                // The hop count sits after the source block even though the destination flag
                // decides whether it is present, so it must be read only after the source fields.
                if (offset >= length) {
                    result.error = "NPDU hop count missing";
                    return result;
                }
                result.hopCount = data[offset++] & 0xFF;
            }

            // Copy NPDU bytes
            if (offset > npduStart) {
                // For example version, control 0x20, a two-byte network, length 0 and the hop
                // count give a six-byte slice.
                result.npduBytes = new byte[offset - npduStart];
                System.arraycopy(data, npduStart, result.npduBytes, 0, offset - npduStart);
            }

            // Network layer message (no APDU)
            if (result.isNetworkMessage) {
                // Network-layer messages are not parsed further, so apduType, invokeId and the
                // service fields keep their defaults.
                result.serviceName = "NetworkMessage";
                return result;
            }

            // Parse APDU
            if (offset >= length) {
                // An NPDU with nothing after it is reported as an error rather than decoded as an
                // empty APDU.
                result.error = "No APDU data";
                return result;
            }

            final int apduStart = offset;
            int apduLen = length - offset;
            // Copied before the header byte is consumed so the payload keeps the PDU type byte.
            result.apduPayload = new byte[apduLen];
            System.arraycopy(data, apduStart, result.apduPayload, 0, apduLen);

            // APDU first byte
            int apduByte0 = data[offset++] & 0xFF;
            // The upper nibble picks the PDU type; the lower nibble holds flags the helpers read
            // from apduByte0, so 0x0C gives type 0 with the segmented and more-follows bits set.
            result.apduType = (apduByte0 >> 4) & 0x0F;

            // Requests and Complex-ACKs go to helpers that also decode their flags and service
            // parameters; the short PDU types are read inline.
            switch (result.apduType) {
                case APDU_CONFIRMED_REQUEST:
                    offset = decodeConfirmedRequest(data, offset, length, result, apduByte0);
                    break;

                case APDU_UNCONFIRMED_REQUEST:
                    offset = decodeUnconfirmedRequest(data, offset, length, result);
                    break;

                case APDU_SIMPLE_ACK:
                    // Simple-ACK needs two bytes after the type byte, invoke id and service
                    // choice; with fewer, only apduType is set.
                    if (offset + 1 < length) {
                        result.invokeId = data[offset++] & 0xFF;
                        result.serviceChoice = data[offset++] & 0xFF;
                        result.serviceName = confirmedServiceName(result.serviceChoice) + "-Ack";
                    }
                    break;

                case APDU_COMPLEX_ACK:
                    offset = decodeComplexAck(data, offset, length, result, apduByte0);
                    break;

                case APDU_SEGMENT_ACK:
                    offset = decodeSegmentAck(data, offset, length, result, apduByte0);
                    break;

                case APDU_ERROR:
                    // Error needs invoke id and service choice before its class and code;
                    // decodeError reads from the offset after them and returns nothing, so its
                    // progress stays inside it.
                    if (offset + 1 < length) {
                        result.invokeId = data[offset++] & 0xFF;
                        result.serviceChoice = data[offset++] & 0xFF;
                        result.serviceName = "Error:" + confirmedServiceName(result.serviceChoice);
                        decodeError(data, offset, length, result);
                    }
                    break;

                case APDU_REJECT:
                    // Reject and Abort read only the invoke id; any bytes after it remain only in
                    // apduPayload.
                    if (offset < length) {
                        result.invokeId = data[offset++] & 0xFF;
                        result.serviceName = "Reject";
                    }
                    break;

                case APDU_ABORT:
                    if (offset < length) {
                        result.invokeId = data[offset++] & 0xFF;
                        result.serviceName = "Abort";
                    }
                    break;

                default:
                    // Types 8 to 15 land here; the label differs from decodeApduOnly's
                    // Unknown-APDU- prefix.
                    result.serviceName = "Unknown-" + result.apduType;
                    break;
            }

        } catch (Exception e) {
            // Logged at INFO with the stack trace; the message text also goes into error, and the
            // partly filled result is still returned below.
            LOG.log(Level.INFO, "Error decoding packet", e);
            result.error = "Decode error: " + e.getMessage();
        }

        return result;
    }

    /**
     * Reads the confirmed-request header after the type byte: one byte passed over, the invoke id,
     * then sequence number and window size when segmented, then the service choice. Each step
     * checks the remaining length first and returns early, so a truncated request keeps whatever
     * was read. Segments with a sequence number above 0 are labelled Segment and their service
     * choice is not read.
     */
    private int decodeConfirmedRequest(byte[] data, int offset, int length,
                                       DecodedPacket result, int apduByte0) {
        result.isSegmented = (apduByte0 & 0x08) != 0;
        result.moreFollows = (apduByte0 & 0x04) != 0;
        if (offset >= length) return offset;

        // This byte is passed over and no field records it.
        offset++; // max segments / max APDU byte
        if (offset >= length) return offset;

        result.invokeId = data[offset++] & 0xFF;

        // Segment fields are read only when bit 0x08 of the first byte was set.
        if (result.isSegmented) {
            if (offset >= length) return offset;
            result.sequenceNumber = data[offset++] & 0xFF;
            if (offset >= length) return offset;
            offset++; // proposedWindowSize
            // Sequence 0 falls through, so the first segment is still named by its service choice.
            if (result.sequenceNumber > 0) {
                result.serviceName = "Segment";
                return offset;
            }
        }

        if (offset >= length) return offset;
        // The service choice comes last in the header, after any segment fields.
        result.serviceChoice = data[offset++] & 0xFF;
        result.serviceName = confirmedServiceName(result.serviceChoice);

        // Try to decode service-specific parameters
        if (offset < length && (result.serviceChoice == SERVICE_READ_PROPERTY ||
                result.serviceChoice == SERVICE_WRITE_PROPERTY)) {
            // ReadProperty and WriteProperty share the same leading fields (object, property,
            // optional index), so one helper serves both; a written value is not decoded.
            offset = decodeReadWritePropertyRequest(data, offset, length, result);
        } else if (offset < length && result.serviceChoice == SERVICE_READ_PROPERTY_MULTIPLE) {
            // RPM request has object ID
            decodeObjectId(data, offset, length, result);
        }

        // For ReadPropertyMultiple the object-id helper returns nothing, so the offset returned
        // here stops at the service choice.
        return offset;
    }

    /**
     * Reads one service-choice byte and names it; only I-Am and Who-Is are looked into further.
     * The returned offset always points just after the service choice, since neither helper
     * reports its progress.
     */
    private int decodeUnconfirmedRequest(byte[] data, int offset, int length, DecodedPacket result) {
        if (offset >= length) return offset;

        result.serviceChoice = data[offset++] & 0xFF;
        result.serviceName = unconfirmedServiceName(result.serviceChoice);

        // Try to decode specific services
        if (result.serviceChoice == UNCONFIRMED_I_AM && offset < length) {
            // I-Am is tried only when at least one byte follows the service choice; decodeIAm
            // itself needs five.
            decodeIAm(data, offset, length, result);
        } else if (result.serviceChoice == UNCONFIRMED_WHO_IS) {
            // Who-Is is flagged as broadcast whatever addressing it arrived with.
            result.isBroadcast = true;
            decodeWhoIs(data, offset, length, result);
        }

        return offset;
    }

    /**
     * Same flow as decodeConfirmedRequest except there is no passed-over byte, so the invoke id
     * directly follows the type byte. Only ReadProperty acks get their value decoded;
     * ReadPropertyMultiple acks yield just the first object identifier.
     */
    private int decodeComplexAck(byte[] data, int offset, int length,
                                  DecodedPacket result, int apduByte0) {
        result.isSegmented = (apduByte0 & 0x08) != 0;
        result.moreFollows = (apduByte0 & 0x04) != 0;
        if (offset >= length) return offset;

        result.invokeId = data[offset++] & 0xFF;

        if (result.isSegmented) {
            if (offset >= length) return offset;
            result.sequenceNumber = data[offset++] & 0xFF;
            if (offset >= length) return offset;
            offset++; // proposedWindowSize
            if (result.sequenceNumber > 0) {
                result.serviceName = "Segment";
                return offset;
            }
        }

        if (offset >= length) return offset;
        result.serviceChoice = data[offset++] & 0xFF;
        // The -Ack suffix sets results apart from requests in the service name, e.g.
        // ReadProperty-Ack.
        result.serviceName = confirmedServiceName(result.serviceChoice) + "-Ack";

        // Decode service-specific results
        if (offset < length && result.serviceChoice == SERVICE_READ_PROPERTY) {
            offset = decodeReadPropertyAck(data, offset, length, result);
        } else if (offset < length && result.serviceChoice == SERVICE_READ_PROPERTY_MULTIPLE) {
            decodeObjectId(data, offset, length, result);
        }

        return offset;
    }

    /**
     * Segment-ACK carries invoke id, sequence number and window size; the window size is skipped,
     * and the name is set first so even an empty Segment-ACK is labelled.
     */
    private int decodeSegmentAck(byte[] data, int offset, int length,
                                  DecodedPacket result, int apduByte0) {
        result.serviceName = "SegmentAck";
        if (offset >= length) return offset;
        result.invokeId = data[offset++] & 0xFF;
        if (offset >= length) return offset;
        result.sequenceNumber = data[offset++] & 0xFF;
        if (offset < length) offset++; // actualWindowSize
        return offset;
    }

    /**
     * Object type number that makes the object-id helpers and toString treat the instance as a
     * device instance.
     */
    private static final int OBJECT_TYPE_DEVICE = 8;

    /**
     * Reads a four-byte object identifier when the tag byte's low nibble is 12, the context class
     * bit plus a length of four as in 0x0C. For example 0x0C 0x02 0x00 0x00 0x05 gives objectId
     * 0x02000005, type 8 and instance 5, so deviceInstance becomes 5. Only a local copy of offset
     * advances, so callers keep their own position.
     */
    private void decodeObjectId(byte[] data, int offset, int length, DecodedPacket result) {
        try {
            // Needs the tag byte plus four value bytes; with fewer, all object fields stay null.
            if (offset + 5 > length) return;

            int tagByte = data[offset] & 0xFF;

            if ((tagByte & 0x0F) == 12) {
                // Context tag 0 (Object ID), 4 bytes
                offset++;
                int b0 = data[offset++] & 0xFF;
                int b1 = data[offset++] & 0xFF;
                int b2 = data[offset++] & 0xFF;
                int b3 = data[offset++] & 0xFF;
                int objectId = (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
                result.objectType = (objectId >> 22) & 0x3FF;
                result.objectInstance = objectId & 0x3FFFFF;
                if (result.objectType == OBJECT_TYPE_DEVICE) {
                    result.deviceInstance = result.objectInstance;
                }
            }
        } catch (Exception e) {
            LOG.info("Could not decode object ID: " + e.getMessage());
        }
    }

    /**
     * Accepts any tag byte whose upper nibble is 0xC0, ignoring the length bits, then decodes the
     * identifier the same way as decodeObjectId. deviceInstance is set from the instance whatever
     * type was decoded, and the caller's offset is not advanced.
     */
    private void decodeIAm(byte[] data, int offset, int length, DecodedPacket result) {
        try {
            if (offset + 5 > length) return;
            int tagByte = data[offset] & 0xFF;

            // First parameter is Device Object ID (application tag 12)
            if ((tagByte & 0xF0) == 0xC0) {
                offset++;
                int b0 = data[offset++] & 0xFF;
                int b1 = data[offset++] & 0xFF;
                int b2 = data[offset++] & 0xFF;
                int b3 = data[offset++] & 0xFF;
                int objectId = (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
                result.objectType = (objectId >> 22) & 0x3FF;
                result.objectInstance = objectId & 0x3FFFFF;
                result.deviceInstance = result.objectInstance;
            }
        } catch (Exception e) {
            LOG.info("Could not decode I-Am: " + e.getMessage());
        }
    }

    /**
     * A Who-Is with no parameters keeps its plain name. If the first byte is in 0x08 to 0x0F,
     * context tag 0 of any length, the name becomes Who-Is (targeted); the range limits themselves
     * are not decoded.
     */
    private void decodeWhoIs(byte[] data, int offset, int length, DecodedPacket result) {
        try {
            if (offset >= length) return;
            int tagByte = data[offset] & 0xFF;

            // Check for context tag 0 (low limit)
            if ((tagByte & 0xF8) == 0x08) {
                result.serviceName = "Who-Is (targeted)";
            }
        } catch (Exception e) {
            LOG.info("Could not decode Who-Is: " + e.getMessage());
        }
    }

    /**
     * Parses up to three tagged fields in order: object identifier, property identifier (context
     * tag 1) and optional array index (context tag 2), each tried only if bytes remain. A field
     * whose tag does not match stays null and the cursor stays put, so the next check sees the
     * same byte. Returns the offset after the last field consumed, or the starting offset if a
     * caught exception cut it short before any advance.
     */
    private int decodeReadWritePropertyRequest(byte[] data, int offset, int length, DecodedPacket result) {
        try {
            // Object Identifier (context tag 0)
            if (offset + 5 > length) return offset;
            int tagByte = data[offset] & 0xFF;

            if ((tagByte & 0x0F) == 12) {
                offset++;
                int b0 = data[offset++] & 0xFF;
                int b1 = data[offset++] & 0xFF;
                int b2 = data[offset++] & 0xFF;
                int b3 = data[offset++] & 0xFF;
                int objectId = (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
                result.objectType = (objectId >> 22) & 0x3FF;
                result.objectInstance = objectId & 0x3FFFFF;
                if (result.objectType == OBJECT_TYPE_DEVICE) {
                    result.deviceInstance = result.objectInstance;
                }
            }

            // Property Identifier (context tag 1)
            if (offset < length) {
                tagByte = data[offset] & 0xFF;
                int tagNumber = (tagByte >> 4) & 0x0F;
                // The low three bits give the length; 5 to 7 fail the check below, so only lengths
                // 0 to 4 are read. For example 0x19 0x55 is tag 1, length 1, property 85.
                int tagLen = tagByte & 0x07;

                if (tagNumber == 1 && tagLen <= 4) {
                    offset++;
                    result.propertyId = decodeUnsigned(data, offset, tagLen);
                    offset += tagLen;
                }
            }

            // Property Array Index (context tag 2, optional)
            if (offset < length) {
                tagByte = data[offset] & 0xFF;
                int tagNumber = (tagByte >> 4) & 0x0F;
                int tagLen = tagByte & 0x07;

                if (tagNumber == 2 && tagLen <= 4) {
                    offset++;
                    // For example 0x29 0x03 gives array index 3.
                    result.propertyArrayIndex = decodeUnsigned(data, offset, tagLen);
                    offset += tagLen;
                }
            }

        } catch (Exception e) {
            LOG.info("Could not decode ReadProperty request: " + e.getMessage());
        }
        return offset;
    }

    /**
     * Reads the same object, property and index fields as the request helper, then, if the next
     * byte is 0x3E, decodes the first value inside that bracket. Only one value is decoded even
     * when the bracket holds more; the rest stay only in apduPayload.
     */
    private int decodeReadPropertyAck(byte[] data, int offset, int length, DecodedPacket result) {
        try {
            // Object Identifier (context tag 0)
            if (offset + 5 > length) return offset;
            int tagByte = data[offset] & 0xFF;

            if ((tagByte & 0x0F) == 12) {
                offset++;
                int b0 = data[offset++] & 0xFF;
                int b1 = data[offset++] & 0xFF;
                int b2 = data[offset++] & 0xFF;
                int b3 = data[offset++] & 0xFF;
                int objectId = (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
                result.objectType = (objectId >> 22) & 0x3FF;
                result.objectInstance = objectId & 0x3FFFFF;
                if (result.objectType == OBJECT_TYPE_DEVICE) {
                    result.deviceInstance = result.objectInstance;
                }
            }

            // Property Identifier (context tag 1)
            if (offset < length) {
                tagByte = data[offset] & 0xFF;
                int tagNumber = (tagByte >> 4) & 0x0F;
                int tagLen = tagByte & 0x07;

                if (tagNumber == 1 && tagLen <= 4) {
                    offset++;
                    result.propertyId = decodeUnsigned(data, offset, tagLen);
                    offset += tagLen;
                }
            }

            // Property Array Index (context tag 2, optional)
            if (offset < length) {
                tagByte = data[offset] & 0xFF;
                int tagNumber = (tagByte >> 4) & 0x0F;
                int tagLen = tagByte & 0x07;

                if (tagNumber == 2 && tagLen <= 4) {
                    offset++;
                    result.propertyArrayIndex = decodeUnsigned(data, offset, tagLen);
                    offset += tagLen;
                }
            }

            // Property Value (context tag 3, opening tag 0x3E)
            if (offset < length) {
                tagByte = data[offset] & 0xFF;
                // Without the opening tag no value is attempted and propertyValue stays unset.
                if (tagByte == 0x3E) {
                    offset++; // Skip opening tag
                    // The returned offset lands after the value, or after 0x3F when the bracket
                    // was empty.
                    offset = decodePropertyValue(data, offset, length, result);
                }
            }

        } catch (Exception e) {
            LOG.info("Could not decode ReadProperty-Ack: " + e.getMessage());
        }
        return offset;
    }

    /**
     * Decodes one application-tagged value: the upper nibble is the data type and the low three
     * bits the length, with 5 meaning the length is in the next byte. It sets propertyValue and
     * propertyValueType and returns the offset after the value; tag numbers without a case (6, 8,
     * 10 to 15) only skip their bytes and leave both fields unset.
     */
    private int decodePropertyValue(byte[] data, int offset, int length, DecodedPacket result) {
        if (offset >= length) return offset;

        int tagByte = data[offset] & 0xFF;

        // Closing tag check
        if (tagByte == 0x3F) {
            // An immediate closing tag 0x3F means an empty value: nothing is set and the closing
            // byte is consumed.
            return offset + 1;
        }

        int appTag = (tagByte >> 4) & 0x0F;
        int tagLen = tagByte & 0x07;

        // Extended length
        if (tagLen == 5) {
            // Extended length: offset first steps onto the length byte and the increment below
            // steps past it, so the value starts two bytes after the tag; 0x75 0x0B is a character
            // string of 11 bytes.
            if (offset + 1 >= length) return offset;
            tagLen = data[offset + 1] & 0xFF;
            offset++;
        }

        // For short lengths this moves from the tag byte to the first value byte.
        offset++; // Move past tag byte

        switch (appTag) {
            case 0: // Null
                // Null has no content bytes, so offset is not advanced.
                result.propertyValue = null;
                result.propertyValueType = "null";
                break;

            case 1: // Boolean
                // Booleans keep their value in the length bits with no content byte: 0x11 is true,
                // 0x10 false, and offset stays right after the tag.
                result.propertyValue = tagLen == 1;
                result.propertyValueType = "bool";
                break;

            case 2: // Unsigned
                // For example 0x22 0x01 0x2C gives unsigned 300.
                result.propertyValue = decodeUnsigned(data, offset, tagLen);
                result.propertyValueType = "unsigned";
                offset += tagLen;
                break;

            case 3: // Signed
                // The sign comes from the top bit of the first byte, so 0x32 0xFF 0x38 gives -200.
                result.propertyValue = decodeSigned(data, offset, tagLen);
                result.propertyValueType = "signed";
                offset += tagLen;
                break;

            case 4: // Real (float)
                // Only a four-byte real with all its bytes present is decoded; otherwise nothing
                // is set and offset stays put. For example 0x44 0x42 0xC8 0x00 0x00 gives 100.0.
                if (tagLen == 4 && offset + 4 <= length) {
                    int bits = ((data[offset] & 0xFF) << 24) |
                        ((data[offset + 1] & 0xFF) << 16) |
                        ((data[offset + 2] & 0xFF) << 8) |
                        (data[offset + 3] & 0xFF);
                    result.propertyValue = Float.intBitsToFloat(bits);
                    result.propertyValueType = "real";
                    offset += 4;
                }
                break;

            case 5: // Double
                // tagLen read from the tag byte never exceeds 7, so a double is decoded only
                // through the extended form, tag byte 0x55 followed by length 8.
                if (tagLen == 8 && offset + 8 <= length) {
                    long bits = 0;
                    for (int i = 0; i < 8; i++) {
                        bits = (bits << 8) | (data[offset + i] & 0xFF);
                    }
                    result.propertyValue = Double.longBitsToDouble(bits);
                    result.propertyValueType = "double";
                    offset += 8;
                }
                break;

            case 7: // Character String
                // The length counts the leading character-set byte, so tagLen 6 with set 0 yields
                // five bytes of UTF-8 text; a zero length is skipped without setting anything.
                if (offset + tagLen <= length && tagLen > 0) {
                    int encoding = data[offset] & 0xFF;
                    if (encoding == 0) {
                        // UTF-8
                        result.propertyValue = new String(data, offset + 1, tagLen - 1, StandardCharsets.UTF_8);
                    } else {
                        // Other encoding, store as hex
                        result.propertyValue = bytesToHex(data, offset + 1, tagLen - 1);
                    }
                    result.propertyValueType = "string";
                    offset += tagLen;
                }
                break;

            case 9: // Enumerated
                // Enumerated values decode like unsigned integers, so 0x91 0x01 gives 1.
                result.propertyValue = decodeUnsigned(data, offset, tagLen);
                result.propertyValueType = "enum";
                offset += tagLen;
                break;

            default:
                // Unhandled types still skip tagLen bytes so the returned offset lands after the
                // value.
                offset += tagLen;
                break;
        }

        return offset;
    }

    /**
     * Reads error class then error code, each under application tag 9 with up to seven length
     * bytes. For example 0x91 0x02 0x91 0x20 gives class 2 and code 32. If the first tag is not 9,
     * the class stays null and the same byte is tried as the code.
     */
    private void decodeError(byte[] data, int offset, int length, DecodedPacket result) {
        try {
            if (offset >= length) return;

            // Error class (application tag 9)
            int tagByte = data[offset] & 0xFF;
            int appTag = (tagByte >> 4) & 0x0F;
            int tagLen = tagByte & 0x07;

            if (appTag == 9) {
                offset++;
                result.errorClass = decodeUnsigned(data, offset, tagLen);
                offset += tagLen;
            }

            // Error code (application tag 9)
            if (offset < length) {
                tagByte = data[offset] & 0xFF;
                appTag = (tagByte >> 4) & 0x0F;
                tagLen = tagByte & 0x07;

                if (appTag == 9) {
                    offset++;
                    result.errorCode = decodeUnsigned(data, offset, tagLen);
                }
            }
        } catch (Exception e) {
            LOG.info("Could not decode Error: " + e.getMessage());
        }
    }

    /**
     * Builds a big-endian value from len bytes, stopping at the end of the array rather than at
     * the packet length. Length 0 yields 0; beyond four bytes the earliest ones shift out, and a
     * four-byte value with its top bit set comes out negative.
     */
    private int decodeUnsigned(byte[] data, int offset, int len) {
        int value = 0;
        for (int i = 0; i < len && offset + i < data.length; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * Sign-extends the first byte, then shifts in the rest: 0xFF 0x38 becomes -1, then -256 | 0x38
     * = -200. Length 0 returns 0 without reading the array.
     */
    private int decodeSigned(byte[] data, int offset, int len) {
        if (len == 0) return 0;
        int value = data[offset] & 0xFF;
        if ((value & 0x80) != 0) {
            value = value - 0x100;
        }
        for (int i = 1; i < len && offset + i < data.length; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * Two upper-case hex digits per byte, so 0x0A 0xFF gives "0AFF"; bytes past the array end are
     * dropped and len 0 gives an empty string.
     */
    private String bytesToHex(byte[] data, int offset, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && offset + i < data.length; i++) {
            sb.append(String.format("%02X", data[offset + i] & 0xFF));
        }
        return sb.toString();
    }

    // ========== Name Lookups ==========

    public static String bvlcTypeName(int type) {
        // Only 0x81 has a name; any other value prints as Unknown- with its decimal value, e.g.
        // Unknown-0.
        return type == BVLC_TYPE_BACNET_IP ? "BACnet/IP" : "Unknown-" + type;
    }

    /** True for the BVLC functions that carry an NPDU; the others are BVLL management messages. */
    static boolean carriesNpdu(int function) {
        // Four functions qualify; decode returns before the NPDU for every other code, including
        // codes with no constant in this class.
        return function == BVLC_FORWARDED_NPDU || function == BVLC_DISTRIBUTE_BROADCAST
            || function == BVLC_ORIGINAL_UNICAST || function == BVLC_ORIGINAL_BROADCAST;
    }

    /**
     * Unknown functions print in decimal, so 0x0C becomes Unknown-12; decode and toString both
     * rely on this.
     */
    public static String bvlcFunctionName(int function) {
        switch (function) {
            case BVLC_RESULT: return "Result";
            case BVLC_WRITE_BDT: return "Write-BDT";
            case BVLC_READ_BDT: return "Read-BDT";
            case BVLC_READ_BDT_ACK: return "Read-BDT-Ack";
            case BVLC_FORWARDED_NPDU: return "Forwarded-NPDU";
            case BVLC_REGISTER_FD: return "Register-FD";
            case BVLC_READ_FDT: return "Read-FDT";
            case BVLC_READ_FDT_ACK: return "Read-FDT-Ack";
            case BVLC_DELETE_FDT_ENTRY: return "Delete-FDT-Entry";
            case BVLC_DISTRIBUTE_BROADCAST: return "Distribute-Broadcast";
            case BVLC_ORIGINAL_UNICAST: return "Original-Unicast";
            case BVLC_ORIGINAL_BROADCAST: return "Original-Broadcast";
            default: return "Unknown-" + function;
        }
    }

    /**
     * Covers the eight types the decode switch handles; types 8 to 15 print as Unknown-N.
     */
    public static String apduTypeName(int type) {
        switch (type) {
            case APDU_CONFIRMED_REQUEST: return "Confirmed-Request";
            case APDU_UNCONFIRMED_REQUEST: return "Unconfirmed-Request";
            case APDU_SIMPLE_ACK: return "Simple-ACK";
            case APDU_COMPLEX_ACK: return "Complex-ACK";
            case APDU_SEGMENT_ACK: return "Segment-ACK";
            case APDU_ERROR: return "Error";
            case APDU_REJECT: return "Reject";
            case APDU_ABORT: return "Abort";
            default: return "Unknown-" + type;
        }
    }

    /**
     * Numbers without a case here, such as 13 or 27, fall through to ConfirmedService-N.
     */
    public static String confirmedServiceName(int service) {
        switch (service) {
            case SERVICE_ACKNOWLEDGE_ALARM: return "AcknowledgeAlarm";
            case SERVICE_COV_NOTIFICATION: return "ConfirmedCOVNotification";
            case SERVICE_EVENT_NOTIFICATION: return "ConfirmedEventNotification";
            case SERVICE_GET_ALARM_SUMMARY: return "GetAlarmSummary";
            case SERVICE_GET_ENROLLMENT_SUMMARY: return "GetEnrollmentSummary";
            case SERVICE_SUBSCRIBE_COV: return "SubscribeCOV";
            case SERVICE_ATOMIC_READ_FILE: return "AtomicReadFile";
            case SERVICE_ATOMIC_WRITE_FILE: return "AtomicWriteFile";
            case SERVICE_ADD_LIST_ELEMENT: return "AddListElement";
            case SERVICE_REMOVE_LIST_ELEMENT: return "RemoveListElement";
            case SERVICE_CREATE_OBJECT: return "CreateObject";
            case SERVICE_DELETE_OBJECT: return "DeleteObject";
            case SERVICE_READ_PROPERTY: return "ReadProperty";
            case SERVICE_READ_PROPERTY_MULTIPLE: return "ReadPropertyMultiple";
            case SERVICE_WRITE_PROPERTY: return "WriteProperty";
            case SERVICE_WRITE_PROPERTY_MULTIPLE: return "WritePropertyMultiple";
            case SERVICE_DEVICE_COMMUNICATION_CONTROL: return "DeviceCommunicationControl";
            case SERVICE_CONFIRMED_PRIVATE_TRANSFER: return "ConfirmedPrivateTransfer";
            case SERVICE_CONFIRMED_TEXT_MESSAGE: return "ConfirmedTextMessage";
            case SERVICE_REINITIALIZE_DEVICE: return "ReinitializeDevice";
            case SERVICE_VT_OPEN: return "VT-Open";
            case SERVICE_VT_CLOSE: return "VT-Close";
            case SERVICE_VT_DATA: return "VT-Data";
            case SERVICE_READ_RANGE: return "ReadRange";
            case SERVICE_SUBSCRIBE_COV_PROPERTY: return "SubscribeCOVProperty";
            case SERVICE_GET_EVENT_INFORMATION: return "GetEventInformation";
            default: return "ConfirmedService-" + service;
        }
    }

    /**
     * Names the ten services 0 to 9; any other value returns UnconfirmedService-N.
     */
    public static String unconfirmedServiceName(int service) {
        switch (service) {
            case UNCONFIRMED_I_AM: return "I-Am";
            case UNCONFIRMED_I_HAVE: return "I-Have";
            case UNCONFIRMED_COV_NOTIFICATION: return "UnconfirmedCOVNotification";
            case UNCONFIRMED_EVENT_NOTIFICATION: return "UnconfirmedEventNotification";
            case UNCONFIRMED_PRIVATE_TRANSFER: return "UnconfirmedPrivateTransfer";
            case UNCONFIRMED_TEXT_MESSAGE: return "UnconfirmedTextMessage";
            case UNCONFIRMED_TIME_SYNC: return "TimeSynchronization";
            case UNCONFIRMED_WHO_HAS: return "Who-Has";
            case UNCONFIRMED_WHO_IS: return "Who-Is";
            case UNCONFIRMED_UTC_TIME_SYNC: return "UTCTimeSynchronization";
            default: return "UnconfirmedService-" + service;
        }
    }

    /**
     * Names object types 0 through 20; anything else prints as object-N, e.g. object-21.
     */
    public static String objectTypeName(int type) {
        switch (type) {
            case 0: return "analog-input";
            case 1: return "analog-output";
            case 2: return "analog-value";
            case 3: return "binary-input";
            case 4: return "binary-output";
            case 5: return "binary-value";
            case 6: return "calendar";
            case 7: return "command";
            case 8: return "device";
            case 9: return "event-enrollment";
            case 10: return "file";
            case 11: return "group";
            case 12: return "loop";
            case 13: return "multi-state-input";
            case 14: return "multi-state-output";
            case 15: return "notification-class";
            case 16: return "program";
            case 17: return "schedule";
            case 18: return "averaging";
            case 19: return "multi-state-value";
            case 20: return "trend-log";
            default: return "object-" + type;
        }
    }

    /**
     * Covers property identifiers 0 to 168 except 18 and 101, which, like any value past 168,
     * become property-N.
     */
    public static String propertyIdName(int propertyId) {
        switch (propertyId) {
            case 0: return "acked-transitions";
            case 1: return "ack-required";
            case 2: return "action";
            case 3: return "action-text";
            case 4: return "active-text";
            case 5: return "active-vt-sessions";
            case 6: return "alarm-value";
            case 7: return "alarm-values";
            case 8: return "all";
            case 9: return "all-writes-successful";
            case 10: return "apdu-segment-timeout";
            case 11: return "apdu-timeout";
            case 12: return "application-software-version";
            case 13: return "archive";
            case 14: return "bias";
            case 15: return "change-of-state-count";
            case 16: return "change-of-state-time";
            case 17: return "notification-class";
            case 19: return "controlled-variable-reference";
            case 20: return "controlled-variable-units";
            case 21: return "controlled-variable-value";
            case 22: return "cov-increment";
            case 23: return "date-list";
            case 24: return "daylight-savings-status";
            case 25: return "deadband";
            case 26: return "derivative-constant";
            case 27: return "derivative-constant-units";
            case 28: return "description";
            case 29: return "description-of-halt";
            case 30: return "device-address-binding";
            case 31: return "device-type";
            case 32: return "effective-period";
            case 33: return "elapsed-active-time";
            case 34: return "error-limit";
            case 35: return "event-enable";
            case 36: return "event-state";
            case 37: return "event-type";
            case 38: return "exception-schedule";
            case 39: return "fault-values";
            case 40: return "feedback-value";
            case 41: return "file-access-method";
            case 42: return "file-size";
            case 43: return "file-type";
            case 44: return "firmware-revision";
            case 45: return "high-limit";
            case 46: return "inactive-text";
            case 47: return "in-process";
            case 48: return "instance-of";
            case 49: return "integral-constant";
            case 50: return "integral-constant-units";
            case 51: return "issue-confirmed-notifications";
            case 52: return "limit-enable";
            case 53: return "list-of-group-members";
            case 54: return "list-of-object-property-references";
            case 55: return "list-of-session-keys";
            case 56: return "local-date";
            case 57: return "local-time";
            case 58: return "location";
            case 59: return "low-limit";
            case 60: return "manipulated-variable-reference";
            case 61: return "maximum-output";
            case 62: return "max-apdu-length-accepted";
            case 63: return "max-info-frames";
            case 64: return "max-master";
            case 65: return "max-pres-value";
            case 66: return "minimum-off-time";
            case 67: return "minimum-on-time";
            case 68: return "minimum-output";
            case 69: return "min-pres-value";
            case 70: return "model-name";
            case 71: return "modification-date";
            case 72: return "notify-type";
            case 73: return "number-of-apdu-retries";
            case 74: return "number-of-states";
            case 75: return "object-identifier";
            case 76: return "object-list";
            case 77: return "object-name";
            case 78: return "object-property-reference";
            case 79: return "object-type";
            case 80: return "optional";
            case 81: return "out-of-service";
            case 82: return "output-units";
            case 83: return "event-parameters";
            case 84: return "polarity";
            case 85: return "present-value";
            case 86: return "priority";
            case 87: return "priority-array";
            case 88: return "priority-for-writing";
            case 89: return "process-identifier";
            case 90: return "program-change";
            case 91: return "program-location";
            case 92: return "program-state";
            case 93: return "proportional-constant";
            case 94: return "proportional-constant-units";
            case 95: return "protocol-conformance-class";
            case 96: return "protocol-object-types-supported";
            case 97: return "protocol-services-supported";
            case 98: return "protocol-version";
            case 99: return "read-only";
            case 100: return "reason-for-halt";
            case 102: return "recipient-list";
            case 103: return "reliability";
            case 104: return "relinquish-default";
            case 105: return "required";
            case 106: return "resolution";
            case 107: return "segmentation-supported";
            case 108: return "setpoint";
            case 109: return "setpoint-reference";
            case 110: return "state-text";
            case 111: return "status-flags";
            case 112: return "system-status";
            case 113: return "time-delay";
            case 114: return "time-of-active-time-reset";
            case 115: return "time-of-state-count-reset";
            case 116: return "time-synchronization-recipients";
            case 117: return "units";
            case 118: return "update-interval";
            case 119: return "utc-offset";
            case 120: return "vendor-identifier";
            case 121: return "vendor-name";
            case 122: return "vt-classes-supported";
            case 123: return "weekly-schedule";
            case 124: return "attempted-samples";
            case 125: return "average-value";
            case 126: return "buffer-size";
            case 127: return "client-cov-increment";
            case 128: return "cov-resubscription-interval";
            case 129: return "current-notify-time";
            case 130: return "event-time-stamps";
            case 131: return "log-buffer";
            case 132: return "log-device-object-property";
            case 133: return "enable";
            case 134: return "log-interval";
            case 135: return "maximum-value";
            case 136: return "minimum-value";
            case 137: return "notification-threshold";
            case 138: return "previous-notify-time";
            case 139: return "protocol-revision";
            case 140: return "records-since-notification";
            case 141: return "record-count";
            case 142: return "start-time";
            case 143: return "stop-time";
            case 144: return "stop-when-full";
            case 145: return "total-record-count";
            case 146: return "valid-samples";
            case 147: return "window-interval";
            case 148: return "window-samples";
            case 149: return "maximum-value-timestamp";
            case 150: return "minimum-value-timestamp";
            case 151: return "variance-value";
            case 152: return "active-cov-subscriptions";
            case 153: return "backup-failure-timeout";
            case 154: return "configuration-files";
            case 155: return "database-revision";
            case 156: return "direct-reading";
            case 157: return "last-restore-time";
            case 158: return "maintenance-required";
            case 159: return "member-of";
            case 160: return "mode";
            case 161: return "operation-expected";
            case 162: return "setting";
            case 163: return "silenced";
            case 164: return "tracking-value";
            case 165: return "zone-members";
            case 166: return "life-safety-alarm-values";
            case 167: return "max-segments-accepted";
            case 168: return "profile-name";
            default: return "property-" + propertyId;
        }
    }

    /**
     * Names error classes 0 to 7; others become error-class-N.
     */
    public static String errorClassName(int errorClass) {
        switch (errorClass) {
            case 0: return "device";
            case 1: return "object";
            case 2: return "property";
            case 3: return "resources";
            case 4: return "security";
            case 5: return "services";
            case 6: return "vt";
            case 7: return "communication";
            default: return "error-class-" + errorClass;
        }
    }

    /**
     * Names codes 0 to 50 except 33, which like any unlisted code becomes error-code-N.
     */
    public static String errorCodeName(int errorCode) {
        switch (errorCode) {
            case 0: return "other";
            case 1: return "authentication-failed";
            case 2: return "configuration-in-progress";
            case 3: return "device-busy";
            case 4: return "dynamic-creation-not-supported";
            case 5: return "file-access-denied";
            case 6: return "incompatible-security-levels";
            case 7: return "inconsistent-parameters";
            case 8: return "inconsistent-selection-criterion";
            case 9: return "invalid-data-type";
            case 10: return "invalid-file-access-method";
            case 11: return "invalid-file-start-position";
            case 12: return "invalid-operator-name";
            case 13: return "invalid-parameter-data-type";
            case 14: return "invalid-time-stamp";
            case 15: return "key-generation-error";
            case 16: return "missing-required-parameter";
            case 17: return "no-objects-of-specified-type";
            case 18: return "no-space-for-object";
            case 19: return "no-space-to-add-list-element";
            case 20: return "no-space-to-write-property";
            case 21: return "no-vt-sessions-available";
            case 22: return "property-is-not-a-list";
            case 23: return "object-deletion-not-permitted";
            case 24: return "object-identifier-already-exists";
            case 25: return "operational-problem";
            case 26: return "password-failure";
            case 27: return "read-access-denied";
            case 28: return "security-not-supported";
            case 29: return "service-request-denied";
            case 30: return "timeout";
            case 31: return "unknown-object";
            case 32: return "unknown-property";
            case 34: return "unknown-vt-class";
            case 35: return "unknown-vt-session";
            case 36: return "unsupported-object-type";
            case 37: return "value-out-of-range";
            case 38: return "vt-session-already-closed";
            case 39: return "vt-session-termination-failure";
            case 40: return "write-access-denied";
            case 41: return "character-set-not-supported";
            case 42: return "invalid-array-index";
            case 43: return "cov-subscription-failed";
            case 44: return "not-cov-property";
            case 45: return "optional-functionality-not-supported";
            case 46: return "invalid-configuration-data";
            case 47: return "datatype-not-supported";
            case 48: return "duplicate-name";
            case 49: return "duplicate-object-id";
            case 50: return "property-is-not-an-array";
            default: return "error-code-" + errorCode;
        }
    }

    /**
     * Decode an APDU that has no BVLC/NPDU headers.
     */
    private DecodedPacket decodeApduOnly(byte[] data, int offset, int length, DecodedPacket result) {
        // Runs the same APDU switch as decode on a buffer with no link or network header, starting
        // at offset and leaving every BVLC and NPDU field at its default. It is called inside
        // decode's try block, so exceptions here are caught and recorded there.
        if (offset >= length) {
            result.error = "No APDU data";
            return result;
        }

        final int apduStart = offset;
        int apduLen = length - offset;
        result.apduPayload = new byte[apduLen];
        // The payload copy includes the type byte, matching apduPayload on the full path.
        System.arraycopy(data, apduStart, result.apduPayload, 0, apduLen);

        int apduByte0 = data[offset++] & 0xFF;
        result.apduType = (apduByte0 >> 4) & 0x0F;

        switch (result.apduType) {
            case APDU_CONFIRMED_REQUEST:
                offset = decodeConfirmedRequest(data, offset, length, result, apduByte0);
                break;
            case APDU_UNCONFIRMED_REQUEST:
                offset = decodeUnconfirmedRequest(data, offset, length, result);
                break;
            case APDU_SIMPLE_ACK:
                if (offset + 1 < length) {
                    result.invokeId = data[offset++] & 0xFF;
                    result.serviceChoice = data[offset++] & 0xFF;
                    result.serviceName = confirmedServiceName(result.serviceChoice) + "-Ack";
                }
                break;
            case APDU_COMPLEX_ACK:
                offset = decodeComplexAck(data, offset, length, result, apduByte0);
                break;
            case APDU_SEGMENT_ACK:
                offset = decodeSegmentAck(data, offset, length, result, apduByte0);
                break;
            case APDU_ERROR:
                if (offset + 1 < length) {
                    result.invokeId = data[offset++] & 0xFF;
                    result.serviceChoice = data[offset++] & 0xFF;
                    result.serviceName = "Error:" + confirmedServiceName(result.serviceChoice);
                    decodeError(data, offset, length, result);
                }
                break;
            case APDU_REJECT:
                if (offset < length) {
                    result.invokeId = data[offset++] & 0xFF;
                    result.serviceName = "Reject";
                }
                break;
            case APDU_ABORT:
                if (offset < length) {
                    result.invokeId = data[offset++] & 0xFF;
                    result.serviceName = "Abort";
                }
                break;
            default:
                // Labelled Unknown-APDU-N here, unlike decode's Unknown-N, so the label shows
                // which path read the packet.
                result.serviceName = "Unknown-APDU-" + result.apduType;
                break;
        }
        return result;
    }
}
