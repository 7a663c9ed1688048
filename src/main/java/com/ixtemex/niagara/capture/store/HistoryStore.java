package com.ixtemex.niagara.capture.store;

import com.ixtemex.niagara.capture.core.CaptureHistoryEntry;
import com.ixtemex.niagara.capture.core.CaptureStatus;
import com.ixtemex.niagara.capture.util.StorageGuard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Abstraction over capture-history persistence.
 *
 * <p>This interface also extends {@link StorageGuard.CaptureCounter} so the
 * store can serve as the count source for {@link StorageGuard} without any
 * wrapper object.
 */
public interface HistoryStore extends StorageGuard.CaptureCounter {

    /**
     * Adds a new history entry.
     *
     * @param entry the entry to add
     */
    void add(CaptureHistoryEntry entry);

    /**
     * Updates an existing entry (matched by capture ID) in place.
     *
     * @param entry the updated entry
     */
    void update(CaptureHistoryEntry entry);

    /**
     * Looks up an entry by capture ID.
     *
     * @param captureId the capture ID
     * @return the entry, or {@link Optional#empty()} if not found
     */
    Optional<CaptureHistoryEntry> get(String captureId);

    /**
     * Returns all entries.
     *
     * @return list of entries
     */
    List<CaptureHistoryEntry> getAll();

    /**
     * Returns entries with the given status.
     *
     * @param status the status filter
     * @return list of matching entries
     */
    List<CaptureHistoryEntry> getByStatus(CaptureStatus status);

    /**
     * Returns entries that are pending upload.
     *
     * @return list of pending-upload entries
     */
    List<CaptureHistoryEntry> getPendingUpload();

    /**
     * Deletes an entry from the store (hard delete).
     *
     * @param captureId the capture ID
     * @return {@code true} if found and removed
     */
    boolean delete(String captureId);

    /**
     * Marks an entry as deleted without removing it from the store.
     *
     * @param captureId the capture ID
     * @return {@code true} if found and updated
     */
    boolean markDeleted(String captureId);

    /**
     * Marks an entry as uploaded.
     *
     * @param captureId the capture ID
     * @return {@code true} if found and updated
     */
    boolean markUploaded(String captureId);

    /**
     * Flushes pending writes to the backing store.
     */
    void save();

    /** Reloads the store from its backing store. */
    void load();

    /** Clears all entries. */
    void clear();

    // ------------------------------------------------------------------
    // CaptureCounter implementation (default — subclasses may override)
    // ------------------------------------------------------------------

    /**
     * {@inheritDoc}
     *
     * <p>Default implementation counts entries in the history whose
     * {@link CaptureStatus#hasLocalFiles() hasLocalFiles()} is true
     * AND whose zip file still exists on disk. Entries that claim local
     * files but whose zip is missing are updated to
     * {@link CaptureStatus#DELETED}.
     */
    @Override
    default int countLocalCaptures() {
        // Counting has a side effect: entries whose zip is gone are rewritten as DELETED through
        // update(). After one pass they no longer report local files.
        int count = 0;
        for (CaptureHistoryEntry entry : getAll()) {
            if (!entry.getStatus().hasLocalFiles()) continue;
            String zipPath = entry.getZipFilePath();
            // A null path counts as missing, so such an entry is also marked DELETED and excluded
            // from the count.
            if (zipPath == null || !new File(zipPath).exists()) {
                // Self-heal: entry claims local data but zip is gone.
                update(entry.toBuilder()
                        .status(CaptureStatus.DELETED)
                        .build());
                continue;
            }
            count++;
        }
        return count;
    }

    // ------------------------------------------------------------------
    // Default collection methods (optional overrides)
    // ------------------------------------------------------------------

    /**
     * Returns all history entries with local files whose zip file still
     * exists on disk, sorted by start time (oldest first).
     *
     * <p>The default implementation delegates to {@link #getAll()} and
     * filters.
     *
     * @return a list of all captures with existing zip files, sorted
     *         oldest-first; never null, possibly empty
     */
    default List<CaptureHistoryEntry> getCollectable() {
        // Same filter as countLocalCaptures but read-only: stale entries are skipped, not marked
        // DELETED. The result is sorted by getStartTime ascending, so index 0 is the oldest
        // capture.
        List<CaptureHistoryEntry> result = new ArrayList<>();
        for (CaptureHistoryEntry entry : getAll()) {
            if (!entry.getStatus().hasLocalFiles()) continue;
            String zipPath = entry.getZipFilePath();
            if (zipPath == null || !new File(zipPath).exists()) continue;
            result.add(entry);
        }
        // Sort ascending (oldest first)
        result.sort((a, b) -> a.getStartTime().compareTo(b.getStartTime()));
        return result;
    }

    // ------------------------------------------------------------------
    // FIFO Rotation and History Management — delegate to subclass
    // ------------------------------------------------------------------

    /**
     * Enforces FIFO rotation: if the number of local captures exceeds
     * {@code maxLocal}, the oldest captures are deleted.
     *
     * <p>The default implementation is a no-op.
     *
     * @param maxLocal the maximum number of local captures to retain
     * @return the number of captures deleted (0 for the default no-op)
     */
    default int rotateOldCaptures(int maxLocal) {
        // Returning 0 tells callers nothing was removed. Stores that do not override this never
        // rotate local captures.
        return 0;
    }

    /**
     * Deletes the oldest history entries if the total history count
     * exceeds {@code maxEntries}.
     *
     * <p>The default implementation is a no-op.
     *
     * @param maxEntries the maximum number of history entries to keep
     * @return the number of entries deleted (0 for the default no-op)
     */
    default int pruneHistory(int maxEntries) {
        // Returning 0 tells callers nothing was pruned. Stores that do not override this keep
        // history without limit.
        return 0;
    }
}
