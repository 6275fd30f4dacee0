package com.melvovel.aiqcore.sync.remote;

import android.content.Context;
import android.util.Log;

import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.managers.AttachmentFileManager;
import com.melvovel.aiqcore.managers.AttachmentManagerImpl;
import com.melvovel.aiqcore.managers.DocumentManagerImpl;
import com.melvovel.aiqcore.managers.LaunchableManagerImpl;
import com.melvovel.aiqcore.managers.MessageManagerImpl;
import com.melvovel.aiqcore.managers.StoreException;
import com.melvovel.aiqcore.networking.AiqProtocolException;
import com.melvovel.aiqcore.networking.AttachmentDownloaderImpl;
import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.protocol.Document;
import com.melvovel.aiqcore.protocol.Launchable;
import com.melvovel.aiqcore.protocol.ServerMessage;
import com.melvovel.aiqcore.protocol.SyncStatus;
import com.melvovel.aiqcore.sync.notification.SyncEvent;
import com.melvovel.aiqcore.sync.notification.SyncEventBroadcaster;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The RemoteSynchronizer is responsible for syncing down the DB from the server.
 */
public final class RemoteSynchronizer
{
    private static final String TAG = "RemoteSynchronizer";

    public static final String CHANGES = "changes";
    public static final String LINKS = "links";

    private DocumentManagerImpl documentManager;
    private AttachmentManagerImpl attachmentManager;
    private LaunchableManagerImpl launchableManager;
    private MessageManagerImpl messageManager;
    private SyncEventBroadcaster syncEventBroadcaster;

    private ChangeFeedDownloader changeFeedDownloader;
    private Gson gson;

    /**
     * Volatile, so a cancel on another thread is seen by the loop in update.
     */
    private volatile boolean isRunning;
    private volatile boolean isCancelled;

    /**
     * Creates a new RemoteSynchronizer
     *
     * @param context the context to use
     */
    public RemoteSynchronizer(Context context)
    {
        documentManager = new DocumentManagerImpl(context);

        AiqAccountManagerImpl accountManager = AiqAccountManagerImpl.getInstance();
        AiqAccount account = accountManager.getAccount();
        if (account == null) {
            Log.w(TAG, "Couldn't set up " + RemoteSynchronizer.class.getSimpleName() + ": no account present");
            return;
        }

        AttachmentFileManager attachmentFileManager = new AttachmentFileManager(context, account.getHashCode());
        attachmentManager = new AttachmentManagerImpl(context, attachmentFileManager);
        launchableManager = new LaunchableManagerImpl(context);
        messageManager = new MessageManagerImpl(context);
        changeFeedDownloader = new ChangeFeedDownloader(context, account);
        syncEventBroadcaster = new SyncEventBroadcaster(context);

        gson = new GsonBuilder()
                .registerTypeAdapter(Document.class, new DocumentDeserializer())
                .create();
        isRunning = false;
        isCancelled = false;
    }

    /**
     * Updates delta for the current account.
     *
     * @throws StoreException
     */
    public void update() throws StoreException, IOException {
        isRunning = true;
        JsonReader reader = null;

        // The finally block closes the stream and clears isRunning on every exit, including errors.
        try {
            // Reads the feed as a stream so large change sets are never held in memory at once. The
            // InputStreamReader uses the platform default charset.
            reader = new JsonReader(new InputStreamReader(changeFeedDownloader.getChangesStream()));

            reader.beginObject();
            String jsonName = null;

            // TODO this should probably be done in a more safe way in terms of checking
            // the next states etc.
            while (reader.hasNext() && !isCancelled) {
                JsonToken nextToken = reader.peek();
                switch (nextToken) {
                    case NAME:
                        jsonName = reader.nextName();
                        break;

                    case BEGIN_OBJECT:
                        if (jsonName != null && jsonName.equals(LINKS)) {
                            handleLinks(reader);
                        } else {
                            reader.skipValue();
                        }
                        break;

                    case BEGIN_ARRAY:
                        if (jsonName != null && jsonName.equals(CHANGES)) {
                            handleChangesArray(reader);
                        } else {
                            reader.skipValue();
                        }
                        break;

                    // Values of other keys are skipped, so the loop always moves on.
                    default:
                        reader.skipValue();
                        break;
                }
            }

            // After a cancel the reader is mid-object, so endObject throws IllegalStateException.
            try {
                reader.endObject();
            } catch (IllegalStateException e) {
                // When we are canceled than this will throw a IllegalStateException, cause the reader
                // is not done with the object it is reading.
                Log.w(TAG, "Couldn't call endObject on jsonReader, something weird is going on");
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            isRunning = false;
        }
    }

    /**
     * Returns if the RemoteSynchronizer is currently running
     *
     * @return true if running, false otherwise
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Cancels a currently running RemoteSynchronizer. It is the caller's responsibility
     * to call {@link #isRunning()} to check if a cancellation was possible or not
     */
    public void cancel() {
        Log.d(TAG, "cancel() called");
        // Stop synchronization
        isCancelled = true;
        // Cancel attachment downloads
        AttachmentDownloaderImpl.getInstance().cancelAllDownloads();
        // Clean the sync status store
        changeFeedDownloader.cleanSyncStatusStore();
    }

    /**
     * Handles the changes array
     *
     * @param reader a reader pointer to the changes array
     */
    private void handleChangesArray(JsonReader reader) throws IOException {
        // Any failure while reading a document ends the pass with an error, so the next URL is not
        // stored and the changes are fetched again.
        try {
            reader.beginArray();

            while (reader.hasNext()) {
                if (isCancelled) {
                    break;
                }
                handleDocument(reader);
            }

            // Returning before endArray leaves the reader inside the array, which makes endObject
            // in update throw.
            if (isCancelled) {
                return;
            }

            reader.endArray();
        } catch (Throwable throwable) {
            Log.e(TAG, "Error while deserializing data", throwable);
            throw new AiqProtocolException(throwable);
        }
    }

    /**
     * Handles a document
     *
     * @param reader a reader pointer to the current JSON token
     */
    private void handleDocument(JsonReader reader) throws IOException {
        Document doc = gson.fromJson(reader, Document.class);

        // First check if we should delete the doc (this should be checked before anything else)
        if (doc.isDeleted()) {
            deleteDocument(doc);
            return;
        }

        // Do attachments
        List<Attachment> newAttachments = new ArrayList(doc.getAttachments().length);

        for (Attachment attachment : doc.getAttachments()) {
            if (isCancelled) {
                return;
            }

            Attachment existingAttachment = attachmentManager.get(
                    attachment.getName(),
                    attachment.getDocId(),
                    attachment.getSolution());

            if (existingAttachment == null) {
                attachmentManager.insert(attachment);
                newAttachments.add(attachment);
            } else if (existingAttachment.getRevision() != attachment.getRevision()) {
                attachmentManager.update(attachment);
                newAttachments.add(attachment);
            } else if (existingAttachment.getSyncStatus().equals(SyncStatus.UNDEFINED)) {
                Log.i(TAG, "Matched a 410 leftover attachment, re-setting its status to synced");
                existingAttachment.setSyncStatus(new SyncStatus(SyncStatus.SYNCED));
                attachmentManager.update(existingAttachment);
            }
            // Sent for every attachment listed, including ones that were unchanged.
            syncEventBroadcaster.sendMessage(SyncEvent.AttachmentSynchronized, doc.getId(), doc.getType(), doc.getSolution(), attachment.getName());
        }

        if (isCancelled) {
            return;
        }

        // Compare stored attachments with parsed attachments to see which attachments that's been removed, then delete them
        List<Attachment> storedAttachments = attachmentManager.get()
                .fromSolution(doc.getSolution())
                .belongingToDocument(doc.getId())
                .fetch();
        // Stored attachments that are absent from the feed entry are removed; this relies on
        // Attachment.equals matching a stored and a parsed copy.
        if (storedAttachments != null && storedAttachments.size() > 0) {
            for (Attachment attachment : doc.getAttachments()) {
                if (storedAttachments.contains(attachment)) {
                    storedAttachments.remove(attachment);
                }
            }

            if (storedAttachments.size() > 0) {
                attachmentManager.remove(storedAttachments);
            }
        }

        if (isCancelled) {
            return;
        }

        // We can't download attachments here, since the content has not been written
        Document existingDocument = documentManager.get(doc.getId(), doc.getSolution());
        // Documents are rewritten only when the revision differs, so an unchanged document sends
        // no DocumentUpdated event.
        if (existingDocument == null) {
            insertDocument(doc);
        }
        else {
            if (existingDocument.getRevision() != doc.getRevision()) {
                updateDocument(doc);
            }
        }

        // Downloads start only after the document row is written, since the download relies on the
        // stored content.
        if (!newAttachments.isEmpty() && !isCancelled) {
            // Now when the content has been safely stored down
            AttachmentDownloaderImpl.getInstance().downloadAttachments(newAttachments);
        }
    }

    /**
     * Handles parsing of JSON links object.
     *
     * @param reader a reader pointer
     * @throws IOException
     */
    private void handleLinks(JsonReader reader) throws StoreException, IOException {
        JsonObject jsonObject = new JsonObject();
        JsonObject links = new JsonObject();

        reader.beginObject();

        String jsonName = null;

        // Only string values are kept; any other value is skipped.
        while (reader.hasNext()) {
            JsonToken nextToken = reader.peek();
            switch (nextToken) {
                case STRING:
                    if (jsonName != null) {
                        links.addProperty(jsonName, reader.nextString());
                    }
                    break;

                case NAME:
                    jsonName = reader.nextName();
                    break;

                default:
                    reader.skipValue();
                    break;
            }
        }
        // Skipping endObject and the URL store on cancel means the next run reuses the old
        // download URL.
        if (isCancelled) {
            return;
        }

        reader.endObject();
        jsonObject.add(LINKS, links);
        // store URL
        changeFeedDownloader.updateChangesUrl(jsonObject);
    }

    /**
     * Inserts a document into the database
     *
     * @param document the document to insert
     */
    private void insertDocument(Document document) {
        // Documents of type "_launchable" go to the launchable store; everything else goes to the
        // document store.
        switch (document.getType()) {
            case "_launchable":
                launchableManager.insert(Launchable.from(document));
                break;

            // A server message keeps its payload in its document and its state in the message
            // store.
            case "_servermessage":
                documentManager.insert(document);
                messageManager.insert(ServerMessage.from(document));
                break;

            // The state of a client message the user sent, as its destination answered.
            case "_clientmessage":
                updateClientMessageState(document);
                break;

            default:
                documentManager.insert(document);
                break;
        }

        // DocumentCreated is sent whether or not the insert succeeded, since insert returns no
        // result here.
        syncEventBroadcaster.sendMessage(SyncEvent.DocumentCreated, document.getId(), document.getType(), document.getSolution());
    }

    private void updateClientMessageState(Document document) {
        JsonObject content = document.getContent();
        if (!content.has("state")) {
            Log.w(TAG, "Client message state without a state [id]: [" + document.getId() + "]");
            return;
        }
        messageManager.updateState(document.getId(), document.getSolution(), content.get("state").getAsInt(),
                content.has("body") ? content.get("body").toString() : null);
    }

    /**
     * Updates a document in the database
     *
     * @param document the document to update
     */
    private void updateDocument(Document document) {
        boolean didSucceed = false;

        switch (document.getType()) {
            case "_launchable":
                Log.d(TAG, "Updating launchable with id " + document.getId() + " to revision " + document.getRevision());
                didSucceed = launchableManager.update(Launchable.from(document));
                break;

            case "_servermessage":
                didSucceed = documentManager.update(document);
                messageManager.insert(ServerMessage.from(document));
                break;

            default:
                Log.d(TAG, "Updating document with id " + document.getId() + " to revision " + document.getRevision());
                didSucceed = documentManager.update(document);
                break;
        }

        if (didSucceed) {
            syncEventBroadcaster.sendMessage(SyncEvent.DocumentUpdated, document.getId(), document.getType(), document.getSolution());
        }
        else {
            Log.w(TAG, "Document update failed");
        }


    }

    /**
     * Deletes a document and it's attachments from disk and database
     *
     * @param document the document to delete
     */
    private void deleteDocument(Document document) {
        // Remove any present attachments
        attachmentManager.removeAllAttachmentsForDocument(
                document.getId(),
                document.getSolution());

        boolean didSucceed = false;

        switch (document.getType()) {
            case "_launchable":
                didSucceed = launchableManager.remove(Launchable.from(document));
                break;

            case "_servermessage":
                messageManager.delete(document.getId(), document.getSolution());
                didSucceed = documentManager.remove(document);
                break;

            default:
                didSucceed = documentManager.remove(document);
                break;
        }

        if (didSucceed) {
            syncEventBroadcaster.sendMessage(SyncEvent.DocumentDeleted, document.getId(), document.getType(), document.getSolution());
        }
    }
}
