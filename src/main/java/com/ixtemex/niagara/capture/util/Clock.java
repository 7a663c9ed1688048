/*
 * Abstracts wall-clock time, millisecond time and sleeping; system() builds a new SystemClock.
 */
package com.ixtemex.niagara.capture.util;

import java.time.OffsetDateTime;

/**
 * Clock abstraction.
 */
public interface Clock {
    OffsetDateTime now();

    long currentTimeMillis();

    void sleep(long millis) throws InterruptedException;

    static Clock system() {
        return new SystemClock();
    }
}
