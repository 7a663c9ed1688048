package com.ixtemex.niagara.capture.baja;

import com.ixtemex.niagara.capture.core.CaptureEvent;
import com.ixtemex.niagara.capture.core.CaptureRunState;
import com.ixtemex.niagara.capture.core.NetworkInfo;
import com.ixtemex.niagara.capture.core.PortMetadata;
import com.ixtemex.niagara.capture.tap.DirectPacketCapture;
import com.ixtemex.niagara.capture.tap.PortContext;
import com.ixtemex.niagara.capture.util.Clock;
import com.ixtemex.niagara.capture.util.PortParse;
import com.tridium.bacnet.stack.BacnetInputStream;
import com.tridium.bacnet.stack.network.NetworkPdu;
import com.tridium.bacnet.stack.network.wiretap.IncomingWiretap;
import com.tridium.bacnet.stack.network.wiretap.OutgoingWiretap;
import com.tridium.bacnet.stack.network.wiretap.WiretapAware;
import com.tridium.platform.tcpip.BTcpIpAdapterSettings;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.platform.tcpip.BTcpIpPlatformService;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BNumber;
import javax.baja.sys.BStation;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Packet capture port for one BACnet network port. Packets are counted
 * locally for rate calculation and forwarded to the capture service,
 * which receives this port's configuration as PortMetadata.
 *
 * Port metadata is registered when the port starts and refreshed once
 * on the first captured packet.
 */
@NiagaraType
@NiagaraProperties({
    @NiagaraProperty(name = "enabled", type = "boolean", defaultValue = "true",
        flags = 8),
    @NiagaraProperty(name = "packetsPerSecond", type = "double", defaultValue = "0.0",
        flags = 11),
    @NiagaraProperty(name = "status", type = "String", defaultValue = "idle",
        flags = 9)
})
public class BIxtemexPacketCapturePort extends BComponent
    implements WiretapAware, IncomingWiretap, OutgoingWiretap
{
    private static final Logger LOG = Logger.getLogger(BIxtemexPacketCapturePort.class.getName());

    // ---- Slots ----

    /** Enable/disable capture for this port. */
    public static final Property enabled = newProperty(8, true, null);
    public boolean getEnabled() { return getBoolean(enabled); }
    public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

    /** Live packet rate, updated as packets pass through this port. */
    public static final Property packetsPerSecond =
        newProperty(11, 0.0, null);
    public double getPacketsPerSecond() { return getDouble(packetsPerSecond); }
    public void setPacketsPerSecond(double v) { setDouble(packetsPerSecond, v, null); }

    /** Capture status. */
    public static final Property status =
        newProperty(9, "idle", null);
    public String getStatus() { return getString(status); }
    public void setStatus(String v) { setString(status, v, null); }

    // ---- Component boilerplate ----

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BIxtemexPacketCapturePort.class);

    private static final BIcon icon = BIcon.make("module://ixtemexCapture/com/ixtemex/images/Ixtemex-Logo-16.png");
    @Override
    public BIcon getIcon() { return icon; }

    // ---- Transient runtime state ----

    private transient DirectPacketCapture capture;
    private transient Clock clock;

    // Counting window for packetsPerSecond, reset on start and whenever capture is disabled.
    // rateLock guards it, since receive and send callbacks run on different stack threads.
    private final transient Object rateLock = new Object();
    private transient long windowStartMillis;
    private transient int packetsInWindow;

    /** The port name used at registration time. */
    private transient volatile String registeredPortName;

    /** True once metadata has been refreshed on the first captured packet. */
    private final transient AtomicBoolean metadataRefreshed = new AtomicBoolean(false);

    // ---- Lifecycle ----

    @Override
    public void started() throws Exception
    {
        super.started();
        // The clock must exist before capture is created, because every path that uses clock
        // checks capture != null first.
        clock = Clock.system();
        windowStartMillis = clock.currentTimeMillis();
        packetsInWindow = 0;
        PortContext ctx = buildPortContext();
        capture = new DirectPacketCapture(clock, ctx);
        // Kept so the first-packet refresh registers under the same key as the registration below.
        registeredPortName = ctx.getPortName();
        // The one-shot flags are reset on every start, so a restarted port refreshes its metadata
        // and writes its diagnostic dumps again.
        metadataRefreshed.set(false);
        linkSlotsDumped = false;
        adaptersDumped = false;

        // Wire capture events to the service
        capture.addCallback(this::onPacketCaptured);

        // Register port metadata with the service for filter UI
        registerPortMetadata(registeredPortName);

        // When disabled at start, status is left as it was until enabled changes. That is the
        // default "idle", or "stopped" from an earlier stop.
        if (getEnabled()) {
            capture.setEnabled(true);
            setStatus(CaptureRunState.CAPTURING.getDisplayText());
        }
        LOG.info("[IxtemexCapture] PacketCapturePort started on: "
            + getSlotPath() + " | Port context: " + ctx);
    }

    @Override
    public void stopped() throws Exception
    {
        // capture is null if started() never ran or failed before creating it.
        if (capture != null) capture.setEnabled(false);
        // Zeroed so a stopped port does not keep showing its last rate.
        synchronized (rateLock)
        {
            setPacketsPerSecond(0);
        }
        setStatus("stopped");
        super.stopped();
    }

    @Override
    public void changed(Property prop, Context cx)
    {
        super.changed(prop, cx);
        // capture is only non-null after started(), so changes made before start are ignored here.
        // started() reads getEnabled() itself.
        if (prop == enabled && capture != null)
        {
            boolean on = getEnabled();
            capture.setEnabled(on);
            if (!on)
            {
                synchronized (rateLock)
                {
                    setPacketsPerSecond(0);
                    packetsInWindow = 0;
                    // Restarting the window here keeps the disabled interval out of the next
                    // rate's elapsed time. clock is non-null here because started() assigns it
                    // before creating capture.
                    windowStartMillis = clock.currentTimeMillis();
                }
            }
            setStatus(on
                ? CaptureRunState.CAPTURING.getDisplayText()
                : CaptureRunState.DISABLED.getDisplayText());
        }
    }

    // ---- WiretapAware implementation ----

    @Override
    public void rcvIndication(byte[] srcMac, byte[] dstMac, BacnetInputStream bis)
    {
        // The short form is treated as a non-broadcast receive.
        rcvIndication(srcMac, dstMac, bis, false);
    }

    @Override
    public void rcvIndication(byte[] srcMac, byte[] dstMac, BacnetInputStream bis,
                              boolean broadcast)
    {
        if (capture != null)
        {
            capture.rcvIndication(srcMac, dstMac, bis, broadcast);
            updateRate();
        }
    }

    @Override
    public void sendRequest(byte[] pdu, NetworkPdu npdu)
    {
        if (capture != null)
        {
            capture.sendRequest(pdu, npdu);
            updateRate();
        }
    }

    private void updateRate()
    {
        synchronized (rateLock)
        {
            // Called from the wiretap callbacks for every packet. A disabled or stopped port
            // publishes no rate, so the zero set on disable or stop stays.
            if (!capture.isEnabled()) return;
            long now = clock.currentTimeMillis();
            // The packet that closes a window is counted in that window before the rate is
            // computed.
            packetsInWindow++;
            long elapsed = now - windowStartMillis;
            // The published rate only changes once at least 1000 ms have passed since the window
            // opened. The check runs only when a packet arrives, so with no traffic the last value
            // stays.
            if (elapsed >= 1000)
            {
                // The rate uses the actual elapsed time, not a fixed second. For example, 7
                // packets over 1500 ms gives 4.666..., which is rounded to two decimals as 4.67.
                double rate = packetsInWindow / (elapsed / 1000.0);
                setPacketsPerSecond(Math.round(rate * 100.0) / 100.0);
                // The next window starts at this packet's time with a zero count, so no packet is
                // counted in two windows.
                windowStartMillis = now;
                packetsInWindow = 0;
            }
        }
    }

    // ---- Capture event callback ----

    /**
     * Called when this port captures a packet. Refreshes port metadata
     * once on the first packet, then forwards the event to the service.
     */
    private void onPacketCaptured(CaptureEvent event)
    {
        // Refresh metadata on first packet
        if (metadataRefreshed.compareAndSet(false, true))
        {
            registerPortMetadata(registeredPortName);
        }

        // Forward to service
        try
        {
            // The service is looked up for every event and never cached, so a service added or
            // replaced while running is picked up. Any exception from lookup or forwarding is
            // caught below and never reaches the capture callback's caller.
            BIxtemexPacketCaptureService service = findService();
            if (service != null)
            {
                service.onPacketReceived(event);
            }
        }
        catch (Exception e)
        {
            // Fire and forget — don't disrupt BACnet packet processing
            LOG.fine("[IxtemexCapture] Could not forward packet to service: " + e.getMessage());
        }
    }

    /**
     * Find the capture service by searching at two levels:
     * 1. station.getServices()
     * 2. station directly
     */
    private BIxtemexPacketCaptureService findService()
    {
        BStation station = Sys.getStation();
        if (station == null) return null;

        // Check station.getServices() first (standard location)
        BComponent services = station.getServices();
        // The services container is checked first; only if it has no match are the station's own
        // children searched.
        if (services != null)
        {
            BIxtemexPacketCaptureService svc = firstServiceOfType(services);
            if (svc != null) return svc;
        }

        // Fallback: check station's children directly
        return firstServiceOfType(station);
    }

    /**
     * Search a component's children for a BIxtemexPacketCaptureService.
     */
    private static BIxtemexPacketCaptureService firstServiceOfType(BComponent parent)
    {
        if (parent == null) return null;
        // Only direct children are checked, and the first match wins if there is more than one.
        for (BComponent kid : parent.getChildComponents())
        {
            if (kid instanceof BIxtemexPacketCaptureService)
                return (BIxtemexPacketCaptureService) kid;
        }
        return null;
    }

    /**
     * Register this port's metadata with the capture service so the
     * status view dropdown can show labeled filter targets.
     */
    private void registerPortMetadata(String portName)
    {
        // Every failure is logged at FINE and swallowed, so registration never stops startup or
        // the packet path.
        try
        {
            BIxtemexPacketCaptureService service = findService();
            // With no service, nothing is registered and nothing is logged.
            if (service == null) return;

            PortMetadata meta = buildPortMetadata();
            service.registerPortMetadata(portName, meta);
            LOG.info("[IxtemexCapture] Registered port metadata for '"
                + portName + "': " + meta);
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "[IxtemexCapture] Could not register port metadata", e);
        }
    }

    /**
     * Build a PortMetadata snapshot of this port's BACnet configuration.
     * Used by the service to display labeled port filter options.
     */
    private PortMetadata buildPortMetadata()
    {
        PortMetadata.Builder b = PortMetadata.builder();
        NetworkInfo.NetworkType netType = getNetworkType();
        BComponent parent = (BComponent) getParent();
        // Without a parent the metadata is empty and the network-type branches are skipped.
        if (parent == null) return b.build();

        // The networkNumber slot is tried first. reflectInt then tries the getter and the same
        // slot name again.
        Integer networkNumber = readIntSlot(parent, "networkNumber");
        if (networkNumber == null)
        {
            networkNumber = reflectInt(parent, "getNetworkNumber", "networkNumber");
        }
        // May be null when neither source yields a number.
        b.networkNumber(networkNumber);

        // Network types other than MS/TP and BACnet/IP carry only the network number.
        if (netType == NetworkInfo.NetworkType.BACNET_MSTP)
        {
            BComponent link = getLinkComponent(parent);
            if (link != null)
            {
                // Logs the link's slots once per start, for diagnostics.
                dumpLinkSlotsOnce(link);

                b.baudRate(readBaudSlot(link));
                b.mstpAddress(readIntSlot(link, "mstpAddress"));
                b.maxMaster(readIntSlot(link, "maxMaster"));
                b.maxInfoFrames(readIntSlot(link, "maxInfoFrames"));
                b.supportExtendedFrames(readBoolSlot(link, "supportExtendedFrames"));
            }
        }
        else if (netType == NetworkInfo.NetworkType.BACNET_IP)
        {
            String ip = reflectIpAddress(parent);
            b.ipAddress(ip);
            // Subnet mask and gateway are only looked up when an IP was found.
            if (ip != null)
            {
                AdapterConfig cfg = lookupAdapterConfig(ip);
                if (cfg != null)
                {
                    b.subnetMask(cfg.subnetMask);
                    b.gateway(cfg.gateway);
                }
            }
        }
        return b.build();
    }

    /** Holder for values pulled from the TCP/IP platform service for one adapter. */
    private static final class AdapterConfig
    {
        String subnetMask;
        String gateway;
    }

    /**
     * Look up the TCP/IP adapter whose ipAddress matches {@code ip} and
     * return its subnet mask + default gateway, by walking
     * Sys.getService(BTcpIpPlatformService.TYPE).getSettings().
     *
     * @return config, or {@code null} if the service/adapter isn't available.
     */
    private AdapterConfig lookupAdapterConfig(String ip)
    {
        try
        {
            BTcpIpPlatformService svc =
                (BTcpIpPlatformService) Sys.getService(BTcpIpPlatformService.TYPE);
            if (svc == null)
            {
                LOG.fine("[IxtemexCapture] BTcpIpPlatformService not available");
                return null;
            }
            // A failure here is logged and the lookup continues
            try { svc.checkPropertiesLoaded(); }
            catch (Exception e)
            {
                LOG.log(Level.FINE,
                    "[IxtemexCapture] checkPropertiesLoaded() failed", e);
            }

            BTcpIpHostSettings host = svc.getSettings();
            if (host == null || host.getAdapters() == null) return null;

            for (BComponent kid : host.getAdapters().getChildComponents())
            {
                if (kid instanceof BTcpIpAdapterSettings)
                {
                    BTcpIpAdapterSettings a = (BTcpIpAdapterSettings) kid;
                    // Matching is an exact string comparison, so the IP from reflectIpAddress must
                    // have the same text form as the adapter's ipAddress. ip is non-null here, so
                    // a null adapter address simply fails to match.
                    if (ip.equals(a.getIpAddress()))
                    {
                        AdapterConfig cfg = new AdapterConfig();
                        cfg.subnetMask = emptyToNull(a.getSubnetMask());
                        // Per-adapter gateway falls back to the host-level
                        // default gateway when empty.
                        String gw = emptyToNull(a.getDefaultGateway());
                        // An empty or whitespace-only adapter gateway falls back to the host
                        // gateway. If both are empty, the gateway stays null.
                        if (gw == null) gw = emptyToNull(host.getDefaultGateway());
                        cfg.gateway = gw;

                        LOG.info("[IxtemexCapture] Adapter '" + a.getAdapterId()
                            + "' for IP " + ip
                            + ": subnetMask=" + cfg.subnetMask
                            + ", gateway=" + cfg.gateway);
                        return cfg;
                    }
                }
            }

            // No match — log the adapters we saw.
            dumpAdaptersOnce(host, ip);
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "[IxtemexCapture] TCP/IP adapter lookup failed", e);
        }
        return null;
    }

    // Reset in started(), so the adapter dump runs at most once per start.
    private transient volatile boolean adaptersDumped;

    /** One-shot dump of BTcpIpHostSettings adapters when no IP match. */
    private void dumpAdaptersOnce(BTcpIpHostSettings host, String wantedIp)
    {
        if (adaptersDumped) return;
        adaptersDumped = true;
        try
        {
            BVector adapters = host.getAdapters();
            if (adapters == null) return;
            StringBuilder sb = new StringBuilder("[IxtemexCapture] No TCP/IP adapter matched IP ")
                .append(wantedIp).append("; adapters: ");
            for (BComponent kid : adapters.getChildComponents())
            {
                if (kid instanceof BTcpIpAdapterSettings)
                {
                    BTcpIpAdapterSettings a = (BTcpIpAdapterSettings) kid;
                    sb.append(a.getAdapterId())
                        .append("=").append(a.getIpAddress())
                        .append("/").append(a.getSubnetMask()).append("; ");
                }
            }
            LOG.info(sb.toString());
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "[IxtemexCapture] adapter dump failed", e);
        }
    }

    private static String emptyToNull(String s)
    {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Get the link layer component that holds MS/TP-specific config
     * (baudRate, mstpAddress, maxMaster, maxInfoFrames, etc) through the
     * parent's public {@code getLink()} accessor.
     */
    private BComponent getLinkComponent(BComponent parent)
    {
        try
        {
            Object link = parent.getClass().getMethod("getLink").invoke(parent);
            // A null result and a non-BComponent result both give null.
            if (!(link instanceof BComponent)) return null;
            return (BComponent) link;
        }
        catch (NoSuchMethodException e)
        {
            LOG.log(Level.FINER, "[IxtemexCapture] getLink() not found on: "
                + parent.getClass().getName());
            return null;
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "[IxtemexCapture] getLink() failed", e);
            return null;
        }
    }

    // Reset in started(), so the link slot dump runs at most once per start.
    private transient volatile boolean linkSlotsDumped;

    /** One-shot dump of the link layer slots for diagnostics. */
    private void dumpLinkSlotsOnce(BComponent link)
    {
        if (linkSlotsDumped) return;
        linkSlotsDumped = true;
        try
        {
            StringBuilder sb = new StringBuilder("[IxtemexCapture] Link layer '")
                .append(link.getType()).append("' slots: ");
            SlotCursor<Property> cur = link.getProperties();
            while (cur.next())
            {
                Property p = cur.property();
                // Only properties are listed, each with its value's string form.
                sb.append(p.getName()).append('=').append(link.get(p)).append("; ");
            }
            LOG.info(sb.toString());
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "[IxtemexCapture] link slot dump failed", e);
        }
    }

    /** Read an int slot off any BComponent. Returns null on missing/error. */
    private Integer readIntSlot(BComponent c, String slot)
    {
        try
        {
            Property p = c.getProperty(slot);
            if (p == null) return null;
            Object v = c.get(p);
            // BNumber is checked before Number. Any other non-null value is parsed from its string
            // form.
            if (v instanceof BNumber) return ((BNumber) v).getInt();
            if (v instanceof Number) return ((Number) v).intValue();
            if (v == null) return null;
            return parseIntFlexible(v.toString());
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "[IxtemexCapture] reading int slot '" + slot + "' failed", e);
            return null;
        }
    }

    /**
     * Read the MS/TP baudRate slot. The slot's string form may carry unit
     * text, so non-digits are stripped before parsing. Logs the raw
     * representation at INFO.
     */
    private Integer readBaudSlot(BComponent link)
    {
        try
        {
            Property p = link.getProperty("baudRate");
            if (p == null) return null;
            Object v = link.get(p);
            if (v == null) return null;
            String raw = v.toString();
            LOG.info("[IxtemexCapture] Raw MS/TP baudRate slot value: '" + raw + "'");
            // Strip anything that isn't a digit — handles "76800 bps",
            // "baud76800", etc.
            String digits = raw.replaceAll("[^0-9]", "");
            // Text with no digits yields null, not 0.
            return digits.isEmpty() ? null : Integer.valueOf(digits);
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "[IxtemexCapture] reading baudRate slot failed", e);
            return null;
        }
    }

    private Boolean readBoolSlot(BComponent c, String slot)
    {
        try
        {
            Property p = c.getProperty(slot);
            if (p == null) return null;
            Object v = c.get(p);
            if (v instanceof BBoolean) return ((BBoolean) v).getBoolean();
            if (v instanceof Boolean) return (Boolean) v;
            if (v == null) return null;
            String s = v.toString().trim();
            // Only "true" or "false" (any case, after trimming) are accepted. Values such as "1"
            // or "yes" return null.
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
                return Boolean.valueOf(s);
            return null;
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "[IxtemexCapture] reading bool slot '" + slot + "' failed", e);
            return null;
        }
    }

    // ---- Public accessors ----

    public DirectPacketCapture getCapture() { return capture; }

    // ---- Port context detection (called on start) ----

    /**
     * Build the capture-time port context — network type, network number,
     * local IP/UDP port for BACnet/IP, and the local station address for
     * MS/TP. Falls back to {@code PortContext.UNKNOWN} on error.
     */
    private PortContext buildPortContext()
    {
        try
        {
            NetworkInfo.NetworkType netType = getNetworkType();
            BComponent parent = (BComponent) getParent();
            String portName = parent != null ? parent.getName() : null;
            String localIp = null;
            Integer localPort = null;
            Integer networkNumber = null;
            byte[] localMac = null;

            if (parent != null)
            {
                // Unlike buildPortMetadata, this reads the network number only through reflectInt,
                // getter first and then slot.
                networkNumber = reflectInt(parent, "getNetworkNumber", "networkNumber");

                if (netType == NetworkInfo.NetworkType.BACNET_IP)
                {
                    localIp = reflectIpAddress(parent);
                    // Preferred source: the link layer's
                    // UdpServerPort.publicServerPort.
                    localPort = reflectUdpServerPort(parent, portName);
                    // Secondary paths if the UDP-server lookup fails.
                    if (localPort == null)
                    {
                        localPort = reflectLinkLayerInt(parent, "getUdpPort");
                    }
                    if (localPort == null)
                    {
                        localPort = reflectLinkLayerProperty(parent, "udpPort", "port", "bacnetPort");
                    }
                    if (localPort == null)
                    {
                        localPort = reflectInt(parent, "getUdpPort", "getBacnetPort", "port");
                    }
                    // Fall back to the standard BACnet/IP port.
                    if (localPort == null)
                    {
                        LOG.warning("[IxtemexCapture] Could not resolve UDP port for "
                            + "BACnet/IP port '" + portName + "' \u2014 falling back to "
                            + "47808. TX source ports for this port will be unreliable. "
                            + "Raise this logger to FINER to log the link-layer class "
                            + "name and find the correct accessor.");
                        // 47808 is the well-known BACnet/IP UDP port.
                        localPort = 47808;
                    }
                }
                else if (netType == NetworkInfo.NetworkType.BACNET_MSTP)
                {
                    // MS/TP has no IP; the local station address is carried
                    // as a one-byte localMac in the PortContext.
                    BComponent link = getLinkComponent(parent);
                    Integer stationAddr = link != null
                        ? readIntSlot(link, "mstpAddress")
                        : null;
                    if (stationAddr == null)
                    {
                        // Used when no link was found or its mstpAddress slot gave no number.
                        stationAddr = reflectLinkLayerInt(parent, "getMstpAddress");
                    }
                    if (stationAddr != null)
                    {
                        // Only the low byte is kept. Station address 200 becomes (byte) -56, i.e.
                        // 0xc8, and a value above 255 wraps, so 300 becomes 0x2c.
                        localMac = new byte[] { stationAddr.byteValue() };
                    }
                }
            }

            PortContext ctx = new PortContext(localIp, localPort,
                networkNumber, portName, netType, localMac);
            LOG.info("[IxtemexCapture] PortContext: type=" + netType
                + ", ip=" + localIp + ", port=" + localPort
                + ", network=" + networkNumber
                + ", localMac=" + (localMac != null
                    ? String.format("%02x", localMac[0] & 0xff) : "null")
                + ", name=" + portName);
            return ctx;
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "[IxtemexCapture] Could not build PortContext, using UNKNOWN", e);
            // Any failure while building yields the shared UNKNOWN context instead of a partial
            // one.
            return PortContext.UNKNOWN;
        }
    }

    /**
     * Try to get the local IP address from the parent component via reflection,
     * its "address" slot, or the link layer.
     */
    private String reflectIpAddress(BComponent parent)
    {
        // Strategy 1: reflection on parent
        String[] inetMethods = { "getLocalAddress", "getAddress", "getIpAddress" };
        for (String methodName : inetMethods)
        {
            try
            {
                Method m = parent.getClass().getMethod(methodName);
                Object result = m.invoke(parent);
                // The first method returning an InetAddress or a String wins, even an empty
                // String. Any other result type moves on to the next name.
                if (result instanceof InetAddress)
                    return ((InetAddress) result).getHostAddress();
                if (result instanceof String)
                    return (String) result;
            }
            catch (NoSuchMethodException e)
            {
                // Try next
            }
            catch (Exception e)
            {
                LOG.log(Level.FINE, "[IxtemexCapture] " + methodName + "() failed", e);
            }
        }

        // Strategy 2: parent.get("address") via BComponent slot access
        try
        {
            Object val = parent.get("address");
            if (val instanceof String) return (String) val;
            // Any other non-null slot value is used through its string form.
            if (val != null) return val.toString();
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "[IxtemexCapture] get(\"address\") failed", e);
        }

        // Strategy 3: Look at the link child component (for devices where IP lives on the link)
        String linkIp = reflectLinkLayerString(parent, "getIpAddress");
        if (linkIp != null)
        {
            LOG.info("[IxtemexCapture] IP from link layer: " + linkIp);
            return linkIp;
        }

        return null;
    }

    /**
     * Try to get an integer from the parent component, first through a
     * reflective getter and then through a slot of the same name. Non-numeric
     * values are parsed from their string form.
     */
    private Integer reflectInt(BComponent parent, String... names)
    {
        for (String name : names)
        {
            // Reflection: direct getter on the component
            try
            {
                // Each name is tried as a getter and then as a slot name before moving to the next
                // name, so "getNetworkNumber" is also tried as a slot.
                Method m = parent.getClass().getMethod(name);
                Object result = m.invoke(parent);
                if (result instanceof Number) return ((Number) result).intValue();
                if (result != null)
                {
                    // Parse the string form as a last resort.
                    Integer parsed = parseIntFlexible(result.toString());
                    // A string form that does not parse moves on to the slot fallback for the same
                    // name.
                    if (parsed != null) return parsed;
                }
            }
            catch (NoSuchMethodException e)
            {
                // Try next
            }
            catch (Exception e)
            {
                LOG.log(Level.FINE, "[IxtemexCapture] " + name + "() failed", e);
            }

            // Slot fallback
            try
            {
                Object val = parent.get(name);
                if (val instanceof Number) return ((Number) val).intValue();
                // A null slot value moves on to the next name.
                if (val == null) continue;
                Integer parsed = parseIntFlexible(val.toString());
                if (parsed != null) return parsed;
            }
            catch (Exception e)
            {
                // Slot can't be read — fall through to next name
            }
        }
        return null;
    }

    /**
     * Parse an integer from a string that may carry labels or units;
     * delegates to {@link PortParse#parseFlexibleInt(String)}.
     */
    static Integer parseIntFlexible(String s)
    {
        return PortParse.parseFlexibleInt(s);
    }

    /**
     * Read a string property from the link layer child component via reflection.
     */
    private String reflectLinkLayerString(BComponent parent, String methodName)
    {
        try
        {
            Object linkLayer = parent.getClass().getMethod("getLink").invoke(parent);
            if (linkLayer == null) return null;

            Object result = linkLayer.getClass().getMethod(methodName).invoke(linkLayer);
            if (result == null) return null;
            String s = result.toString();
            // The literal text "null" is treated the same as no value.
            if (s.isEmpty() || s.equals("null")) return null;
            return s;
        }
        catch (NoSuchMethodException e)
        {
            LOG.log(Level.FINER, "[IxtemexCapture] " + methodName
                + "() not found via link layer on: " + parent.getClass().getName());
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "[IxtemexCapture] link layer " + methodName + "() failed", e);
        }
        return null;
    }

    /**
     * Reads the BACnet/IP UDP port by walking
     * {@code parent.getLink().getUdpServerPort().getPublicServerPort()}
     * reflectively.
     *
     * @return the public UDP port, or {@code null} if any hop is missing
     *         or the port is not positive.
     */
    private Integer reflectUdpServerPort(BComponent parent, String portName)
    {
        try
        {
            Object linkLayer = parent.getClass().getMethod("getLink").invoke(parent);
            if (linkLayer == null) return null;
            Object serverPort = linkLayer.getClass().getMethod("getUdpServerPort")
                .invoke(linkLayer);
            if (serverPort == null) return null;
            Object val = serverPort.getClass().getMethod("getPublicServerPort")
                .invoke(serverPort);
            if (!(val instanceof Number)) return null;
            int port = ((Number) val).intValue();
            // Zero or a negative value is treated as unset, so the caller goes on to its other
            // sources.
            if (port <= 0) return null;
            LOG.info("[IxtemexCapture] UDP port " + port + " for port '"
                + portName + "' (from UdpServerPort.publicServerPort)");
            return port;
        }
        catch (NoSuchMethodException e)
        {
            // Some stacks may lack one of these hops — fall
            // through to the other strategies.
            LOG.log(Level.FINER, "[IxtemexCapture] getUdpServerPort()/getPublicServerPort() "
                + "not available (pre-4.15?) on: " + parent.getClass().getName());
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "[IxtemexCapture] reading UdpServerPort.publicServerPort failed", e);
        }
        return null;
    }

    /**
     * Read an int property from the link layer child component via reflection.
     */
    private Integer reflectLinkLayerInt(BComponent parent, String methodName)
    {
        try
        {
            Object linkLayer = parent.getClass().getMethod("getLink").invoke(parent);
            if (linkLayer == null) return null;

            Object result = linkLayer.getClass().getMethod(methodName).invoke(linkLayer);
            if (result == null) return null;
            // The result is parsed from its string form, so non-Number results still work when
            // their text holds a number.
            return parseIntFlexible(result.toString());
        }
        catch (NoSuchMethodException e)
        {
            LOG.log(Level.FINER, "[IxtemexCapture] " + methodName
                + "() not found via link layer on: " + parent.getClass().getName());
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "[IxtemexCapture] link layer " + methodName + "() failed", e);
        }
        return null;
    }

    /**
     * Read a property from the link layer child component via BComponent slot access.
     */
    private Integer reflectLinkLayerProperty(BComponent parent, String... propNames)
    {
        try
        {
            Object linkLayer = parent.getClass().getMethod("getLink").invoke(parent);
            // A link that is not a BComponent has no slots to read, so nothing is returned.
            if (!(linkLayer instanceof BComponent)) return null;
            BComponent link = (BComponent) linkLayer;

            for (String prop : propNames)
            {
                try
                {
                    // Names are tried in order. One that fails or does not parse does not stop the
                    // rest.
                    Object val = link.get(prop);
                    if (val instanceof Number) return ((Number) val).intValue();
                    if (val != null)
                    {
                        Integer parsed = parseIntFlexible(val.toString());
                        if (parsed != null) return parsed;
                    }
                }
                catch (Exception ignored) {}
            }
        }
        catch (NoSuchMethodException e)
        {
            LOG.log(Level.FINER, "[IxtemexCapture] getLink() not found on: "
                + parent.getClass().getName());
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "[IxtemexCapture] link layer property lookup failed", e);
        }
        return null;
    }

    /**
     * Determine the network type from this port's slot path, falling back
     * to the parent's type name.
     */
    public NetworkInfo.NetworkType getNetworkType()
    {
        // The slot path is matched first; the parent's type name is used only when the path gives
        // UNKNOWN.
        Object slotPath = getSlotPath();
        if (slotPath != null)
        {
            String path = slotPath.toString();
            NetworkInfo.NetworkType result = NetworkInfo.NetworkType.fromNiagaraType(path);
            if (result != NetworkInfo.NetworkType.UNKNOWN) return result;
        }

        BComponent parent = (BComponent) getParent();
        if (parent != null)
        {
            String typeName = parent.getType().getTypeName();
            return NetworkInfo.NetworkType.fromNiagaraType(typeName);
        }

        return NetworkInfo.NetworkType.UNKNOWN;
    }
}
