/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.util.Version;

/**
 * Process-wide entry points: types, the current station and its services.
 * <p>
 * Several stations may run in one process. The station a piece of code belongs to is kept per
 * thread while the stand-in calls into a component (start, stop, slot change, action), and
 * threads started from there inherit it, so {@link #getStation()} answers that station.
 */
public final class Sys {
    private static final Map<Class<?>, Type> TYPES = new ConcurrentHashMap<>();
    private static final InheritableThreadLocal<BStation> CURRENT = new InheritableThreadLocal<>();
    private static final List<BStation> RUNNING = new CopyOnWriteArrayList<>();

    /** Work done in a station's name. */
    interface StationTask {
        Object run() throws Exception;
    }

    private Sys() {}

    /** @return the type of {@code cls}, created once */
    public static Type loadType(Class<?> cls) {
        return TYPES.computeIfAbsent(cls, Type::new);
    }

    /**
     * @return the station of the calling code; when the thread belongs to none, the only running
     *         station, else null
     */
    public static BStation getStation() {
        BStation current = CURRENT.get();
        if (current != null) return current;
        return RUNNING.size() == 1 ? RUNNING.get(0) : null;
    }

    /** @return the first service of that type under the current station's Services, or null */
    public static BComponent getService(Type type) {
        BStation station = getStation();
        if (station == null) return null;
        for (BComponent kid : station.getServices().getChildComponents()) {
            if (type.getTypeClass().isInstance(kid)) return kid;
        }
        return null;
    }

    /** @return the framework version this stand-in reports */
    public static Version getBajaVersion() {
        return new Version(System.getProperty("standin.bajaVersion", "4.15-standin"));
    }

    static void stationStarted(BStation station) {
        RUNNING.add(station);
    }

    static void stationStopped(BStation station) {
        RUNNING.remove(station);
    }

    /** Runs {@code task} with {@code station} as the calling code's station. */
    static Object inStation(BStation station, StationTask task) throws Exception {
        BStation previous = CURRENT.get();
        if (station != null) CURRENT.set(station);
        try {
            return task.run();
        } finally {
            CURRENT.set(previous);
        }
    }
}
