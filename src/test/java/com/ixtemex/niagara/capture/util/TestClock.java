package com.ixtemex.niagara.capture.util;

import java.time.OffsetDateTime;
import java.util.concurrent.atomic.AtomicLong;

/** Clock whose millisecond count the test moves; sleeps are short real sleeps. */
public class TestClock implements Clock {
    public final AtomicLong millis = new AtomicLong(1_000);
    @Override public OffsetDateTime now() { return OffsetDateTime.now(); }
    @Override public long currentTimeMillis() { return millis.get(); }
    @Override public void sleep(long ms) throws InterruptedException { Thread.sleep(Math.min(ms, 20)); }
}
