/*
 * Holds the optional configuration of one BACnet port, covering the network number, the IP
 * settings and the MS/TP serial settings, as an immutable object made only through the nested
 * Builder. Each field is a boxed type, so null means "not known", and isEmpty reports whether no
 * field was set at all. Builder setters store a value and return the builder for chaining, and
 * build() copies the builder's current values into a new instance. equals, hashCode and toString
 * all cover the same nine fields.
 */
package com.ixtemex.niagara.capture.core;

import java.util.Objects;

/**
 * BACnet port configuration metadata.
 */
public final class PortMetadata {

    /**
     * Boxed rather than primitive, so that null can mark an unknown value; isEmpty and the
     * null-tolerant comparisons in equals depend on this.
     */
    private final Integer networkNumber;
    private final String ipAddress;
    private final String subnetMask;
    private final String gateway;
    private final Integer baudRate;
    private final Integer mstpAddress;
    private final Integer maxMaster;
    private final Integer maxInfoFrames;
    private final Boolean supportExtendedFrames;

    /**
     * Reached only through Builder.build; the values are copied at that moment, so later setter
     * calls on the same builder do not change an instance already built.
     */
    private PortMetadata(Builder builder) {
        this.networkNumber = builder.networkNumber;
        this.ipAddress = builder.ipAddress;
        this.subnetMask = builder.subnetMask;
        this.gateway = builder.gateway;
        this.baudRate = builder.baudRate;
        this.mstpAddress = builder.mstpAddress;
        this.maxMaster = builder.maxMaster;
        this.maxInfoFrames = builder.maxInfoFrames;
        this.supportExtendedFrames = builder.supportExtendedFrames;
    }

    public Integer getNetworkNumber() {
        return networkNumber;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public String getGateway() {
        return gateway;
    }

    public Integer getBaudRate() {
        return baudRate;
    }

    public Integer getMstpAddress() {
        return mstpAddress;
    }

    public Integer getMaxMaster() {
        return maxMaster;
    }

    public Integer getMaxInfoFrames() {
        return maxInfoFrames;
    }

    public Boolean getSupportExtendedFrames() {
        return supportExtendedFrames;
    }

    /**
     * Returns true if no metadata is available.
     */
    public boolean isEmpty() {
        // True only when all nine fields are null: a builder given just baudRate(38400) produces
        // an instance for which this returns false. A new field must be added here as well as to
        // equals, hashCode and toString.
        return networkNumber == null && ipAddress == null && subnetMask == null
                && gateway == null && baudRate == null && mstpAddress == null
                && maxMaster == null && maxInfoFrames == null
                && supportExtendedFrames == null;
    }

    /**
     * The returned builder starts with every field null, so calling build() on it right away gives
     * an instance for which isEmpty is true.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PortMetadata that = (PortMetadata) o;
        // Objects.equals treats two nulls as equal and a null against a set value as unequal, so
        // an unknown gateway never matches a known one.
        return Objects.equals(networkNumber, that.networkNumber)
                && Objects.equals(ipAddress, that.ipAddress)
                && Objects.equals(subnetMask, that.subnetMask)
                && Objects.equals(gateway, that.gateway)
                && Objects.equals(baudRate, that.baudRate)
                && Objects.equals(mstpAddress, that.mstpAddress)
                && Objects.equals(maxMaster, that.maxMaster)
                && Objects.equals(maxInfoFrames, that.maxInfoFrames)
                && Objects.equals(supportExtendedFrames, that.supportExtendedFrames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(networkNumber, ipAddress, subnetMask, gateway, baudRate,
                mstpAddress, maxMaster, maxInfoFrames, supportExtendedFrames);
    }

    @Override
    public String toString() {
        return "PortMetadata{" +
                "networkNumber=" + networkNumber +
                ", ipAddress=" + ipAddress +
                ", subnetMask=" + subnetMask +
                ", gateway=" + gateway +
                ", baudRate=" + baudRate +
                ", mstpAddress=" + mstpAddress +
                ", maxMaster=" + maxMaster +
                ", maxInfoFrames=" + maxInfoFrames +
                ", supportExtendedFrames=" + supportExtendedFrames +
                '}';
    }

    /**
     * Setters accept null, which clears a value set earlier on the same builder.
     */
    public static final class Builder {
        private Integer networkNumber;
        private String ipAddress;
        private String subnetMask;
        private String gateway;
        private Integer baudRate;
        private Integer mstpAddress;
        private Integer maxMaster;
        private Integer maxInfoFrames;
        private Boolean supportExtendedFrames;

        public Builder networkNumber(Integer v) {
            this.networkNumber = v;
            return this;
        }

        public Builder ipAddress(String v) {
            this.ipAddress = v;
            return this;
        }

        public Builder subnetMask(String v) {
            this.subnetMask = v;
            return this;
        }

        public Builder gateway(String v) {
            this.gateway = v;
            return this;
        }

        public Builder baudRate(Integer v) {
            this.baudRate = v;
            return this;
        }

        public Builder mstpAddress(Integer v) {
            this.mstpAddress = v;
            return this;
        }

        public Builder maxMaster(Integer v) {
            this.maxMaster = v;
            return this;
        }

        public Builder maxInfoFrames(Integer v) {
            this.maxInfoFrames = v;
            return this;
        }

        public Builder supportExtendedFrames(Boolean v) {
            this.supportExtendedFrames = v;
            return this;
        }

        /**
         * Each call creates a separate instance from the current setter values, so one builder can
         * produce several instances, each capturing the values it had at its own call.
         */
        public PortMetadata build() {
            return new PortMetadata(this);
        }
    }
}
