package com.melvovel.aiqcore.sync.local;

import android.content.Context;
import android.util.Log;

import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.managers.AttachmentFileManager;
import com.melvovel.aiqcore.managers.AttachmentManagerImpl;
import com.melvovel.aiqcore.managers.AttachmentManagerImpl.AttachmentsFilter;
import com.melvovel.aiqcore.managers.DocumentManagerImpl;
import com.melvovel.aiqcore.managers.DocumentManagerImpl.DocumentsFilter;
import com.melvovel.aiqcore.managers.MessageManager;
import com.melvovel.aiqcore.managers.MessageManagerImpl;
import com.melvovel.aiqcore.managers.StoreException;
import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.protocol.ClientMessage;
import com.melvovel.aiqcore.protocol.Document;
import com.melvovel.aiqcore.protocol.SyncStatus;
import com.melvovel.aiqcore.protocol.UploadResult;
import com.melvovel.aiqcore.sync.notification.SyncEvent;
import com.melvovel.aiqcore.sync.notification.SyncEventBroadcaster;
import com.melvovel.aiqcore.utils.WebUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Synchronizes local documents and attachments with the platform.
 * <p>
 * When updating, documents and attachments to be uploaded are collected from local storage using the
 * corresponding managers. These documents and attachments are then sent to the local changes uploader
 * which sends them to the platform. The responses from the platform is used to update the status and
 * revisions for local documents.
 * </p>
 */
public class LocalSynchronizer {

    private static final String TAG = LocalSynchronizer.class.getSimpleName();
    private DocumentManagerImpl documentManager;
    private AttachmentManagerImpl attachmentManager;
    private LocalChangesUploader localChangesUploader;
    private SyncEventBroadcaster syncEventBroadcaster;
    private MessageManager messageManager;

    private Map<String, Document> documentsToSync;
    private Map<String, Document> documentsToDelete;
    private List<Attachment> attachmentsToSync;

    /**
     * Creates a synchronizer for the current account.
     *
     * @param context Context of the app.
     */
    public LocalSynchronizer(Context context) {
        // This assumes an account is present; getAccount() returning null throws here, unlike the
        // guarded uploader constructor.
        this.documentManager = new DocumentManagerImpl(context);
        AttachmentFileManager attachmentFileManager = new AttachmentFileManager(context,
                AiqAccountManagerImpl.getInstance().getAccount().getHashCode());
        this.attachmentManager = new AttachmentManagerImpl(context, attachmentFileManager);
        this.syncEventBroadcaster = new SyncEventBroadcaster(context);
        this.localChangesUploader = new LocalChangesUploader(context, documentManager, attachmentManager, syncEventBroadcaster);
        this.messageManager = new MessageManagerImpl(context);
        documentsToSync = new HashMap<>();
        documentsToDelete = new HashMap<>();
        attachmentsToSync = new LinkedList<>();
    }

    /**
     * Uploads pending local documents and attachments to the platform.
     * <p>
     * Collects pending documents and attachments from local storage using the corresponding managers.
     * If there are any pending documents and attachments they are sent to the platform using the
     * local changes uploader. The response from the platform updates revision and status of the
     * uploaded documents in local storage.
     * </p>
     *
     * @throws StoreException if a problem occurred when writing a sync status to the store.
     */
    public void update() throws StoreException {
        initializeDocumentsToSync();

        if ((documentsToSync != null) && !documentsToSync.isEmpty()) {
            Log.d(TAG, "Synchronizing " + documentsToSync.size() + " document(s) from local client");

            try {
                // A null upload result throws NullPointerException on getSucceededDocuments; the
                // catch logs it, and attachment syncing still runs afterwards.
                UploadResult uploadResult = localChangesUploader.upload(new ArrayList<>(documentsToSync.values()));

                handleSynchronizedDocuments(uploadResult.getSucceededDocuments());
                handleFailedDocuments(uploadResult.getFailedDocuments());

            } catch (Exception e) {
                Log.e(TAG, "Exception during document upload", e);
            }
        }

        sendClientMessages();

        // Attachments are gathered only after the document results are applied, so attachments of
        // documents that just became synced (status 0) are included in this pass.
        initializeAttachmentsToSync();

        // Unlike document upload, a failure here propagates as StoreException to the caller.
        if (!attachmentsToSync.isEmpty()) {
            localChangesUploader.uploadAttachments(attachmentsToSync);
        }
    }

    /**
     * Sends the queued client messages; each one the platform answered gets the state it gave.
     */
    private void sendClientMessages() {
        for (ClientMessage message : messageManager.getQueuedClientMessages()) {
            JsonObject answer = localChangesUploader.uploadClientMessage(message);
            if (answer != null && answer.has("state")) {
                messageManager.updateState(message.getId(), message.getSolution(), answer.get("state").getAsInt(),
                        answer.has("body") ? answer.get("body").toString() : null);
            }
        }
    }

    private void initializeDocumentsToSync() {
        // fetch all pending documents, i.e. those with sync status that is
        // either CREATE, UPDATE or DELETE,
        // to be synchronized with the backend
        documentsToSync.clear();
        DocumentsFilter pendingDocuments = documentManager.get().withStatus(SyncStatus.PENDING);
        List<Document> docsList = pendingDocuments.fetch();
        for (Document doc : docsList) {
            // The key is "id:solution", the same shape the upload result uses to report each
            // document.
            documentsToSync.put(doc.getId() + ":" + doc.getSolution(), doc);
            // Keep track of deleted documents as well.
            if (doc.getSyncStatus().equals(SyncStatus.DELETED)) {
                documentsToDelete.put(doc.getId() + ":" + doc.getSolution(), doc);
            }
        }
    }

    private void initializeAttachmentsToSync() {
        attachmentsToSync.clear();
        AttachmentsFilter selection = attachmentManager.get()
                .withStatus(SyncStatus.PENDING)
                .forDocumentWithStatus(SyncStatus.SYNCED);
        List<Attachment> attachments = selection.fetch();
        if (attachments == null) {
            Log.w(TAG, "List of attachments fetched from the attachmentManager is null");
        } else {
            attachmentsToSync.addAll(attachments);
        }
    }

    private void handleSynchronizedDocuments(Map<String, Long> succeededDocs) {
        // Remove deleted documents from local storage and update
        // sync status and revisions for other synchronized documents
        for (String id : succeededDocs.keySet()) {
            Document doc = documentsToSync.get(id);
            try {
                // A successful delete removes the document locally instead of storing the returned
                // revision.
                if (documentsToDelete.containsKey(id)) {
                    Log.d(TAG, "Deleting document locally [id, solution]: [" + doc.getId() + ", " + doc.getSolution() + "]");
                    if (documentManager.remove(doc)) {
                        Log.i(TAG, "Removed document with id " + doc.getId());
                        syncEventBroadcaster.sendMessage(SyncEvent.DocumentDeleted, doc.getId(), doc.getType(), doc.getSolution());
                    } else {
                        Log.w(TAG, "Failed to remove document from local storage");
                    }
                    documentsToDelete.remove(id);

                } else {
                    doc.setRevision(succeededDocs.get(id));
                    doc.setSyncStatus(new SyncStatus(SyncStatus.SYNCED));
                    boolean updateSucceded = documentManager.update(doc);
                    if (updateSucceded) {
                        Log.d(TAG, "Updated revision and status of document locally [id, revision, status]: [" +
                                doc.getId() + ", " + doc.getRevision() + ", " + doc.getSyncStatus().format() + "]");
                        syncEventBroadcaster.sendMessage(SyncEvent.DocumentSynchronized, doc.getId(), doc.getType(), doc.getSolution());
                    } else {
                        Log.d(TAG, "Failed to update revision and status of document locally [id, revision, status]: [" +
                                doc.getId() + ", " + doc.getRevision() + ", " + doc.getSyncStatus() + "]");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Synchronization failed for document [id]: [" + doc.getId() + "]", e);
            }
        }
    }

    private void handleFailedDocuments(Map<String, Integer> failedDocs) {
        // Log and ignore temporary failures and mark permanently
        // rejected documents.
        for (String id : failedDocs.keySet()) {
            int error = failedDocs.get(id);
            // Splitting on the first ':' assumes document ids contain no colon.
            String documentId = id.split(":")[0];

            // Any 5xx is transient: the document is left untouched so it stays pending and is sent
            // again on the next sync.
            if (error >= 500 && error <= 599) {
                /*
                    The document could not be saved due to some server error from the backend.
                    The document stays in the PENDING state, i.e. it is retried on the next sync.
                */
                if (error == WebUtils.HTTP_CODE_BAD_GATEWAY) {
                    String details = "Invalid response from the Integration Adapter when " +
                            documentsToSync.get(id).getSyncStatus().inPresentTense() +
                            " document " + documentId + ". Please see server logs for more details";
                }

                Log.w(TAG, "A document could not be synchronized because the backend " +
                        "was temporarily unavailable [id, error]: [" + documentId + ", " + error + "]");

            } else if (documentsToSync.get(id) != null) {
                /*
                    A local document was rejected by the backend.
                 */
                Log.w(TAG, "A document was rejected by the backend [id, solution, error]" +
                        ": [" + documentId + ", " + documentsToSync.get(id).getSolution() + ", " + error + "]");
                Document doc = documentsToSync.get(id);
                // Other errors mark the document as rejected (permanent), so it is no longer
                // retried, and the UI is told through message 4.
                doc.setRejectionStatus(SyncStatus.fromErrorCode(error, true));
                documentManager.update(doc);
                syncEventBroadcaster.sendMessage(SyncEvent.DocumentRejected, doc.getId(), doc.getType(), doc.getSolution());
            }
        }
    }

}
