/*
 * Contract for sinks that write capture events to a capture file and a manifest beside it in one
 * capture directory, reporting how much output has been written so far.
 */
package com.ixtemex.niagara.capture.io;

import com.ixtemex.niagara.capture.core.CaptureEvent;
import com.ixtemex.niagara.capture.core.CaptureManifest;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public interface CaptureWriter extends Closeable {
    void open() throws IOException;
    void write(CaptureEvent event) throws IOException;
    void writeManifest(CaptureManifest manifest) throws IOException;
    long getBytesWritten();
    double getSizeMb();
    File getCaptureDir();
    File getCaptureFile();
    File getManifestFile();
}
