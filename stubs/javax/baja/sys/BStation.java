/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

import java.io.File;

import javax.baja.naming.BOrd;

/**
 * A station: the root component, with {@code Services} and {@code Drivers} children and a home
 * directory that {@code file:^} ORDs resolve under.
 */
public class BStation extends BComponent {
    private final String stationName;
    private final File home;

    /**
     * @param stationName the station's name
     * @param home        its home directory
     */
    public BStation(String stationName, File home) {
        this.stationName = stationName;
        this.home = home;
        add("Services", new BComponent());
        add("Drivers", new BComponent());
    }

    /** @return the station's name */
    public String getStationName() {
        return stationName;
    }

    /** @return the station's home directory */
    public File getHome() {
        return home;
    }

    /** @return the Services container */
    public BComponent getServices() {
        return (BComponent) get("Services");
    }

    /** @return an ORD that identifies this station */
    public BOrd getHandleOrd() {
        return BOrd.make("station:|h:" + Integer.toHexString(System.identityHashCode(this)));
    }

    /** Starts the station: every component's {@code started()}, parents first. */
    public void startStation() {
        home.mkdirs();
        Sys.stationStarted(this);
        start();
    }

    /** Stops the station: every component's {@code stopped()}, children first. */
    public void stopStation() {
        stop();
        Sys.stationStopped(this);
    }
}
