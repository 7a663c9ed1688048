/*
 * Stand-in for the Niagara BACnet stack (host side), written for this module's calls only: a
 * BACnet/IP network port on 127.0.0.1 whose WiretapAware children (the capture port) see every
 * datagram it receives and every NPDU it sends.
 */
package standin;

import com.tridium.bacnet.stack.BacnetInputStream;
import com.tridium.bacnet.stack.network.NetworkPdu;
import com.tridium.bacnet.stack.network.wiretap.WiretapAware;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BACnet/IP network port bound to 127.0.0.1:{@code udpPort}. Each received datagram is handed,
 * whole (BVLC header on), to every {@link WiretapAware} child as
 * {@code rcvIndication(srcMac, dstMac, stream, broadcast)} with 6-byte IPv4 + port MACs;
 * {@link #sendNpdu} sends an NPDU and calls {@code sendRequest(dstMac, npdu)} on them.
 * The capture port reads {@link #getNetworkNumber()}, {@link #getLocalAddress()} and
 * {@code getLink().getUdpPort()} by reflection.
 */
public class BBacnetIpNetworkPort extends BComponent {
    private static final Logger LOG = Logger.getLogger(BBacnetIpNetworkPort.class.getName());

    private static final String LOCAL_ADDRESS = "127.0.0.1";
    private static final int BVLC_ORIGINAL_UNICAST = 0x0A;
    private static final int BVLC_ORIGINAL_BROADCAST = 0x0B;
    private static final int BVLC_FORWARDED_NPDU = 0x04;

    /** UDP port on 127.0.0.1. */
    public static final Property udpPort = newProperty(0, 47808, null);
    public int getUdpPort() { return getInt(udpPort); }
    public void setUdpPort(int v) { setInt(udpPort, v, null); }

    /** BACnet network number of this port. */
    public static final Property networkNumber = newProperty(0, 1, null);
    public int getNetworkNumber() { return getInt(networkNumber); }

    public static final Type TYPE = Sys.loadType(BBacnetIpNetworkPort.class);
    @Override
    public Type getType() { return TYPE; }

    private volatile DatagramSocket socket;
    /** Runs sends on a thread made in started(), so the children see this port's station. */
    private volatile ThreadPoolExecutor sender;

    /** The link layer as the capture port reads it: its UDP port. */
    public final class Link {
        public int getUdpPort() { return BBacnetIpNetworkPort.this.getUdpPort(); }
    }

    public Link getLink() { return new Link(); }

    public String getLocalAddress() { return LOCAL_ADDRESS; }

    @Override
    public void started() throws Exception {
        DatagramSocket s = new DatagramSocket(
                new InetSocketAddress(InetAddress.getByName(LOCAL_ADDRESS), getUdpPort()));
        socket = s;
        sender = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        sender.prestartCoreThread();
        Thread receiver = new Thread(() -> receive(s), "BacnetIpNetworkPort-rx-" + getUdpPort());
        receiver.setDaemon(true);
        receiver.start();
        LOG.info("[BacnetIpNetworkPort] listening on " + LOCAL_ADDRESS + ":" + getUdpPort());
    }

    @Override
    public void stopped() throws Exception {
        if (socket != null) socket.close();
        if (sender != null) sender.shutdown();
    }

    private void receive(DatagramSocket s) {
        byte[] buf = new byte[1500];
        byte[] dstMac = mac(s.getLocalAddress(), s.getLocalPort());
        while (!s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                byte[] frame = Arrays.copyOf(p.getData(), p.getLength());
                byte[] srcMac = mac(p.getAddress(), p.getPort());
                // Loopback carries no link broadcast, so the BVLC function tells it.
                int function = frame.length > 1 ? frame[1] & 0xFF : -1;
                boolean broadcast = function == BVLC_ORIGINAL_BROADCAST || function == BVLC_FORWARDED_NPDU;
                for (WiretapAware w : getChildren(WiretapAware.class)) {
                    w.rcvIndication(srcMac, dstMac, new BacnetInputStream(frame), broadcast);
                }
            } catch (Exception e) {
                if (!s.isClosed()) LOG.log(Level.WARNING, "[BacnetIpNetworkPort] receive failed", e);
            }
        }
    }

    /**
     * Sends an NPDU (with its APDU) to {@code ipPort} ("a.b.c.d:port") in an Original-Unicast
     * BVLC frame, Original-Broadcast when the address ends in .255, after calling
     * {@code sendRequest(dstMac, npdu)} on the WiretapAware children.
     */
    public void sendNpdu(String ipPort, byte[] npduBytes) throws Exception {
        int colon = ipPort.lastIndexOf(':');
        InetAddress ip = InetAddress.getByName(ipPort.substring(0, colon));
        int port = Integer.parseInt(ipPort.substring(colon + 1));
        byte[] dstMac = mac(ip, port);
        sender.submit(() -> {
            NetworkPdu npdu = NetworkPdu.parseNetworkBytes(mac(socket.getLocalAddress(), getUdpPort()),
                    dstMac, getNetworkNumber(), new BacnetInputStream(npduBytes), false);
            for (WiretapAware w : getChildren(WiretapAware.class)) {
                w.sendRequest(dstMac, npdu);
            }
            byte[] frame = new byte[4 + npduBytes.length];
            frame[0] = (byte) 0x81;
            frame[1] = (byte) ((dstMac[3] & 0xFF) == 0xFF ? BVLC_ORIGINAL_BROADCAST : BVLC_ORIGINAL_UNICAST);
            frame[2] = (byte) (frame.length >> 8);
            frame[3] = (byte) frame.length;
            System.arraycopy(npduBytes, 0, frame, 4, npduBytes.length);
            socket.send(new DatagramPacket(frame, frame.length, ip, port));
            return null;
        }).get();
    }

    /** 6-byte BACnet/IP MAC: IPv4 address then big-endian UDP port. */
    private static byte[] mac(InetAddress ip, int port) {
        byte[] mac = Arrays.copyOf(ip.getAddress(), 6);
        mac[4] = (byte) (port >> 8);
        mac[5] = (byte) port;
        return mac;
    }
}
