package com.ixtemex.niagara.capture.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing helpers for values read from BACnet network ports, whose string forms may carry
 * labels or units (e.g. "47808 (udp)", "baud76800", "network: 5").
 */
public final class PortParse {

    /**
     * A run of digits, with a leading minus sign only when the sign does not follow a letter or
     * digit: "net=-1" gives -1, but "port-47808" gives 47808.
     */
    private static final Pattern FIRST_INT = Pattern.compile("(?:(?<![A-Za-z0-9])-)?\\d+");

    private PortParse() {
    }

    /**
     * Returns the first integer in the text, or null when the text is null, holds no digits, or
     * its first number does not fit an int.
     */
    public static Integer parseFlexibleInt(String s) {
        if (s == null) return null;
        Matcher m = FIRST_INT.matcher(s);
        if (!m.find()) return null;
        try {
            return Integer.valueOf(m.group());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
