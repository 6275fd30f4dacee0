/*
 * Keeps attachment rows in a content provider at the attachments content URI, while
 * AttachmentFileManager holds each attachment's bytes on disk under a directory chosen by document
 * id and solution. Queries go through AttachmentsFilter, whose fetch returns a list, or through
 * withName, which copies the collected criteria into an AttachmentFilter that returns a single
 * attachment. Writes that take a stream store the file first and only then insert or update the
 * row. Removals delete files before rows. setUndefinedStatusForAll marks every row with
 * SyncStatus.UNDEFINED, and removeUndefinedAttachments deletes the rows selected by a literal
 * status value, together with their files.
 */
package com.melvovel.aiqcore.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.protocol.DownloadStatus;
import com.melvovel.aiqcore.protocol.SyncStatus;
import com.melvovel.aiqcore.providers.ProviderContracts.Attachments;
import com.melvovel.aiqcore.utils.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation for AIQ Attachment management
 */
public class AttachmentManagerImpl extends AttachmentManager {

    private static final String TAG = AttachmentManagerImpl.class.getSimpleName();

    /**
     * Owns the on-disk copies; each write that takes a stream and each removal touches it as well
     * as the provider.
     */
    private final AttachmentFileManager fileManager;

    /**
     * Narrows a parent AttachmentsFilter to one attachment name and fetches at most one row.
     */
    public static class AttachmentFilter extends GenericAttachmentFilter<AttachmentFilter> {

        private String name;

        /**
         * Copies the parent's resolver, authorities and criteria fields as they stand when
         * withName is called.
         */
        public AttachmentFilter(AttachmentsFilter parentFilter, String name) {
            super(parentFilter.contentResolver, parentFilter.contentAuthority, parentFilter.documentContentAuthority);
            this.solution = parentFilter.solution;
            this.id = parentFilter.id;
            this.status = parentFilter.status;
            this.documentStatus = parentFilter.documentStatus;
            this.name = name;
        }

        @Override
        protected List<String> getSelectItems() {
            // The name is added after the inherited arguments, and its condition is added after
            // the inherited clause; arguments bind to placeholders by position, so both must keep
            // this order.
            List<String> items = super.getSelectItems();
            addSelectItem(items, name);
            return items;
        }

        @Override
        protected StringBuilder getSelectClauseBuilder() {
            StringBuilder builder = super.getSelectClauseBuilder();
            appendWhereClause(builder, "name", name);
            return builder;
        }

        public Attachment fetch() {
            List<String> selectItems = getSelectItems();
            Cursor c = null;
            try {
                c = contentResolver.query(Attachments.getContentUri(contentAuthority), null, getSelectClauseBuilder().toString(), selectItems.toArray(new String[selectItems.size()]), null);
                if (c != null && c.moveToFirst()) {
                    // Only the first row is examined; it is returned only if
                    // documentHasStatusesForAttachmentInCursor accepts it, otherwise the result is
                    // null, as when no row matches.
                    if (documentHasStatusesForAttachmentInCursor(c, null)) {
                        return createAttachmentFromCursor(c);
                    }
                }
                return null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

    }

    public static class AttachmentsFilter extends GenericAttachmentFilter<AttachmentsFilter> {

        public AttachmentsFilter(ContentResolver contentResolver, String contentAuthority, String documentContentAuthority) {
            super(contentResolver, contentAuthority, documentContentAuthority);
        }

        /**
         * Passes this filter's current criteria into a single-attachment filter.
         */
        public AttachmentFilter withName(String name) {
            return new AttachmentFilter(this, name);
        }

        public List<Attachment> fetch() {
            List<String> selectItems = getSelectItems();
            Cursor c = null;
            try {
                c = contentResolver.query(Attachments.getContentUri(contentAuthority), null, getSelectClauseBuilder().toString(), selectItems.toArray(new String[selectItems.size()]), null);
                // createAttachmentsFromCursor receives the cursor already on its first row; a null
                // cursor or no rows gives an empty list.
                if (c != null && c.moveToFirst()) {
                    return createAttachmentsFromCursor(c);
                }
                return Collections.emptyList();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

    }

    /**
     * Creates a new instance of this class.
     *
     * @param context The context to get the content resolver from
     */
    public AttachmentManagerImpl(Context context) {
        super(context);
        // The file location is keyed by the hash code of the account held by AiqAccountManagerImpl
        // at construction time.
        this.fileManager = new AttachmentFileManager(context, AiqAccountManagerImpl.getInstance().getAccount().getHashCode());
    }

    /**
     * Lets the caller supply the file manager, as AutoSyncAttachmentManager does.
     */
    public AttachmentManagerImpl(Context context, AttachmentFileManager fileManager) {
        super(context);
        this.fileManager = fileManager;
    }

    @Override
    public AttachmentsFilter get() {
        return new AttachmentsFilter(contentResolver, contentAuthority, documentContentAuthority);
    }

    @Override
    public Attachment get(String attachmentName, String documentId, String solution) {
        Cursor c = null;
        try {
            // The lookup key is the URI built from name, document id and solution; only the first
            // returned row is used.
            c = contentResolver.query(Attachments.buildAttachmentUri(contentAuthority, attachmentName, documentId, solution), null, null, null, null);
            if (c != null && c.moveToFirst()) {
                return createAttachmentFromCursor(c);
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public List<Attachment> getAll() {
        Cursor c = null;
        try {
            // Unlike the filters, this reads every row with no selection and builds each one with
            // Attachment.fromCursor.
            c = contentResolver.query(Attachments.getContentUri(contentAuthority), null, null, null, null);
            if (c != null && c.moveToFirst()) {
                List<Attachment> result = new ArrayList<Attachment>(c.getCount());
                do {
                    result.add(Attachment.fromCursor(c));
                } while (c.moveToNext());
                return result;
            }
            return Collections.emptyList();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public boolean insert(Attachment attachment) {
        // Writes only the row; success means the provider returned a non-null URI.
        return (contentResolver.insert(Attachments.getContentUri(contentAuthority), getValuesFromAttachment(attachment)) != null);
    }

    @Override
    public boolean insert(String name, InputStream data, String contentType, String documentId, String solution) {
        // The target file is the file manager's directory for this document and solution, with the
        // attachment name as the file name.
        File dst = new File(new File(fileManager.getPathByDocumentAndSolution(documentId, solution)), name);
        // A new local attachment starts at revision 0 with sync status CREATED, and its download
        // status is FINISHED because the bytes are already local.
        Attachment attachment = new Attachment.Builder()
            .withDocId(documentId)
            .withName(name)
            .inSolution(solution)
            .atRevision(0L)
            .withContentType(contentType)
            .withLocalPath(dst.getAbsolutePath())
            .withSyncStatus(new SyncStatus(SyncStatus.CREATED))
            .withDownloadStatus(DownloadStatus.FINISHED)
            .build();

        // If storing throws IOException, no row is inserted and false is returned.
        try {
            fileManager.storeAttachment(attachment, data);
            return insert(attachment);
        } catch (IOException e) {
            Log.w(TAG, "Couldn't create attachment", e);
        }
        return false;
    }

    @Override
    public boolean update(Attachment attachment) {
        // True only when exactly one row changed; zero or several rows both give false.
        return (contentResolver.update(Attachments.buildAttachmentUri(contentAuthority, attachment.getName(), attachment.getDocId(),
                attachment.getSolution()), getValuesFromAttachment(attachment), null, null) == 1);
    }

    @Override
    public boolean update(Attachment attachment, InputStream data, String contentType) {
        try {
            fileManager.storeAttachment(attachment, data);
            // Only contentType, status and downloadStatus are written; other columns keep their
            // values.
            ContentValues values = new ContentValues();
            values.put("contentType", contentType);
            // The status is set to UPDATED unless the attachment's sync status equals CREATED, in
            // which case the status column is left as it is.
            if (!attachment.getSyncStatus().equals(SyncStatus.CREATED)) {
                values.put("status", SyncStatus.UPDATED);
            }
            values.put("downloadStatus", DownloadStatus.FINISHED);
            return (contentResolver.update(Attachments.buildAttachmentUri(contentAuthority, attachment.getName(),
                    attachment.getDocId(), attachment.getSolution()), values, null, null) == 1);
        } catch (IOException e) {
            Log.w(TAG, "Couldn't update attachment", e);
        }
        return false;
    }

    @Override
    public boolean remove(Attachment attachment) {
        // The file is deleted whatever the outcome of the row delete that follows.
        fileManager.delete(attachment);
        return (contentResolver.delete(Attachments.buildAttachmentUri(contentAuthority, attachment.getName(), attachment.getDocId(),
                attachment.getSolution()), null, null) == 1);
    }

    @Override
    public int remove(List<Attachment> attachments) {
        int attachmentsRemoved = 0;
        for (Attachment attachment : attachments) {
            fileManager.delete(attachment);
            // This dispatches to the runtime type's remove(Attachment), so a subclass override
            // runs once per item. A failure is logged, the loop continues, and only successes are
            // counted.
            if (remove(attachment)) {
                attachmentsRemoved++;
            } else {
                Log.w(TAG, "Failed to remove attachment " + attachment.getName() + " for document " + attachment.getDocId());
            }
        }
        return attachmentsRemoved;
    }

    @Override
    public int removeAllAttachmentsForDocument(String documentId, String solution) {
        // The files for this document and solution go first; the return value is the provider's
        // count of deleted rows, which may be 0.
        fileManager.deleteByDocumentAndSolution(documentId, solution);
        return contentResolver.delete(Attachments.getContentUri(contentAuthority),
                "documentId=? AND solution=?",
                new String[]{documentId, solution});
    }

    @Override
    public int removeUndefinedAttachments() {
        Cursor c = null;
        try {
            // Projects only the columns needed to rebuild each row's key and id.
            c = contentResolver.query(Attachments.getContentUri(contentAuthority), new String[] {"_id",
                    "name", "documentId", "solution" }, "status=?", new String[] { "5" } , null);
            if (c != null && c.moveToFirst()) {
                Log.w(TAG, "Removing attachments with status " + SyncStatus.format(SyncStatus.UNDEFINED));
                int[] ids = new int[c.getCount()];
                int i = 0;
                List<Attachment> toBeRemoved = new ArrayList<Attachment>(c.getCount());
                do {
                    ids[i++] = c.getInt(c.getColumnIndexOrThrow("_id"));
                    String name = c.getString(c.getColumnIndexOrThrow("name"));
                    String docId = c.getString(c.getColumnIndexOrThrow("documentId"));
                    String solution = c.getString(c.getColumnIndexOrThrow("solution"));
                    // Builds minimal Attachments carrying only name, document id and solution for
                    // the later fileManager.deleteAll call.
                    toBeRemoved.add(new Attachment.Builder().withName(name).withDocId(docId).inSolution(solution).build());
                } while (c.moveToNext());
                // Deletes every matched row in one call, for example ids 3 and 7 giving "_id IN
                // (3, 7)".
                int rowsDeleted = contentResolver.delete(Attachments.getContentUri(contentAuthority),
                        "_id IN (" + CollectionUtils.join(ids, ", ") + ")", null);

                // Files are deleted after the rows; the returned count is rows, not files.
                fileManager.deleteAll(toBeRemoved);
                return rowsDeleted;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Reached when the cursor is null or no row matched.
        return 0;
    }

    @Override
    public void setUndefinedStatusForAll() {
        Log.w(TAG, "Setting status " + SyncStatus.format(SyncStatus.UNDEFINED) + " for all attachments");
        ContentValues values = new ContentValues();
        values.put("status", SyncStatus.UNDEFINED);
        // A null selection applies the status to every attachment row.
        contentResolver.update(Attachments.getContentUri(contentAuthority), values, null, null);
    }

}
