package com.ixtemex.niagara.capture.util;

import java.time.OffsetDateTime;

/**
 * {@link Clock} backed by the JVM's wall clock and {@link Thread#sleep(long)}.
 */
public final class SystemClock implements Clock {

    /**
     * Current time in the system default offset.
     */
    @Override
    public OffsetDateTime now() {
        return OffsetDateTime.now();
    }

    /**
     * Milliseconds since the epoch, as {@link System#currentTimeMillis()}.
     */
    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Blocks the calling thread; an interrupt ends the wait with {@link InterruptedException}.
     */
    @Override
    public void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
