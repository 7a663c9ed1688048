package com.ixtemex.niagara.capture.tap;

import com.ixtemex.niagara.capture.core.CaptureEvent;

/**
 * Contract for receiving BACnet frames from a packet tap.
 * <p>
 * Implementations deliver captured frames as
 * {@link com.ixtemex.niagara.capture.core.CaptureEvent} instances via the supplied
 * {@link CaptureEventListener}.
 */
public interface BacnetTap {

    /**
     * Callback interface for receiving captured events from the tap.
     */
    interface CaptureEventListener {
        /**
         * Called once for each captured frame. ServiceBacnetTap calls it synchronously on the
         * thread that handed the packet in, so a slow listener holds up that caller.
         */
        void onCaptureEvent(CaptureEvent ev);
    }

    /**
     * Start the tap and begin delivering captured events to the listener.
     *
     * @param listener callback that receives each captured frame
     */
    void start(CaptureEventListener listener);

    /**
     * Stop the tap. After this call, the listener will not receive any more events.
     */
    void stop();

    /**
     * Check if the tap is currently running.
     *
     * @return true if the tap has been started and not yet stopped
     */
    boolean isRunning();

    /**
     * Get the network path/address this tap is capturing from.
     *
     * @return the network path identifier
     */
    String getNetworkPath();
}
