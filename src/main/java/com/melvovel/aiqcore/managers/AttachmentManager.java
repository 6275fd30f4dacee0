package com.melvovel.aiqcore.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;

import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.protocol.SyncStatus;
import com.melvovel.aiqcore.providers.ProviderContracts;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base class for attachment storage backed by a content provider. The attachment authority is
 * derived from the app's CONTENT_AUTHORITY string resource, and that resource must exist.
 */
public abstract class AttachmentManager {
    private static final String TAG = AttachmentManager.class.getSimpleName();

    protected ContentResolver contentResolver;

    protected String contentAuthority;
    protected String documentContentAuthority;

    protected AttachmentManager(Context context) {
        contentResolver = context.getContentResolver();
        final Resources resources = context.getResources();
        // getIdentifier returns 0 when the resource is missing, and getString then throws
        // Resources.NotFoundException.
        final int resourceId = resources.getIdentifier("CONTENT_AUTHORITY", "string", context.getPackageName());
        documentContentAuthority = context.getString(resourceId);
        contentAuthority = ProviderContracts.Attachments.getContentAuthority(documentContentAuthority);
    }

    // region Public API

    /**
     * Inserts an attachment that is stored locally.
     *
     * @param name the name of the attachment
     * @param inputStream the InputStream from which to read the contents of the attachment
     * @param contentType the content type of the attachment
     * @param documentId the document ID of the owner of the attachment
     * @param solution the solution to which the attachment belongs
     * @return <code>true</code> if attachment was successfully inserted to file system and database, <code>false</code> otherwise
     */
    public abstract boolean insert(String name, InputStream inputStream, String contentType, String documentId, String solution);

    /**
     * Inserts an attachment.
     *
     * @param attachment the attachment
     * @return <code>boolean</code> true if db insert went well
     */
    public abstract boolean insert(Attachment attachment);

    /**
     * Updates the attachment and stores the InputStream contents as a local file if the attachment's
     * localPath is not null.
     *
     * @param attachment the attachment
     * @param inputStream the InputStream contents to be stored as a local file
     * @param contentType the content type of the new contents
     * @return <code>true</code> if attachment was successfully updated in file system and database, <code>false</code> otherwise
     */
    public abstract boolean update(Attachment attachment, InputStream inputStream, String contentType);

    /**
     * Updates an attachment, it needs to exist.
     *
     * @param attachment the attachment
     * @return <code>boolean</code> true if db update went well
     */
    public abstract boolean update(Attachment attachment);

    /**
     * Deletes an attachment.
     *
     * @param attachment the attachment to delete
     * @return true if an attachment was removed
     */
    public abstract boolean remove(Attachment attachment);

    /**
     * Deletes a collection of attachments.
     *
     * @param attachments the attachment to delete
     * @return <code>int</code> the number of removed rows
     */
    public abstract int remove(List<Attachment> attachments);

    /**
     * Gets an attachment.
     *
     * @param attachmentName the attachment name
     * @param documentId     the document/doc id
     * @param solution       the solution
     * @return The matching Attachment
     */
    public abstract Attachment get(String attachmentName, String documentId, String solution);

    /**
     * Returns a collection of attachments.
     *
     * @return the list of attachments
     */
    public abstract List<Attachment> getAll();

    /**
     * Removes all undefined attachments.
     *
     * @return <code>int</code> the total number of deleted attachments
     */
    public abstract int removeUndefinedAttachments();

    /**
     * Updates the status of all attachments to UNDEFINED.
     */
    public abstract void setUndefinedStatusForAll();

    /**
     * Removes all attachments for document in solution
     *
     * @param documentId the id of attachments documentId
     * @param solution the solution in which the attachments resides
     * @return <code>int</code> the total number of deleted attachments
     */
    public abstract int removeAllAttachmentsForDocument(String documentId, String solution);

    /**
     * Get a filter object to be used to read attachments from the Attachments database
     *
     * @return A filter object
     */
    public abstract GenericAttachmentFilter get();

    // endregion

    // region Inner classes

    public static abstract class GenericAttachmentFilter<B extends GenericAttachmentFilter<B>> extends AbstractFilter<B> {

        protected String documentContentAuthority;

        protected String id;
        protected int[] downloadStatus;
        protected int[] documentStatus;

        public GenericAttachmentFilter(ContentResolver contentResolver, String contentAuthority, String documentContentAuthority) {
            super(contentResolver, contentAuthority);
            this.documentContentAuthority = documentContentAuthority;
        }

        public B belongingToDocument(String documentId) {
            this.id = documentId;
            return (B) this;
        }

        public B forDocumentWithStatus(int... status) {
            this.documentStatus = status;
            return (B) this;
        }

        public B withDownloadStatus(int... downloadStatus) {
            this.downloadStatus = downloadStatus;
            return (B) this;
        }

        /**
         * The status filters apply to the attachment's own status column. documentStatus is not
         * used here; it is checked separately for each document in
         * documentHasStatusesForAttachmentInCursor.
         */
        @Override
        protected StringBuilder getSelectClauseBuilder() {
            final StringBuilder selection = new StringBuilder();
            appendWhereClause(selection, "documentId", id);
            appendWhereClause(selection, "solution", solution);
            appendWhereInClause(selection, "status", status);
            appendWhereInClause(selection, "status", excludingStatus, true);
            appendWhereInClause(selection, "downloadStatus", downloadStatus);
            return selection;
        }

        /**
         * This list must be kept in the same order as the appendWhereClause calls above, which is
         * id and then solution, because the "?" placeholders bind by position.
         */
        protected List<String> getSelectItems() {
            ArrayList<String> selectionArgs = new ArrayList<>();
            addSelectItem(selectionArgs, id);
            addSelectItem(selectionArgs, solution);
            return selectionArgs;
        }

        /**
         * Rows whose owning document fails the document status filter are dropped. The map caches
         * each document's result, so every document is queried only once per cursor.
         */
        protected List<Attachment> createAttachmentsFromCursor(Cursor cursor) {
            List<Attachment> attachments = new ArrayList<>(cursor.getCount());
            HashMap<String, Boolean> attachmentsWithValidDocument = new HashMap<>();
            if (cursor.moveToFirst()) {
                do {
                    if (documentHasStatusesForAttachmentInCursor(cursor, attachmentsWithValidDocument)) {
                        Attachment attachment = AttachmentManager.createAttachmentFromCursor(cursor);
                        attachments.add(attachment);
                    }
                } while (cursor.moveToNext());
            }
            return attachments;
        }

        protected boolean documentHasStatusesForAttachmentInCursor(Cursor cursor, HashMap<String, Boolean> attachmentsWithValidDocument) {
            boolean isAllowedDocument = false;
            final int documentIdColumn = cursor.getColumnIndexOrThrow("documentId");
            final String documentId = cursor.getString(documentIdColumn);
            // The cache key is built from the filter's solution, not the row's. When no solution
            // is set, the key is "null:id".
            final String uniqueDocId = solution + ":" + documentId;
            if (attachmentsWithValidDocument != null && attachmentsWithValidDocument.containsKey(uniqueDocId)) {
                return attachmentsWithValidDocument.get(uniqueDocId);
            }
            final List<String> selectItems = getSelectDocumentStatusItems(documentId);
            final String[] selectionArguments = selectItems.toArray(new String[selectItems.size()]);
            final String selection = getSelectDocumentStatusClause(documentId);
            // Without documentStatus, the query only checks that a document with this id and
            // solution exists.
            final Cursor documentCursor = contentResolver.query(ProviderContracts.Documents.getContentUri(documentContentAuthority), null, selection, selectionArguments, null);
            try {
                if (documentCursor == null) {
                    Log.w(TAG, "Couldn't get document status, cursor was null");
                    // A null cursor excludes the attachment, and that result is not cached, so the
                    // same document is queried again on its next row.
                    return false;
                }
                // The document counts as valid when at least one matching row exists.
                isAllowedDocument = documentCursor.moveToNext();
                if (attachmentsWithValidDocument != null) {
                    attachmentsWithValidDocument.put(uniqueDocId, isAllowedDocument);
                }
            } finally {
                if (documentCursor != null) {
                    documentCursor.close();
                }
            }
            return isAllowedDocument;
        }

        private String getSelectDocumentStatusClause(String id) {
            final StringBuilder selection = new StringBuilder();
            // The document table's key column is "id", while the attachment table uses
            // "documentId".
            appendWhereClause(selection, "id", id);
            appendWhereClause(selection, "solution", solution);
            appendWhereInClause(selection, "status", documentStatus);
            return selection.toString();
        }

        /**
         * These arguments must stay in the same order as the clause above: id, then solution.
         */
        protected List<String> getSelectDocumentStatusItems(String id) {
            List<String> selectionArgs = new ArrayList<>();
            addSelectItem(selectionArgs, id);
            addSelectItem(selectionArgs, solution);
            return selectionArgs;
        }
    }
    // endregion

    // region Helper methods

    protected static ContentValues getValuesFromAttachment(Attachment attachment) {
        final ContentValues values = new ContentValues();
        values.put("documentId", attachment.getDocId());
        values.put("name", attachment.getName());
        values.put("rev", attachment.getRevision());
        values.put("contentType", attachment.getContentType());
        values.put("remoteUrl", attachment.getRemoteUrl());
        values.put("localPath", attachment.getLocalPath());
        values.put("status", attachment.getSyncStatus().getAsInt());
        values.put("downloadStatus", attachment.getDownloadStatus());
        values.put("solution", attachment.getSolution());
        return values;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if the cursor's projection is missing
     * any of these columns.
     */
    protected static Attachment createAttachmentFromCursor(Cursor cursor) {
        final int docIdColumn = cursor.getColumnIndexOrThrow("documentId");
        final int nameColumn = cursor.getColumnIndexOrThrow("name");
        final int solutionColumn = cursor.getColumnIndexOrThrow("solution");
        final int contentTypeColumn = cursor.getColumnIndexOrThrow("contentType");
        final int localPathColumn = cursor.getColumnIndexOrThrow("localPath");
        final int revisionColumn = cursor.getColumnIndexOrThrow("rev");
        final int urlColumn = cursor.getColumnIndexOrThrow("remoteUrl");
        final int syncStatusColumn = cursor.getColumnIndexOrThrow("status");
        final int downloadStatusColumn = cursor.getColumnIndexOrThrow("downloadStatus");

        final String documentId = cursor.getString(docIdColumn);
        final String attachmentName = cursor.getString(nameColumn);
        final String solution = cursor.getString(solutionColumn);
        final String contentType = cursor.getString(contentTypeColumn);
        final String localPath = cursor.getString(localPathColumn);
        final long revision = cursor.getLong(revisionColumn);
        final String remotePath = cursor.getString(urlColumn);
        final int syncStatus = cursor.getInt(syncStatusColumn);
        final int downloadStatus = cursor.getInt(downloadStatusColumn);

        return new Attachment.Builder()
                .withName(attachmentName)
                .withDocId(documentId)
                .inSolution(solution)
                .withContentType(contentType)
                .withLocalPath(localPath)
                .atRevision(revision)
                .withRemoteUrl(remotePath)
                .withSyncStatus(new SyncStatus(syncStatus))
                .withDownloadStatus(downloadStatus)
                .build();
    }

    // endregion
}
