/*
 * Maps product and model strings and the OS name to a PlatformClass by lowercase substring
 * matching. The checks run in a fixed order: JACE-8000 markers, JACE-9000 markers, QNX, Windows,
 * Linux, then UNKNOWN. detail builds a log-style string of the raw inputs, with nulls shown as
 * empty.
 */
package com.ixtemex.niagara.capture.util;

import java.util.Locale;

/**
 * Niagara platform classification.
 * <p>
 * Inputs are the product and model strings plus the OS name, architecture and version.
 */
public final class PlatformInfo {
    private PlatformInfo() {}

    public enum PlatformClass {
        WINDOWS("Windows"),
        LINUX("Linux"),
        JACE_8000("JACE-8000"),
        JACE_9000("JACE-9000"),
        UNKNOWN("Unknown");

        private final String label;

        PlatformClass(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * Classify a detected platform from broad platform facts.
     * <p>
     * JACE families are inferred from product/model strings, with a QNX OS fallback to JACE-8000.
     */
    public static PlatformClass classify(String moduleProduct,
                                         String platformProductModel,
                                         String osName,
                                         String osArch) {
        String product = lower(moduleProduct);
        String model = lower(platformProductModel);
        String os = lower(osName);

        // Order matters: a product containing "jace-8000" with a model containing "atlas" yields
        // JACE_8000, because this check runs first.
        if (product.contains("jace-8000") || product.contains("jace8000") || model.contains("titan")) {
            return PlatformClass.JACE_8000;
        }
        if (product.contains("jace-9000") || product.contains("jace9000") || model.contains("atlas")) {
            return PlatformClass.JACE_9000;
        }

        // QNX is checked only after the product and model checks, so a QNX host whose product says
        // "jace9000" still classifies as JACE_9000.
        if (os.contains("qnx")) {
            return PlatformClass.JACE_8000;
        }

        if (os.contains("windows")) {
            return PlatformClass.WINDOWS;
        }
        if (os.contains("linux")) {
            return PlatformClass.LINUX;
        }

        return PlatformClass.UNKNOWN;
    }

    public static String detail(String moduleProduct,
                                String platformProductModel,
                                String osName,
                                String osArch,
                                String osVersion) {
        return "product='" + nz(moduleProduct) + "' " +
               "model='" + nz(platformProductModel) + "' " +
               "os.name='" + nz(osName) + "' " +
               "os.arch='" + nz(osArch) + "' " +
               "os.version='" + nz(osVersion) + "'";
    }

    private static String lower(String s) {
        // Locale.ROOT keeps lowercasing independent of the default locale, for example a Turkish
        // dotless i. A null input becomes "", so every contains test on it is false.
        return s == null ? "" : s.toLowerCase(Locale.ROOT).trim();
    }

    private static String nz(String s) {
        // Unlike lower, this keeps the original case and whitespace so detail shows the inputs as
        // given.
        return s == null ? "" : s;
    }
}
