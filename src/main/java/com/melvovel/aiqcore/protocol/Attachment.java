/*
 * An attachment stored for a document, adding a revision, a remote URL, a sync status and a
 * download status to the shared metadata fields. Instances come from the Builder, either filled by
 * hand, from a JSON links object through parseLinksFrom, or from a database row through
 * fromCursor. The base constructor runs first, so it supplies the content-type and local-path
 * defaults before the fields here are copied in. All these fields stay mutable through setters
 * after construction.
 */
package com.melvovel.aiqcore.protocol;

import android.database.Cursor;

import com.google.gson.JsonObject;

/**
 * Domain representation of attachments. Attachments represent a single name/value
 * entry that correspond to a file. The value specifies the file's content type.
 */
public class Attachment extends AttachmentMetaData {

    public static final String FIELD_REVISION = "_rev";
    public static final String FIELD_CONTENT_TYPE = "content_type";
    public static final String FIELD_LINKS = "links";
    public static final String FIELD_SELF = "self";
    public static final String NAME_CONTENT = "content";
    public static final String NAME_ICON = "icon";

    long revision;
    String remoteUrl;
    SyncStatus syncStatus;
    /**
     * Holds one of the DownloadStatus codes; the annotation lists no values, so nothing checks the
     * number.
     */
    @DownloadStatus.Status int downloadStatus;

    /**
     * Builder fields that were never set arrive as Java defaults: revision 0, a null URL and
     * status, and download status 0, the same as NOT_STARTED.
     */
    Attachment(Builder builder) {
        super(builder);
        
        revision = builder.revision;
        remoteUrl = builder.remoteUrl;
        syncStatus = builder.syncStatus;
        downloadStatus = builder.downloadStatus;
    }

    public long getRevision() {
        return revision;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public @DownloadStatus.Status int getDownloadStatus() {
        return downloadStatus;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setDownloadStatus(@DownloadStatus.Status int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    /**
     * Each named column must exist or getColumnIndexOrThrow throws; an empty contentType becomes
     * octet-stream and a null localPath becomes "" in the base constructor.
     */
    public static Attachment fromCursor(final Cursor cursor) {
        String docId = cursor.getString(cursor.getColumnIndexOrThrow("documentId"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        String solution = cursor.getString(cursor.getColumnIndexOrThrow("solution"));
        long revision = cursor.getLong(cursor.getColumnIndexOrThrow("rev"));
        String contentType = cursor.getString(cursor.getColumnIndexOrThrow("contentType"));
        String remoteUrl = cursor.getString(cursor.getColumnIndexOrThrow("remoteUrl"));
        String localPath = cursor.getString(cursor.getColumnIndexOrThrow("localPath"));
        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        int downloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow("downloadStatus"));

        return new Builder()
                .withDocId(docId)
                .withName(name)
                .inSolution(solution)
                .atRevision(revision)
                .withContentType(contentType)
                .withLocalPath(localPath)
                .withRemoteUrl(remoteUrl)
                .withSyncStatus(new SyncStatus(status))
                .withDownloadStatus(downloadStatus)
                .build();
    }

    public static class Builder extends AttachmentMetaData.GenericAttachmentBuilder<Builder> {

        long revision;
        String remoteUrl;
        SyncStatus syncStatus;
        @DownloadStatus.Status int downloadStatus;

        public Builder atRevision(long revision) {
            this.revision = revision;
            return this;
        }

        /**
         * Reads only the "self" entry; when it is absent the URL keeps whatever value the builder
         * already had.
         */
        public Builder parseLinksFrom(JsonObject link) {
            if (link.has(FIELD_SELF)) {
                remoteUrl = link.get(FIELD_SELF).getAsString();
            }
            return this;
        }
        
        public Builder withRemoteUrl(String remoteUrl) {
            this.remoteUrl = remoteUrl;
            return this;
        }

        public Builder withSyncStatus(SyncStatus syncStatus) {
            this.syncStatus = syncStatus;
            return this;
        }

        public Builder withDownloadStatus(@DownloadStatus.Status int downloadStatus) {
            this.downloadStatus = downloadStatus;
            return this;
        }

        public Attachment build() {
            return new Attachment(this);
        }
    }
}
