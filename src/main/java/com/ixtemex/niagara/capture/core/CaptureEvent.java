package com.ixtemex.niagara.capture.core;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Record of a single BACnet message frame for protocol analysis.
 * 
 * <p>CaptureEvent represents a decoded BACnet message captured from the network,
 * containing the metadata needed for protocol analysis and troubleshooting.
 * 
 * <p>Use {@link #builder()} to construct instances.
 */
public final class CaptureEvent {

    // ===== Core Frame Metadata =====
    
    /** Timestamp when the message was captured */
    private final OffsetDateTime timestamp;
    
    /** Direction of the message relative to monitored device */
    private final Direction direction;
    
    /** Link-layer information */
    private final LinkInfo link;
    
    /** Whether this was a broadcast message */
    private final boolean isBroadcast;

    // ===== BACnet Protocol Fields =====
    
    /** BACnet service name (e.g., "ReadProperty", "WriteProperty", "IAm") */
    private final String service;
    
    /** BACnet invoke ID for confirmed requests and responses */
    private final Integer invokeId;
    
    /** Device instance number involved in this message */
    private final Integer deviceInstance;
    
    /** BACnet object identifier */
    private final BacnetObjectId objectId;
    
    /** BACnet property identifier (as string, e.g., "presentValue") */
    private final String propertyId;
    
    /** Array index for array properties */
    private final Integer propertyArrayIndex;
    
    /** Property value or message-specific payload */
    private final Object value;
    
    /** Type/format of the value for proper interpretation */
    private final String valueType;
    
    /** BACnet priority for write operations */
    private final Integer priority;
    
    /** Error information if this is an error response */
    private final BacnetError error;
    
    // ===== Context and Metadata =====
    
    /** Human-readable summary of the raw frame */
    private final String rawSummary;
    
    /** Source of this capture event (defaults to "driverTap") */
    private final String source;
    
    /** Optional correlation note */
    private final String note;
    
    // ===== Wire-Level Details =====
    
    /** Length of the complete BACnet frame in bytes */
    private final Integer frameLength;
    
    /** Complete raw frame bytes (BVLC + NPDU + APDU) */
    private final byte[] rawBytes;
    
    /** BVLC header bytes extracted from frame */
    private final byte[] bvlcBytes;
    
    /** NPDU header bytes extracted from frame */
    private final byte[] npduBytes;
    
    // ===== Extracted BVLC Fields =====
    
    /** BVLC message type (0x81 for BACnet/IP) - extracted field */
    private final Integer bvlcType;
    
    /** BVLC function code (0x0A for Unicast, 0x0B for Broadcast) - extracted field */
    private final Integer bvlcFunction;
    
    /** BVLC total message length */
    private final Integer bvlcLength;
    
    // ===== Extracted NPDU Fields =====
    
    /** NPDU protocol version */
    private final Integer npduVersion;
    
    /** NPDU control byte flags */
    private final Integer npduControl;
    
    /** Whether reply is expected (from control byte) */
    private final Boolean expectsReply;
    
    /** Whether this is a network layer message (from control byte) */
    private final Boolean isNetworkMessage;
    
    /** NPDU source address (if present) */
    private final byte[] npduSrcAddress;
    
    /** NPDU destination address (if present) */
    private final byte[] npduDestAddress;
    
    /** NPDU hop count (if present) */
    private final Integer hopCount;
    
    /** NPDU message type (for network messages) */
    private final Integer networkMessageType;
    
    /** NPDU network message name */
    private final String networkMessageName;
    
    /** NPDU network numbers carried by network messages */
    private final int[] networkNumbers;
    
    // ===== Decoded APDU Payload =====
    
    /** APDU payload */
    private final byte[] apduPayload;

    // Private constructor - use builder
    private CaptureEvent(Builder builder) {
        // Fields are taken from the builder as set. A field never set stays null, so every getter
        // except isBroadcast can return null, and direction is null only if direction(null) was
        // called.
        this.timestamp = builder.timestamp;
        this.direction = builder.direction;
        this.link = builder.link;
        this.isBroadcast = builder.isBroadcast;
        this.service = builder.service;
        this.invokeId = builder.invokeId;
        this.deviceInstance = builder.deviceInstance;
        this.objectId = builder.objectId;
        this.propertyId = builder.propertyId;
        this.propertyArrayIndex = builder.propertyArrayIndex;
        this.value = builder.value;
        this.valueType = builder.valueType;
        this.priority = builder.priority;
        this.error = builder.error;
        this.rawSummary = builder.rawSummary;
        this.source = builder.source;
        this.note = builder.note;
        this.frameLength = builder.frameLength;
        this.rawBytes = builder.rawBytes;
        this.bvlcBytes = builder.bvlcBytes;
        this.npduBytes = builder.npduBytes;
        this.bvlcType = builder.bvlcType;
        this.bvlcFunction = builder.bvlcFunction;
        this.bvlcLength = builder.bvlcLength;
        this.npduVersion = builder.npduVersion;
        this.npduControl = builder.npduControl;
        this.expectsReply = builder.expectsReply;
        this.isNetworkMessage = builder.isNetworkMessage;
        this.npduSrcAddress = builder.npduSrcAddress;
        this.npduDestAddress = builder.npduDestAddress;
        this.hopCount = builder.hopCount;
        this.networkMessageType = builder.networkMessageType;
        this.networkMessageName = builder.networkMessageName;
        // The network numbers are cloned here and again in their getter, so neither the caller who
        // passed the array nor one who reads it can change the event's copy. A null array stays
        // null.
        this.networkNumbers = builder.networkNumbers != null ? builder.networkNumbers.clone() : null;
        this.apduPayload = builder.apduPayload;
    }

    // ===== Getters =====
    
    public OffsetDateTime getTimestamp() { return timestamp; }
    public Direction getDirection() { return direction; }
    public LinkInfo getLink() { return link; }
    public boolean isBroadcast() { return isBroadcast; }
    public String getService() { return service; }
    public Integer getInvokeId() { return invokeId; }
    public Integer getDeviceInstance() { return deviceInstance; }
    public BacnetObjectId getObjectId() { return objectId; }
    public String getPropertyId() { return propertyId; }
    public Integer getPropertyArrayIndex() { return propertyArrayIndex; }
    public Object getValue() { return value; }
    public String getValueType() { return valueType; }
    public Integer getPriority() { return priority; }
    public BacnetError getError() { return error; }
    public String getRawSummary() { return rawSummary; }
    public String getSource() { return source; }
    public String getNote() { return note; }
    public Integer getFrameLength() { return frameLength; }
    public byte[] getRawBytes() { return rawBytes; }
    public byte[] getBvlcBytes() { return bvlcBytes; }
    public byte[] getNpduBytes() { return npduBytes; }
    
    // Extracted BVLC fields
    public Integer getBvlcType() { return bvlcType; }
    public Integer getBvlcFunction() { return bvlcFunction; }
    public Integer getBvlcLength() { return bvlcLength; }
    
    // Extracted NPDU fields
    public Integer getNpduVersion() { return npduVersion; }
    public Integer getNpduControl() { return npduControl; }
    public Boolean getExpectsReply() { return expectsReply; }
    public Boolean getIsNetworkMessage() { return isNetworkMessage; }
    public byte[] getNpduSrcAddress() { return npduSrcAddress; }
    public byte[] getNpduDestAddress() { return npduDestAddress; }
    public Integer getHopCount() { return hopCount; }
    public Integer getNetworkMessageType() { return networkMessageType; }
    public String getNetworkMessageName() { return networkMessageName; }
    public int[] getNetworkNumbers() { return networkNumbers != null ? networkNumbers.clone() : null; }
    
    // Decoded APDU payload
    public byte[] getApduPayload() { return apduPayload; }

    /**
     * Creates a new builder for constructing CaptureEvent instances.
     * 
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a builder initialized with this event's values.
     * Useful for creating modified copies.
     * 
     * @return a new Builder with current values
     */
    public Builder toBuilder() {
        // The chained order matters. value(...) infers a value type, and the valueType(...) call
        // after it puts back the stored type, so a copy keeps an explicitly set type. The
        // timestamp is carried over, so building the copy keeps the original capture time and does
        // not take the current time.
        return new Builder()
                .timestamp(this.timestamp)
                .direction(this.direction)
                .link(this.link)
                .broadcast(this.isBroadcast)
                .service(this.service)
                .invokeId(this.invokeId)
                .deviceInstance(this.deviceInstance)
                .objectId(this.objectId)
                .propertyId(this.propertyId)
                .propertyArrayIndex(this.propertyArrayIndex)
                .value(this.value)
                .valueType(this.valueType)
                .priority(this.priority)
                .error(this.error)
                .rawSummary(this.rawSummary)
                .source(this.source)
                .note(this.note)
                .frameLength(this.frameLength)
                .rawBytes(this.rawBytes)
                .bvlcBytes(this.bvlcBytes)
                .npduBytes(this.npduBytes)
                .bvlcType(this.bvlcType)
                .bvlcFunction(this.bvlcFunction)
                .bvlcLength(this.bvlcLength)
                .npduVersion(this.npduVersion)
                .npduControl(this.npduControl)
                .expectsReply(this.expectsReply)
                .isNetworkMessage(this.isNetworkMessage)
                .npduSrcAddress(this.npduSrcAddress)
                .npduDestAddress(this.npduDestAddress)
                .hopCount(this.hopCount)
                .networkMessageType(this.networkMessageType)
                .networkMessageName(this.networkMessageName)
                .networkNumbers(this.networkNumbers)
                .apduPayload(this.apduPayload);
    }

    /**
     * Equality uses only timestamp, direction, broadcast flag, service, invoke ID and device
     * instance. Two events that match on these but differ in object, property, value, error or
     * frame bytes compare equal, so a set or map keyed by events keeps only one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CaptureEvent that = (CaptureEvent) o;
        return isBroadcast == that.isBroadcast 
                && Objects.equals(timestamp, that.timestamp) 
                && direction == that.direction
                && Objects.equals(service, that.service)
                && Objects.equals(invokeId, that.invokeId)
                && Objects.equals(deviceInstance, that.deviceInstance);
    }

    /**
     * Hashes the same six fields that equals compares. Keep the two in step when adding a field to
     * either.
     */
    @Override
    public int hashCode() {
        return Objects.hash(timestamp, direction, isBroadcast, service, invokeId, deviceInstance);
    }

    /**
     * Shows only time, direction, service and device; the payload and frame bytes are left out.
     */
    @Override
    public String toString() {
        return "CaptureEvent{" +
                "ts=" + timestamp +
                ", dir=" + direction +
                ", service='" + service + '\'' +
                ", device=" + deviceInstance +
                '}';
    }

    /**
     * Builder for constructing CaptureEvent instances.
     */
    public static final class Builder {
        private OffsetDateTime timestamp;
        /**
         * Direction starts as UNKNOWN rather than null, but direction(null) can still clear it.
         */
        private Direction direction = Direction.UNKNOWN;
        private LinkInfo link;
        private boolean isBroadcast;
        private String service;
        private Integer invokeId;
        private Integer deviceInstance;
        private BacnetObjectId objectId;
        private String propertyId;
        private Integer propertyArrayIndex;
        private Object value;
        private String valueType;
        private Integer priority;
        private BacnetError error;
        private String rawSummary;
        /**
         * Events from this builder report "driverTap" as their source unless source(...) replaces
         * it, including with null.
         */
        private String source = "driverTap";
        private String note;
        private Integer frameLength;
        private byte[] rawBytes;
        private byte[] bvlcBytes;
        private byte[] npduBytes;
        
        // Extracted BVLC fields
        private Integer bvlcType;
        private Integer bvlcFunction;
        private Integer bvlcLength;
        
        // Extracted NPDU fields
        private Integer npduVersion;
        private Integer npduControl;
        private Boolean expectsReply;
        private Boolean isNetworkMessage;
        private byte[] npduSrcAddress;
        private byte[] npduDestAddress;
        private Integer hopCount;
        private Integer networkMessageType;
        private String networkMessageName;
        private int[] networkNumbers;
        
        // Decoded APDU payload
        private byte[] apduPayload;

        public Builder timestamp(OffsetDateTime timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder direction(Direction direction) {
            this.direction = direction;
            return this;
        }

        public Builder link(LinkInfo link) {
            this.link = link;
            return this;
        }

        /**
         * Primitive flag, so an event built without this call is not a broadcast.
         */
        public Builder broadcast(boolean isBroadcast) {
            this.isBroadcast = isBroadcast;
            return this;
        }

        public Builder service(String service) {
            this.service = service;
            return this;
        }

        public Builder invokeId(Integer invokeId) {
            this.invokeId = invokeId;
            return this;
        }

        public Builder deviceInstance(Integer deviceInstance) {
            this.deviceInstance = deviceInstance;
            return this;
        }

        public Builder objectId(BacnetObjectId objectId) {
            this.objectId = objectId;
            return this;
        }

        public Builder propertyId(String propertyId) {
            this.propertyId = propertyId;
            return this;
        }

        public Builder propertyArrayIndex(Integer propertyArrayIndex) {
            this.propertyArrayIndex = propertyArrayIndex;
            return this;
        }

        /**
         * Also sets valueType from the value's runtime class: any Number gives "number", Boolean
         * gives "bool", String gives "string" and anything else gives "object". A null value
         * leaves the previous valueType in place. To keep an explicit type, call valueType(...)
         * after value(...). For example, value(42) then valueType("enum") ends with "enum", while
         * the reverse order ends with "number".
         */
        public Builder value(Object value) {
            this.value = value;
            if (value != null) {
                if (value instanceof Number) {
                    this.valueType = "number";
                } else if (value instanceof Boolean) {
                    this.valueType = "bool";
                } else if (value instanceof String) {
                    this.valueType = "string";
                } else {
                    this.valueType = "object";
                }
            }
            return this;
        }

        /**
         * Overrides the type inferred by value(...). Any later value(...) call with a non-null
         * argument overwrites it again.
         */
        public Builder valueType(String valueType) {
            this.valueType = valueType;
            return this;
        }

        public Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder error(BacnetError error) {
            this.error = error;
            return this;
        }

        public Builder rawSummary(String rawSummary) {
            this.rawSummary = rawSummary;
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        public Builder frameLength(Integer frameLength) {
            this.frameLength = frameLength;
            return this;
        }

        public Builder rawBytes(byte[] rawBytes) {
            this.rawBytes = rawBytes;
            return this;
        }

        public Builder bvlcBytes(byte[] bvlcBytes) {
            this.bvlcBytes = bvlcBytes;
            return this;
        }

        public Builder npduBytes(byte[] npduBytes) {
            this.npduBytes = npduBytes;
            return this;
        }
        
        // Extracted BVLC field setters
        public Builder bvlcType(Integer bvlcType) {
            this.bvlcType = bvlcType;
            return this;
        }
        
        public Builder bvlcFunction(Integer bvlcFunction) {
            this.bvlcFunction = bvlcFunction;
            return this;
        }
        
        public Builder bvlcLength(Integer bvlcLength) {
            this.bvlcLength = bvlcLength;
            return this;
        }
        
        // Extracted NPDU field setters
        public Builder npduVersion(Integer npduVersion) {
            this.npduVersion = npduVersion;
            return this;
        }
        
        public Builder npduControl(Integer npduControl) {
            this.npduControl = npduControl;
            return this;
        }
        
        public Builder expectsReply(Boolean expectsReply) {
            this.expectsReply = expectsReply;
            return this;
        }
        
        public Builder isNetworkMessage(Boolean isNetworkMessage) {
            this.isNetworkMessage = isNetworkMessage;
            return this;
        }
        
        public Builder npduSrcAddress(byte[] npduSrcAddress) {
            this.npduSrcAddress = npduSrcAddress;
            return this;
        }
        
        public Builder npduDestAddress(byte[] npduDestAddress) {
            this.npduDestAddress = npduDestAddress;
            return this;
        }
        
        public Builder hopCount(Integer hopCount) {
            this.hopCount = hopCount;
            return this;
        }
        
        public Builder networkMessageType(Integer networkMessageType) {
            this.networkMessageType = networkMessageType;
            return this;
        }
        
        public Builder networkMessageName(String networkMessageName) {
            this.networkMessageName = networkMessageName;
            return this;
        }
        
        public Builder networkNumbers(int[] networkNumbers) {
            this.networkNumbers = networkNumbers;
            return this;
        }
        
        // Decoded APDU payload setter
        public Builder apduPayload(byte[] apduPayload) {
            this.apduPayload = apduPayload;
            return this;
        }

        /**
         * Builds a CaptureEvent instance, using the current time if no timestamp was set.
         * 
         * @return the constructed CaptureEvent
         */
        public CaptureEvent build() {
            // A missing timestamp is filled with the current time and written back into the
            // builder. Further build() calls on the same builder reuse that first time instead of
            // taking a new one.
            if (timestamp == null) {
                timestamp = OffsetDateTime.now();
            }
            return new CaptureEvent(this);
        }
    }
}
