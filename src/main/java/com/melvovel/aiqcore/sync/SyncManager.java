package com.melvovel.aiqcore.sync;

/**
 * Public interface for performing or cancelling synchronization with aiqCoreEntity.
 */
public interface SyncManager {

    /**
     * Checks if the SyncManager is ready to start a sync.
     *
     * @return {@code true} if sync can be performed and {@code false} otherwise
     */
    boolean canSync();

    /**
     * Cancels any ongoing synchronization.
     */
    void cancelSync();

    /**
     * Clears all {@link com.melvovel.aiqcore.protocol.SyncStatus}es from the database.
     */
    void clearSyncLinks();

    /**
     * Forces a reset by removing all {@link com.melvovel.aiqcore.protocol.Document}s and {@link
     * com.melvovel.aiqcore.protocol.SyncStatus}es, resetting all {@link
     * com.melvovel.aiqcore.protocol.Attachment}s and then requests a
     * synchronization to download all new {@link com.melvovel.aiqcore.protocol.Document}s and {@link
     * com.melvovel.aiqcore.protocol.Attachment}s again.
     */
    void forceSyncReset();

    /**
     * Checks if the core is currently synchronizing or not.
     *
     * @return {@code true} if sync is running and {@code false} otherwise
     */
    boolean isSynchronizing();

    /**
     * Requests a synchronization event, with a short delay.
     */
    void requestDelayedSync();

    /**
     * Requests a synchronization event immediately.
     */
    void requestSync();
}
