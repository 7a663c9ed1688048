package com.ixtemex.niagara.capture.baja;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.function.Supplier;

import javax.baja.fox.BFoxProxySession;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.BNiagaraNetwork;
import standin.BNiagaraStation;
import standin.CaptureCloudServer;

/**
 * A supervisor station collecting a FOX-served JACE station's bundles into the cloud
 * replacement, all in this process.
 */
class SupervisorJobsTest {
    private static final int FOX_PORT = 41_911;
    private static final int PLAIN_FOX_PORT = 41_912;
    private static final String USER = "admin";
    private static final String PASS = "s3cret";
    private static final String KEY = "key-jace1";

    @TempDir File base;
    private CaptureCloudServer cloud;
    private File cloudDir;
    private BStation jace;
    private BStation supervisor;
    private BIxtemexSupervisorService service;
    private BFoxConnectSpike spike;
    private File older;
    private File newer;

    @BeforeEach
    void start() throws Exception {
        cloudDir = new File(base, "cloud");
        cloud = new CaptureCloudServer(0, cloudDir, Set.of(KEY));
        cloud.start();

        BIxtemexPacketCaptureService capture = new BIxtemexPacketCaptureService();
        capture.setServerUrl("http://127.0.0.1:1");
        capture.setUploadMode(BUploadMode.supervisor);
        capture.setEnabled(true);
        jace = Stations.station("jace", new File(base, "jace"), capture);
        jace.startStation();
        BFoxProxySession.serve(jace, "127.0.0.1", FOX_PORT, USER, PASS);
        older = bundle("jace_1000", 60_000);
        newer = bundle("jace_2000", 0);

        service = new BIxtemexSupervisorService();
        service.setServerUrl("http://127.0.0.1:" + cloud.getPort());
        spike = new BFoxConnectSpike();
        spike.setFoxHost("127.0.0.1");
        spike.setPort(FOX_PORT);
        spike.setUsername(USER);
        spike.setPassword(BPassword.make(PASS));
        supervisor = Stations.station("supervisor", new File(base, "supervisor"), service, spike);
        BNiagaraNetwork network = new BNiagaraNetwork();
        network.add("jace", new BNiagaraStation("127.0.0.1", FOX_PORT, false, USER, PASS));
        network.add("plain", new BNiagaraStation("127.0.0.1", PLAIN_FOX_PORT, false, USER, PASS));
        ((BComponent) supervisor.get("Drivers")).add("NiagaraNetwork", network);
        supervisor.startStation();
    }

    @AfterEach
    void stop() {
        supervisor.stopStation();
        jace.stopStation();
        cloud.stop();
    }

    @Test
    void collectNowUploadsTheOldestBundleWithTheTargetsKeyAndSkipsADuplicateKey() throws Exception {
        byte[] olderBytes = Files.readAllBytes(older.toPath());
        BJaceTarget good = target("jace", PASS, KEY);
        BJaceTarget duplicate = target("jace2", PASS, KEY);
        service.setEnabled(true);

        service.collectNow();
        awaitChange("the collection", service::getStatus, "collecting...");

        assertEquals("collected 1 bundle(s) from 1 JACE(s)", service.getStatus());
        assertEquals(1, service.getManagedJaceCount());
        assertArrayEquals(olderBytes, Files.readAllBytes(new File(cloudDir, older.getName()).toPath()));
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertTrue(good.getLastResult().matches("OK - uploaded 1 bundle at \\d\\d:\\d\\d(:\\d\\d)?"),
                good.getLastResult());
        assertEquals("skipped - duplicate apiKey, already used by jace", duplicate.getLastResult());
    }

    @Test
    void aWrongPasswordGivesAJaceErrorAndLeavesTheBundles() throws Exception {
        BJaceTarget target = target("jace", "wrong", KEY);
        service.setEnabled(true);

        service.collectNow();
        awaitChange("the collection", service::getStatus, "collecting...");

        assertEquals("collected 0 bundle(s) from 1 JACE(s), 1 error(s)", service.getStatus());
        assertTrue(target.getLastResult().startsWith("error - JACE unreachable"), target.getLastResult());
        assertTrue(older.exists() && newer.exists());
        assertEquals(0, cloudDir.list().length);
    }

    @Test
    void pingServerTellsWhetherTheCloudAnswers() {
        service.pingServer();
        assertEquals("ping OK", service.getStatus());

        cloud.stop();
        service.pingServer();
        assertTrue(service.getStatus().startsWith("ping failed - "), service.getStatus());
    }

    @Test
    void testConnectionReportsTheJacesBundlesAndEntries() throws Exception {
        Files.writeString(new File(older.getParentFile(), "notes.txt").toPath(), "not a bundle");
        BJaceTarget target = target("jace", PASS, KEY);

        target.testConnection();
        awaitChange("the target's test", target::getLastResult, "testing...");
        assertEquals("OK - 2 pending bundle(s), 3 total entries", target.getLastResult());

        spike.testConnection();
        awaitChange("the spike's test", spike::getResult, "running...");
        assertEquals("OK - 3 entries in ^ixtemex [jace_1000.optg1, jace_2000.optg1, notes.txt]", spike.getResult());
    }

    @Test
    void importAddsATargetOnlyForStationsHoldingTheCaptureService() {
        BFoxProxySession.serve(new BStation("plain", new File(base, "plain")), "127.0.0.1", PLAIN_FOX_PORT, USER, PASS);

        service.importFromNiagaraNetwork();

        assertEquals("imported 1; skipped 0; no-service 1", service.getStatus());
        BJaceTarget imported = (BJaceTarget) service.get("jace");
        assertEquals("127.0.0.1", imported.getFoxHost());
        assertEquals(FOX_PORT, imported.getPort());
        assertEquals(USER, imported.getUsername());
        assertFalse(imported.getSecureConnection());
        assertNull(service.get("plain"));
    }

    @Test
    void aSiblingsApiKeyChangedToATakenKeyShowsTheWarningUntilFixed() throws Exception {
        target("jace", PASS, KEY);
        BJaceTarget sibling = target("jace2", PASS, "");

        sibling.setApiKey(KEY);
        assertEquals("WARNING - duplicate apiKey with jace", sibling.getLastResult());

        sibling.setApiKey("key-jace2");
        assertEquals("not tested", sibling.getLastResult());
    }

    @Test
    void enabledCollectsOnItsOwnEveryInterval() throws Exception {
        service.setCollectionIntervalSec(1);
        target("jace", PASS, KEY);

        service.setEnabled(true);

        // One bundle per cycle: both gone means at least two cycles ran without collectNow.
        Stations.await("two collection cycles", () -> !older.exists() && !newer.exists());
        assertTrue(new File(cloudDir, older.getName()).isFile());
        assertTrue(new File(cloudDir, newer.getName()).isFile());
    }

    /** Adds an enabled target for the JACE under the supervisor service. */
    private BJaceTarget target(String name, String password, String apiKey) {
        BJaceTarget t = new BJaceTarget();
        t.setFoxHost("127.0.0.1");
        t.setPort(FOX_PORT);
        t.setSecureConnection(false);
        t.setUsername(USER);
        t.setPassword(BPassword.make(password));
        t.setApiKey(apiKey);
        service.add(name, t);
        return t;
    }

    /** Writes {@code <id>.optg1} in the JACE's ixtemex/ folder, modified {@code ageMs} ago. */
    private File bundle(String id, long ageMs) throws Exception {
        File f = new File(jace.getHome(), "ixtemex/" + id + ".optg1");
        Files.write(f.toPath(), (id + " bundle bytes \u0000\u00ff").getBytes("ISO-8859-1"));
        assertTrue(f.setLastModified(System.currentTimeMillis() - ageMs));
        return f;
    }

    private static void awaitChange(String what, Supplier<String> value, String pending)
            throws InterruptedException {
        Stations.await(what, () -> !pending.equals(value.get()));
    }
}
