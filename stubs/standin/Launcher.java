/*
 * Stand-in for the station host (Niagara's part, not this module's): the shortest launcher that
 * boots a JACE station and a supervisor station in one process, creates the module's real
 * components in them, and reads commands on standard input.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.fox.BFoxProxySession;
import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BStation;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;

import com.ixtemex.niagara.capture.baja.BFoxConnectSpike;
import com.ixtemex.niagara.capture.baja.BIxtemexPacketCapturePort;
import com.ixtemex.niagara.capture.baja.BIxtemexPacketCaptureService;
import com.ixtemex.niagara.capture.baja.BIxtemexSupervisorService;
import com.ixtemex.niagara.capture.baja.BJaceTarget;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.tcpip.BTcpIpPlatformService;

/**
 * Usage: {@code Launcher <baseDir>}; settings (system properties): {@code standin.udpPort}
 * (BACnet/IP port on 127.0.0.1, default 47808), {@code standin.foxPort} (JACE FOX port, default
 * 1911), {@code standin.user} / {@code standin.password} (JACE login, default admin / admin).
 * <p>
 * Commands: {@code show <station>:<path>}, {@code set <station>:<path> <slot> <value>},
 * {@code invoke <station>:<path> <action>}, {@code addtarget <name>},
 * {@code send <station>:<port path> <ip:port> <hex NPDU+APDU>}, {@code quit}. Stations are
 * {@code jace} and {@code supervisor}; paths are slot paths such as
 * {@code /Services/IxtemexPacketCaptureService}.
 */
public final class Launcher {
    private final Map<String, BStation> stations = new LinkedHashMap<>();

    private Launcher(File base) {
        int udpPort = Integer.getInteger("standin.udpPort", 47808);
        int foxPort = Integer.getInteger("standin.foxPort", 1911);
        String user = System.getProperty("standin.user", "admin");
        String pass = System.getProperty("standin.password", "admin");

        BStation jace = new BStation("jace", new File(base, "jace"));
        jace.getServices().add("IxtemexPacketCaptureService", new BIxtemexPacketCaptureService());
        jace.getServices().add("SystemPlatformService", new BSystemPlatformService());
        jace.getServices().add("TcpIpPlatformService", new BTcpIpPlatformService());
        BBacnetIpNetworkPort bacnet = new BBacnetIpNetworkPort();
        bacnet.setUdpPort(udpPort);
        ((BComponent) jace.get("Drivers")).add("BacnetIpPort", bacnet);
        bacnet.add("IxtemexPacketCapturePort", new BIxtemexPacketCapturePort());
        BFoxProxySession.serve(jace, "127.0.0.1", foxPort, user, pass);

        BStation supervisor = new BStation("supervisor", new File(base, "supervisor"));
        supervisor.getServices().add("IxtemexSupervisorService", new BIxtemexSupervisorService());
        BNiagaraNetwork network = new BNiagaraNetwork();
        network.add("jace", new BNiagaraStation("127.0.0.1", foxPort, false, user, pass));
        ((BComponent) supervisor.get("Drivers")).add("NiagaraNetwork", network);
        BFoxConnectSpike spike = new BFoxConnectSpike();
        spike.setFoxHost("127.0.0.1");
        spike.setPort(foxPort);
        spike.setUsername(user);
        spike.setPassword(BPassword.make(pass));
        supervisor.getServices().add("FoxConnectSpike", spike);

        stations.put("jace", jace);
        stations.put("supervisor", supervisor);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Launcher <baseDir>");
            System.exit(2);
        }
        Launcher launcher = new Launcher(new File(args[0]));
        for (BStation s : launcher.stations.values()) s.startStation();
        System.out.println("stations started: jace, supervisor (type commands, 'quit' to stop)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            try {
                System.out.println(launcher.run(line.split("\\s+", 4)));
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        for (BStation s : launcher.stations.values()) s.stopStation();
        System.out.println("stations stopped");
        System.exit(0);
    }

    private String run(String[] w) throws Exception {
        switch (w[0]) {
            case "show": {
                BComponent c = resolve(w[1]);
                StringBuilder sb = new StringBuilder(c.toString());
                for (Slot s : c.getSlotsArray()) {
                    sb.append("\n  ").append(s.getName()).append(" = ")
                        .append(s instanceof Action ? "(action)" : display(c.get((Property) s)));
                }
                return sb.toString();
            }
            case "set": {
                BComponent c = resolve(w[1]);
                Property p = c.getProperty(w[2]);
                if (p == null) throw new IllegalArgumentException("no slot " + w[2]);
                c.set(p, convert(c.get(p), w.length > 3 ? w[3] : ""), null);
                return w[2] + " = " + display(c.get(p));
            }
            case "invoke": {
                BComponent c = resolve(w[1]);
                Slot a = c.getSlot(w[2]);
                if (!(a instanceof Action)) throw new IllegalArgumentException("no action " + w[2]);
                c.invoke((Action) a, null, null);
                return "invoked " + w[2];
            }
            case "addtarget": {
                BComponent svc = resolve("supervisor:/Services/IxtemexSupervisorService");
                svc.add(w[1], new BJaceTarget());
                return "added supervisor:/Services/IxtemexSupervisorService/" + w[1];
            }
            case "send": {
                BComponent c = resolve(w[1]);
                ((BBacnetIpNetworkPort) c).sendNpdu(w[2], HexFormat.of().parseHex(w[3].replace(" ", "")));
                return "sent";
            }
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    private BComponent resolve(String ref) {
        int colon = ref.indexOf(':');
        BStation station = colon < 0 ? null : stations.get(ref.substring(0, colon));
        if (station == null) throw new IllegalArgumentException("no station in " + ref);
        BComponent c = station;
        for (String name : ref.substring(colon + 1).split("/")) {
            if (name.isEmpty()) continue;
            Object v = c.get(name);
            if (!(v instanceof BComponent)) throw new IllegalArgumentException("no component " + ref);
            c = (BComponent) v;
        }
        return c;
    }

    private static String display(Object v) {
        return v instanceof BComponent ? "{" + ((BComponent) v).getType().getTypeName() + "}" : String.valueOf(v);
    }

    /** Converts text to the kind of value the slot holds now. */
    private static Object convert(Object current, String text) throws Exception {
        // The checks expect the stub's components to hand back plain Java values such as Boolean,
        // Integer, Long, Double or String, and convert returns the same kinds for set. Real
        // Niagara components differ: get returns BValue objects such as BBoolean, BInteger or
        // BString, and set takes a BValue, so none of the first four checks would ever match
        // there.
        if (current instanceof Boolean) return Boolean.parseBoolean(text);
        if (current instanceof Integer) return Integer.parseInt(text);
        if (current instanceof Long) return Long.parseLong(text);
        if (current instanceof Double) return Double.parseDouble(text);
        if (current instanceof BPassword) return BPassword.make(text);
        if (current instanceof BFrozenEnum) {
            NiagaraEnum range = current.getClass().getAnnotation(NiagaraEnum.class);
            for (int i = 0; i < range.range().length; i++) {
                if (range.range()[i].value().equals(text)) {
                    return current.getClass().getMethod("make", int.class).invoke(null, i);
                }
            }
            throw new IllegalArgumentException("no tag " + text);
        }
        return text;
    }
}
