/*
 * Writes each capture event as one text line (timestamp, direction, any link addresses, then the
 * payload bytes in hex) to capture.txt, and writes the manifest as JSON to manifest.json in the
 * same directory. The open method creates the directory and starts capture.txt from empty. The
 * write method refuses to run before open or after close, and it flushes every line so the file on
 * disk keeps pace with the capture. The byte counter adds each line's character count plus one for
 * the line break, and getSizeMb derives megabytes from that counter.
 */
package com.ixtemex.niagara.capture.io;

import com.ixtemex.niagara.capture.core.CaptureEvent;
import com.ixtemex.niagara.capture.core.CaptureManifest;
import com.ixtemex.niagara.capture.core.LinkInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class HexCaptureWriter implements CaptureWriter {
    private static final Logger LOG = Logger.getLogger(HexCaptureWriter.class.getName());
    private static final DateTimeFormatter ISO_FORMAT = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    private final File captureDir;
    private final File hexFile;
    private final File manifestFile;
    /**
     * Null until open is called; write checks for this and rejects events that arrive before open.
     */
    private BufferedWriter writer;
    /**
     * Counts characters rather than encoded bytes: each line adds its length plus one for the line
     * break.
     */
    private final AtomicLong bytesWritten = new AtomicLong(0);
    private boolean closed = false;

    public HexCaptureWriter(File captureDir) {
        this.captureDir = Objects.requireNonNull(captureDir, "captureDir required");
        this.hexFile = new File(captureDir, "capture.txt");
        this.manifestFile = new File(captureDir, "manifest.json");
    }

    @Override
    public void open() throws IOException {
        if (!captureDir.exists()) {
            captureDir.mkdirs();
        }
        writer = new BufferedWriter(new OutputStreamWriter(
            new FileOutputStream(hexFile), StandardCharsets.UTF_8));
        // Reopening resets the counter and clears closed, so the same instance can be reused. The
        // file is recreated, not appended to, because the stream is not in append mode.
        bytesWritten.set(0);
        closed = false;
    }

    @Override
    public void write(CaptureEvent event) throws IOException {
        if (closed || writer == null) {
            throw new IOException("Writer is not open");
        }

        String line = eventToHex(event);
        writer.write(line);
        writer.newLine();
        // Flushing after every event keeps capture.txt current, at the cost of one flush per
        // event.
        writer.flush();
        // Example: a line whose hex part is "0A FF 10" adds those 8 characters plus the rest of
        // the line's characters, then 1 more for the newline.
        bytesWritten.addAndGet(line.length() + 1);
    }

    @Override
    public void writeManifest(CaptureManifest manifest) throws IOException {
        // Does not depend on open or close. Each call overwrites manifest.json with the current
        // manifest, tagged with output format "hex".
        try (Writer w = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(manifestFile), StandardCharsets.UTF_8))) {
            w.write(ManifestJsonWriter.toJson(manifest, "hex"));
        }
    }

    @Override
    public long getBytesWritten() {
        return bytesWritten.get();
    }

    @Override
    public double getSizeMb() {
        // Binary megabytes: 1,048,576 counted bytes gives 1.0, and 524,288 gives 0.5.
        return bytesWritten.get() / (1024.0 * 1024.0);
    }

    @Override
    public File getCaptureDir() {
        return captureDir;
    }

    /**
     * Returns the same file as getCaptureFile.
     */
    public File getHexFile() {
        return hexFile;
    }

    @Override
    public File getCaptureFile() {
        return hexFile;
    }

    @Override
    public File getManifestFile() {
        return manifestFile;
    }

    @Override
    public void close() throws IOException {
        // Closing twice does nothing the second time. Closing before open also does nothing and
        // leaves closed false.
        if (!closed && writer != null) {
            writer.close();
            closed = true;
        }
    }

    /**
     * Builds one line of the form "<timestamp> <direction> [srcMac=.. dstMac=.. srcNet=..
     * dstNet=..] N bytes: ..". For example, two raw bytes 0x0A and 0xFF end the line with "2
     * bytes: 0A FF".
     */
    private String eventToHex(CaptureEvent event) {
        StringBuilder sb = new StringBuilder();

        sb.append(event.getTimestamp().format(ISO_FORMAT));
        sb.append(" ");
        sb.append(event.getDirection().name());
        sb.append(" ");

        LinkInfo link = event.getLink();
        if (link != null) {
            appendLinkInfo(sb, link);
        }

        byte[] rawBytes = event.getRawBytes();
        // An empty array is treated like null, so the line falls back to the frame length or,
        // failing that, to "0 bytes: (no data)".
        if (rawBytes != null && rawBytes.length > 0) {
            sb.append(rawBytes.length).append(" bytes: ");
            for (int i = 0; i < rawBytes.length; i++) {
                if (i > 0) {
                    sb.append(" ");
                }
                // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as FF
                // instead of a sign-extended value.
                sb.append(String.format("%02X", rawBytes[i] & 0xFF));
            }
        } else if (event.getFrameLength() != null) {
            sb.append(event.getFrameLength()).append(" bytes: (raw data not available)");
        } else {
            sb.append("0 bytes: (no data)");
        }

        return sb.toString();
    }

    /**
     * Every field that is present is followed by a space, so the byte count text that comes next
     * is already separated from it.
     */
    private void appendLinkInfo(StringBuilder sb, LinkInfo link) {
        if (link.getSrcMac() != null) {
            sb.append("srcMac=").append(link.getSrcMac()).append(" ");
        }
        if (link.getDstMac() != null) {
            sb.append("dstMac=").append(link.getDstMac()).append(" ");
        }
        if (link.getSrcNetwork() != null) {
            sb.append("srcNet=").append(link.getSrcNetwork()).append(" ");
        }
        if (link.getDstNetwork() != null) {
            sb.append("dstNet=").append(link.getDstNetwork()).append(" ");
        }
    }
}
