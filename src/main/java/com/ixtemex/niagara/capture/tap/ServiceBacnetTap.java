package com.ixtemex.niagara.capture.tap;

import com.ixtemex.niagara.capture.core.CaptureEvent;
import com.ixtemex.niagara.capture.util.Clock;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * {@link BacnetTap} implementation that receives packets pushed in by port components
 * through {@link #onPacketReceived(CaptureEvent)} and forwards them to the configured
 * {@link CaptureEventListener}.
 *
 * <h3>Usage</h3>
 * <pre>
 * ServiceBacnetTap tap = new ServiceBacnetTap(clock);
 * tap.start(event -&gt; writer.writeEvent(event));
 *
 * // Port components hand off captured packets:
 * tap.onPacketReceived(event);
 *
 * // Later...
 * tap.stop();
 * </pre>
 *
 * @see BacnetTap
 */
public class ServiceBacnetTap implements BacnetTap {

    private static final Logger LOG = Logger.getLogger(ServiceBacnetTap.class.getName());

    private final Clock clock;
    /**
     * Both fields are volatile because start, stop and onPacketReceived may run on different
     * threads. They are not updated together atomically.
     */
    private volatile CaptureEventListener listener;
    private volatile boolean running = false;
    private final AtomicLong packetCount = new AtomicLong(0);

    public ServiceBacnetTap(Clock clock) {
        this.clock = clock;
    }

    @Override
    public void start(CaptureEventListener listener) {
        this.listener = listener;
        this.running = true;
        // Restarting clears the count, so getPacketCount() covers only the current run.
        this.packetCount.set(0);

        LOG.info("[IxtemexCapture] ServiceBacnetTap started - waiting for packets from port components");
    }

    @Override
    public void stop() {
        running = false;
        listener = null;

        LOG.info("[IxtemexCapture] ServiceBacnetTap stopped, total packets: " + packetCount.get());
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public String getNetworkPath() {
        return "packet-capture://service";
    }

    /**
     * Hands off a captured packet. Packets arriving while the tap is not running are ignored.
     *
     * @param event the packet capture event
     */
    public void onPacketReceived(CaptureEvent event) {
        if (!running) {
            return;
        }

        // Counted before the listener is read, so a packet that races with stop() is counted even
        // if it is not delivered.
        packetCount.incrementAndGet();
        // Reading the volatile field once keeps a concurrent stop() from nulling it between the
        // check and the call.
        CaptureEventListener l = listener;
        if (l != null) {
            l.onCaptureEvent(event);
        }
    }

    /**
     * Get the total number of packets received since start.
     *
     * @return packet count
     */
    public long getPacketCount() {
        return packetCount.get();
    }
}
