/*
 * Checks the capture service right after station start-up and how the enabled flag gates capture:
 * start-up creates the store folder and fills the platform, storage, count and free-space slots, a
 * capture request is refused while the service is disabled, and disabling ends a running session
 * and writes its bundle. Each test gets a new station in a fresh temporary home.
 */
package com.ixtemex.niagara.capture.baja;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.baja.sys.BStation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.platform.BSystemPlatformService;

/** Start-up and enabled on/off, through a started stand-in station. */
class CaptureServiceStartTest {
    @TempDir File home;
    private BStation station;
    private BIxtemexPacketCaptureService service;

    @BeforeEach
    void start() {
        service = new BIxtemexPacketCaptureService();
        service.setServerUrl("http://127.0.0.1:1");
        station = Stations.station("jace1", home, service, new BSystemPlatformService());
        station.startStation();
    }

    @AfterEach
    void stop() {
        station.stopStation();
    }

    @Test
    void startUpResolvesTheStationFolderAndFillsTheSlots() {
        assertTrue(new File(home, "ixtemex").isDirectory());
        // The storage path is reported as an ord relative to the station home rather than as an
        // absolute path.
        assertEquals("file:^ixtemex", service.getStoragePath());
        assertNotEquals("Unknown", service.getPlatform());
        assertFalse(service.getPlatformDetail().isEmpty());
        assertEquals(0, service.getLocalCaptureCount());
        assertTrue(service.getFreeSpaceMb() > 0);
        assertEquals("idle", service.getStatus());
    }

    @Test
    void enabledStartsAndStopsTheCaptureController() throws Exception {
        service.setCapture(true);
        // Capture requests are refused with this status until the service is enabled.
        assertEquals("error - enable service first", service.getStatus());

        service.setEnabled(true);
        service.setCapture(true);
        assertTrue(service.getStatus().startsWith("receiving"), service.getStatus());

        service.setEnabled(false);
        // Disabling switches capture off too; the stopped session's bundle can appear later, hence
        // the wait.
        assertFalse(service.getCapture());
        Stations.await("the stopped capture's bundle", () -> service.getLocalCaptureCount() == 1);
        service.setCapture(true);
        // Disabled again, so a new capture request must not start receiving.
        assertFalse(service.getStatus().startsWith("receiving"), service.getStatus());
    }
}
