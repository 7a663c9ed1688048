package com.ixtemex.niagara.capture.baja;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;

/** Test helper: stand-in stations holding the module's components, as the launcher builds them. */
final class Stations {
    private Stations() {}

    /** @return a station (not started) whose Services hold the given components by type name */
    static BStation station(String name, File home, BComponent... services) {
        BStation station = new BStation(name, home);
        for (BComponent s : services) station.getServices().add(s.getType().getTypeName(), s);
        return station;
    }

    /** Waits up to 10 s for a condition that background threads make true. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
