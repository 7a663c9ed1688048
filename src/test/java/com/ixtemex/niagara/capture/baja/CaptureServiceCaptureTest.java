/*
 * Drives the capture service without a network port: tests hand CaptureEvents to onPacketReceived
 * on the test thread, toggle setCapture, and inspect the zip bundles, manifests, history file and
 * status strings in the station's store folder. The station is built in build() but started inside
 * each test, so settings such as the packet limit, free-space threshold or a key visible to the
 * context class loader are in place before startStation. Frames are ReadProperty requests
 * differing only in invoke id, so each rawBytes line can be matched to the frame sent. Helpers
 * unzip bundles, read per-capture status from the history file and reverse the bundle encryption.
 */
package com.ixtemex.niagara.capture.baja;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.sys.BStation;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixtemex.niagara.capture.core.CaptureEvent;
import com.ixtemex.niagara.capture.core.Direction;
import com.ixtemex.niagara.capture.core.LinkInfo;
import com.ixtemex.niagara.capture.core.PortMetadata;
import com.tridium.platform.BSystemPlatformService;

/**
 * Capture sessions through the service in a started stand-in station, in
 * supervisor upload mode so that every bundle stays in {@code ixtemex/}.
 */
class CaptureServiceCaptureTest {
    @TempDir File home;
    /**
     * Folder under the station home that holds the bundles and capture-history.json.
     */
    private File store;
    private BStation station;
    private BIxtemexPacketCaptureService service;

    @BeforeEach
    void build() {
        service = new BIxtemexPacketCaptureService();
        service.setServerUrl("http://127.0.0.1:1");
        // Supervisor mode keeps every bundle in the store folder, so nothing removes it before the
        // assertions read it.
        service.setUploadMode(BUploadMode.supervisor);
        service.setEnabled(true);
        // Only built here; each test adjusts settings before calling startStation itself.
        station = Stations.station("jace1", home, service, new BSystemPlatformService());
        store = new File(home, "ixtemex");
    }

    @AfterEach
    void stop() {
        station.stopStation();
    }

    @Test
    void aCaptureSessionEndsAsAQueuedBundleWithManifestAndFrames() throws Exception {
        // Whole seconds taken before start, so the epoch in the bundle name can be bounded on both
        // sides.
        long before = System.currentTimeMillis() / 1000;
        station.startStation();
        // Metadata registered under the port's name reappears in the manifest's port entry as
        // networkNumber 5.
        service.registerPortMetadata("BacnetIpPort", PortMetadata.builder().networkNumber(5).build());
        service.setCapture(true);
        // The status shows the session's size in MB to two decimals; nothing has been written yet.
        assertEquals("receiving - 0.00 MB", service.getStatus());
        // send() calls onPacketReceived on this thread, and the assertions right after
        // setCapture(false) run without any waiting.
        send(1, 2, 3);
        service.setCapture(false);

        assertEquals("idle", service.getStatus());
        assertEquals(3, service.getPacketCount());
        assertEquals(1, service.getLocalCaptureCount());
        List<File> bundles = bundles();
        assertEquals(1, bundles.size());
        // A bundle name is the station name, an underscore and the session's start time in epoch
        // seconds, then .zip.
        Matcher id = Pattern.compile("jace1_(\\d+)\\.zip").matcher(bundles.get(0).getName());
        assertTrue(id.matches(), bundles.get(0).getName());
        long epoch = Long.parseLong(id.group(1));
        assertTrue(epoch >= before && epoch <= System.currentTimeMillis() / 1000, id.group());

        Map<String, String> zip = unzip(Files.readAllBytes(bundles.get(0).toPath()));
        // TreeMap keys come back sorted, so this checks the bundle holds exactly these two
        // entries.
        assertEquals(List.of("capture.jsonl", "manifest.json"), List.copyOf(zip.keySet()));
        String manifest = zip.get("manifest.json");
        // The manifest's module version must equal the version the pom declares for this module.
        assertTrue(manifest.contains("\"moduleVersion\": \"" + pomVersion() + "\""), manifest);
        // The expected text includes the newline and indentation, so it pins the manifest's layout
        // as well as its values; a manual stop is recorded as Capture stopped.
        assertTrue(manifest.contains("\"packetCount\": 3,\n    \"stopReason\": \"Capture stopped\""), manifest);
        // The port entry carries the interface name from the events, BACnet/IP as type, its own
        // packet count and the registered network number.
        assertTrue(manifest.contains("{ \"portName\": \"BacnetIpPort\", \"type\": \"BACnet/IP\", "
            + "\"packetCount\": 3, \"networkNumber\": 5 }"), manifest);
        String[] lines = zip.get("capture.jsonl").split("\n");
        assertEquals(3, lines.length);
        for (int i = 0; i < 3; i++) {
            // Line i holds the lowercase hex of frame i+1, so frames are written in the order they
            // arrived.
            assertTrue(lines[i].contains("\"rawBytes\":\"" + HexFormat.of().formatHex(frame(i + 1)) + "\""), lines[i]);
        }
        // The history entry is keyed by the bundle name without .zip.
        assertEquals("QUEUED", historyStatus(id.group().replace(".zip", "")));
    }

    @Test
    void hexOutputFormatWritesOneHexLinePerFrame() throws Exception {
        station.startStation();
        // With hex output the frames are written to capture.txt and the manifest records the
        // format.
        service.setOutputFormat(BOutputFormat.hex);
        capture(1, 2);

        Map<String, String> zip = unzip(Files.readAllBytes(bundles().get(0).toPath()));
        assertTrue(zip.get("manifest.json").contains("\"outputFormat\": \"hex\""));
        String[] lines = zip.get("capture.txt").split("\n");
        assertEquals(2, lines.length);
        for (int i = 0; i < 2; i++) {
            // Each line marks the direction as RX and ends with the byte count and the bytes in
            // uppercase, space-separated hex; every frame() result is 17 bytes.
            assertTrue(lines[i].contains(" RX ") && lines[i].endsWith(
                "17 bytes: " + HexFormat.ofDelimiter(" ").withUpperCase().formatHex(frame(i + 1))), lines[i]);
        }
    }

    @Test
    void aLowPacketLimitRollsSeveralBundlesInOneSession() throws Exception {
        // Set before start, so each segment holds at most two packets.
        service.setMaxPacketsPerSegment(2);
        station.startStation();
        service.setCapture(true);
        // Five packets with a limit of two: packets 1-2 and 3-4 each fill a segment that is closed
        // as a bundle, and packet 5 stays in the open segment.
        send(1, 2, 3, 4, 5);
        // Both full segments are already on disk while capture is still receiving.
        assertEquals(2, bundles().size());
        assertTrue(service.getStatus().startsWith("receiving"), service.getStatus());
        service.setCapture(false);

        List<String> ends = new ArrayList<>();
        for (File b : bundles()) {
            String m = unzip(Files.readAllBytes(b.toPath())).get("manifest.json");
            int at = m.indexOf("\"packetCount\"");
            // Cuts each manifest from packetCount to the end of that block, leaving packet count
            // and stop reason per bundle.
            ends.add(m.substring(at, m.indexOf("\n  },", at)));
        }
        // Sorting makes the comparison independent of file order; a packetCount of 1 sorts before
        // 2.
        ends.sort(null);
        String roll = "\"packetCount\": 2,\n    \"stopReason\": \"Maximum packet count reached (2)\"";
        // Full segments name the limit as their stop reason; the last, partial one ends with the
        // manual stop.
        assertEquals(List.of("\"packetCount\": 1,\n    \"stopReason\": \"Capture stopped\"", roll, roll), ends);
        assertEquals(3, service.getLocalCaptureCount());
    }

    @Test
    void tooLittleFreeSpaceRefusesTheStart() throws Exception {
        // A threshold of a billion MB cannot be met, so setCapture(true) must refuse to start.
        service.setMinFreeSpaceToStartMb(1_000_000_000L);
        station.startStation();
        service.setCapture(true);
        send(1);

        // This status uses an en dash, not the hyphen in other status strings, and reports the
        // free space measured at the refusal.
        Matcher m = Pattern.compile("error – insufficient storage \\((\\d+) MB free, 1000000000 MB required\\)")
            .matcher(service.getStatus());
        assertTrue(m.matches(), service.getStatus());
        // The status and the free-space slot are read at different moments, so the two values may
        // differ by up to 63 MB.
        assertTrue(Math.abs(Long.parseLong(m.group(1)) - service.getFreeSpaceMb()) < 64,
            m.group(1) + " vs " + service.getFreeSpaceMb());
        // With the start refused, the packet sent afterwards is not counted and no bundle is
        // written.
        assertEquals(0, service.getPacketCount());
        assertTrue(bundles().isEmpty());
    }

    @Test
    void withAPublicKeyOnTheClassPathBundlesAreEncryptedForItsPrivateKey(@TempDir File keys) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        // Only the public half goes to the service; the private half decrypts the bundle below.
        KeyPair pair = gen.generateKeyPair();
        // The key file is placed under META-INF in a directory that a class loader serves as
        // resources.
        File pem = new File(keys, "META-INF/ixtemex-public.pem");
        assertTrue(pem.getParentFile().mkdirs());
        // getEncoded on an RSA public key gives the X.509 SubjectPublicKeyInfo bytes, which PEM
        // wraps as Base64; the MIME encoder breaks lines at 76 characters.
        Files.writeString(pem.toPath(), "-----BEGIN PUBLIC KEY-----\n"
            + Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // Start-up finds the key through the thread's context class loader, so the loader is
        // swapped in only around startStation and restored in finally; bundles written later are
        // still encrypted.
        try (URLClassLoader withKey = new URLClassLoader(new URL[] {keys.toURI().toURL()}, previous)) {
            thread.setContextClassLoader(withKey);
            station.startStation();
        } finally {
            thread.setContextClassLoader(previous);
        }
        capture(1);

        File[] files = store.listFiles((d, n) -> n.startsWith("jace1_"));
        assertEquals(1, files.length);
        // Encrypted bundles use the .optg1 extension instead of .zip.
        assertTrue(files[0].getName().matches("jace1_\\d+\\.optg1"), files[0].getName());
        // Decryption yields a plain zip with the same entries as an unencrypted bundle.
        Map<String, String> zip = unzip(decrypt(Files.readAllBytes(files[0].toPath()), pair));
        assertTrue(zip.get("capture.jsonl").contains(HexFormat.of().formatHex(frame(1))));
        assertTrue(zip.get("manifest.json").contains("\"packetCount\": 1"));
    }

    @Test
    void elevenCapturesLeaveTheTenNewestBundles() throws Exception {
        station.startStation();
        // Eleven separate sessions write eleven bundles, but the store keeps ten.
        for (int i = 1; i <= 11; i++) capture(i);

        List<String> names = new ArrayList<>();
        for (File b : bundles()) names.add(b.getName());
        assertEquals(10, names.size(), names.toString());
        assertEquals(10, service.getLocalCaptureCount());
        String history = Files.readString(new File(store, "capture-history.json").toPath());
        // The first captureId in the history file is the oldest capture; the pattern also allows
        // further underscore-separated digits after the epoch.
        Matcher first = Pattern.compile("\"captureId\": \"(jace1_[\\d_]+)\"").matcher(history);
        assertTrue(first.find());
        assertFalse(names.contains(first.group(1) + ".zip"), names + " still holds " + first.group(1));
        // A pruned bundle stays in the history, marked DELETED.
        assertEquals("DELETED", historyStatus(first.group(1)));
    }

    // ---------------------------------------------------------------------------------------

    /** A BACnet/IP ReadProperty request whose invoke id is {@code n}. */
    static byte[] frame(int n) {
        // Fixed request bytes with n written as two hex digits in its one invoke-id byte, so n
        // must lie in 0-255.
        return HexFormat.of().parseHex("810a0011" + "0104" + "0005" + String.format("%02x", n) + "0c" + "0c020000011955");
    }

    private void send(int... invokeIds) {
        for (int n : invokeIds) {
            // Builds an RX event as a network port would report it, with interface BacnetIpPort
            // and the frame as raw bytes.
            service.onPacketReceived(CaptureEvent.builder()
                .timestamp(OffsetDateTime.now())
                .direction(Direction.RX)
                .link(LinkInfo.builder().iface("BacnetIpPort").srcIp("127.0.0.1").srcPort(47809).build())
                .service("readProperty")
                .invokeId(n)
                .rawBytes(frame(n))
                .build());
        }
    }

    private void capture(int... invokeIds) {
        // One whole session: start, feed the frames on this thread, then stop, which writes one
        // bundle.
        service.setCapture(true);
        send(invokeIds);
        service.setCapture(false);
    }

    /** @return the zip bundles in the station's {@code ixtemex/}, by name */
    private List<File> bundles() {
        File[] files = store.listFiles((d, n) -> n.endsWith(".zip"));
        // listFiles gives null when the folder does not exist, which is treated as no bundles.
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        // Name order keeps the result the same on every file system.
        list.sort(null);
        return list;
    }

    private String historyStatus(String captureId) throws IOException {
        // Relies on each history entry sitting on one line that holds both its captureId and its
        // status.
        for (String line : Files.readAllLines(new File(store, "capture-history.json").toPath())) {
            if (line.contains("\"captureId\": \"" + captureId + "\"")) {
                Matcher m = Pattern.compile("\"status\": \"(\\w+)\"").matcher(line);
                // Returns the whole line if it has no status field, and absent when no line names
                // the capture, so a failing assertion shows what was found.
                return m.find() ? m.group(1) : line;
            }
        }
        return "absent";
    }

    static Map<String, String> unzip(byte[] zip) throws IOException {
        // Sorted entry names let callers compare the entry list exactly.
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /** Reverses BundleEncryptor per its javadoc: "OPTG", 1, N, wrapped key, 12-byte IV, GCM data. */
    private static byte[] decrypt(byte[] optg1, KeyPair pair) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(optg1));
        byte[] magic = new byte[4];
        in.readFully(magic);
        assertArrayEquals("OPTG".getBytes(StandardCharsets.US_ASCII), magic);
        // Format version byte, which must be 1.
        assertEquals(1, in.readUnsignedByte());
        // An unsigned 16-bit length precedes the RSA-wrapped key; with a 2048-bit key that length
        // is 256.
        byte[] wrapped = new byte[in.readUnsignedShort()];
        in.readFully(wrapped);
        byte[] iv = new byte[12];
        in.readFully(iv);
        // OAEP with SHA-256 for both digest and MGF1 is given explicitly, since the default
        // parameters of this transformation use SHA-1 for MGF1.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.UNWRAP_MODE, pair.getPrivate(), new OAEPParameterSpec(
            "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        Key aes = rsa.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        // 128-bit GCM tag; doFinal throws when the tag does not verify, so a damaged bundle or a
        // wrong key fails the test.
        gcm.init(Cipher.DECRYPT_MODE, aes, new GCMParameterSpec(128, iv));
        // All bytes after the IV are ciphertext followed by the tag.
        return gcm.doFinal(in.readAllBytes());
    }

    /** @return this module's version as the pom states it */
    private static String pomVersion() throws IOException {
        // Reads pom.xml from the working directory, so the test must run from the module root; the
        // version taken is the one right after this module's artifactId.
        Matcher m = Pattern.compile("<artifactId>ixtemexCapture</artifactId>\\s*<version>([^<]+)</version>")
            .matcher(Files.readString(new File("pom.xml").toPath()));
        assertTrue(m.find());
        return m.group(1);
    }
}
