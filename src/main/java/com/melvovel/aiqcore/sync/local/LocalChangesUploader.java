package com.melvovel.aiqcore.sync.local;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.managers.AttachmentManager;
import com.melvovel.aiqcore.managers.DocumentManager;
import com.melvovel.aiqcore.managers.StoreException;
import com.melvovel.aiqcore.managers.SyncStatusStore;
import com.melvovel.aiqcore.managers.SyncStatusStoreImpl;
import com.melvovel.aiqcore.networking.ConnectionBuilder;
import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.protocol.ClientMessage;
import com.melvovel.aiqcore.protocol.Document;
import com.melvovel.aiqcore.protocol.SyncStatus;
import com.melvovel.aiqcore.protocol.SyncStatusUpdater;
import com.melvovel.aiqcore.protocol.UploadResult;
import com.melvovel.aiqcore.sync.notification.SyncEvent;
import com.melvovel.aiqcore.sync.notification.SyncEventBroadcaster;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import okhttp3.Response;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads documents from local storage to the platform.
 * <p>
 * It requests the SyncStatusStore for next-url from the platform.
 * It posts the documentData from the local storage in JSON format.
 * The JSON response from the platform is parsed and the SyncStatusStore is updated.
 * </p>
 */
public class LocalChangesUploader {

    private static final String TAG = LocalChangesUploader.class.getSimpleName();

    public static final String FIELD_DOCS = "docs";
    private static final String QUERY_DOC_TYPE = "docType";
    private static final String QUERY_DOC_ID = "docId";
    private static final String QUERY_SOLUTION = "solution";

    private SyncStatusStore syncStatusStore;
    private DocumentManager<Document> documentManager;
    private AttachmentManager attachmentManager;
    private SyncEventBroadcaster broadcaster;
    private ContentResolver contentResolver;
    private String coMessageUrl;

    /**
     * Without an account every field stays null, so any later upload call throws
     * NullPointerException; callers must only use this uploader when an account exists.
     */
    protected LocalChangesUploader(Context context,
                                   DocumentManager<Document> documentManager,
                                   AttachmentManager attachmentManager,
                                   SyncEventBroadcaster broadcaster) {
        AiqAccount account = AiqAccountManagerImpl.getInstance().getAccount();
        if (account != null) {
            syncStatusStore = new SyncStatusStoreImpl(context, account);
            this.documentManager = documentManager;
            this.attachmentManager = attachmentManager;
            this.broadcaster = broadcaster;
            this.contentResolver = context.getContentResolver();
            this.coMessageUrl = account.getCoMessageUrl();
        } else {
            Log.w(TAG, "Couldn't get a SyncStatusStore instance - account from AiqAccountManagerImpl was null!");
        }
    }

    /**
     * Uploads current local documents to the platform.
     *
     * @param documents A list of the local documents to be uploaded.
     * @return A parsed JSON response from the server, or null if the upload failed.
     * @throws StoreException Thrown when the sync status store fails to read/write data.
     */
    public UploadResult upload(List<Document> documents) throws StoreException {
        // The request body is built before the URL is read, so an empty list still posts {"docs":
        // []}.
        JsonObject content = createUploadContent(documents);
        String nextUploadUrl = syncStatusStore.getNextUploadUrl();
        UploadResult uploadResult;

        try {
            Response response = new ConnectionBuilder().
                    post(nextUploadUrl).
                    body(content).
                    execute();
            // A response that parses but is not a JSON object throws IllegalStateException from
            // getAsJsonObject, which the catch below turns into a null result as well.
            JsonParser parser = new JsonParser();
            JsonObject responseBody = parser.parse(response.body().string()).getAsJsonObject();

            // The store is updated before the result is built; a failure inside
            // updateSyncStatusStore is only logged, so the result is still returned.
            updateSyncStatusStore(nextUploadUrl, responseBody);
            uploadResult = new UploadResult(responseBody);

        } catch (IOException | JsonSyntaxException | IllegalStateException e) {
            Log.e(TAG, "Error when uploading data to the platform", e);
            uploadResult = null;
        }

        return uploadResult;
    }

    /**
     * Sends a client message, with the content of its attachments, to the comessage link.
     *
     * @return the state the platform answered with ({destination, state, body}), or null if the
     * message could not be sent; it then stays queued for the next sync.
     */
    public JsonObject uploadClientMessage(ClientMessage message) {
        try {
            JsonObject content = message.asJsonForSync();
            JsonObject attachments = new JsonObject();
            JSONArray messageAttachments = message.getAttachments();
            for (int i = 0; i < messageAttachments.length(); i++) {
                JSONObject messageAttachment = messageAttachments.getJSONObject(i);
                byte[] data;
                try (InputStream in = contentResolver.openInputStream(Uri.parse(messageAttachment.getString("resourceUrl")))) {
                    data = Okio.buffer(Okio.source(in)).readByteArray();
                }
                JsonObject attachment = new JsonObject();
                attachment.addProperty("content_type", messageAttachment.optString("contentType"));
                attachment.addProperty("data", Base64.encodeToString(data, Base64.NO_WRAP));
                attachments.add(messageAttachment.getString("name"), attachment);
            }
            content.add(ClientMessage.FIELD_ATTACHMENTS, attachments);

            Response response = new ConnectionBuilder().
                    post(coMessageUrl).
                    body(content).
                    execute();
            String body = response.body().string();
            if (!response.isSuccessful()) {
                Log.w(TAG, "Client message not accepted [id, status, body]: [" + message.getId() + ", " + response.code() + ", " + body + "]");
                return null;
            }
            return new JsonParser().parse(body).getAsJsonObject();
        } catch (Exception e) {
            Log.e(TAG, "Error when sending client message " + message.getId(), e);
            return null;
        }
    }

    /**
     * Uploads current local attachments to the platform.
     *
     * @param attachments A list of the local attachments to be uploaded.
     * @throws StoreException Thrown when uploading or storing an attachment fails.
     */
    public void uploadAttachments(List<Attachment> attachments) throws StoreException {
        try {
            for (Attachment attachment : attachments) {
                SyncStatus attSyncStatus = attachment.getSyncStatus();

                Response response;
                // Status 2 means create (POST), 3 means update (PUT); every other pending status,
                // including 1, is treated as a delete.
                if (attSyncStatus.equals(SyncStatus.CREATED)) {
                    response = createAttachment(attachment);
                } else if (attSyncStatus.equals(SyncStatus.UPDATED)) {
                    response = updateAttachment(attachment);
                } else {
                    response = deleteAttachment(attachment);
                }

                // if the response is null => Something went wrong when creating the request,
                // stop and retry on the next sync
                if (response == null) {
                    // A null response stops the whole loop, so later attachments wait for the next
                    // sync as well, not just this one.
                    break;
                }

                // we always expect to have a document when synchronizing, we should always fetch the document and update
                Document document = documentManager.get(attachment.getDocId(), attachment.getSolution());
                if (document == null) {
                    Log.w(TAG, "Fetched null Document for Attachment [docId, solution]: [" + attachment.getDocId() + ", " +
                            attachment.getSolution() + "]");
                    response.close();
                    break;
                }

                if (response.isSuccessful()) {
                    //update the revision on document
                    long docRevision = getDocumentRevision(response);
                    document.setRevision(docRevision);
                    boolean docUpdateSuccess = documentManager.update(document);
                    if (docUpdateSuccess) {
                        // A successful delete removes the attachment record locally instead of
                        // marking it as synced.
                        if (attSyncStatus.equals(SyncStatus.DELETED)) {
                            attachmentManager.remove(attachment);
                        } else {
                            attachment.setSyncStatus(new SyncStatus(SyncStatus.SYNCED));
                            attachment.setRevision(getAttachmentRevision(response)); // update the revision

                            // Only a create returns a new Location; updates keep the remote URL
                            // they already had.
                            if (attSyncStatus.equals(SyncStatus.CREATED)) {
                                //if it is an created attachment we need to update the "remote" uri of the attachment
                                attachment.setRemoteUrl(getLocation(response));
                            }
                            attachmentManager.update(attachment);
                            broadcaster.sendMessage(SyncEvent.AttachmentSynchronized, attachment.getDocId(),
                                    document.getType(), attachment.getSolution(), attachment.getName());
                        }
                    } else {
                        // When the document update fails, the attachment keeps its pending status,
                        // so it is sent again on the next sync.
                        Log.w(TAG, "Failed to update document revision" +
                                " [docId, solution, newRevision]: [" + document.getId() + ", " + document.getSolution() + ", " + docRevision + "]");
                    }

                    //update the sync status
                    JsonParser parser = new JsonParser();
                    // The body is read only after the header handling above, and it can be read
                    // only once per response.
                    JsonObject responseBody = parser.parse(response.body().string()).getAsJsonObject();
                    updateSyncStatusStore(syncStatusStore.getNextAttachmentsUrl(), responseBody);

                } else if (response != null && response.code() < 500) {
                    // some should be passed to the UI as they will be unauthorized etc. (400-series)
                    attachment.setSyncStatus(SyncStatus.fromErrorCode(response.code(), false));
                    attachmentManager.update(attachment);
                    broadcaster.sendMessage(SyncEvent.AttachmentRejected, attachment.getDocId(),
                            document.getType(), attachment.getSolution(), attachment.getName());
                }
                // for other cases (5xx) the attachment stays pending and is retried on the next sync
                response.close();
            }

        } catch (Exception e) {
            // Every failure, including runtime ones, is wrapped, so one bad attachment stops the
            // rest of the batch.
            throw new StoreException(e);
        }
    }

    private String getAttachmentUrl(String relativeUrl) throws MalformedURLException {
        URL baseUrl = new URL(syncStatusStore.getNextDownloadUrl());
        return new URL(baseUrl, relativeUrl).toExternalForm();
    }

    private Response createAttachment(Attachment attachment) throws IOException {
        // fetch the document for the POST (we need the type, id, solution) of the doc the attachment belong to
        Document document = documentManager.get(attachment.getDocId(), attachment.getSolution());
        if (document == null) {
            Log.e(TAG, "Fetched null document for new Attachment, cannot push Attachment to the platform" +
                    " [attachmentName, docId, solution]: [" + attachment.getName() + ", " + attachment.getDocId() + ", " +
                    attachment.getSolution() + "]");
            return null;
        }

        String attachmentsUrl = syncStatusStore.getNextAttachmentsUrl();
        Uri.Builder builder = Uri.parse(attachmentsUrl).buildUpon();
        // appendQueryParameter encodes the values once.
        builder.appendQueryParameter(QUERY_DOC_TYPE, document.getType());
        builder.appendQueryParameter(QUERY_DOC_ID, document.getId());
        builder.appendQueryParameter(QUERY_SOLUTION, document.getSolution());

        return new ConnectionBuilder().
                post(builder.build().toString()).
                header("Slug", URLEncoder.encode(attachment.getName(), "UTF-8")).
                body(new File(attachment.getLocalPath()), attachment.getContentType()).
                execute();
    }

    private Response updateAttachment(Attachment attachment) throws IOException {
        if (attachment.getRemoteUrl() == null) {
            Log.w(TAG, "Attachment remote URL is null, will not try to update" +
                    " [attachmentName, docId, solution]: [" + attachment.getName() + ", " + attachment.getDocId() + ", " +
                    attachment.getSolution() + "]");
            return null;
        }
        return new ConnectionBuilder().
                put(getAttachmentUrl(attachment.getRemoteUrl())).
                header("If-Match", String.valueOf(attachment.getRevision())).
                body(new File(attachment.getLocalPath()), attachment.getContentType()).
                execute();
    }

    private Response deleteAttachment(Attachment attachment) throws IOException {
        if (attachment.getRemoteUrl() == null) {
            Log.w(TAG, "Attachment remote URL is null, will not try to delete" +
                    " [attachmentName, docId, solution]: [" + attachment.getName() + ", " + attachment.getDocId() + ", " +
                    attachment.getSolution() + "]");
            return null;
        }
        return new ConnectionBuilder().
                delete(getAttachmentUrl(attachment.getRemoteUrl())).
                header("If-Match", String.valueOf(attachment.getRevision())).
                execute();
    }

    private JsonObject createUploadContent(List<Document> documents) {
        JsonArray array = new JsonArray();
        for (Document document : documents) {
            array.add(document.asJsonForSync());
        }
        JsonObject content = new JsonObject();
        content.add(FIELD_DOCS, array);
        return content;
    }

    private static long getDocumentRevision(Response response) {
        // Quotes are stripped because ETag-style values arrive quoted, for example "\"5\"" becomes
        // 5.
        return Long.parseLong(unquote(response.header("X-AIQ-DocRev")));
    }

    private static long getAttachmentRevision(Response response) {
        return Long.parseLong(unquote(response.header("ETag")));
    }

    private static String unquote(String value) {
        return (value != null) ? value.replace("\"", "") : null;
    }

    private static String getLocation(Response response) {
        String location = response.header("Location");
        // A blank Location is normalized to null so an empty string is never stored as a remote
        // URL.
        return ((location == null) || (location.trim().length() == 0)) ? null : location;
    }

    // Updates the sync status store from the server response.
    private void updateSyncStatusStore(String currStoreUrl, JsonObject responseBody) {
        try {
            new SyncStatusUpdater(currStoreUrl, responseBody, syncStatusStore).update();

        } catch (StoreException | JsonParseException e) {
            Log.e(TAG, "Exception while updating sync status", e);
        }
    }

}
