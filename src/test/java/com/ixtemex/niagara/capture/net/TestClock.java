package com.ixtemex.niagara.capture.net;

import com.ixtemex.niagara.capture.util.Clock;

import java.time.OffsetDateTime;
import java.util.concurrent.atomic.AtomicLong;

/** Clock whose millisecond count the test moves; sleeps are short real sleeps. */
class TestClock implements Clock {
    final AtomicLong millis = new AtomicLong(1_000);
    @Override public OffsetDateTime now() { return OffsetDateTime.now(); }
    @Override public long currentTimeMillis() { return millis.get(); }
    @Override public void sleep(long ms) throws InterruptedException { Thread.sleep(Math.min(ms, 20)); }
}
