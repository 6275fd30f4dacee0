/*
 * Runs one synchronization pass each time the sync framework calls onPerformSync, reporting
 * progress to the app only through local broadcasts. A pass first checks for a logged-in matching
 * account and network connectivity. It then broadcasts SYNC_STARTED, resets attachment download
 * states if the storage check flags tampering, and runs synchronize. That step does the remote
 * update, then the local update, cleanup and resumed downloads, and turns the outcome into a
 * SyncAdapter result code sent with SYNC_FINISHED. onSyncCanceled runs on another thread and sets
 * a flag that synchronize polls between steps. It also cancels the remote synchronizer that
 * synchronize publishes in a volatile field.
 */
package com.melvovel.aiqcore.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.logging.AiqLogging;
import com.melvovel.aiqcore.managers.AttachmentManagerImpl;
import com.melvovel.aiqcore.managers.DocumentManager;
import com.melvovel.aiqcore.managers.DocumentManagerImpl;
import com.melvovel.aiqcore.managers.MessageManagerImpl;
import com.melvovel.aiqcore.managers.StoreException;
import com.melvovel.aiqcore.networking.AttachmentDownloaderImpl;
import com.melvovel.aiqcore.networking.ConnectionMonitor;
import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.protocol.Document;
import com.melvovel.aiqcore.protocol.DownloadStatus;
import com.melvovel.aiqcore.protocol.SyncStatus;
import com.melvovel.aiqcore.sync.local.LocalSynchronizer;
import com.melvovel.aiqcore.sync.notification.SyncEvent;
import com.melvovel.aiqcore.sync.notification.SyncEventBroadcaster;
import com.melvovel.aiqcore.sync.remote.RemoteSynchronizer;
import com.melvovel.aiqcore.utils.IOUtils;

import java.io.IOException;
import java.util.List;

/**
 * Implements the core sync adapter behavior which the generic {@link com.melvovel.aiqcore.sync.AiqSyncService}
 * uses.
 */
public class AiqSyncAdapter extends AbstractThreadedSyncAdapter implements SyncAdapter {

    /**
     * Synchronization event received while the sync is running.
     */
    public static final String SYNC_EVENT = "sync-event";

    /**
     * The synchronization service has been started.
     */
    public static final String SYNC_STARTED = "sync-started";

    /**
     * The synchronization service has finished.
     */
    public static final String SYNC_FINISHED = "sync-finished";

    /**
     * Synchronization has been cancelled.
     */
    public static final String SYNC_CANCELLED = "sync-cancelled";

    /**
     * The type for the sync event.
     * Integer value representing event type.
     * See {@link SyncEventBroadcaster}.
     */
    public static final String EXTRA_EVENT_TYPE = "eventType";

    /**
     * The document id related to the sync event.
     * String value as document id.
     */
    public static final String EXTRA_EVENT_DOC_ID = "docId";

    /**
     * The document type related to to the sync event.
     * String value as document type.
     */
    public static final String EXTRA_EVENT_DOC_TYPE = "docType";

    /**
     * The attachment name related to the sync event if applicable.
     * String value as attachment name.
     */
    public static final String EXTRA_EVENT_ATTACHMENT_NAME = "attachmentName";

    /**
     * The solution name related to the sync event.
     * String value as solution name.
     */
    public static final String EXTRA_SOLUTION = "solution";

    /**
     * Integer value of the result code when sync has finished.
     */
    public static final String EXTRA_RESULT = "result";

    private static final String TAG = AiqSyncAdapter.class.getSimpleName();
    private Context context;
    // Volatile, as onSyncCanceled runs on another thread than onPerformSync.
    private volatile boolean isSynchronizing;
    /**
     * Set only by onSyncCanceled and cleared at the start of each onPerformSync or by
     * resetCancellation; synchronize polls it between its steps.
     */
    private volatile boolean isCancelled;
    /**
     * Non-null only while synchronize is working, so onSyncCanceled can reach the running remote
     * synchronizer from its own thread.
     */
    private volatile RemoteSynchronizer remoteSynchronizer;
    /**
     * Broadcasts stay in this process; SyncManagerImpl registers for SYNC_STARTED and
     * SYNC_FINISHED to track state.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * @see AbstractThreadedSyncAdapter#AbstractThreadedSyncAdapter(android.content.Context, boolean)
     */
    public AiqSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
        this.isSynchronizing = false;
        this.isCancelled = false;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {

        // A request that arrives while a pass runs returns at once without touching syncResult, so
        // no error is recorded for it.
        if (isSynchronizing) {
            return;
        }

        isSynchronizing = true;
        // Clears a cancel left over from an earlier pass so it cannot stop this one at its first
        // check.
        isCancelled = false;

        AiqAccount aiqAccount = AiqAccountManagerImpl.getInstance().getAccount();
        // Each early return clears isSynchronizing so the next request can run, and none sends
        // SYNC_STARTED, so listeners never see a pass that was refused.
        if (aiqAccount == null) {
            Log.w(TAG, "Sync requested without a logged in user, ignoring");
            syncResult.stats.numAuthExceptions++;
            isSynchronizing = false;
            return;
        }

        // A null account from the framework skips the name check and syncs the logged-in user.
        if (account != null && !aiqAccount.getUsername().equals(account.name)) {
            Log.w(TAG, "Sync requested for an account which is not logged in. Ignored [requested, expected]: " +
                    "[" + account.name + ", " + aiqAccount.getUsername() + "]");
            syncResult.stats.numAuthExceptions++;
            isSynchronizing = false;
            return;
        }

        if (!ConnectionMonitor.isNetworkConnectedOrConnecting(context)) {
            Log.i(TAG, "Sync requested when no network connectivity is available, ignoring");
            syncResult.stats.numIoExceptions++;
            isSynchronizing = false;
            return;
        }

        Log.i(TAG, "Synchronization started");
        // Sent only after all three checks pass, so in the normal flow each SYNC_STARTED is
        // followed by the SYNC_FINISHED below.
        sendSyncMessage(SYNC_STARTED);

        // Runs before synchronize, so the reset download states are already in the store when the
        // pass starts.
        if (IOUtils.filesBeenTamperedWith(context, aiqAccount)) {
            Log.w(TAG, "FS fuse gone, going to force re-download of all attachments");
            resetFileSync(aiqAccount);
        }

        long startTime = System.nanoTime();
        int result = synchronize();
        // Nanoseconds divided by 1e9 give seconds as a double, e.g. 2,500,000,000 ns becomes 2.5.
        double syncTime = (System.nanoTime() - startTime) / 1e9;

        if (result == SyncAdapter.RESULT_CANCELLED) {
            Log.w(TAG, "Synchronization was cancelled after " + syncTime + " seconds");
        } else {
            Log.i(TAG, "Synchronization finished in " + syncTime + " seconds");
        }

        // Only a temporary failure files an issue report; permanent failures and cancellations do
        // not.
        if (result == SyncAdapter.RESULT_FAILURE_TEMPORARY) {
            AiqLogging.getInstance().sendIssue("Synchronization failed");
        }
        // A failed run is counted as an I/O error, so the framework sees it as a failure and
        // retries it.
        if (result == SyncAdapter.RESULT_FAILURE_TEMPORARY || result == SyncAdapter.RESULT_FAILURE_PERMANENT) {
            syncResult.stats.numIoExceptions++;
        }
        // The result code is what SyncManagerImpl stores as lastSyncResult, including
        // RESULT_CANCELLED.
        sendSyncFinishedMessage(result);

        IOUtils.checkStorage(context);

        // Cleared last, so a request arriving during the broadcast and storage check is still
        // turned away.
        isSynchronizing = false;
    }

    @Override
    public void onSyncCanceled() {
        // A cancel with no pass running, or a repeat cancel while the flag stays set, is ignored
        // and sends no second SYNC_CANCELLED.
        if (!isSynchronizing || isCancelled) {
            return;
        }

        // synchronize returns RESULT_CANCELLED at its next check, and onPerformSync then still
        // sends SYNC_FINISHED with that code.
        isCancelled = true;

        // remoteSynchronizer is null before synchronize creates it and after it returns, so the
        // null check on a local copy covers a cancel that arrives outside that window.
        RemoteSynchronizer synchronizer = remoteSynchronizer;
        if (synchronizer != null && synchronizer.isRunning()) {
            synchronizer.cancel();
        }

        sendSyncMessage(SYNC_CANCELLED);
    }

    /**
     * Read by AiqSyncService when it reuses an adapter instance.
     */
    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Clears only the cancel flag; isSynchronizing is left as it is.
     */
    public void resetCancellation() {
        isCancelled = false;
    }

    /**
     * Marks every FINISHED attachment as NOT_STARTED and broadcasts AttachmentUnavailable for each
     * one. It then resets the storage fuse for the account.
     */
    private void resetFileSync(final AiqAccount account) {
        AttachmentManagerImpl attachmentManager = new AttachmentManagerImpl(context);
        // download status 2: downloaded attachments
        List<Attachment> attachments = attachmentManager.get()
                .withDownloadStatus(DownloadStatus.FINISHED)
                .fetch();

        DocumentManager<Document> documentManager = new DocumentManagerImpl(context);
        SyncEventBroadcaster broadcaster = new SyncEventBroadcaster(context);

        for (Attachment attachment : attachments) {
            attachment.setDownloadStatus(DownloadStatus.NOT_STARTED);
            attachmentManager.update(attachment);

            Document document = documentManager.get(attachment.getDocId(), attachment.getSolution());
            // If the owning document is not in the store, the event carries an empty document type
            // instead of failing.
            String docType = document != null ? document.getType() : "";
            broadcaster.sendMessage(
                    SyncEvent.AttachmentUnavailable,
                    attachment.getDocId(),
                    docType,
                    attachment.getSolution(),
                    attachment.getName());
        }

        IOUtils.resetStorageFuse(context, account);
    }

    /**
     * Returns RESULT_CANCELLED at the first check that sees the flag. It returns
     * RESULT_FAILURE_PERMANENT on IOException, RESULT_FAILURE_TEMPORARY on StoreException, and
     * RESULT_SUCCESS otherwise. The remote update always comes before the local one.
     */
    private int synchronize() {
        if (isCancelled) {
            return RESULT_CANCELLED;
        }

        // Published through the volatile field before use, and the check right after catches a
        // cancel that came while the field was still null.
        remoteSynchronizer = new RemoteSynchronizer(context);
        if (isCancelled) {
            return RESULT_CANCELLED;
        }

        LocalSynchronizer localSynchronizer = new LocalSynchronizer(context);

        try {
            remoteSynchronizer.update();
            if (isCancelled) {
                return RESULT_CANCELLED;
            }

            localSynchronizer.update();
            if (isCancelled) {
                return RESULT_CANCELLED;
            }

            // Attachments still marked UNDEFINED after both updates are deleted here;
            // SyncManagerImpl.forceSyncReset marks all attachments that way.
            int nRemoved = new AttachmentManagerImpl(context).removeUndefinedAttachments();
            if (nRemoved > 0) {
                Log.d(TAG, "Removed " + nRemoved + " attachments marked as " + SyncStatus.format(SyncStatus.UNDEFINED));
            }

            int nExpired = new MessageManagerImpl(context).removeExpired();
            if (nExpired > 0) {
                Log.d(TAG, "Removed " + nExpired + " expired messages");
            }

            // Last check before downloads resume, so a cancelled pass starts no new downloads.
            if (isCancelled) {
                return RESULT_CANCELLED;
            }

            AttachmentDownloaderImpl.getInstance().resumeFailedDownloads();
        } catch (IOException ex) {
            Log.e(TAG, "Network error during synchronization", ex);
            return RESULT_FAILURE_PERMANENT;
        } catch (StoreException ex) {
            Log.e(TAG, "Error during synchronization", ex);
            return RESULT_FAILURE_TEMPORARY;
        } finally {
            // Runs on every exit from the try block, including the cancelled returns inside it.
            remoteSynchronizer = null;
        }

        return RESULT_SUCCESS;
    }

    /**
     * Used for SYNC_STARTED and SYNC_CANCELLED, which carry no extras.
     */
    private void sendSyncMessage(String eventType) {
        Intent intent = new Intent(eventType);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendSyncFinishedMessage(int result) {
        Intent intent = new Intent(SYNC_FINISHED);
        intent.putExtra(EXTRA_RESULT, result);
        localBroadcastManager.sendBroadcast(intent);
    }

}
