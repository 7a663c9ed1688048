package com.ixtemex.niagara.capture.relay;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ApiKeyDeduplicatorTest {

    @Test
    void firstInScanOrderKeepsAKeyLaterOnesAreDroppedNamingTheKeeper() {
        ApiKeyDeduplicator.Verdict v = ApiKeyDeduplicator.partition(List.of(
                new ApiKeyDeduplicator.Candidate("jaceB", "k1"),
                new ApiKeyDeduplicator.Candidate("jaceA", "k2"),
                new ApiKeyDeduplicator.Candidate("jaceC", "k1"),
                new ApiKeyDeduplicator.Candidate("jaceD", "k2"),
                new ApiKeyDeduplicator.Candidate("jaceE", "k3")));

        assertEquals(List.of("jaceB", "jaceA", "jaceE"),
                v.getKept().stream().map(ApiKeyDeduplicator.Candidate::getSlotName).collect(Collectors.toList()));
        Map<String, String> dropped = v.getDroppedReasons();
        assertEquals(2, dropped.size());
        assertEquals("skipped - duplicate apiKey, already used by jaceB", dropped.get("jaceC"));
        assertEquals("skipped - duplicate apiKey, already used by jaceA", dropped.get("jaceD"));
    }
}
