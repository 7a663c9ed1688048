/*
 * Drives CollectionOrchestrator through single cycles and a running loop, with FakeHttp scripting
 * the cloud and FakeJace objects scripting the JACEs. Each test builds a fresh orchestrator
 * through the helper below. That helper gives the KeepAliveMonitor and the orchestrator the same
 * config and counts every call to the discovery supplier. The Recorder turns each listener
 * callback into one string, so a whole cycle's events are checked with a single list comparison. A
 * discovery count of zero shows that a cycle stopped at the server checks before asking for any
 * JACEs.
 */
package com.ixtemex.niagara.capture.relay;

import com.ixtemex.niagara.capture.net.FakeHttp;
import com.ixtemex.niagara.capture.net.HttpAdapter;
import com.ixtemex.niagara.capture.net.KeepAliveMonitor;
import com.ixtemex.niagara.capture.net.ServerConfig;
import com.ixtemex.niagara.capture.util.Clock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** CollectionOrchestrator's cycle rules with scripted JACEs and cloud. */
class CollectionOrchestratorTest {

    /**
     * JUnit creates a new temporary directory for each test and passes it in as the orchestrator's
     * storage, so files left by one test never reach another.
     */
    @TempDir
    File storage;

    /** Records every listener call as text. */
    static class Recorder implements CollectionOrchestrator.StatusListener {
        /**
         * Synchronized because in the looping test the callbacks can arrive on the orchestrator's
         * own thread while the test thread reads the list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        @Override public void onStatusChanged(String s) { events.add("status " + s); }
        @Override public void onCycleComplete(int c, int n) { events.add("cycle " + c + "/" + n); }
        /**
         * Outcome lines are "station: outcome" with no prefix, so they read exactly like the
         * expected strings in the cycle test.
         */
        @Override public void onJaceOutcome(String st, String o) { events.add(st + ": " + o); }
    }

    private final FakeHttp http = new FakeHttp();
    private final Recorder rec = new Recorder();
    /**
     * Counts calls to the discovery supplier; one call per cycle that got past the server checks.
     */
    private final AtomicInteger discoveries = new AtomicInteger();

    private CollectionOrchestrator orchestrator(ServerConfig config, List<JaceConnection> jaces) {
        // The supervisor gives the monitor and the orchestrator the same config.
        KeepAliveMonitor monitor = new KeepAliveMonitor(http, Clock.system());
        monitor.setConfig(config);
        // The supplier counts the call before returning the same fixed list, so every cycle sees
        // the same JACEs in the same order.
        CollectionOrchestrator o = new CollectionOrchestrator(() -> {
            discoveries.incrementAndGet();
            return jaces;
        }, http, monitor, Clock.system(), storage);
        o.setStatusListener(rec);
        o.setConfig(config);
        return o;
    }

    private static ServerConfig server() {
        // A non-empty URL, so the configuration check passes; whether the server is reachable then
        // depends on the scripted http.keepAlive.
        return ServerConfig.fromUrl("http://127.0.0.1:9").build();
    }

    @Test
    void unconfiguredServerCollectsNothing() {
        // An empty URL ends the cycle at the configuration check: one error status is reported and
        // discovery never runs.
        orchestrator(ServerConfig.fromUrl("").build(), List.of(new FakeJace("J1", "k"))).runOneCycle();

        assertEquals(List.of("status error - server not configured"), rec.events);
        assertEquals(0, discoveries.get());
    }

    @Test
    void unreachableServerCollectsNothing() {
        // A response built from a message alone stands for a failed connection. The cycle then
        // reports "waiting", skips discovery and downloads nothing, though the JACE has a capture.
        http.keepAlive = new HttpAdapter.HttpResponse("Connection refused");
        FakeJace jace = new FakeJace("J1", "k").with("c1", new byte[] {1});

        orchestrator(server(), List.of(jace)).runOneCycle();

        assertEquals(List.of("status waiting - Server unreachable"), rec.events);
        assertEquals(0, discoveries.get());
        assertEquals(List.of(), jace.downloaded);
    }

    @Test
    void eachReachableJaceGetsOneCollectPerCycleAndOutcomesAreReported() {
        // Five JACEs, one for each outcome: J1 unreachable, J2 with two captures, J3 empty, J4
        // whose key is refused, and J5 whose listing throws.
        FakeJace down = new FakeJace("J1", "k1").with("a", new byte[] {1});
        down.reachable = false;
        FakeJace busy = new FakeJace("J2", "k2").with("b1", new byte[] {2}).with("b2", new byte[] {3});
        FakeJace empty = new FakeJace("J3", "k3");
        FakeJace rejected = new FakeJace("J4", "k4").with("d", new byte[] {4});
        FakeJace broken = new FakeJace("J5", "k5");
        broken.listFailure = new IOException("no ^ixtemex");
        // uploadByKey scripts the 401 for key k4 only, so J2's upload under k2 still succeeds.
        http.uploadByKey.put("k4", new HttpAdapter.HttpResponse(401, null, Map.of()));

        orchestrator(server(), List.of(down, busy, empty, rejected, broken)).runOneCycle();

        // Only one bundle per JACE per cycle: J2 has b1 and b2, but only b1 is downloaded and
        // uploaded. J1 is skipped before any download and J5 fails while listing.
        assertEquals(List.of("b1.optg1 key=k2", "d.optg1 key=k4"), http.uploads);
        assertEquals(List.of(), down.downloaded);
        assertEquals(List.of("b1"), busy.downloaded);
        // Outcomes come in list order, then the cycle summary. The three errors are J1, J4 and J5;
        // J3's "nothing pending" is not counted as one.
        assertEquals(List.of(
                "J1: error - JACE unreachable (no FOX session: check host, port, credentials)",
                "J2: OK - uploaded 1 bundle",
                "J3: OK - nothing pending",
                "J4: error - upload rejected: 401 - unauthorized - check apiKey (BJaceTarget.apiKey for J4)",
                "J5: error - JACE: listCaptures threw IOException: no ^ixtemex",
                "cycle 1/5",
                "status collected 1 bundle(s) from 5 JACE(s), 3 error(s)"), rec.events);
        assertEquals(1, discoveries.get());
    }

    @Test
    void startedLoopRunsCyclesUntilStopped() throws Exception {
        CollectionOrchestrator o = orchestrator(server(), List.of());
        // A 20 ms interval gives three cycles quickly; the 5 s deadline only bounds the wait if
        // the loop stalls.
        o.setCollectionIntervalMs(20);
        o.start();
        long end = System.currentTimeMillis() + 5_000;
        while (discoveries.get() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        o.stop();
        int afterStop = discoveries.get();
        assertTrue(afterStop >= 3, "cycles run: " + afterStop);
        // 200 ms is ten intervals, so an unchanged count shows the loop stopped running cycles
        // rather than just pausing.
        Thread.sleep(200);
        assertEquals(afterStop, discoveries.get());
    }
}
