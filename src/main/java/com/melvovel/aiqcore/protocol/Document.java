/*
 * A synced document: its revision, deleted flag, sync status, JSON content and attachments on top
 * of id, type, solution and launchable. Both constructors clamp or copy values and then call
 * performPostInit, which fills a null status, content or attachment array with CREATED, an empty
 * object or an empty array. Later methods therefore dereference these without checks. Documents
 * round-trip to storage through asContentValues and fromCursor and are rendered two ways: asJson
 * writes metadata into the content for the page, and asJsonForSync builds a separate object for
 * upload.
 */
package com.melvovel.aiqcore.protocol;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;

/**
 * Domain representation of APPEAR IQ Documents. The type of a document decides the structure of
 * the content of the document.
 */
public class Document extends DocumentMetaData {

    private static final String TAG = Document.class.getSimpleName();

    public static final String FIELD_REVISION = "_rev";
    public static final String FIELD_STATUS = "_status";
    public static final String FIELD_DELETED = "_deleted";
    public static final String FIELD_ATTACHMENTS = "_attachments";
    public static final String FIELD_CONTENT = "_content";
    public static final String FIELD_REASON = "_reason";

    long revision;
    boolean deleted;
    SyncStatus status;
    JsonObject content;
    /**
     * Grown by copying into a new array in addAttachment, never resized in place.
     */
    Attachment[] attachments;

    protected Document(GenericDocumentBuilder builder) {
        super(builder);

        // For example, a builder revision of -3 is stored as 0 with a warning.
        if (builder.revision < 0) {
            Log.w(TAG, "Document can't have a revision < 0! Defaulting to 0");
            revision = 0;
        } else {
            revision = builder.revision;
        }

        deleted = builder.deleted;
        launchable = builder.launchable;
        status = builder.status;
        content = builder.content;
        attachments = builder.attachments;

        performPostInit();
    }

    /**
     * Copies references, so the copy shares the same content object and attachment array as the
     * original.
     */
    protected Document(Document doc) {
        super(doc);

        revision = doc.revision;
        deleted = doc.deleted;
        status = doc.status;
        content = doc.content;
        attachments = doc.attachments;

        performPostInit();
    }

    public long getRevision() {
        return revision;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public SyncStatus getSyncStatus() {
        return status;
    }

    public JsonObject getContent() {
        return content;
    }

    public Attachment[] getAttachments() {
        return attachments;
    }

    public Attachment getAttachmentByName(String name) {
        // Returns the first attachment whose name matches, or null; every attachment needs a
        // non-null name or getName().equals throws.
        for (Attachment attachment : attachments) {
            if (attachment.getName().equals(name)) {
                return attachment;
            }
        }
        return null;
    }

    public JsonObject asJson() {
        // Writes the metadata keys into the content object itself, so they stay in content
        // afterwards and are saved by asContentValues.
        JsonObject data = content;

        data.addProperty(DocumentMetaData.FIELD_ID, id);
        data.addProperty(Document.FIELD_REVISION, revision);
        data.addProperty(Document.FIELD_STATUS, status.format());
        data.addProperty(DocumentMetaData.FIELD_TYPE, type);

        // The reason is added only for a rejection that carries a message.
        if (status.isRejectedWithReason()) {
            data.addProperty(Document.FIELD_REASON, status.getMessage());
        }

        return data;
    }

    public JsonObject asJsonForSync() {
        JsonObject json = new JsonObject();

        json.addProperty(DocumentMetaData.FIELD_ID, id);
        json.addProperty(DocumentMetaData.FIELD_TYPE, type);
        json.addProperty(DocumentMetaData.FIELD_SOLUTION, solution);

        // A deleted document is sent as a bare _deleted flag with no content.
        if (status.equals(SyncStatus.DELETED)) {
            json.addProperty(Document.FIELD_DELETED, true);
        } else {
            json.add(Document.FIELD_CONTENT, content);
        }

        // Revision is left out for status 2
        if (!status.equals(SyncStatus.CREATED)) {
            json.addProperty(Document.FIELD_REVISION, revision);
        }

        return json;
    }

    @Override
    public ContentValues asContentValues() {
        ContentValues cv = super.asContentValues();

        cv.put("rev", revision);
        // Relies on performPostInit having made content non-null; setContent(null) would make this
        // throw.
        cv.put("data", content.toString());
        cv.put("status", status.getAsInt());

        return cv;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setSyncStatus(SyncStatus status) {
        this.status = status;
        // Mirrors the new status into the content's _status key, so a later asJson or storage
        // write agrees with it.
        if (content != null) {
            content.addProperty(FIELD_STATUS, status.format());
        }
    }

    public void setRejectionStatus(SyncStatus statusWithRejectionReason) {
        this.status = statusWithRejectionReason;
        // Assumes content is non-null and stores the status's toString as the reason, whereas
        // asJson uses getMessage.
        this.content.addProperty(FIELD_REASON, statusWithRejectionReason.toString());
    }

    public void setContent(JsonObject content) {
        this.content = content;
    }

    public void parseTypeFromContent() {
        // Takes the type from the content's _type key; otherwise the current type stays and only a
        // warning is logged.
        if (content != null && content.has(FIELD_TYPE)) {
            type = content.get(FIELD_TYPE).getAsString();
        } else {
            Log.w(TAG, "Couldn't parse type: content is null or doesn't contain type");
        }
    }

    public void setAttachments(Attachment[] attachments) {
        this.attachments = attachments;
    }

    public void addAttachment(Attachment attachment) {
        // Copies the whole array to add one entry, so each add costs time in proportion to the
        // current count.
        Attachment[] newAttachments = Arrays.copyOf(this.attachments, this.attachments.length + 1);
        newAttachments[newAttachments.length - 1] = attachment;
        this.attachments = newAttachments;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [type, solution, id]: [" + type + ", " + solution + ", "
                + id + "]";
    }

    public static Document fromCursor(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        long rev = cursor.getLong(cursor.getColumnIndexOrThrow("rev"));
        String solution = cursor.getString(cursor.getColumnIndexOrThrow("solution"));
        String launchable = cursor.getString(cursor.getColumnIndexOrThrow("launchable"));
        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
        JsonObject json = null;

        try {
            JsonParser parser = new JsonParser();
            // Data that parses to something other than an object makes getAsJsonObject throw
            // IllegalStateException, which leaves json null, so performPostInit gives the document
            // empty content.
            JsonElement dataElement = parser.parse(data);
            json = dataElement.getAsJsonObject();
        } catch(IllegalStateException e){
            Log.e(TAG, "Couldn't parse JSON content for document " + id, e);
        }

        return new Builder()
                .withId(id)
                .ofType(type)
                .atRevision(rev)
                .inSolution(solution)
                .belongingToLaunchable(launchable)
                .withStatus(new SyncStatus(status))
                // The deleted flag is not a column: a stored document is deleted while its status is 1.
                .isDeleted(status == SyncStatus.DELETED)
                .withContent(json)
                .build();
    }

    /**
     * Runs last in both constructors, so builder or copy values are kept and only null ones are
     * replaced.
     */
    private void performPostInit() {
        if (status == null) {
            status = new SyncStatus(SyncStatus.CREATED);
        }
        if (attachments == null) {
            attachments = new Attachment[0];
        }
        if (content == null) {
            content = new JsonObject();
        }
    }

    public static class Builder extends GenericDocumentBuilder<Builder> {
        public Document build() {
            return new Document(this);
        }
    }

    /**
     * Self-typed like the metadata builder, so Document.Builder chains these setters with the base
     * ones and build() still returns a Document.
     */
    public static abstract class GenericDocumentBuilder<B extends GenericDocumentBuilder<B>> extends DocumentMetaData.GenericBuilder<B> {
        long revision;
        boolean deleted;
        SyncStatus status;
        JsonObject content;
        Attachment[] attachments;

        protected GenericDocumentBuilder() {
        }

        public B atRevision(long revision) {
            this.revision = revision;
            return (B) this;
        }

        public B isDeleted(boolean deleted) {
            this.deleted = deleted;
            return (B) this;
        }

        public B withStatus(SyncStatus status) {
            this.status = status;
            return (B) this;
        }

        public B withContent(JsonObject content) {
            this.content = content;
            return (B) this;
        }

        public B withAttachments(List<Attachment> attachments) {
            // Copies the list into a new array, so later changes to the list do not reach the
            // document.
            this.attachments = attachments.toArray(new Attachment[attachments.size()]);
            return (B) this;
        }
    }
}
