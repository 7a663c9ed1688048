package com.ixtemex.niagara.capture.io;

import com.ixtemex.niagara.capture.core.BacnetError;
import com.ixtemex.niagara.capture.core.BacnetObjectId;
import com.ixtemex.niagara.capture.core.CaptureEvent;
import com.ixtemex.niagara.capture.core.CaptureManifest;
import com.ixtemex.niagara.capture.core.Direction;
import com.ixtemex.niagara.capture.core.LinkInfo;
import com.ixtemex.niagara.capture.core.NetworkInfo;
import com.ixtemex.niagara.capture.core.StationInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JsonCaptureWriterTest {

    @TempDir
    File dir;

    private static final OffsetDateTime T = OffsetDateTime.of(2024, 5, 1, 8, 0, 0, 0, ZoneOffset.UTC);

    @Test
    void writesOneJsonObjectPerEventLeavingNullsOut() throws Exception {
        File segment = new File(dir, "seg");
        JsonCaptureWriter w = new JsonCaptureWriter(segment);
        w.open();
        w.write(CaptureEvent.builder().timestamp(T).direction(Direction.RX).broadcast(true)
                .service("ReadProperty").invokeId(5).deviceInstance(1234)
                .objectId(new BacnetObjectId("analog-input", 7)).propertyId("presentValue")
                .propertyArrayIndex(0).value(21.5f).priority(8)
                .error(new BacnetError("property", "unknown-property", null))
                .rawSummary("say \"hi\"\n\u0001").note("°C").frameLength(3)
                .link(LinkInfo.builder().srcIp("10.0.0.1").srcPort(47808).srcNetwork(2).iface("Bip").build())
                .rawBytes(new byte[]{(byte) 0x81, 0x0a, (byte) 0xff}).npduSrcAddress(new byte[]{0x01})
                .expectsReply(false).networkNumbers(new int[]{1, 2})
                .build());
        w.write(CaptureEvent.builder().timestamp(T).direction(Direction.TX).source(null)
                .value(Double.NaN).build());
        w.close();

        File capture = w.getCaptureFile();
        assertEquals(segment, capture.getParentFile());
        List<String> lines = Files.readAllLines(capture.toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        assertEquals(capture.length(), w.getBytesWritten(), "bytes written counts UTF-8 bytes");

        String full = lines.get(0);
        for (String field : new String[]{
                "\"timestamp\":\"2024-05-01T08:00:00Z\"", "\"direction\":\"rx\"", "\"broadcast\":true",
                "\"service\":\"ReadProperty\"", "\"invokeId\":5", "\"deviceInstance\":1234",
                "\"objectId\":{\"type\":\"analog-input\",\"instance\":7}", "\"propertyId\":\"presentValue\"",
                "\"propertyArrayIndex\":0", "\"value\":21.5", "\"valueType\":\"number\"", "\"priority\":8",
                "\"error\":{\"errorClass\":\"property\",\"errorCode\":\"unknown-property\"}",
                "\"summary\":\"say \\\"hi\\\"\\u000a\\u0001\"", "\"source\":\"driverTap\"", "\"note\":\"°C\"",
                "\"frameLength\":3",
                "\"link\":{\"type\":\"ip\",\"srcIp\":\"10.0.0.1\",\"srcPort\":47808,\"srcNetwork\":2,"
                        + "\"source\":\"10.0.0.1:47808\",\"interface\":\"Bip\"}",
                "\"expectsReply\":false", "\"npduSrcAddress\":\"01\"", "\"networkNumbers\":[1,2]",
                "\"rawBytes\":\"810aff\""}) {
            assertTrue(full.contains(field), () -> field + " missing in " + full);
        }
        assertTrue(full.startsWith("{") && full.endsWith("}"));

        assertEquals("{\"timestamp\":\"2024-05-01T08:00:00Z\",\"direction\":\"tx\",\"broadcast\":false,"
                + "\"value\":\"NaN\",\"valueType\":\"number\"}", lines.get(1));

        w.writeManifest(CaptureManifest.builder().captureId("seg").station(new StationInfo("st", null,
                StationInfo.Platform.JACE, "4.x")).network(new NetworkInfo("p", NetworkInfo.NetworkType.BACNET_IP))
                .startTime(T).packetCount(2).build());
        String manifest = Files.readString(w.getManifestFile().toPath());
        assertEquals(segment, w.getManifestFile().getParentFile());
        assertTrue(manifest.contains("\"outputFormat\": \"json\""));
        assertTrue(manifest.contains("\"packetCount\": 2"));
    }
}
