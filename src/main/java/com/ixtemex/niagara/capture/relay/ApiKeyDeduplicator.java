package com.ixtemex.niagara.capture.relay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each API key to one JACE target. Candidates are taken in scan order: the first one
 * with a key keeps it, each later one with the same key is dropped with a reason naming the slot
 * that kept it. Keys are compared as given; the caller trims them.
 */
public final class ApiKeyDeduplicator {

    private ApiKeyDeduplicator() {
    }

    /**
     * Splits the candidates into those kept and those dropped as duplicates.
     *
     * @param candidates targets in scan order
     * @return kept candidates in scan order, and a reason per dropped slot name
     */
    public static Verdict partition(List<Candidate> candidates) {
        List<Candidate> kept = new ArrayList<>();
        Map<String, String> dropped = new LinkedHashMap<>();
        // apiKey -> slot name of the first candidate that used it
        Map<String, String> owners = new HashMap<>();
        for (Candidate c : candidates) {
            String owner = owners.putIfAbsent(c.apiKey, c.slotName);
            if (owner == null) {
                kept.add(c);
            } else {
                dropped.put(c.slotName, "skipped - duplicate apiKey, already used by " + owner);
            }
        }
        return new Verdict(kept, dropped);
    }

    /**
     * One enabled JACE target with its trimmed API key.
     */
    public static final class Candidate {

        private final String slotName;
        private final String apiKey;

        public Candidate(String slotName, String apiKey) {
            this.slotName = slotName;
            this.apiKey = apiKey;
        }

        public String getSlotName() {
            return slotName;
        }
    }

    /**
     * Result of {@link #partition(List)}.
     */
    public static final class Verdict {

        private final List<Candidate> kept;
        private final Map<String, String> droppedReasons;

        private Verdict(List<Candidate> kept, Map<String, String> droppedReasons) {
            this.kept = Collections.unmodifiableList(kept);
            this.droppedReasons = Collections.unmodifiableMap(droppedReasons);
        }

        /** Candidates that keep their key, in scan order. */
        public List<Candidate> getKept() {
            return kept;
        }

        /** Slot name of each dropped candidate -> the reason, for its lastResult. */
        public Map<String, String> getDroppedReasons() {
            return droppedReasons;
        }
    }
}
