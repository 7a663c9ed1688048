/*
 * Checks end to end that a capture port placed under a BACnet/IP network port sees each datagram
 * the network port receives and sends, and that the capture service decodes it into one JSON line
 * of the bundle written when capture stops. Each test starts a station holding the capture service
 * and platform services, with the network port under Drivers and the capture port beneath it. The
 * tests talk to the network port from a loopback UDP socket. Frames are handled on background
 * threads, so counts and bundles are polled with Stations.await before the zip is unzipped and
 * searched for text fragments.
 */
package com.ixtemex.niagara.capture.baja;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.bacnet.stack.BacnetInputStream;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.tcpip.BTcpIpPlatformService;

import standin.BBacnetIpNetworkPort;

/** Port start and wiretap RX/TX, through a capture port under a stand-in BACnet/IP port. */
class CapturePortTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * JUnit gives each test a fresh temporary directory as the station home, so bundle() never
     * sees a zip left over from another test.
     */
    @TempDir File home;
    private BStation station;
    private BIxtemexPacketCaptureService service;
    private BBacnetIpNetworkPort bacnet;
    private BIxtemexPacketCapturePort capturePort;
    /**
     * Loopback socket acting as the remote device: it sends frames to the network port and
     * receives the frame the port sends.
     */
    private DatagramSocket peer;

    @BeforeEach
    void start() throws Exception {
        service = new BIxtemexPacketCaptureService();
        // Supervisor upload mode keeps finished bundles in the station's store folder, where
        // bundle() reads them; the server URL points at loopback port 1.
        service.setServerUrl("http://127.0.0.1:1");
        service.setUploadMode(BUploadMode.supervisor);
        station = Stations.station("jace1", home, service, new BSystemPlatformService(), new BTcpIpPlatformService());
        bacnet = new BBacnetIpNetworkPort();
        // A port that is free right now is used, so the test does not depend on any fixed BACnet
        // port being available.
        bacnet.setUdpPort(freeUdpPort());
        ((BComponent) station.get("Drivers")).add("BacnetIpPort", bacnet);
        capturePort = new BIxtemexPacketCapturePort();
        // The capture port is a child of the network port, and the capture lines name that
        // parent's slot, BacnetIpPort, as their interface.
        bacnet.add("IxtemexPacketCapturePort", capturePort);
        peer = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
        station.startStation();
        // The service is enabled only after start-up; each test then calls setCapture(true), which
        // CaptureServiceStartTest shows is refused while the service is disabled.
        service.setEnabled(true);
    }

    @AfterEach
    void stop() {
        station.stopStation();
        peer.close();
    }

    @Test
    void everyFrameTheBacnetPortReceivesOrSendsIsDecodedIntoTheCapture() throws Exception {
        service.setCapture(true);
        // Service status carries a size after the word receiving, hence startsWith, while the
        // capture port reports plain receiving.
        assertTrue(service.getStatus().startsWith("receiving"), service.getStatus());
        assertEquals("receiving", capturePort.getStatus());

        // ReadProperty request, invoke id 7: analog-input 5, present-value.
        sendToPort("810a0011" + "0104" + "0005070c0c0000000519" + "55");
        // ReadProperty-ACK, invoke id 7: analog-input 5, present-value = REAL 21.5.
        sendToPort("810a0017" + "0100" + "30070c0c0000000519553e4441ac00003f");
        // Error PDU, invoke id 1, ReadProperty: class property (2), code unknown-property (32).
        sendToPort("810a000d" + "0100" + "50010c91029120");
        // Who-Is broadcast to the global network.
        sendToPort("810b000c" + "0120ffff00ff" + "1008");
        // I-Am-Router-To-Network for networks 5 and 6.
        sendToPort("810b000b" + "0180" + "0100050006");
        // All five datagrams must be counted before the port sends, so the transmitted frame
        // becomes the sixth packet.
        Stations.await("five received frames", () -> service.getPacketCount() == 5);
        // A ReadProperty request the port sends: invoke id 2, device 1, present-value.
        bacnet.sendNpdu("127.0.0.1:" + peer.getLocalPort(), HexFormat.of().parseHex("0104" + "0005020c0c0200000119" + "55"));
        Stations.await("the sent frame", () -> service.getPacketCount() == 6);

        service.setCapture(false);
        // The bundle is written after capture stops, not at once, so the local capture count is
        // polled until it reaches one before the zip is read.
        Stations.await("the bundle", () -> service.getLocalCaptureCount() == 1);
        Map<String, String> bundle = unzip(bundle());
        // One JSON object per line, one line per frame: five rx lines and one tx line.
        List<String> lines = List.of(bundle.get("capture.jsonl").split("\n"));
        assertEquals(6, lines.size(), bundle.get("capture.jsonl"));
        // For received frames the peer is the source and the network port the destination; the tx
        // assertion below swaps the two.
        String peerLink = "\"srcIp\":\"127.0.0.1\",\"srcPort\":" + peer.getLocalPort()
                + ",\"dstIp\":\"127.0.0.1\",\"dstPort\":" + bacnet.getUdpPort();
        String rx = "\"direction\":\"rx\"";

        // line() fails unless exactly one capture line holds all its fragments, so a frame decoded
        // twice, or not at all, fails here.
        assertHas(line(lines, rx, "\"service\":\"ReadProperty\""), "\"invokeId\":7",
                "\"objectId\":{\"type\":\"analog-input\",\"instance\":5}", "\"propertyId\":\"present-value\"",
                "\"expectsReply\":true", "\"broadcast\":false", "\"bvlcFunction\":10", peerLink,
                "\"interface\":\"BacnetIpPort\"");
        assertHas(line(lines, rx, "\"service\":\"ReadProperty-Ack\""), "\"invokeId\":7",
                "\"objectId\":{\"type\":\"analog-input\",\"instance\":5}", "\"value\":21.5", peerLink);
        // The Error PDU is picked out by its error object, whose class and code are rendered as
        // names rather than numbers.
        assertHas(line(lines, rx, "\"error\":"), "\"invokeId\":1",
                "\"error\":{\"errorClass\":\"property\",\"errorCode\":\"unknown-property\"}", peerLink);
        // The broadcast BVLC function shows as broadcast true, and the NPDU's destination network
        // and hop count are decoded.
        assertHas(line(lines, rx, "\"service\":\"Who-Is\""), "\"broadcast\":true", "\"bvlcFunction\":11",
                "\"dstNetwork\":65535", "\"hopCount\":255", peerLink);
        // Network-layer messages are found by isNetworkMessage and report the message type as
        // number and name, plus the network numbers they list.
        assertHas(line(lines, rx, "\"isNetworkMessage\":true"), "\"broadcast\":true", "\"networkMessageType\":1",
                "\"networkMessageName\":\"I-Am-Router-To-Network\"", "\"networkNumbers\":[5,6]", peerLink);
        // The only tx line is the frame sendNpdu sent, so its source port is the network port's
        // own UDP port.
        assertHas(line(lines, "\"direction\":\"tx\""), "\"service\":\"ReadProperty\"", "\"invokeId\":2",
                "\"objectId\":{\"type\":\"device\",\"instance\":1}", "\"propertyId\":\"present-value\"",
                "\"srcIp\":\"127.0.0.1\",\"srcPort\":" + bacnet.getUdpPort()
                        + ",\"dstIp\":\"127.0.0.1\",\"dstPort\":" + peer.getLocalPort());

        // The manifest lists the network port by slot name; its packetCount of 6 counts received
        // and sent frames together.
        assertHas(bundle.get("manifest.json"), "\"portName\": \"BacnetIpPort\", \"type\": \"BACnet/IP\", "
                + "\"packetCount\": 6, \"networkNumber\": 1, \"ipAddress\": \"127.0.0.1\"");
    }

    @Test
    void aDisabledCapturePortForwardsNothing() throws Exception {
        service.setCapture(true);
        capturePort.setEnabled(false);
        // The service is capturing, so disabling the capture port alone is what must stop frames
        // from reaching it.
        assertEquals("disabled", capturePort.getStatus());
        // Handed over as the network port hands a datagram, on this thread so it is done at once.
        byte[] mac = HexFormat.of().parseHex("7f000001bac0");
        capturePort.rcvIndication(mac, mac, new BacnetInputStream(HexFormat.of().parseHex("810b000c0120ffff00ff1008")), true);
        // A count of zero shows the handed-over frame never reached the service.
        assertEquals(0, service.getPacketCount());

        capturePort.setEnabled(true);
        assertEquals("receiving", capturePort.getStatus());
        // After re-enabling, a frame over the real socket counts as the first packet of the same
        // session.
        sendToPort("810a000d" + "0100" + "50010c91029120");
        Stations.await("the frame sent after re-enabling", () -> service.getPacketCount() == 1);
        service.setCapture(false);
        Stations.await("the bundle", () -> service.getLocalCaptureCount() == 1);
        String capture = unzip(bundle()).get("capture.jsonl");
        // The bundle holds only the frame sent after re-enabling; the frame handed over while
        // disabled was never buffered.
        assertEquals(1, capture.split("\n").length, capture);
        assertHas(capture, "\"errorCode\":\"unknown-property\"");
    }

    /** @return the one line holding every fragment */
    private static String line(List<String> lines, String... fragments) {
        List<String> found = new ArrayList<>();
        for (String l : lines) {
            // A line qualifies only if it contains every fragment, in any order.
            if (List.of(fragments).stream().allMatch(l::contains)) found.add(l);
        }
        // Zero or several matches fail the test, and the message lists the fragments and what
        // matched.
        assertEquals(1, found.size(), "lines with " + List.of(fragments) + ": " + found);
        return found.get(0);
    }

    private static void assertHas(String text, String... fragments) {
        // Plain substring checks; the first missing fragment fails with the full text shown.
        for (String f : fragments) assertTrue(text.contains(f), "no " + f + " in " + text);
    }

    private File bundle() {
        // Each test runs a single capture session, so exactly one zip is expected in the store
        // folder under the station home.
        File[] files = new File(home, "ixtemex").listFiles((d, n) -> n.endsWith(".zip"));
        assertEquals(1, files.length);
        return files[0];
    }

    private void sendToPort(String hex) throws Exception {
        byte[] b = HexFormat.of().parseHex(hex);
        // Sends the bytes as one datagram from the peer socket to the network port's UDP port, as
        // a remote device would.
        peer.send(new DatagramPacket(b, b.length, LOOPBACK, bacnet.getUdpPort()));
    }

    private static int freeUdpPort() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed on return so the
        // network port can bind it afterwards.
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0))) {
            return s.getLocalPort();
        }
    }

    private static Map<String, String> unzip(File zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
            // getNextEntry positions the stream at the next entry, so readAllBytes reads only that
            // entry's bytes.
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
