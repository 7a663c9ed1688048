package com.ixtemex.niagara.capture.baja;

import com.ixtemex.niagara.capture.core.ServerValidationState;
import com.ixtemex.niagara.capture.net.HttpAdapter;
import com.ixtemex.niagara.capture.net.KeepAliveMonitor;
import com.ixtemex.niagara.capture.net.ServerConfig;
import com.ixtemex.niagara.capture.relay.ApiKeyDeduplicator;
import com.ixtemex.niagara.capture.relay.CollectionOrchestrator;
import com.ixtemex.niagara.capture.relay.FoxFileJaceConnection;
import com.ixtemex.niagara.capture.relay.JaceConnection;
import com.ixtemex.niagara.capture.util.Clock;
import com.ixtemex.niagara.capture.util.StationFileResolver;

import java.io.File;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.fox.BFoxProxySession;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BIUserCredentials;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Supervisor Service for managing collection across multiple JACEs.
 *
 * PURPOSE:
 * This service is placed on a central "Supervisor" JACE to collect packet data
 * from multiple remote JACEs. It connects to each JACE over FOX
 * and retrieves packet data.
 *
 * WHERE IT GOES:
 * - Place BIxtemexSupervisorService in Services on the Supervisor JACE
 * - Configure BJaceTarget child components for each JACE to collect from
 *
 * USAGE:
 * 1. Set enabled=true to start server pinging
 * 2. Configure JaceTarget children with FOX credentials for each target
 * 3. Use collectNow action to trigger immediate collection
 * 4. Collected data is sent to the configured server
 *
 * TOOLBAR:
 * - enabled: Master on/off switch - starts/stops all background services
 * - status: Current supervisor status (auto-updated)
 * - serverUrl: URL of the upload server to send data to
 * - serverValidation: Result of server validation
 * - collectionIntervalSec: How often to collect data (seconds)
 * - managedJaceCount: Number of configured JACEs (auto-updated)
 * - collectNow: Action to trigger immediate collection from all JACEs
 * - pingServer: Action to ping the configured upload server
 *
 * CHILD COMPONENTS:
 * Add BJaceTarget components for each JACE to collect from.
 * Each JaceTarget needs:
 * - foxHost: IP/hostname of the target JACE
 * - port: FOX port
 * - username/password: FOX credentials
 * - apiKey: API key of the target JACE
 */
@NiagaraType
@NiagaraProperties({
    // Service Control
    @NiagaraProperty(
        name = "enabled",
        type = "boolean",
        defaultValue = "false",
        flags = 8
    ),

    // Status
    @NiagaraProperty(
        name = "status",
        type = "String",
        defaultValue = "idle",
        flags = 9
    ),

    // Server Configuration
    @NiagaraProperty(
        name = "serverUrl",
        type = "String",
        defaultValue = "https://app.capture-server.example",
        flags = 8
    ),
    @NiagaraProperty(
        name = "serverValidation",
        type = "String",
        defaultValue = "N/A",
        flags = 1
    ),

    // Collection Settings
    @NiagaraProperty(
        name = "collectionIntervalSec",
        type = "int",
        defaultValue = "60",
        flags = 8
    ),

    // Statistics
    @NiagaraProperty(
        name = "managedJaceCount",
        type = "int",
        defaultValue = "0",
        flags = 3
    ),

    // Discovery: when enabled, importFromNiagaraNetwork only adds stations
    // whose remote Services component contains a BIxtemexPacketCaptureService.
    // Stations without the service, or that cannot be checked, are skipped.
    @NiagaraProperty(
        name = "importOnlyWithIxtemexService",
        type = "boolean",
        defaultValue = "true",
        flags = 8
    )
})
@NiagaraActions({
    @NiagaraAction(
        name = "collectNow"
    ),
    @NiagaraAction(
        name = "pingServer"
    ),
    @NiagaraAction(
        name = "importFromNiagaraNetwork"
    )
})
public class BIxtemexSupervisorService extends BComponent
        implements KeepAliveMonitor.StateChangeListener,
                   CollectionOrchestrator.StatusListener {

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    //region Property "enabled"

    /**
     * Slot for the {@code enabled} property.
     * Master enable/disable switch for the supervisor. Setting to true starts
     * server pinging and data collection. Setting to false stops everything.
     * @see #getEnabled
     * @see #setEnabled
     */
    public static final Property enabled = newProperty(8, false, null);

    /**
     * Get the {@code enabled} property.
     * Master enable/disable switch for the supervisor. Setting to true starts
     * server pinging and data collection. Setting to false stops everything.
     * @see #enabled
     */
    public boolean getEnabled() { return getBoolean(enabled); }

    /**
     * Set the {@code enabled} property.
     * Master enable/disable switch for the supervisor. Setting to true starts
     * server pinging and data collection. Setting to false stops everything.
     * @see #enabled
     */
    public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

    //endregion

    //region Property "status"

    /**
     * Slot for the {@code status} property.
     * Current status of the supervisor service.
     * @see #getStatus
     * @see #setStatus
     */
    public static final Property status = newProperty(9, "idle", null);

    /**
     * Get the {@code status} property.
     * Current status of the supervisor service.
     * @see #status
     */
    public String getStatus() { return getString(status); }

    /**
     * Set the {@code status} property.
     * Current status of the supervisor service.
     * @see #status
     */
    public void setStatus(String v) { setString(status, v, null); }

    //endregion

    //region Property "serverUrl"

    /**
     * Slot for the {@code serverUrl} property.
     * The URL of the upload server to send collected data to.
     * @see #getServerUrl
     * @see #setServerUrl
     */
    public static final Property serverUrl = newProperty(8, "https://app.capture-server.example", null);

    /**
     * Get the {@code serverUrl} property.
     * The URL of the upload server to send collected data to.
     * @see #serverUrl
     */
    public String getServerUrl() { return getString(serverUrl); }

    /**
     * Set the {@code serverUrl} property.
     * The URL of the upload server to send collected data to.
     * @see #serverUrl
     */
    public void setServerUrl(String v) { setString(serverUrl, v, null); }

    //endregion

    //region Property "serverValidation"

    /**
     * Slot for the {@code serverValidation} property.
     * Result of the most recent server validation check.
     * @see #getServerValidation
     * @see #setServerValidation
     */
    public static final Property serverValidation = newProperty(1, "N/A", null);

    /**
     * Get the {@code serverValidation} property.
     * Result of the most recent server validation check.
     * @see #serverValidation
     */
    public String getServerValidation() { return getString(serverValidation); }

    /**
     * Set the {@code serverValidation} property.
     * Result of the most recent server validation check.
     * @see #serverValidation
     */
    public void setServerValidation(String v) { setString(serverValidation, v, null); }

    //endregion

    //region Property "collectionIntervalSec"

    /**
     * Slot for the {@code collectionIntervalSec} property.
     * Interval between data collection cycles in seconds.
     * @see #getCollectionIntervalSec
     * @see #setCollectionIntervalSec
     */
    public static final Property collectionIntervalSec = newProperty(8, 60, null);

    /**
     * Get the {@code collectionIntervalSec} property.
     * Interval between data collection cycles in seconds.
     * @see #collectionIntervalSec
     */
    public int getCollectionIntervalSec() { return getInt(collectionIntervalSec); }

    /**
     * Set the {@code collectionIntervalSec} property.
     * Interval between data collection cycles in seconds.
     * @see #collectionIntervalSec
     */
    public void setCollectionIntervalSec(int v) { setInt(collectionIntervalSec, v, null); }

    //endregion

    //region Property "managedJaceCount"

    /**
     * Slot for the {@code managedJaceCount} property.
     * Number of JACE targets currently configured.
     * @see #getManagedJaceCount
     * @see #setManagedJaceCount
     */
    public static final Property managedJaceCount = newProperty(3, 0, null);

    /**
     * Get the {@code managedJaceCount} property.
     * Number of JACE targets currently configured.
     * @see #managedJaceCount
     */
    public int getManagedJaceCount() { return getInt(managedJaceCount); }

    /**
     * Set the {@code managedJaceCount} property.
     * Number of JACE targets currently configured.
     * @see #managedJaceCount
     */
    public void setManagedJaceCount(int v) { setInt(managedJaceCount, v, null); }

    //endregion

    //region Property "importOnlyWithIxtemexService"

    /**
     * Slot for the {@code importOnlyWithIxtemexService} property.
     * When true, importFromNiagaraNetwork only imports stations whose remote
     * Station object exposes a BIxtemexPacketCaptureService. When false, all
     * NiagaraStations under the engine's NiagaraNetwork driver are imported.
     * @see #getImportOnlyWithIxtemexService
     * @see #setImportOnlyWithIxtemexService
     */
    public static final Property importOnlyWithIxtemexService = newProperty(8, true, null);

    /**
     * Get the {@code importOnlyWithIxtemexService} property.
     * When true, importFromNiagaraNetwork only imports stations whose remote
     * Station object exposes a BIxtemexPacketCaptureService. When false, all
     * NiagaraStations under the engine's NiagaraNetwork driver are imported.
     * @see #importOnlyWithIxtemexService
     */
    public boolean getImportOnlyWithIxtemexService() { return getBoolean(importOnlyWithIxtemexService); }

    /**
     * Set the {@code importOnlyWithIxtemexService} property.
     * When true, importFromNiagaraNetwork only imports stations whose remote
     * Station object exposes a BIxtemexPacketCaptureService. When false, all
     * NiagaraStations under the engine's NiagaraNetwork driver are imported.
     * @see #importOnlyWithIxtemexService
     */
    public void setImportOnlyWithIxtemexService(boolean v) { setBoolean(importOnlyWithIxtemexService, v, null); }

    //endregion

    //region Action "collectNow"

    /**
     * Slot for the {@code collectNow} action.
     * Trigger immediate data collection from all configured JACEs.
     * @see #collectNow()
     */
    public static final Action collectNow = newAction(256, null);

    /**
     * Invoke the {@code collectNow} action.
     * Trigger immediate data collection from all configured JACEs.
     * @see #collectNow
     */
    public void collectNow() { invoke(collectNow, null, null); }

    //endregion

    /**
     * Actual collectNow implementation.
     * Called by the Niagara framework when the collectNow action is invoked.
     * Guards against being called when service is disabled or not initialized.
     */
    public void doCollectNow() {
        // Checked before the orchestrator so that a disabled service shows the "enable service
        // first" hint even when initialisation also failed.
        if (!getEnabled()) {
            LOG.warning("[Supervisor] collectNow blocked - service not enabled");
            setStatus("error - enable service first");
            return;
        }

        // orchestrator stays null when initializeComponents threw before building it, because
        // started() logs that failure and carries on.
        if (orchestrator == null) {
            LOG.warning("[Supervisor] collectNow blocked - not initialized");
            setStatus("error - not initialized");
            return;
        }

        LOG.info("[Supervisor] Manual collection requested");
        setStatus("collecting...");

        // The cycle runs on its own daemon thread so the action returns at once. A failure is
        // reported only through status. Every invocation starts a fresh thread, separate from any
        // cycle already running.
        Thread collectThread = new Thread(() -> {
            try {
                orchestrator.runOneCycle();
            } catch (Exception e) {
                LOG.log(Level.WARNING, "[Supervisor] Manual collection failed", e);
                // getMessage() can be null, which gives the status "error - null".
                setStatus("error - " + e.getMessage());
            }
        }, "SupervisorCollectNow");
        collectThread.setDaemon(true);
        collectThread.start();
    }
    //region Action "pingServer"

    /**
     * Slot for the {@code pingServer} action.
     * Manually ping the upload server to check connectivity.
     * @see #pingServer()
     */
    public static final Action pingServer = newAction(8, null);

    /**
     * Invoke the {@code pingServer} action.
     * Manually ping the upload server to check connectivity.
     * @see #pingServer
     */
    public void pingServer() { invoke(pingServer, null, null); }

    //endregion

    /**
     * Actual pingServer implementation.
     * Called by the Niagara framework when the pingServer action is invoked.
     * Always allows the ping attempt - it will report appropriate errors if not initialized.
     */
    public void doPingServer() {
        LOG.info("[Supervisor] === Ping Server ===");
        LOG.info("[Supervisor] Config: serverUrl=" + getServerUrl());

        // If not initialized, report error
        if (keepAliveMonitor == null) {
            LOG.warning("[Supervisor] keepAliveMonitor is null - service not initialized");
            setStatus("ping failed - not initialized");
            return;
        }

        try {
            // Unlike the probe in updateServerConfig, this check runs on the thread that invoked
            // the action and blocks until checkNow returns.
            ServerValidationState result = keepAliveMonitor.checkNow();

            if (result == ServerValidationState.REACHABLE) {
                setStatus("ping OK");
            } else {
                // Every state other than REACHABLE counts as a failure, and that state's display
                // text is appended.
                setStatus("ping failed - " + result.getDisplayText());
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "[Supervisor] Ping EXCEPTION", e);
            setStatus("ping failed - " + e.getMessage());
        }
    }

    //region Action "importFromNiagaraNetwork"

    /**
     * Slot for the {@code importFromNiagaraNetwork} action.
     * Auto-discover NiagaraStations under this engine's NiagaraNetwork driver
     * and add each as a BJaceTarget child. Stations that already have a
     * BJaceTarget slot with the same name are skipped.
     * @see #importFromNiagaraNetwork()
     */
    public static final Action importFromNiagaraNetwork = newAction(256, null);

    /**
     * Invoke the {@code importFromNiagaraNetwork} action.
     * @see #importFromNiagaraNetwork
     */
    public void importFromNiagaraNetwork() { invoke(importFromNiagaraNetwork, null, null); }

    //endregion

    //region Type

    @Override
    public Type getType() { return TYPE; }

    /**
     * Type for this BIxtemexSupervisorService.
     */
    public static final Type TYPE = Sys.loadType(BIxtemexSupervisorService.class);

    //endregion Type

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    private static final Logger LOG = Logger.getLogger(BIxtemexSupervisorService.class.getName());

    // shared product logo for component views
    private static final BIcon icon =
            BIcon.make("module://ixtemexCapture/com/ixtemex/images/Ixtemex-Logo-16.png");

    @Override
    public BIcon getIcon() { return icon; }

    // This is the directory name handed to StationFileResolver.ensureStationDirectory. The
    // resulting directory is given to the orchestrator as its storage.
    private static final String STORAGE_DIR_NAME = "ixtemex";

    // Core components (transient - not persisted)
    private transient HttpAdapter httpAdapter;
    // These fields are rebuilt on every start. Each one stays null if initializeComponents throws
    // before reaching it, so every user null-checks them.
    private transient KeepAliveMonitor keepAliveMonitor;
    private transient CollectionOrchestrator orchestrator;
    private transient File storageDir;
    private transient Clock clock;

    // Components are built before the enabled check so that startServices finds them. With
    // enabled=false they exist but stay idle until changed() sees enabled turn true.
    @Override
    public void started() throws Exception {
        super.started();

        // Initialize core components
        initializeComponents();

        // Start services if enabled
        if (getEnabled()) {
            startServices();
        }
    }

    @Override
    public void stopped() throws Exception {
        // Background work is stopped before the component itself stops.
        stopServices();
        super.stopped();
    }

    @Override
    public void changed(Property prop, Context cx) {
        super.changed(prop, cx);

        // At runtime this is the on/off switch. started() only applies the saved value when the
        // station boots.
        if (prop == enabled) {
            if (getEnabled()) {
                startServices();
            } else {
                stopServices();
            }
        } else if (prop == serverUrl) {
            // A new URL is pushed to both the monitor and the orchestrator, and a background probe
            // follows.
            updateServerConfig();
        } else if (prop == collectionIntervalSec) {
            if (orchestrator != null) {
                // The multiplication is done in long, so large second counts cannot overflow int
                // (60 s gives 60000 ms). Zero or negative values are passed through without a
                // range check.
                orchestrator.setCollectionIntervalMs(getCollectionIntervalSec() * 1000L);
                LOG.info("[Supervisor] Collection interval updated to " + getCollectionIntervalSec() + "s");
            }
        }
        // Note: managedJaceCount refresh happens in discoverJaces() during collection cycle
    }

    //region Component Initialization

    private void initializeComponents() {
        // Any exception leaves the remaining fields null. The service then stays loaded but inert,
        // and the actions report "not initialized".
        try {
            // Resolve station file storage directory
            storageDir = StationFileResolver.ensureStationDirectory(STORAGE_DIR_NAME);

            // Initialize clock (system clock for production)
            clock = Clock.system();

            // Initialize HTTP adapter
            httpAdapter = HttpAdapter.createDefault();

            // Initialize keep-alive monitor
            keepAliveMonitor = new KeepAliveMonitor(httpAdapter, clock);
            // The listener is registered before updateServerConfig runs its probe, so the first
            // validation result reaches serverValidation.
            keepAliveMonitor.setStateChangeListener(this);

            // Initialize orchestrator
            orchestrator = new CollectionOrchestrator(
                this::discoverJaces,
                httpAdapter,
                keepAliveMonitor,
                clock,
                storageDir
            );
            // The status listener is attached before any start, so the first cycle's status
            // updates are not lost.
            orchestrator.setStatusListener(this);
            // Same seconds-to-milliseconds conversion as in changed().
            orchestrator.setCollectionIntervalMs(getCollectionIntervalSec() * 1000L);

            // Configure server
            updateServerConfig();

            LOG.info("[Supervisor] BIxtemexSupervisorService initialized");

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[Supervisor] Failed to initialize supervisor service", e);
        }
    }

    // The monitor starts before the orchestrator, and stopServices stops them in reverse order.
    // The orchestrator therefore never runs while the monitor is stopped during either transition.
    private void startServices() {
        try {
            if (keepAliveMonitor != null) {
                keepAliveMonitor.start();
            }
            if (orchestrator != null) {
                orchestrator.start();
            }
            LOG.info("[Supervisor] Supervisor services started");
        } catch (Exception e) {
            // If keepAliveMonitor.start throws, orchestrator.start is skipped. The error is only
            // logged and status is left unchanged.
            LOG.log(Level.SEVERE, "[Supervisor] Failed to start services", e);
        }
    }

    private void stopServices() {
        try {
            if (orchestrator != null) {
                orchestrator.stop();
            }
            if (keepAliveMonitor != null) {
                keepAliveMonitor.stop();
            }

            // Status returns to "idle" only when both stop calls return normally.
            setStatus("idle");
            LOG.info("[Supervisor] Supervisor services stopped");

        } catch (Exception e) {
            LOG.log(Level.WARNING, "[Supervisor] Error stopping services", e);
        }
    }

    private void updateServerConfig() {
        // This is a no-op until initialisation has built the monitor.
        if (keepAliveMonitor == null) return;

        // One config object is shared by the monitor and the orchestrator, so both see the same
        // URL.
        ServerConfig config = ServerConfig.fromUrl(getServerUrl()).build();
        keepAliveMonitor.setConfig(config);

        if (orchestrator != null) {
            orchestrator.setConfig(config);
        }

        // Trigger immediate server check in background thread.
        // Catch everything so a probe failure is only logged.
        Thread probe = new Thread(() -> {
            // checkNow runs off the calling thread so that a property change is not held up by a
            // network round trip.
            try {
                keepAliveMonitor.checkNow();
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "[Supervisor] Unexpected error during server probe", t);
            }
        }, "SupervisorServerProbe");
        probe.setDaemon(true);
        probe.start();
    }

    //endregion

    //region JACE Discovery

    /**
     * Discover enabled BJaceTarget children as JaceConnection instances.
     * This is called by the CollectionOrchestrator.
     *
     * <p>API key uniqueness is enforced across the current snapshot via
     * ApiKeyDeduplicator; slots it drops get their lastResult set to the
     * reason so the user can see what happened, and no connection is built
     * for them.</p>
     *
     * @return List of enabled JACE connections
     */
    List<JaceConnection> discoverJaces() {
        // First pass: collect every enabled+valid target into a working list so
        // we can detect apiKey collisions before building JaceConnections.
        List<TargetWithCreds> survivors = new ArrayList<>();

        // The whole scan sits in one try. An exception part way through keeps the survivors found
        // so far, and they still go through deduplication.
        try {
            // Slot order sets the scan order, and the LinkedHashMap below preserves it.
            Slot[] slots = getSlotsArray();
            LOG.fine("[Supervisor] discoverJaces scanning " + slots.length + " slot(s)");

            for (Slot slot : slots) {
                if (slot instanceof Property) {
                    Object child;
                    try {
                        // A child whose value cannot be read is skipped silently.
                        child = get((Property) slot);
                    } catch (Exception e) {
                        continue;
                    }

                    if (child instanceof BJaceTarget) {
                        BJaceTarget target = (BJaceTarget) child;

                        // Disabled targets are skipped without touching lastResult.
                        if (!target.getEnabled()) {
                            continue;
                        }

                        String host = target.getFoxHost();
                        String user = target.getUsername();
                        // A missing host or username is logged only at FINE and leaves lastResult
                        // untouched, unlike a missing API key. An empty password is not checked
                        // here.
                        if (host.isEmpty() || user.isEmpty()) {
                            LOG.fine("[Supervisor] Skipping " + slot.getName()
                                + " - missing foxHost or username");
                            continue;
                        }

                        // The trimmed key is the value that is deduplicated and sent, so
                        // surrounding whitespace never makes two keys differ.
                        String apiKeyValue = target.getApiKey().trim();
                        if (apiKeyValue.isEmpty()) {
                            LOG.warning("[Supervisor] Skipping " + slot.getName()
                                + " - no API key configured");
                            target.setLastResult("skipped - no API key");
                            continue;
                        }

                        String pass;
                        try {
                            // If the password cannot be read, the target is skipped without a
                            // lastResult update.
                            pass = target.getPassword().getValue();
                        } catch (SecurityException se) {
                            LOG.warning("[Supervisor] Cannot read password for "
                                + slot.getName() + ": " + se.getMessage());
                            continue;
                        }

                        survivors.add(new TargetWithCreds(
                            slot.getName(), target, apiKeyValue, host, user, pass));
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "[Supervisor] Error during JACE discovery", e);
        }

        // Indexed by slot name so we can stamp lastResult on dropped slots;
        // LinkedHashMap keeps the scan order.
        LinkedHashMap<String, TargetWithCreds> bySlot = new LinkedHashMap<>();
        // Slot names are unique within a component, so no survivor overwrites another here.
        for (TargetWithCreds tc : survivors) {
            bySlot.put(tc.slotName, tc);
        }

        // --- API key uniqueness check (single seam, runs every cycle) ---
        List<ApiKeyDeduplicator.Candidate> candidates = new ArrayList<>();
        for (TargetWithCreds tc : survivors) {
            candidates.add(new ApiKeyDeduplicator.Candidate(tc.slotName, tc.apiKey));
        }
        // The deduplicator decides which slots are kept. Dropped reasons are keyed by slot name,
        // which is why the map above exists.
        ApiKeyDeduplicator.Verdict verdict = ApiKeyDeduplicator.partition(candidates);

        for (Map.Entry<String, String> entry : verdict.getDroppedReasons().entrySet()) {
            String droppedName = entry.getKey();
            String reason = entry.getValue();
            TargetWithCreds tc = bySlot.get(droppedName);
            if (tc != null) {
                tc.target.setLastResult(reason);
                // Only a masked form of the key is logged, for example "abcd1234" becomes
                // "abcd...".
                String masked = maskApiKey(tc.apiKey);
                LOG.warning("[Supervisor] " + droppedName + " apiKey '" + masked
                    + "' " + reason);
            }
        }

        // --- Build the JaceConnection list from the kept candidates only ---
        List<JaceConnection> jaces = new ArrayList<>();
        for (ApiKeyDeduplicator.Candidate kept : verdict.getKept()) {
            TargetWithCreds tc = bySlot.get(kept.getSlotName());
            if (tc == null) continue; // shouldn't happen - kept was derived from survivors
            // Port and secure flag are read from the target now, not during the first pass. The
            // slot name goes in first and comes back as stationName in onJaceOutcome.
            jaces.add(new FoxFileJaceConnection(
                tc.slotName,
                tc.host,
                tc.target.getPort(),
                tc.target.getSecureConnection(),
                tc.user,
                tc.pass,
                tc.apiKey));
        }

        // The count covers only connections actually built. Disabled, incomplete and
        // deduplicated-away targets are excluded.
        setManagedJaceCount(jaces.size());
        LOG.info("[Supervisor] Discovered " + jaces.size() + " JACE(s)");

        return jaces;
    }

    /** In-flight aggregate used while partitioning by apiKey at scan time. */
    private static final class TargetWithCreds {
        final String slotName;
        final BJaceTarget target;
        final String apiKey;
        final String host;
        final String user;
        final String pass;

        TargetWithCreds(String slotName, BJaceTarget target, String apiKey,
                        String host, String user, String pass) {
            this.slotName = slotName;
            this.target = target;
            this.apiKey = apiKey;
            this.host = host;
            this.user = user;
            this.pass = pass;
        }
    }

    /** Show the first 4 chars and mask the rest; shorter keys are fully masked. */
    private static String maskApiKey(String apiKey) {
        // Null or fewer than four characters gives "****". From four characters up, the first four
        // are kept and "..." is appended.
        if (apiKey == null || apiKey.length() < 4) return "****";
        return apiKey.substring(0, 4) + "...";
    }

    //endregion

    //region StateChangeListener Implementation

    @Override
    public void onServerStateChanged(ServerValidationState newState) {
        // The validation property mirrors the monitor's display text directly.
        setServerValidation(newState.getDisplayText());
    }

    //endregion

    //region StatusListener Implementation

    @Override
    public void onStatusChanged(String status) {
        setStatus(status);
    }

    @Override
    public void onCycleComplete(int collected, int jaceCount) {
        // This overwrites the count set by discoverJaces with the orchestrator's figure for the
        // cycle.
        setManagedJaceCount(jaceCount);
        LOG.info("[Supervisor] Cycle complete: collected " + collected + " from " + jaceCount + " JACE(s)");
    }

    @Override
    public void onJaceOutcome(String stationName, String outcome) {
        // stationName is matched against slot names, because connections are built with the slot
        // name. Outcomes for slots renamed, removed or replaced since the scan are dropped.
        Slot s = getSlot(stationName);
        if (!(s instanceof Property)) return;
        Object v;
        try { v = get((Property) s); } catch (Exception e) { return; }
        if (!(v instanceof BJaceTarget)) return;
        // Drop sub-second precision from the timestamp.
        String stamp = LocalTime.now().withNano(0).toString();
        ((BJaceTarget) v).setLastResult(outcome + " at " + stamp);
    }

    //endregion

    //region importFromNiagaraNetwork

    /**
     * Auto-import NiagaraStations under this engine's NiagaraNetwork driver.
     *
     * <p>Walks {@code Sys.getStation() -> Drivers -> NiagaraNetwork -> [stations]},
     * reading the station connection settings via reflection. For each
     * NiagaraStation child:
     *
     * <ul>
     *   <li>If {@code importOnlyWithIxtemexService=true}, the remote station's
     *       {@code Services} component must contain a {@code BIxtemexPacketCaptureService}
     *       child; otherwise the station is skipped. No marker filter is applied
     *       - presence of the capture service is enough.</li>
     *   <li>Existing BJaceTarget slot with the same name is skipped (idempotent re-import).</li>
     *   <li>Otherwise a new BJaceTarget is added via {@code add(slotName, target)}
     *       with host/port/username/secure-flag read from the station's
     *       {@code clientConnection}.</li>
     * </ul>
     */
    public void doImportFromNiagaraNetwork() {
        LOG.info("[Supervisor] === Import from NiagaraNetwork ===");
        int imported = 0;
        int skipped = 0;
        int failed = 0;
        int noService = 0;
        int unverified = 0;
        // The filter is read once, so changing it during an import does not affect the run already
        // in progress.
        final boolean filter = getImportOnlyWithIxtemexService();

        try {
            // Casting null succeeds, so a missing Drivers slot reaches the null check instead of
            // throwing here.
            BComponent drivers = (BComponent) Sys.getStation().get("Drivers");
            if (drivers == null) {
                setStatus("import: no Drivers component");
                return;
            }

            // The network slot may have any name. Walk slots and pick children
            // whose type name contains "NiagaraNetwork" to skip other driver networks.
            for (Slot networkSlot : drivers.getSlotsArray()) {
                if (!(networkSlot instanceof Property)) continue;
                Object networkObj = drivers.get((Property) networkSlot);
                if (!(networkObj instanceof BComponent)) continue;
                BComponent network = (BComponent) networkObj;

                String netTypeName = network.getType().getTypeName();
                // This is a substring match on the type name, so any type whose name contains
                // "NiagaraNetwork" is walked.
                if (!netTypeName.contains("NiagaraNetwork")) continue;

                // Each NiagaraStation under the network is one box.
                for (Slot stationSlot : network.getSlotsArray()) {
                    if (!(stationSlot instanceof Property)) continue;
                    Object stationObj = network.get((Property) stationSlot);
                    if (!(stationObj instanceof BComponent)) continue;
                    BComponent niagaraStation = (BComponent) stationObj;

                    String typeName = niagaraStation.getType().getTypeName();
                    // The same substring rule applies to stations.
                    if (!typeName.contains("NiagaraStation")) continue;

                    // The station's slot name becomes the target's slot name. It later identifies
                    // the target in discovery and outcome reporting.
                    String name = stationSlot.getName();
                    Slot existing = getSlot(name);
                    // Only an existing BJaceTarget counts as already imported. A different kind of
                    // slot with the same name falls through, add() then fails, and the station is
                    // counted as failed.
                    if (existing instanceof Property) {
                        Object existingValue = get((Property) existing);
                        if (existingValue instanceof BJaceTarget) {
                            LOG.info("[Supervisor] Import skip (already exists): " + name);
                            skipped++;
                            continue;
                        }
                    }

                    // Presence check: connect to the remote station and look
                    // for a BIxtemexPacketCaptureService under its Services
                    // component, resolved by ORD.
                    if (filter) {
                        // Each check opens a FOX session to the remote station in turn, on the
                        // action's thread.
                        IxtemexProbe probe = remoteHasIxtemexService(niagaraStation, name);
                        if (probe == IxtemexProbe.ABSENT) {
                            LOG.info("[Supervisor] Import skip (no IxtemexCapture service): " + name);
                            noService++;
                            continue;
                        }
                        if (probe == IxtemexProbe.UNKNOWN) {
                            LOG.warning("[Supervisor] Import skip "
                                + "(could not verify IxtemexCapture service, "
                                + "JACE unreachable or cert not trusted): " + name);
                            unverified++;
                            continue;
                        }
                    }

                    try {
                        BJaceTarget target = buildTargetFromStation(niagaraStation);
                        // buildTargetFromStation sets no password and no API key. Both must be
                        // filled in on the new target before discovery will use it.
                        add(name, target);
                        LOG.info("[Supervisor] Imported JACE: " + name
                            + " (" + target.getFoxHost() + ":" + target.getPort()
                            + " as " + target.getUsername() + ")");
                        imported++;
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "[Supervisor] Failed to import " + name, e);
                        failed++;
                    }
                }
            }

            // Zero counters other than imported and skipped are omitted, for example "imported 2;
            // skipped 1; unverified 1".
            setStatus("imported " + imported + "; skipped " + skipped
                + (noService > 0 ? "; no-service " + noService : "")
                + (unverified > 0 ? "; unverified " + unverified : "")
                + (failed > 0 ? "; failed " + failed : ""));
            LOG.info("[Supervisor] Import complete: imported=" + imported
                + " skipped=" + skipped + " noService=" + noService
                + " unverified=" + unverified + " failed=" + failed);
        } catch (Exception e) {
            // An exception outside the per-station try ends the import, and the counters gathered
            // so far are not reported.
            LOG.log(Level.WARNING, "[Supervisor] Import failed", e);
            setStatus("import error - " + e.getMessage());
        }
    }

    /**
     * Build a BJaceTarget populated from the local NiagaraStation's
     * clientConnection props. All access via reflection.
     */
    private BJaceTarget buildTargetFromStation(BComponent niagaraStation) throws Exception {
        // Reflection keeps this class free of compile-time references to the driver's types. A
        // renamed or missing method throws, and the caller counts that station as failed.
        Object fcc = niagaraStation.getClass().getMethod("getClientConnection")
            .invoke(niagaraStation);

        String host = "";
        // These fallbacks apply when there is no client connection or a value is missing. Port
        // 1911 matches the fallback used in remoteHasIxtemexService.
        int port = 1911;
        String username = "";
        boolean secure = true;

        if (fcc != null) {
            // The remote host object is read reflectively and asked for its hostname.
            Object hostObj = fcc.getClass().getMethod("getRemoteHost").invoke(fcc);
            if (hostObj != null) {
                Object hostname = hostObj.getClass().getMethod("getHostname")
                    .invoke(hostObj);
                if (hostname != null) host = hostname.toString();
            }

            Object portObj = fcc.getClass().getMethod("getPort").invoke(fcc);
            // A port that is not an Integer keeps the fallback.
            if (portObj instanceof Integer) port = (Integer) portObj;

            Object userObj = fcc.getClass().getMethod("getUsername").invoke(fcc);
            if (userObj != null) username = userObj.toString();

            // A null or non-Boolean result gives false. The secure default of true therefore
            // survives only when fcc is null.
            secure = Boolean.TRUE.equals(
                fcc.getClass().getMethod("getUseFoxs").invoke(fcc));
        }

        BJaceTarget target = new BJaceTarget();
        target.setFoxHost(host);
        target.setPort(port);
        target.setUsername(username);
        target.setSecureConnection(secure);
        // password is not set here
        return target;
    }

    /** Three-state remote service probe. UNKNOWN lets us distinguish "JACE
     *  reported no such service" from "we couldn't reach the JACE" - the
     *  caller warns and skips on UNKNOWN so an import never silently drops a
     *  target that a re-run might have caught. */
    private enum IxtemexProbe { PRESENT, ABSENT, UNKNOWN }

    /**
     * Connect to the remote station over FOX using the station's
     * clientConnection settings and cached credentials, resolve its Services
     * component by ORD, and report whether a BIxtemexPacketCaptureService is
     * present, absent (server reachable but no service), or unverifiable
     * (any connect/auth/TLS failure).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private IxtemexProbe remoteHasIxtemexService(BComponent niagaraStation, String name) {
        // Declared outside the try so the finally block can release whatever was opened.
        BFoxProxySession session = null;
        // The same purpose string must be passed to engage and to disengage.
        String purpose = "ixtemex-import-probe-" + name;
        try {
            Object cc = niagaraStation.getClass().getMethod("getClientConnection")
                .invoke(niagaraStation);
            // Each missing piece yields UNKNOWN. The caller counts that as unverified rather than
            // as having no service.
            if (cc == null) return IxtemexProbe.UNKNOWN;

            BHost host = (BHost) cc.getClass().getMethod("getRemoteHost").invoke(cc);
            Object portObj = cc.getClass().getMethod("getPort").invoke(cc);
            // Same fallback port as buildTargetFromStation.
            int port = (portObj instanceof Integer) ? (Integer) portObj : 1911;
            boolean secure = Boolean.TRUE.equals(
                cc.getClass().getMethod("getUseFoxs").invoke(cc));

            // Reuse the credentials cached in the connection's credential store
            // for the remote FOX handshake.
            Object credStore = cc.getClass().getMethod("getCredentialStore").invoke(cc);
            if (credStore == null) return IxtemexProbe.UNKNOWN;
            // A credentials object of another type throws ClassCastException, which is caught
            // below and reported as UNKNOWN.
            BIUserCredentials creds = (BIUserCredentials) credStore.getClass()
                .getMethod("getCredentials").invoke(credStore);

            if (host == null || creds == null) return IxtemexProbe.UNKNOWN;

            session = BFoxProxySession.make(host, port, secure, creds);
            // A connect or login failure here is caught below and reported as UNKNOWN.
            session.engageNoRetry(purpose);

            // The ORD is resolved against the remote session, not against the local station.
            BObject resolved = BOrd.make("station:|slot:/Services").get(session);
            // A Services slot that does not resolve to a component cannot be checked, so the
            // result is UNKNOWN rather than ABSENT.
            if (!(resolved instanceof BComponent)) return IxtemexProbe.UNKNOWN;

            BComponent services = (BComponent) resolved;
            // Only direct children of Services are examined. A capture service nested deeper is
            // not found.
            BIxtemexPacketCaptureService[] kids =
                services.getChildren(BIxtemexPacketCaptureService.class);
            // A null or empty result means the station was reachable but has no service.
            return (kids != null && kids.length > 0)
                ? IxtemexProbe.PRESENT : IxtemexProbe.ABSENT;
        } catch (Exception e) {
            // Any connect/auth/TLS failure means the service could not be verified.
            LOG.log(Level.FINE, "[Supervisor] IxtemexCapture probe failed for " + name, e);
            return IxtemexProbe.UNKNOWN;
        } finally {
            // Cleanup runs for every outcome once the session exists. Disengage comes before
            // close, and each has its own try so a failed disengage still closes the session.
            if (session != null) {
                try { session.disengage(purpose); } catch (Exception ignore) { LOG.log(Level.FINE, "disengage failed", ignore); }
                try { session.close(); } catch (Exception ignore) { LOG.log(Level.FINE, "close failed", ignore); }
            }
        }
    }
    //endregion

}
