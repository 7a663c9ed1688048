/*
 * Builds the manifest JSON by hand with a StringBuilder, in a fixed key order with two-space
 * indentation and no JSON library. toJson walks the manifest section by section: identifiers,
 * station, network, capture, ports and bundle. appendPortMetadata adds only the port settings that
 * are non-null, while jsonString and escape quote and escape string values. Optional values are
 * either left out (end time, stopReason, port metadata) or written as JSON null (station id, port
 * name, zip file name, content hash).
 */
package com.ixtemex.niagara.capture.io;

import com.ixtemex.niagara.capture.core.CaptureManifest;
import com.ixtemex.niagara.capture.core.PortMetadata;
import com.ixtemex.niagara.capture.core.PortStat;

import java.time.format.DateTimeFormatter;
import java.util.List;

public final class ManifestJsonWriter {
    private static final DateTimeFormatter ISO_FORMAT = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    private ManifestJsonWriter() {}

    /**
     * The caller names the output format, for example "hex" from HexCaptureWriter. The station,
     * network, start time, ports list and their enum types must be non-null, because they are
     * dereferenced without checks.
     */
    public static String toJson(CaptureManifest manifest, String outputFormat) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");

        // These fields go through escape, not jsonString, so a null value becomes an empty quoted
        // string "" rather than JSON null.
        sb.append("  \"schemaVersion\": \"").append(escape(manifest.getSchemaVersion())).append("\",\n");
        sb.append("  \"moduleVersion\": \"").append(escape(manifest.getModuleVersion())).append("\",\n");
        sb.append("  \"captureId\": \"").append(escape(manifest.getCaptureId())).append("\",\n");
        sb.append("  \"outputFormat\": \"").append(escape(outputFormat)).append("\",\n");

        sb.append("  \"station\": {\n");
        sb.append("    \"name\": \"").append(escape(manifest.getStation().getName())).append("\",\n");
        sb.append("    \"id\": ").append(jsonString(manifest.getStation().getId())).append(",\n");
        // Enum JSON values are written without escaping, so they are expected to need none.
        sb.append("    \"platform\": \"").append(manifest.getStation().getPlatform().getJsonValue()).append("\",\n");
        sb.append("    \"niagaraVersion\": \"").append(escape(manifest.getStation().getNiagaraVersion())).append("\"\n");
        sb.append("  },\n");

        sb.append("  \"network\": {\n");
        sb.append("    \"path\": \"").append(escape(manifest.getNetwork().getPath())).append("\",\n");
        sb.append("    \"type\": \"").append(manifest.getNetwork().getType().getJsonValue()).append("\"\n");
        sb.append("  },\n");

        sb.append("  \"capture\": {\n");
        sb.append("    \"start\": \"").append(manifest.getStartTime().format(ISO_FORMAT)).append("\",\n");
        // When end is present it carries a trailing comma, which is always correct because
        // durationSeconds always follows it.
        if (manifest.getEndTime() != null) {
            sb.append("    \"end\": \"").append(manifest.getEndTime().format(ISO_FORMAT)).append("\",\n");
        }
        sb.append("    \"durationSeconds\": ").append(manifest.getDurationSeconds()).append(",\n");
        // packetCount ends without a comma. stopReason, if present, writes the comma before
        // itself, so the last capture entry never has a trailing comma.
        sb.append("    \"packetCount\": ").append(manifest.getPacketCount());
        if (manifest.getStopReason() != null) {
            sb.append(",\n");
            sb.append("    \"stopReason\": \"").append(escape(manifest.getStopReason())).append("\"");
        }
        sb.append("\n");
        sb.append("  },\n");

        sb.append("  \"ports\": [");
        List<PortStat> ports = manifest.getPorts();
        // A comma goes before every element except the first. Two ports therefore give "[\n
        // {..},\n    {..}\n  ]".
        for (int i = 0; i < ports.size(); i++) {
            PortStat p = ports.get(i);
            if (i > 0) {
                sb.append(",");
            }
            sb.append("\n    { \"portName\": ").append(jsonString(p.getPortName()));
            sb.append(", \"type\": \"").append(p.getType().getJsonValue()).append("\"");
            sb.append(", \"packetCount\": ").append(p.getPacketCount());
            appendPortMetadata(sb, p.getMetadata());
            sb.append(" }");
        }
        // An empty list stays on one line as "[]". A non-empty list gets its closing bracket on a
        // new, indented line.
        if (!ports.isEmpty()) {
            sb.append("\n  ");
        }
        sb.append("],\n");

        sb.append("  \"bundle\": {\n");
        sb.append("    \"zipFilename\": ").append(jsonString(manifest.getZipFilename())).append(",\n");
        sb.append("    \"bytes\": ").append(manifest.getBytes()).append(",\n");
        sb.append("    \"contentHash\": ").append(jsonString(manifest.getContentHash())).append("\n");
        sb.append("  }\n");

        sb.append("}");

        return sb.toString();
    }

    /**
     * Each field that is present starts with ", " so it continues the port object opened by the
     * caller. Numeric and boolean values are appended bare, without quotes.
     */
    static void appendPortMetadata(StringBuilder sb, PortMetadata meta) {
        if (meta == null) {
            return;
        }

        if (meta.getNetworkNumber() != null) {
            sb.append(", \"networkNumber\": ").append(meta.getNetworkNumber());
        }
        if (meta.getIpAddress() != null) {
            sb.append(", \"ipAddress\": ").append(jsonString(meta.getIpAddress()));
        }
        if (meta.getSubnetMask() != null) {
            sb.append(", \"subnetMask\": ").append(jsonString(meta.getSubnetMask()));
        }
        if (meta.getGateway() != null) {
            sb.append(", \"gateway\": ").append(jsonString(meta.getGateway()));
        }
        if (meta.getBaudRate() != null) {
            sb.append(", \"baudRate\": ").append(meta.getBaudRate());
        }
        if (meta.getMstpAddress() != null) {
            sb.append(", \"mstpAddress\": ").append(meta.getMstpAddress());
        }
        if (meta.getMaxMaster() != null) {
            sb.append(", \"maxMaster\": ").append(meta.getMaxMaster());
        }
        if (meta.getMaxInfoFrames() != null) {
            sb.append(", \"maxInfoFrames\": ").append(meta.getMaxInfoFrames());
        }
        if (meta.getSupportExtendedFrames() != null) {
            sb.append(", \"supportExtendedFrames\": ").append(meta.getSupportExtendedFrames());
        }
    }

    /**
     * Unlike escape, a null input yields the unquoted JSON literal null.
     */
    static String jsonString(String s) {
        if (s == null) {
            return "null";
        }
        return "\"" + escape(s) + "\"";
    }

    /**
     * Backslashes are replaced first, so the backslashes that the later replacements add are not
     * doubled. For example, a quote becomes \" and not \\\".
     */
    static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
}
