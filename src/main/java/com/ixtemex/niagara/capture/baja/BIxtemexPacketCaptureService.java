package com.ixtemex.niagara.capture.baja;

import com.ixtemex.niagara.capture.bundle.BundleEncryptor;
import com.ixtemex.niagara.capture.bundle.BundlePackager;
import com.ixtemex.niagara.capture.core.CaptureController;
import com.ixtemex.niagara.capture.core.CaptureEvent;
import com.ixtemex.niagara.capture.core.CaptureRunState;
import com.ixtemex.niagara.capture.core.NetworkInfo;
import com.ixtemex.niagara.capture.core.OutputFormat;
import com.ixtemex.niagara.capture.core.PortMetadata;
import com.ixtemex.niagara.capture.core.ServerValidationState;
import com.ixtemex.niagara.capture.core.StationInfo;
import com.ixtemex.niagara.capture.net.HttpAdapter;
import com.ixtemex.niagara.capture.net.KeepAliveMonitor;
import com.ixtemex.niagara.capture.net.ServerConfig;
import com.ixtemex.niagara.capture.net.Uploader;
import com.ixtemex.niagara.capture.store.HistoryStore;
import com.ixtemex.niagara.capture.store.JsonHistoryStore;
import com.ixtemex.niagara.capture.tap.ServiceBacnetTap;
import com.ixtemex.niagara.capture.util.Clock;
import com.ixtemex.niagara.capture.util.FreeSpace;
import com.ixtemex.niagara.capture.util.PlatformInfo;
import com.ixtemex.niagara.capture.util.StationFileResolver;
import com.ixtemex.niagara.capture.util.StorageGuard;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.BSystemPlatformService;

import java.io.File;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

/**
 * Component that manages BACnet packet capture for upload to a remote server.
 * 
 * <p>This service provides a single on/off capture toggle. Captured files are stored
 * locally and, in DIRECT upload mode, uploaded to the configured server.
 * 
 * <p>Configuration is done via station properties. Packet capture ports are added to
 * BACnet port components using BIxtemexPacketCapturePort.
 * 
 * <p>Usage:
 * <ol>
 *   <li>Deploy this service to the station</li>
 *   <li>Configure serverUrl and apiKey in the service properties</li>
 *   <li>Add BIxtemexPacketCapturePort components to the BACnet ports</li>
 *   <li>Enable the capture toggle to start capture</li>
 * </ol>
 */
@NiagaraType
@NiagaraProperties({
    @NiagaraProperty(
        name = "enabled",
        type = "boolean",
        defaultValue = "false",
        flags = 8
    ),
    @NiagaraProperty(
        name = "status",
        type = "String",
        defaultValue = "idle",
        flags = 9
    ),
    @NiagaraProperty(
        name = "capture",
        type = "boolean",
        defaultValue = "false"
    ),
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
    @NiagaraProperty(
        name = "apiKey",
        type = "String",
        defaultValue = ""
    ),
    @NiagaraProperty(
        name = "currentSizeMb",
        type = "double",
        defaultValue = "0.0",
        flags = 3
    ),
    @NiagaraProperty(
        name = "packetCount",
        type = "long",
        defaultValue = "0",
        flags = 3
    ),
    @NiagaraProperty(
        name = "localCaptureCount",
        type = "int",
        defaultValue = "0",
        flags = 3
    ),
    @NiagaraProperty(
        name = "storagePath",
        type = "String",
        defaultValue = "",
        flags = 3
    ),
    @NiagaraProperty(
        name = "outputFormat",
        type = "BOutputFormat",
        defaultValue = "BOutputFormat.make(0)",
        flags = 5
    ),
    @NiagaraProperty(
        name = "freeSpaceMb",
        type = "double",
        defaultValue = "0.0",
        flags = 3
    ),
    @NiagaraProperty(
        name = "minFreeSpaceToStartMb",
        type = "long",
        defaultValue = "StorageGuard.DEFAULT_MIN_FREE_SPACE_TO_START_MB",
        flags = 8
    ),
    @NiagaraProperty(
        name = "maxSegmentSizeMb",
        type = "long",
        defaultValue = "CaptureController.MAX_CAPTURE_SIZE_BYTES / (1024L * 1024L)",
        flags = 8
    ),
    @NiagaraProperty(
        name = "maxPacketsPerSegment",
        type = "long",
        defaultValue = "CaptureController.MAX_PACKET_COUNT",
        flags = 8
    ),
    @NiagaraProperty(
        name = "maxSegmentDurationMinutes",
        type = "int",
        defaultValue = "CaptureController.MAX_CAPTURE_DURATION_MINUTES",
        flags = 8
    ),
    @NiagaraProperty(
        name = "uploadMode",
        type = "BUploadMode",
        defaultValue = "BUploadMode.make(0)",
        flags = 8
    ),
    @NiagaraProperty(
        name = "encryptionEnabled",
        type = "boolean",
        defaultValue = "true",
        flags = 5
    ),
    @NiagaraProperty(
        name = "product",
        type = "String",
        defaultValue = "",
        flags = 5
    ),
    @NiagaraProperty(
        name = "platform",
        type = "String",
        defaultValue = "Unknown",
        flags = 5
    ),
    @NiagaraProperty(
        name = "platformDetail",
        type = "String",
        defaultValue = "",
        flags = 5
    )
})
@NiagaraActions({
    @NiagaraAction(name = "pingServer"),
    @NiagaraAction(name = "retryUploads")
})
public class BIxtemexPacketCaptureService extends BComponent
        implements CaptureController.StateChangeListener,
                   KeepAliveMonitor.StateChangeListener,
                   Uploader.UploadListener {

    private static final Logger LOG = Logger.getLogger(BIxtemexPacketCaptureService.class.getName());

    /**
     * Storage folder name, resolved relative to the running station
     * via {@link StationFileResolver}. Shared across the service and
     * all capture ports.
     */
    private static final String STORAGE_DIR_NAME = "ixtemex";

    // ************************************************************************
    // Properties
    // ************************************************************************

    /**
     * Enable/disable the service. When false, all capture operations are stopped.
     */
    public static final Property enabled = newProperty(8, false, null);

    /** @return true if service is enabled */
    public boolean getEnabled() {
        return getBoolean(enabled);
    }

    /** Set enabled state */
    public void setEnabled(boolean v) {
        setBoolean(enabled, v, null);
    }

    /**
     * Live capture lifecycle status. Displays a design-friendly string instead of enum name.
     */
    public static final Property status = newProperty(9, "idle", null);

    /** @return user-friendly status string */
    public String getStatus() {
        return getString(status);
    }

    /** Set status */
    public void setStatus(String v) {
        setString(status, v, null);
    }

    /**
     * Capture on/off toggle.
     */
    public static final Property capture = newProperty(
        0,
        false,
        BFacets.make("trueText", BString.make("start"), "falseText", BString.make("stop"))
    );

    /** @return true if capture is active */
    public boolean getCapture() {
        return getBoolean(capture);
    }

    /** Set capture state */
    public void setCapture(boolean v) {
        setBoolean(capture, v, null);
    }

    /**
     * Upload server URL.
     */
    public static final Property serverUrl = newProperty(8, "https://app.capture-server.example", null);

    /** @return server URL */
    public String getServerUrl() {
        return getString(serverUrl);
    }

    /** Set server URL - triggers keep-alive config update */
    public void setServerUrl(String v) {
        setString(serverUrl, v, null);
    }

    /**
     * Server validation state as seen by this service (read-only).
     * Updated when keep-alive checks succeed or fail.
     */
    public static final Property serverValidation = newProperty(1, "N/A", null);

    /** @return user-friendly server validation state */
    public String getServerValidation() {
        return getString(serverValidation);
    }

    /** Set server validation state */
    public void setServerValidation(String v) {
        setString(serverValidation, v, null);
    }

    /**
     * API Key for server authentication.
     */
    public static final Property apiKey = newProperty(0, "", null);

    /** @return API Key */
    public String getApiKey() {
        return getString(apiKey);
    }

    /** Set API Key - triggers keep-alive config update */
    public void setApiKey(String v) {
        setString(apiKey, v, null);
    }

    /**
     * Current capture file size in MB (read-only).
     */
    public static final Property currentSizeMb = newProperty(3, 0.0, null);

    /** @return current file size in MB */
    public double getCurrentSizeMb() {
        return getDouble(currentSizeMb);
    }

    /** Set current size */
    public void setCurrentSizeMb(double v) {
        setDouble(currentSizeMb, v, null);
    }

    /**
     * Total packet count (read-only).
     */
    public static final Property packetCount = newProperty(3, 0L, null);

    /** @return total packet count */
    public long getPacketCount() {
        return getLong(packetCount);
    }

    /** Set packet count */
    public void setPacketCount(long v) {
        setLong(packetCount, v, null);
    }

    /**
     * Local capture count (read-only).
     */
    public static final Property localCaptureCount = newProperty(3, 0, null);

    /** @return number of pending local captures */
    public int getLocalCaptureCount() {
        return getInt(localCaptureCount);
    }

    /** Set local capture count */
    public void setLocalCaptureCount(int v) {
        setInt(localCaptureCount, v, null);
    }

    /**
     * Storage path (read-only).
     */
    public static final Property storagePath = newProperty(3, "", null);

    /** @return storage path */
    public String getStoragePath() {
        return getString(storagePath);
    }

    /** Set storage path */
    public void setStoragePath(String v) {
        setString(storagePath, v, null);
    }

    /**
     * Output format for capture files - JSON or HEX.
     */
    public static final Property outputFormat = newProperty(5, BOutputFormat.json, null);

    /** @return current output format */
    public BOutputFormat getOutputFormat() {
        return (BOutputFormat) get(outputFormat);
    }

    /** Set output format */
    public void setOutputFormat(BOutputFormat v) {
        set(outputFormat, v, null);
    }

    /**
     * Upload mode - DIRECT or SUPERVISOR.
     * <p>
     * DIRECT: This station uploads captures directly to the server.
     * Uploader and keepalive are active.
     * <p>
     * SUPERVISOR: This station only runs the BACnet tap.
     * Uploader and keepalive are disabled.
     */
    public static final Property uploadMode = newProperty(8, BUploadMode.direct, null);

    /** @return current upload mode */
    public BUploadMode getUploadMode() {
        return (BUploadMode) get(uploadMode);
    }

    /** Set upload mode */
    public void setUploadMode(BUploadMode v) {
        set(uploadMode, v, null);
    }

    /**
     * Whether encryption is enabled for capture bundles.
     * <p>
     * When true (default): bundles are encrypted with the embedded public key.
     * If the key is missing, falls back to plaintext.
     * <p>
     * When false: bundles are uploaded as plaintext .zip files.
     */
    public static final Property encryptionEnabled = newProperty(5, true, null);

    /** @return true if encryption is enabled */
    public boolean getEncryptionEnabled() {
        return getBoolean(encryptionEnabled);
    }

    /** Set whether encryption is enabled */
    public void setEncryptionEnabled(boolean v) {
        setBoolean(encryptionEnabled, v, null);
    }

    /**
     * Free disk space on the capture-store filesystem (read-only, MB).
     * Refreshed on capture state and size updates. Negative = unknown.
     */
    public static final Property freeSpaceMb = newProperty(3, 0.0, null);

    /** @return free space on the capture storage filesystem in MB */
    public double getFreeSpaceMb() {
        return getDouble(freeSpaceMb);
    }

    /** Set free space */
    public void setFreeSpaceMb(double v) {
        setDouble(freeSpaceMb, v, null);
    }

    /**
     * Minimum free disk space (MB) required to START a capture.
     * Below this, startCapture() is blocked with ERROR_INSUFFICIENT_STORAGE.
     */
    public static final Property minFreeSpaceToStartMb = newProperty(8, 100L, null);

    /** @return configured minimum free-space-to-start threshold (MB) */
    public long getMinFreeSpaceToStartMb() {
        return getLong(minFreeSpaceToStartMb);
    }

    /** Set minimum free-space-to-start threshold (MB), applied at next start */
    public void setMinFreeSpaceToStartMb(long v) {
        setLong(minFreeSpaceToStartMb, v, null);
    }

    /**
     * Max capture segment size (MB) before auto-rotation. Read by prepareCaptureController()
     * at the moment capture is started — not a live slot listener.
     */
    public static final Property maxSegmentSizeMb = newProperty(8, 50L, null);

    /** @return configured max segment size (MB) */
    public long getMaxSegmentSizeMb() {
        return getLong(maxSegmentSizeMb);
    }

    /** Set max segment size (MB), applied at next start */
    public void setMaxSegmentSizeMb(long v) {
        setLong(maxSegmentSizeMb, v, null);
    }

    /**
     * Max packets per capture segment before auto-rotation. Read by prepareCaptureController()
     * at the moment capture is started — not a live slot listener.
     */
    public static final Property maxPacketsPerSegment = newProperty(8, CaptureController.MAX_PACKET_COUNT, null);

    /** @return configured max packets per segment */
    public long getMaxPacketsPerSegment() {
        return getLong(maxPacketsPerSegment);
    }

    /** Set max packets per segment, applied at next start */
    public void setMaxPacketsPerSegment(long v) {
        setLong(maxPacketsPerSegment, v, null);
    }

    /**
     * Max segment duration (minutes) before auto-rotation. Read by prepareCaptureController()
     * at the moment capture is started — not a live slot listener.
     */
    public static final Property maxSegmentDurationMinutes = newProperty(8, CaptureController.MAX_CAPTURE_DURATION_MINUTES, null);

    /** @return configured max segment duration (minutes) */
    public int getMaxSegmentDurationMinutes() {
        return getInt(maxSegmentDurationMinutes);
    }

    /** Set max segment duration (minutes), applied at next start */
    public void setMaxSegmentDurationMinutes(int v) {
        setInt(maxSegmentDurationMinutes, v, null);
    }

    /**
     * Product string reported by BSystemPlatformService (falls back to the model).
     */
    public static final Property product = newProperty(5, "", null);

    /** @return product string from BSystemPlatformService */
    public String getProduct() {
        return getString(product);
    }

    /** Set product string */
    public void setProduct(String v) {
        setString(product, v, null);
    }

    /**
     * Broad platform classification label (see {@link PlatformInfo}).
     */
    public static final Property platform = newProperty(5, "Unknown", null);

    /** @return platform classification label */
    public String getPlatform() {
        return getString(platform);
    }

    /** Set platform classification label */
    public void setPlatform(String v) {
        setString(platform, v, null);
    }

    /**
     * Detailed platform description built from product, model and OS properties.
     */
    public static final Property platformDetail = newProperty(5, "", null);

    /** @return platform detail string */
    public String getPlatformDetail() {
        return getString(platformDetail);
    }

    /** Set platform detail */
    public void setPlatformDetail(String v) {
        setString(platformDetail, v, null);
    }

    // ************************************************************************
    // Actions
    // ************************************************************************

    /**
     * Manually ping the server.
     */
    public static final Action pingServer = newAction(8, null);

    /** Ping server action */
    public void pingServer() {
        invoke(pingServer, null, null);
    }

    /** Do ping server */
    public void doPingServer() {
        LOG.info("[IxtemexPacketCapture] === Ping Server ===");
        
        // Debug: Log current config values
        String apiKeyValue = getApiKey();
        // At most the first four characters of the key are written to the log, followed by "...".
        // An empty key is logged as "(empty)".
        LOG.info("[IxtemexPacketCapture] Config: serverUrl=" + getServerUrl() + 
            " apiKey=" + (apiKeyValue.isEmpty() ? "(empty)" : apiKeyValue.substring(0, Math.min(4, apiKeyValue.length())) + "..."));
        
        // Build config directly from current properties
        ServerConfig config = ServerConfig.fromUrl(getServerUrl())
            .apiKey(apiKeyValue)
            .build();
        String url = config.getKeepAliveUrl();

        LOG.info("[IxtemexPacketCapture] Pinging: " + url);
        
        // A null adapter means initializeComponents did not complete.
        if (httpAdapter == null) {
            LOG.warning("[IxtemexPacketCapture] httpAdapter is null - service not initialized");
            setStatus("ping failed - not initialized");
            return;
        }
        
        try {
            Map<String, String> headers = new HashMap<>();
            // Pass the freshly built config so the request uses the
            // current apiKey rather than the Uploader/KeepAliveMonitor copies.
            HttpAdapter.HttpResponse response = httpAdapter.get(url, headers, config);
            
            // A connection error and an HTTP failure both mark the server UNREACHABLE. Only the
            // status text differs between them.
            if (response.isSuccess()) {
                LOG.info("[IxtemexPacketCapture] Ping SUCCESS - status=" + response.getStatusCode() + " body=" + response.getBody());
                setServerValidation(ServerValidationState.REACHABLE.getDisplayText());
                setStatus("ping OK - " + response.getStatusCode());
            } else if (response.isConnectionError()) {
                LOG.warning("[IxtemexPacketCapture] Ping FAILED - connection error: " + response.getErrorMessage());
                setServerValidation(ServerValidationState.UNREACHABLE.getDisplayText());
                setStatus("ping failed - " + response.getErrorMessage());
            } else {
                LOG.warning("[IxtemexPacketCapture] Ping FAILED - HTTP " + response.getStatusCode() + " body=" + response.getBody());
                setServerValidation(ServerValidationState.UNREACHABLE.getDisplayText());
                setStatus("ping failed - HTTP " + response.getStatusCode());
            }
        } catch (Exception e) {
            // Any exception during the request is reported the same way as a failed ping.
            LOG.log(Level.WARNING, "[IxtemexPacketCapture] Ping EXCEPTION", e);
            setServerValidation(ServerValidationState.UNREACHABLE.getDisplayText());
            setStatus("ping failed - " + e.getMessage());
        }
    }

    /**
     * Manually retry uploading pending captures.
     */
    public static final Action retryUploads = newAction(256, null);

    /** Retry uploads action */
    public void retryUploads() {
        invoke(retryUploads, null, null);
    }

    /** Do retry uploads */
    public void doRetryUploads() {
        // Retrying only works while the uploader is running, which means the service is enabled
        // and in DIRECT mode.
        if (uploader != null && uploader.isRunning()) {
            LOG.info("[IxtemexPacketCapture] Manual upload retry requested");
            // The uploader skips while the monitor's last check said unreachable, so the server is
            // checked now rather than at the next 15 s poll.
            keepAliveMonitor.checkNow();
            uploader.wakeUp();
            setStatus("retrying uploads...");
        } else {
            LOG.warning("[IxtemexPacketCapture] Cannot retry uploads: uploader not running");
        }
    }

    // ************************************************************************
    // Default
    // ************************************************************************

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BIxtemexPacketCaptureService.class);

    /* ************************************************************
     * Fields
     **************************************************************/
    private static final BIcon icon = BIcon.make("module://ixtemexCapture/com/ixtemex/images/Ixtemex-Logo-16.png");

    // Core components (initialized in initializeComponents)
    private transient Clock clock;
    // These fields are null until initializeComponents assigns them. If it throws part way, the
    // later ones stay null.
    private transient HttpAdapter httpAdapter;
    private transient HistoryStore historyStore;
    private transient StorageGuard storageGuard;
    private transient BundlePackager bundlePackager;
    private transient BundleEncryptor bundleEncryptor;
    private transient KeepAliveMonitor keepAliveMonitor;
    private transient Uploader uploader;
    private transient ServiceBacnetTap serviceTap;
    private transient CaptureController captureController;
    
    @Override
    public BIcon getIcon() { return icon; }

    /**
     * Refresh freeSpaceMb from the StorageGuard.
     * Negative result is stored as -1.0 (unknown) rather than a phantom free value.
     */
    private void refreshFreeSpace() {
        // Before initializeComponents has created the guard, the slot keeps its previous value.
        if (storageGuard == null) return;
        long bytes = storageGuard.getFreeSpaceBytes();
        // A negative reading means no source could report free space. It is shown as -1.0 so the
        // slot never shows a made-up free value.
        if (bytes < 0) {
            setFreeSpaceMb(-1d);
        } else {
            // This rounds to one decimal MB. For example, 1,500,000 bytes is 1.4305 MB, which
            // becomes 14.305, rounds to 14, and ends as 1.4.
            setFreeSpaceMb(Math.round((bytes / 1048576d) * 10d) / 10d);
        }
    }

    /**
     * Build the {@link StorageGuard} free-space reader. The storage path and the
     * {@code BSystemPlatformService} lookup are resolved once here; each probe tries the
     * capture filesystem, then the JVM File API, then the largest persistent filesystem.
     */
    private LongSupplier buildFreeSpaceSupplier() {
        // The storage dir, path and platform service are captured once, when the supplier is
        // built. Later changes to them are not seen by the probe.
        final File dir = storageDir;

        String resolvedPath = null;
        try {
            if (dir != null) resolvedPath = dir.getAbsolutePath().replace('\\', '/');
        } catch (Exception e) {
            LOG.fine("[IxtemexPacketCapture] storage path resolve failed: " + e.getMessage());
        }
        final String storagePath = resolvedPath;

        BSystemPlatformService tmpPlat = null;
        try {
            tmpPlat = (BSystemPlatformService) Sys.getService(BSystemPlatformService.TYPE);
        } catch (Exception e) {
            LOG.fine("[IxtemexPacketCapture] BSystemPlatformService lookup failed: " + e.getMessage());
        }
        final BSystemPlatformService platSvc = tmpPlat;

        // Each probe tries three sources in a fixed order. A matched mount is accepted even at 0
        // bytes, because a full disk is a real answer. A JVM value of 0 is not accepted and falls
        // through to the next source. The result is -1 only when all three sources give nothing
        // usable.
        return () -> {
            long platform = platformCaptureFsFreeBytes(platSvc, storagePath);
            if (platform >= 0) return platform;
            long jvm = FreeSpace.usableSpaceBytes(dir);
            if (jvm > 0) return jvm;
            return platformLargestPersistentFreeBytes(platSvc);
        };
    }

    /** Match the capture dir to its filesystem (longest mount first). {@code -1} if no match. */
    private long platformCaptureFsFreeBytes(BSystemPlatformService platSvc, String storagePath) {
        if (platSvc == null) return -1L;
        try {
            BVector attrs = platSvc.getFilesystemAttributes();
            if (attrs == null) return -1L;

            String bestMount = null;
            long bestFree = -1L;
            // The full mount table is logged at INFO once per capture start. The flag is cleared
            // when capture is switched on. After that it is logged only when FINE is enabled.
            final boolean firstCall = !freeSpaceBreakdownLogged;
            final boolean logBreakdown = firstCall || LOG.isLoggable(Level.FINE);
            final StringBuilder breakdown = logBreakdown ? new StringBuilder() : null;

            SlotCursor<Property> cur = attrs.getProperties();
            while (cur.next(BFilesystemAttributes.class)) {
                BFilesystemAttributes fs = (BFilesystemAttributes) cur.get();
                // The platform value is multiplied by 1024 to get bytes, so it is treated as KiB.
                // For example, 2,048,000 becomes 2,097,152,000 bytes, which is 2000 MB.
                long freeBytes = fs.getFreeSpace() * 1024L;
                // Backslashes are turned into forward slashes so the mount compares in the same
                // form as storagePath, which is normalised the same way.
                String mount = FreeSpace.decodeMountPath(cur.property().getName());
                if (mount != null) mount = mount.replace('\\', '/');

                if (storagePath != null && FreeSpace.pathIsUnderMount(storagePath, mount)) {
                    // The longest matching mount wins. For a capture dir under /home/niagara, both
                    // "/" and "/home" match, and "/home" is chosen because it is the more specific
                    // one.
                    if (bestMount == null || mount.length() > bestMount.length()) {
                        bestMount = mount;
                        bestFree = freeBytes;
                    }
                }
                if (breakdown != null) {
                    breakdown.append("\n  '").append(mount)
                        .append("' free=").append(freeBytes / 1048576L)
                        .append(" MB ramDisk=").append(fs.getIsRamDisk());
                }
            }

            if (breakdown != null) {
                String msg = "[IxtemexPacketCapture] Capture dir '" + storagePath
                    + "' -> filesystem '" + bestMount
                    + "' (" + (bestFree / 1048576L) + " MB free). "
                    + "Mount table:" + breakdown;
                if (firstCall) {
                    LOG.info(msg);
                    freeSpaceBreakdownLogged = true;
                } else {
                    LOG.fine(msg);
                }
            }
            // This is -1 when no mount matched, even if filesystems were listed. The caller then
            // moves on to the JVM probe.
            return bestMount != null ? bestFree : -1L;
        } catch (Exception e) {
            LOG.warning("[IxtemexPacketCapture] Platform free-space read failed: " + e.getMessage());
            return -1L;
        }
    }

    /** Fallback: largest persistent (non-ramDisk) filesystem. Last-resort signal. */
    private long platformLargestPersistentFreeBytes(BSystemPlatformService platSvc) {
        if (platSvc == null) return -1L;
        try {
            BVector attrs = platSvc.getFilesystemAttributes();
            if (attrs == null) return -1L;
            long largest = -1L;
            SlotCursor<Property> cur = attrs.getProperties();
            while (cur.next(BFilesystemAttributes.class)) {
                BFilesystemAttributes fs = (BFilesystemAttributes) cur.get();
                // RAM disks are skipped so that only persistent filesystems can supply the
                // fallback value.
                if (fs.getIsRamDisk()) continue;
                largest = Math.max(largest, fs.getFreeSpace() * 1024L);
            }
            // This warns on every probe that reaches this fallback with a value. Nothing is logged
            // when it returns -1.
            if (largest >= 0) {
                LOG.warning("[IxtemexPacketCapture] No filesystem mount matched the capture "
                    + "directory and the JVM File API gave no usable value; falling back to the "
                    + "largest persistent filesystem (" + (largest / 1048576L) + " MB free)");
            }
            // This returns -1 when there are no filesystems or when every one is a RAM disk.
            return largest;
        } catch (Exception e) {
            LOG.warning("[IxtemexPacketCapture] Platform largest-persistent read failed: " + e.getMessage());
            return -1L;
        }
    }

    /**
     * Cache of per-port metadata registered by
     * {@link BIxtemexPacketCapturePort} children, provided to the captureController.
     */
    private final transient Map<String, PortMetadata> portMetadata = new ConcurrentHashMap<>();

    /** Whether the free-space filesystem breakdown has been logged at INFO since the last capture start. */
    private transient boolean freeSpaceBreakdownLogged;
    /** Station-local capture store directory. */
    private transient File storageDir;

    /** Broad host-platform classification, computed once at init. */
    private transient volatile PlatformInfo.PlatformClass hostPlatformClass;
    
    @Override
    public void started() throws Exception {
        super.started();

        // Initialize components
        initializeComponents();

        // Auto-start based on "enabled" property (restores after station restart)
        // Upload services only start in DIRECT upload mode
        if (getEnabled()) {
            // This restores the running state after a station restart, following the persisted
            // enabled flag.
            startServices();
        }
    }
    
    @Override
    public void stopped() throws Exception {
        // Services are stopped before the framework tears down the component.
        stopServices();
        super.stopped();
    }
    
    @Override
    public void changed(Property prop, Context cx) {
        super.changed(prop, cx);
        
        // Turning the service on or off starts or stops all services. Only DIRECT mode starts the
        // uploader and keep-alive.
        if (prop == enabled) {
            if (getEnabled()) {
                startServices();
            } else {
                stopServices();
            }
        } else if (prop == uploadMode) {
            // Handle upload mode change at runtime
            if (getEnabled()) {
                // A mode change acts only while the service is enabled. Otherwise startServices
                // reads the mode when it is next enabled.
                if (getUploadMode().isDirect()) {
                    // Switch to DIRECT mode - start uploader and keepalive
                    LOG.info("[IxtemexPacketCapture] Upload mode changed to DIRECT — starting uploader");
                    if (keepAliveMonitor != null) {
                        keepAliveMonitor.start();
                    }
                    if (uploader != null) {
                        uploader.start();
                    }
                    // Update config in case serverUrl/apiKey already set
                    updateServerConfig();
                    // The monitor kept its state while stopped, so an unchanged result notifies no
                    // listener. The slot is set from it here, replacing the "N/A" shown meanwhile.
                    if (keepAliveMonitor != null) {
                        setServerValidation(keepAliveMonitor.getState().getDisplayText());
                    }
                } else {
                    // Switch to SUPERVISOR mode - stop uploader and keepalive
                    LOG.info("[IxtemexPacketCapture] Upload mode changed to SUPERVISOR — stopping uploader");
                    if (uploader != null) {
                        uploader.stop();
                    }
                    if (keepAliveMonitor != null) {
                        keepAliveMonitor.stop();
                    }
                    // "N/A" matches the default text, because no server is checked in SUPERVISOR
                    // mode.
                    setServerValidation("N/A");
                }
            }
        } else if (prop == serverUrl || prop == apiKey) {
            // Update server config when URL or apiKey changes
            updateServerConfig();
        } else if (prop == capture) {
            boolean active = getCapture();
            LOG.info("[IxtemexPacketCapture] changed() fired for capture, value=" + active + ", enabled=" + getEnabled());

            if (active) {
                // Capture needs the service enabled and the components initialized before the
                // controller is asked to start.
                if (!getEnabled()) {
                    LOG.warning("[IxtemexPacketCapture] Capture blocked - service not enabled");
                    setStatus("error - enable service first");
                    return;
                }
                if (captureController == null) {
                    LOG.warning("[IxtemexPacketCapture] Capture blocked - not initialized");
                    setStatus("error - not initialized");
                    return;
                }
                // The controller's own state decides whether a new session may begin. The status
                // shows that state's text instead.
                if (!captureController.getState().canStartCapture()) {
                    LOG.warning("[IxtemexPacketCapture] Capture blocked - cannot start, state=" + captureController.getState());
                    setStatus(captureController.getState().getDisplayText());
                    return;
                }
                // Re-arm the one-time INFO log of the filesystem breakdown for this session.
                this.freeSpaceBreakdownLogged = false;

                // Refresh settings (outputFormat, segment limits) from current properties
                prepareCaptureController();

                // On failure the status explains why. Insufficient storage gets the actual
                // numbers, and any other failure gets the state's display text.
                if (!captureController.startCapture()) {
                    LOG.warning("[IxtemexPacketCapture] startCapture() returned false, state=" + captureController.getState());
                    // Give the operator a concrete message when the failure was
                    // insufficient storage, rather than the generic status text.
                    if (captureController.getState() == CaptureRunState.ERROR_INSUFFICIENT_STORAGE) {
                        // storageGuard is non-null here. captureController only exists if
                        // initialization got past creating the guard.
                        long free = storageGuard.getFreeSpaceBytes();
                        if (free < 0) {
                            setStatus("error – insufficient storage (unable to read free space)");
                        } else {
                            // Integer division rounds down. For example, 99,614,720 bytes shows as
                            // 95 MB.
                            long freeMb = free / (1024L * 1024L);
                            setStatus("error – insufficient storage ("
                                + freeMb + " MB free, " + getMinFreeSpaceToStartMb() + " MB required)");
                        }
                    } else {
                        setStatus(captureController.getState().getDisplayText());
                    }
                } else {
                    LOG.info("[IxtemexPacketCapture] Capture started");
                }
            } else if (captureController != null && captureController.getState() == CaptureRunState.CAPTURING) {
                LOG.info("[IxtemexPacketCapture] Capture stopping");
                captureController.stopCapture("Capture stopped");
                // Update final packet count
                if (serviceTap != null) {
                    // The packet count is read after stopCapture so the slot holds the final total
                    // for the session.
                    setPacketCount(serviceTap.getPacketCount());
                }
            } else {
                LOG.log(Level.FINE, "[IxtemexPacketCapture] capture=false but not currently capturing, ignoring");
            }
        }
    }
    
    /**
     * Initialize components (called once from started()).
     */
    private void initializeComponents() {
        try {
            // Resolve the capture store relative to the running station.
            storageDir = StationFileResolver.ensureStationDirectory(STORAGE_DIR_NAME);
            // The slot holds the station-relative ord string, while storageDir holds the resolved
            // File.
            setStoragePath(StationFileResolver.getOrdString(STORAGE_DIR_NAME));

            // Classify the host platform (see PlatformInfo).
            String[] pm = readPlatformProductModel();
            String rawProduct = pm[0];
            String rawModel = pm[1];
            // Surface the raw product string in the design-time property.
            setProduct(rawProduct.isEmpty() ? rawModel : rawProduct);
            String osName = System.getProperty("os.name", "");
            String osArch = System.getProperty("os.arch", "");
            String osVersion = System.getProperty("os.version", "");
            PlatformInfo.PlatformClass plat =
                PlatformInfo.classify(rawProduct, rawModel, osName, osArch);
            this.hostPlatformClass = plat;
            String platDet = PlatformInfo.detail(rawProduct, rawModel, osName, osArch, osVersion);
            setPlatform(plat.label());
            setPlatformDetail(platDet);
            LOG.info("[IxtemexPacketCapture] Platform classified as '" + plat.label()
                + "' (" + platDet + ")");

            // Core helpers
            clock = Clock.system();
            httpAdapter = HttpAdapter.createDefault();
            historyStore = new JsonHistoryStore(storageDir);
            // History must be loaded before StorageGuard, rotation and countLocalCaptures read
            // from it.
            historyStore.load();
            // Free-space probe plus lazy threshold reader
            storageGuard = StorageGuard.create(storageDir, historyStore,
                buildFreeSpaceSupplier(), this::getMinFreeSpaceToStartMb);

            // Startup rotation: clean up any excess captures
            int rotated = historyStore.rotateOldCaptures(StorageGuard.DEFAULT_MAX_LOCAL_CAPTURES);
            if (rotated > 0) {
                LOG.info("[IxtemexPacketCapture] Startup rotation: removed " + rotated + " old capture(s)");
            }
            
            bundlePackager = new BundlePackager(storageDir);
            
            // Keep-alive monitor
            keepAliveMonitor = new KeepAliveMonitor(httpAdapter, clock);
            // The listener is registered before updateServerConfig calls checkNow, so the first
            // connectivity result reaches serverValidation.
            keepAliveMonitor.setStateChangeListener(this);

            // Uploader
            uploader = new Uploader(httpAdapter, clock, historyStore, keepAliveMonitor);
            uploader.setUploadListener(this);

            // This runs after the uploader exists, so the monitor and the uploader both receive
            // the same config.
            updateServerConfig();
            updateServerConfig();
            
            // Service tap
            serviceTap = new ServiceBacnetTap(clock);
            
            // Station and network info
            StationInfo stationInfo = getStationInfo();
            NetworkInfo networkInfo = getNetworkInfo();
            
            // Capture controller
            captureController = new CaptureController(
                serviceTap, storageGuard, historyStore, bundlePackager,
                uploader, clock, stationInfo, networkInfo);
            captureController.setStateChangeListener(this);
            // registerPortMetadata adds to and removes from this same map instance.
            captureController.setPortMetadataProvider(portMetadata);
            
            // Initialize bundle encryptor; re-applied per session in prepareCaptureController()
            bundleEncryptor = initializeBundleEncryptor();
            // This may be null, and then bundles are packaged without encryption.
            captureController.setBundleEncryptor(bundleEncryptor);

            // Set initial status with user-friendly display text
            setStatus(captureController.getState().getDisplayText());
            // The pending count is read after startup rotation, so it reflects the captures that
            // remain.
            setLocalCaptureCount(historyStore.countLocalCaptures());

            // Prime the free-space slot so the UI shows a real value before monitoring starts
            refreshFreeSpace();

            LOG.info("[IxtemexPacketCapture] BIxtemexPacketCaptureService initialized");
            LOG.info("[IxtemexPacketCapture] Add IxtemexPacketCapturePort components to BACnet ports to capture packets");
            
        } catch (Exception e) {
            // A failure here leaves every later field null. Each user of those fields checks for
            // null, and doPingServer reports "not initialized".
            LOG.log(Level.SEVERE, "Failed to initialize packet capture service", e);
        }
    }
    
    /**
     * Initialize the bundle encryptor with the embedded public key.
     * @return BundleEncryptor instance, or null if key loading fails
     */
    private BundleEncryptor initializeBundleEncryptor() {
        // The key is looked up three ways: on the class path with a leading slash, through the
        // context class loader, and through the defining class loader. The first stream found is
        // used.
        String resourcePath = "/META-INF/ixtemex-public.pem";
        LOG.info("[IxtemexPacketCapture] Attempting to load encryption key from: " + resourcePath);
        
        try {
            // Try to load public key from resources (META-INF directory)
            InputStream keyStream = this.getClass().getResourceAsStream(resourcePath);
            LOG.info("[IxtemexPacketCapture] getResourceAsStream result: " + (keyStream != null ? "found" : "null"));
            
            if (keyStream == null) {
                // Try without leading slash
                keyStream = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("META-INF/ixtemex-public.pem");
                LOG.info("[IxtemexPacketCapture] Context classloader result: " + (keyStream != null ? "found" : "null"));
            }
            
            if (keyStream == null) {
                // Try class loader directly
                keyStream = this.getClass().getClassLoader()
                    .getResourceAsStream("META-INF/ixtemex-public.pem");
                LOG.info("[IxtemexPacketCapture] ClassLoader result: " + (keyStream != null ? "found" : "null"));
            }
            
            if (keyStream == null) {
                LOG.warning("[IxtemexPacketCapture] Public key not found - bundles will NOT be encrypted. " +
                    "Add ixtemex-public.pem to META-INF directory.");
                return null;
            }
            
            PublicKey publicKey = BundleEncryptor.loadPublicKey(keyStream);
            // The stream is closed only after the key has been parsed from it.
            keyStream.close();
            
            // Debug: Log key fingerprint
            if (publicKey instanceof RSAPublicKey) {
                RSAPublicKey rsaKey = (RSAPublicKey) publicKey;
                // Only the first 40 hex characters of the modulus are logged, which is enough to
                // tell which key is bundled. A shorter modulus is logged whole.
                String modHex = rsaKey.getModulus().toString(16);
                LOG.info("[IxtemexPacketCapture] Public key modulus (first 40 hex): " + 
                    modHex.substring(0, Math.min(40, modHex.length())));
            }
            
            LOG.info("[IxtemexPacketCapture] Bundle encryption enabled - public key loaded successfully");
            return new BundleEncryptor(publicKey);
            
        } catch (Exception e) {
            LOG.log(Level.WARNING, 
                "[IxtemexPacketCapture] Failed to initialize bundle encryptor - bundles will NOT be encrypted", e);
            return null;
        }
    }

    /**
     * Start services based on current mode.
     * <p>
     * In DIRECT mode: starts keepalive monitor and uploader.
     * In SUPERVISOR mode: only enables the capture controller (BACnet tap).
     */
    private void startServices() {
        try {
            if (captureController != null) {
                // The controller is enabled in both modes. SUPERVISOR mode still captures and only
                // skips uploading.
                captureController.setEnabled(true);
            }

            if (getUploadMode().isDirect()) {
                // DIRECT mode: start upload services
                if (keepAliveMonitor != null) {
                    keepAliveMonitor.start();
                }
                if (uploader != null) {
                    uploader.start();
                }
                LOG.info("[IxtemexPacketCapture] Capture services started (DIRECT mode - uploader active)");
            } else {
                // SUPERVISOR mode: capture-only, no upload
                LOG.info("[IxtemexPacketCapture] Capture services started (SUPERVISOR mode - uploader disabled)");
            }

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to start services", e);
        }
    }
    
    /**
     * Stop all services.
     */
    private void stopServices() {
        try {
            if (captureController != null) {
                // The controller is disabled first. Clearing the capture toggle then re-enters
                // changed(), which stops an active capture.
                captureController.setEnabled(false);
            }

            // Stop capture if active
            if (getCapture()) {
                setCapture(false);
            }

            // The uploader is stopped before the keep-alive monitor, the reverse of the start
            // order.
            if (uploader != null) {
                uploader.stop();
            }
            if (keepAliveMonitor != null) {
                keepAliveMonitor.stop();
            }

            LOG.info("[IxtemexPacketCapture] Capture services stopped");

        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error stopping services", e);
        }
    }

    /**
     * Update server configuration from properties.
     */
    private void updateServerConfig() {
        // Nothing is applied until initializeComponents has created the monitor. The uploader is
        // only updated along with it.
        if (keepAliveMonitor == null) return;

        String apiKeyValue = getApiKey();
        ServerConfig config = ServerConfig.fromUrl(getServerUrl())
            .apiKey(apiKeyValue)
            .build();
        // The same config object goes to the monitor and the uploader, so both use the same URL
        // and key.
        keepAliveMonitor.setConfig(config);

        // Check connectivity immediately so status is available for uploads
        keepAliveMonitor.checkNow();

        // Update uploader config
        if (uploader != null) {
            uploader.setConfig(config);
        }
    }
    
    /**
     * Get the output format enum.
     */
    private OutputFormat getOutputFormatEnum() {
        BOutputFormat format = getOutputFormat();
        // A null format or a non-HEX format both give JSON.
        if (format != null && format.isHex()) {
            return OutputFormat.HEX;
        }
        return OutputFormat.JSON;
    }
    
    /**
     * Prepare the capture controller with current settings from properties.
     * Called before each capture session starts.
     */
    private void prepareCaptureController() {
        // Set output format
        captureController.setOutputFormat(getOutputFormatEnum());

        // Set segment rotation limits from user-exposed properties. Read live
        // each start (no listener) so a property change takes effect on the
        // next capture, not mid-capture. Guard against an unset/zero value.
        long sizeMb = getMaxSegmentSizeMb();
        long maxPackets = getMaxPacketsPerSegment();
        int durationMin = getMaxSegmentDurationMinutes();
        // A zero or negative setting falls back to 50 MB, 300,000 packets or 60 minutes, so a
        // session always has a finite limit.
        if (sizeMb <= 0) sizeMb = 50L;
        if (maxPackets <= 0) maxPackets = CaptureController.MAX_PACKET_COUNT;
        if (durationMin <= 0) durationMin = CaptureController.MAX_CAPTURE_DURATION_MINUTES;
        // MB is converted to bytes. For example, 50 MB is 50 × 1,048,576 = 52,428,800 bytes.
        captureController.setMaxCaptureSizeBytes(sizeMb * 1024L * 1024L);
        captureController.setMaxPacketCount(maxPackets);
        captureController.setMaxSessionDurationMinutes(durationMin);
        LOG.info("[IxtemexPacketCapture] Segment limits: maxSize=" + sizeMb
            + " MB, maxPackets=" + maxPackets + ", maxDuration=" + durationMin
            + " min, minFreeToStart=" + getMinFreeSpaceToStartMb() + " MB");

        // Set encryption based on user preference
        if (getEncryptionEnabled()) {
            // This is re-applied on every start, so a change to encryptionEnabled takes effect at
            // the next capture. bundleEncryptor can be null when the key did not load, and then
            // bundles stay plaintext even with encryption on.
            captureController.setBundleEncryptor(bundleEncryptor);
        } else {
            LOG.info("[IxtemexPacketCapture] Encryption disabled by user - uploading plaintext .zip");
            captureController.setBundleEncryptor(null);
        }
    }
    
    /**
     * Get station info for capture metadata.
     */
    private StationInfo getStationInfo() {
        BStation station = Sys.getStation();
        String name = station != null ? station.getStationName() : "Unknown";
        // The id is null when no station is running, and the name then falls back to "Unknown".
        String id = station != null ? station.getHandleOrd().toString() : null;

        // Detect platform based on environment
        StationInfo.Platform platform = detectPlatform();
        String niagaraVersion = getNiagaraVersion();

        return new StationInfo(name, id, platform, niagaraVersion);
    }

    /**
     * Pull {@code product} and {@code model} strings from the
     * platform service. Returns a {@code {product, model}} pair; either
     * may be empty if not available.
     */
    private String[] readPlatformProductModel() {
        String rawProduct = "";
        String rawModel = "";
        try {
            BSystemPlatformService platSvc = (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);
            if (platSvc != null) {
                String prod = platSvc.getProduct();
                String mod = platSvc.getModel();
                // Null values are turned into "" so callers can test with isEmpty() alone.
                rawProduct = (prod != null) ? prod : "";
                rawModel = (mod != null) ? mod : "";
            }
        } catch (Throwable t) {
            // Throwable is caught, so even linkage errors end with both strings empty.
            LOG.fine("[IxtemexPacketCapture] Could not read platform product/model: " + t.getMessage());
        }
        return new String[] { rawProduct, rawModel };
    }

    /**
     * Detect the running platform. Uses the cached classification
     * (computed in {@link #initializeComponents}) when available.
     */
    private StationInfo.Platform detectPlatform() {
        // The volatile field is read once into a local. If it is still null, the classification is
        // computed again from the same inputs as at init.
        PlatformInfo.PlatformClass pc = hostPlatformClass;
        if (pc == null) {
            String[] pm = readPlatformProductModel();
            pc = PlatformInfo.classify(pm[0], pm[1],
                System.getProperty("os.name", ""),
                System.getProperty("os.arch", ""));
        }
        // Only these four classifications map to a known platform. Every other one gives UNKNOWN.
        switch (pc) {
            case JACE_8000:
            case JACE_9000:  return StationInfo.Platform.JACE;
            case WINDOWS:
            case LINUX:      return StationInfo.Platform.SUPERVISOR;
            default:         return StationInfo.Platform.UNKNOWN;
        }
    }
    
    /**
     * Get the running Niagara framework version, or "unknown" if it
     * cannot be read.
     */
    private static String getNiagaraVersion() {
        try {
            // A null or empty version string is reported as "unknown".
            Version v = Sys.getBajaVersion();
            if (v == null) return "unknown";
            String s = v.toString();
            if (s == null || s.isEmpty()) return "unknown";
            return s;
        } catch (Exception e) {
            LOG.fine("[IxtemexPacketCapture] Could not read Niagara version: " + e.getMessage());
            return "unknown";
        }
    }
    
    /**
     * Get network info based on configured ports.
     */
    private NetworkInfo getNetworkInfo() {
        // Find first capture port to determine network type
        String path = getSlotPath() != null ? getSlotPath().toString() : "unknown";
        // This is computed once, at initialization. Ports added later do not change the reported
        // network type.
        NetworkInfo.NetworkType type = findNetworkTypeFromPorts();
        
        return new NetworkInfo(path, type);
    }
    
    /**
     * Find network type from any configured capture ports.
     */
    private NetworkInfo.NetworkType findNetworkTypeFromPorts() {
        try {
            BStation station = Sys.getStation();
            // With no station there is nothing to search, so the result is UNKNOWN.
            if (station == null) return NetworkInfo.NetworkType.UNKNOWN;
            
            // Search for BIxtemexPacketCapturePort under /Drivers
            BComponent drivers = (BComponent) station.get("Drivers");
            if (drivers != null) {
                NetworkInfo.NetworkType type = searchForPacketCapturePort(drivers);
                if (type != NetworkInfo.NetworkType.UNKNOWN) {
                    return type;
                }
            }
            
        } catch (Exception e) {
            LOG.warning("[IxtemexCapture] Could not detect network type: " + e.getMessage());
        }
        
        return NetworkInfo.NetworkType.UNKNOWN;
    }
    
    /**
     * Recursively search for BIxtemexPacketCapturePort and get its network type.
     */
    private NetworkInfo.NetworkType searchForPacketCapturePort(BComponent parent) {
        Slot[] slots = parent.getSlotsArray();
        
        for (Slot slot : slots) {
            if (slot instanceof Property) {
                Object child = parent.get((Property) slot);
                
                // The search is depth-first in slot order, and the first capture port found
                // decides the type.
                if (child instanceof BIxtemexPacketCapturePort) {
                    BIxtemexPacketCapturePort port = (BIxtemexPacketCapturePort) child;
                    return port.getNetworkType();
                }
                
                if (child instanceof BComponent) {
                    NetworkInfo.NetworkType type = searchForPacketCapturePort((BComponent) child);
                    if (type != NetworkInfo.NetworkType.UNKNOWN) {
                        return type;
                    }
                }
            }
        }
        
        return NetworkInfo.NetworkType.UNKNOWN;
    }
    
    // ************************* StateChangeListener ***************************
    
    @Override
    public void onStateChanged(CaptureRunState oldState, CaptureRunState newState) {
        // Show live size during capture, plain state text otherwise
        // This updates the design-time property immediately so users can see status
        if (newState == CaptureRunState.CAPTURING) {
            // At capture start the status shows 0.0 MB. onSizeChanged replaces it as data arrives.
            setStatus(newState.getDisplayText(0.0));
        } else {
            setStatus(newState.getDisplayText());
        }

        if (historyStore != null) {
            setLocalCaptureCount(historyStore.countLocalCaptures());
        }
        if (serviceTap != null) {
            setPacketCount(serviceTap.getPacketCount());
        }
        // Free space is re-read on every state change, so the slot tracks disk use across
        // sessions.
        refreshFreeSpace();
    }
    
    @Override
    public void onSizeChanged(double sizeMb) {
        // Each size update also refreshes the packet count and free space, so the slots stay
        // current during long captures.
        setCurrentSizeMb(sizeMb);
        // Update status with live size during capture for design-time visibility
        setStatus(CaptureRunState.CAPTURING.getDisplayText(sizeMb));
        if (serviceTap != null) {
            setPacketCount(serviceTap.getPacketCount());
        }
        // Keep the free-space slot current during a long capture.
        refreshFreeSpace();
    }

    @Override
    public void onCaptureComplete(String captureId, boolean success, String message) {
        if (historyStore != null) {
            setLocalCaptureCount(historyStore.countLocalCaptures());
        }
        LOG.info("[IxtemexPacketCapture] Capture complete: " + captureId + " success=" + success);
    }
    
    // ************************* KeepAliveMonitor.StateChangeListener ***************************
    
    @Override
    public void onServerStateChanged(ServerValidationState newState) {
        setServerValidation(newState.getDisplayText());
        // Wake up uploader when server becomes reachable
        if (newState == ServerValidationState.REACHABLE && uploader != null) {
            // The uploader is woken as soon as the server is reachable, so pending captures go out
            // without waiting for the next cycle.
            uploader.wakeUp();
        }
    }

    // ************************* UploadListener ***************************

    @Override
    public void onUploadComplete(String captureId, boolean success, String message) {
        if (historyStore != null) {
            setLocalCaptureCount(historyStore.countLocalCaptures());
        }
        // Update status display when upload completes
        if (captureController != null) {
            // The status goes back to the controller's state text after an upload, replacing any
            // status an action had set.
            setStatus(captureController.getState().getDisplayText());
        }
    }

    // ************************* Packet Processing ***************************

    /**
     * Records a received packet via the service tap for capture.
     *
     * @param event the capture event from the port
     */
    public void onPacketReceived(CaptureEvent event) {
        if (serviceTap != null) {
            // The slot is updated on every packet, so it always matches the tap's running total.
            serviceTap.onPacketReceived(event);
            // Update packet count slot for UI
            setPacketCount(serviceTap.getPacketCount());
        }
    }

    /**
     * Registers metadata for {@code portName}. A null or empty
     * {@code meta} clears any previous registration for {@code portName}.
     */
    public void registerPortMetadata(String portName, PortMetadata meta) {
        // A null port name is ignored. Null or empty metadata removes the entry for that port.
        if (portName == null) return;
        if (meta == null || meta.isEmpty()) {
            portMetadata.remove(portName);
        } else {
            portMetadata.put(portName, meta);
        }
    }

    // ************************* Accessors ***************************

    /**
     * Service tap used by port children to forward inbound packets.
     */
    public ServiceBacnetTap getServiceTap() {
        return serviceTap;
    }

    /**
     * History store holding the local capture records. Null until
     * {@link #initializeComponents()} has run.
     */
    public HistoryStore getHistoryStore() {
        return historyStore;
    }
}
