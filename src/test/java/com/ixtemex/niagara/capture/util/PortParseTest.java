/*
 * Checks that PortParse.parseFlexibleInt picks the first integer out of free text, and returns
 * null for text without digits, for empty text, or for a number beyond int range.
 */
package com.ixtemex.niagara.capture.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PortParseTest {

    @ParameterizedTest(name = "''{0}'' -> {1}")
    @CsvSource(value = {
        "47808 udp, 47809 alt|47808",
        "net=-1|-1",
        "port-47808|47808",
        "none|",
        "|",
        "99999999999|",
    }, delimiter = '|')
    void firstIntegerInText(String text, Integer expected) {
        assertEquals(expected, PortParse.parseFlexibleInt(text));
    }
}
