/*
 * Immutable identification of a station: its name, id, Platform and version string. The
 * constructor stores each value as given with no checks, so any of them may be null. equals and
 * hashCode use all four fields, but toString leaves out the id.
 */
package com.ixtemex.niagara.capture.core;

import java.util.Objects;

/**
 * Station identification information.
 */
public final class StationInfo {

    /**
     * Platform type enum
     */
    public enum Platform {
        JACE("JACE"),
        SUPERVISOR("SUPERVISOR"),
        UNKNOWN("UNKNOWN");

        /**
         * Matches the constant name for each platform, for example JACE yields "JACE", and is the
         * string written to serialized output.
         */
        private final String jsonValue;

        Platform(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        public String getJsonValue() {
            return jsonValue;
        }
    }

    private final String name;
    private final String id;
    private final Platform platform;
    private final String niagaraVersion;

    public StationInfo(String name, String id, Platform platform, String niagaraVersion) {
        this.name = name;
        this.id = id;
        this.platform = platform;
        this.niagaraVersion = niagaraVersion;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public Platform getPlatform() {
        return platform;
    }

    public String getNiagaraVersion() {
        return niagaraVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StationInfo that = (StationInfo) o;
        // platform is compared by identity because enum constants are singletons, and the string
        // fields go through Objects.equals, which accepts nulls.
        return Objects.equals(name, that.name) &&
                Objects.equals(id, that.id) &&
                platform == that.platform &&
                Objects.equals(niagaraVersion, that.niagaraVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, id, platform, niagaraVersion);
    }

    @Override
    public String toString() {
        // The id is not printed, so two unequal instances that differ only in id produce the same
        // text.
        return "StationInfo{" +
                "name='" + name + '\'' +
                ", platform=" + platform +
                ", version='" + niagaraVersion + '\'' +
                '}';
    }
}
