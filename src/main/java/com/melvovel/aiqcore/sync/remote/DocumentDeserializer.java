/*
 * Turns one JSON document object into a Document marked as synced, with an Attachment for each
 * entry of its "_attachments" object. Gson calls deserialize for every Document it reads once this
 * class is registered as that type's adapter. Required fields are read directly, and optional ones
 * fall back to defaults.
 */
package com.melvovel.aiqcore.sync.remote;

import android.text.TextUtils;

import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.protocol.Document;
import com.melvovel.aiqcore.protocol.DownloadStatus;
import com.melvovel.aiqcore.protocol.SyncStatus;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The DocumentDeserializer is an implementation of a {@link JsonDeserializer} which is responsible
 * for deserializing JSON Documents into an object.
 *
 */
public class DocumentDeserializer implements JsonDeserializer<Document> {

    @Override
    public Document deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        JsonObject jsonDocument = json.getAsJsonObject();
        // "_id", "_type" and "_solution" are required: for a missing key get returns null, so the
        // getAsString call throws.
        String id = jsonDocument.get("_id").getAsString();
        String type = jsonDocument.get("_type").getAsString();
        String solution = jsonDocument.get("_solution").getAsString();
        // Defaults for absent optional keys are revision 0, no content, not deleted and an empty
        // launchable.
        long revision = 0;
        JsonObject content = null;
        boolean isDeleted = false;
        String launchable = "";

        if (jsonDocument.has("_rev")) {
            revision = jsonDocument.get("_rev").getAsLong();
        }

        if (jsonDocument.has("_content")) {
            content = jsonDocument.get("_content").getAsJsonObject();
        }

        if (jsonDocument.has("_deleted")) {
            isDeleted = jsonDocument.get("_deleted").getAsBoolean();
        }

        if (jsonDocument.has("_launchable")) {
            launchable = jsonDocument.get("_launchable").getAsString();
        }

        // An empty solution string becomes "_global". A missing "_solution" key never reaches this
        // point, because the read above throws first.
        if (TextUtils.isEmpty(solution)) {
            solution = "_global";
        }

        List<Attachment> attachments = new ArrayList();
        JsonElement attachmentElement = jsonDocument.get("_attachments");
        if (attachmentElement != null) {
            // Each key of "_attachments" is an attachment name. For example, {"a.png": {...}}
            // gives an attachment named "a.png" that carries this document's id. The solution is
            // resolved before this loop, so attachments share the "_global" fallback.
            for (Map.Entry<String, JsonElement> attachmentEntry : attachmentElement.getAsJsonObject().entrySet()) {
                JsonObject attachmentJson = attachmentEntry.getValue().getAsJsonObject();
                // Unlike the document's own fields, each attachment's "_rev", "content_type" and
                // "links" are required.
                long attachmentRevision = attachmentJson.get("_rev").getAsLong();
                String contentType = attachmentJson.get("content_type").getAsString();
                JsonObject links = attachmentJson.get("links").getAsJsonObject();

                // New attachments start as synced, with their download not started.
                Attachment attachment = new Attachment.Builder()
                        .withDocId(id)
                        .withName(attachmentEntry.getKey())
                        .inSolution(solution)
                        .atRevision(attachmentRevision)
                        .withContentType(contentType)
                        .parseLinksFrom(links)
                        .withSyncStatus(new SyncStatus(SyncStatus.SYNCED))
                        .withDownloadStatus(DownloadStatus.NOT_STARTED)
                        .build();

                attachments.add(attachment);
            }
        }

        return new Document.Builder()
                .withId(id)
                .ofType(type)
                .inSolution(solution)
                .atRevision(revision)
                .isDeleted(isDeleted)
                .belongingToLaunchable(launchable)
                .withContent(content)
                .withStatus(new SyncStatus(SyncStatus.SYNCED))
                .withAttachments(attachments)
                .build();
    }
}
