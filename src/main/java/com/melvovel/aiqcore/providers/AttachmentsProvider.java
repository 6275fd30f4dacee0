/*
 * Serves rows of the Attachment table through a content provider whose authority is derived from
 * the shared base authority. It has one collection path and one item path whose last three
 * segments are the solution, the document id and the attachment name. Each operation first calls
 * getDatabase and gives back null or -1 when no database is open. Item URIs become an escaped
 * where clause on documentId, solution and name, and any caller selection is ANDed to it. After an
 * item update changes rows, the provider reads the parent document's type through the content
 * resolver and also notifies that document's launchable or document Uri.
 */
package com.melvovel.aiqcore.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The {@link android.content.ContentProvider} providing access to the Attachments db table
 */
public class AttachmentsProvider extends
        GenericAiqProvider {

    /**
     * Hides the base class TAG; log calls made inside GenericAiqProvider still use the base value.
     */
    protected static String TAG = AttachmentsProvider.class.getSimpleName();

    /**
     * These codes only live in this provider's own UriMatcher, which the base onCreate creates for
     * each instance, so other providers can reuse 100 and 101 without a clash.
     */
    private static final int ATTACHMENTS = 100;
    private static final int ATTACHMENT_ID = 101;

    /**
     * Authority of the launchables provider, computed once in onCreate and used by update to build
     * the notification Uri for attachments of launchable documents.
     */
    private String launchableContentAuthority;

    @Override
    public boolean onCreate() {
        // The base onCreate sets context, contentAuthority and a fresh uriMatcher; without it the
        // fields used below would be null.
        if (!super.onCreate()) {
            return false;
        }

        if (context != null) {

            String attachmentsContentAuthority = ProviderContracts.Attachments.getContentAuthority(contentAuthority);
            launchableContentAuthority = ProviderContracts.Launchables.getContentAuthority(contentAuthority);

            uriMatcher.addURI(attachmentsContentAuthority, "attachments", ATTACHMENTS);
            // Matches attachments/{solution}/{documentId}/{name}; the helpers below count from the
            // end, so the name is 1 back, the document id 2 back and the solution 3 back.
            uriMatcher.addURI(attachmentsContentAuthority, "attachments/*/*/*", ATTACHMENT_ID);
            return true;

        }

        return false;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        // With no account there is no database instance, so the query yields null instead of a
        // cursor.
        if (!getDatabase()) {
            return null;
        }

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("Attachment");

        switch (uriMatcher.match(uri)) {

            case ATTACHMENTS: {
                break;
            }

            case ATTACHMENT_ID: {
                String attachmentName = getAttachmentNameFromUri(uri);
                // For attachments/s1/d1/a.png this appends documentId='d1' and solution='s1' and
                // name='a.png'; SQLiteQueryBuilder ANDs it with the caller's selection.
                String where = "documentId=" + DatabaseUtils.sqlEscapeString(getDocumentIdFromUri(uri))
                        + " and solution=" + DatabaseUtils.sqlEscapeString(getSolutionFromUri(uri))
                        + " and name=" + DatabaseUtils.sqlEscapeString(attachmentName);
                builder.appendWhere(where);
                break;

            }

            default: {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }

        }

        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets the returned cursor be requeried when notifyChange is called on this Uri.
        cursor.setNotificationUri(context.getContentResolver(), uri);

        return cursor;

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        if (!getDatabase()) {
            return null;
        }

        SQLiteDatabase db = database.getWritableDatabase();
        int code = uriMatcher.match(uri);
        long rowId;

        // Only the collection Uri accepts inserts; an item Uri falls to the default branch and
        // throws.
        switch (code) {
            case ATTACHMENTS: {
                rowId = db.insert("Attachment", null, values);
                // SQLiteDatabase.insert returns -1 when the row could not be written, which is
                // reported as a null Uri with no change notification.
                if (rowId != -1) {
                    context.getContentResolver().notifyChange(uri, null);
                    String documentId = values.getAsString("documentId");
                    // The returned Uri is a bare path with no scheme or authority that ends at the
                    // document id, e.g. attachments/s1/d1, without the attachment name.
                    return Uri.parse("attachments/"+values.getAsString("solution") + "/" + documentId);
                } else {
                    return null;
                }
            }

            default: {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }

        }

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        if (!getDatabase()) {
            // Here and in update, a missing database is reported as -1 rather than as a row count.
            return -1;
        }

        SQLiteDatabase db = database.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case ATTACHMENTS: {
                count = db.delete("Attachment", selection, selectionArgs);
                break;
            }

            case ATTACHMENT_ID: {
                String attachmentName = getAttachmentNameFromUri(uri);
                String where = "documentId=" + DatabaseUtils.sqlEscapeString(getDocumentIdFromUri(uri))
                        + " and solution=" + DatabaseUtils.sqlEscapeString(getSolutionFromUri(uri))
                        + " and name=" + DatabaseUtils.sqlEscapeString(attachmentName);
                // The caller's selection is wrapped in parentheses so an OR inside it stays bound
                // to the three key conditions.
                if (!TextUtils.isEmpty(selection)) {
                    where += " and (" + selection + ")";
                }
                count = db.delete("Attachment", where, selectionArgs);
                break;

            }

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Observers are notified only when at least one row was removed.
        if (count != 0) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        if (!getDatabase()) {
            return -1;
        }

        SQLiteDatabase db = database.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case ATTACHMENTS: {
                count = db.update("Attachment", values, selection, selectionArgs);
                break;
            }

            case ATTACHMENT_ID: {
                String attachmentName = getAttachmentNameFromUri(uri);
                String documentId = getDocumentIdFromUri(uri);
                String solution = getSolutionFromUri(uri);
                String where = "documentId=" + DatabaseUtils.sqlEscapeString(documentId)
                        + " and solution=" + DatabaseUtils.sqlEscapeString(solution)
                        + " and name=" + DatabaseUtils.sqlEscapeString(attachmentName);
                if (!TextUtils.isEmpty(selection)) {
                    where += " and (" + selection + ")";
                }
                count = db.update("Attachment", values, where, selectionArgs);

                // An attachment change is also published as a change of its owning document, in
                // addition to the attachment Uri notified below.
                if (count != 0) {

                    String documentType = getDocumentType(documentId, solution);
                    Uri documentUri;
                    // Documents of type _launchable are served by LaunchablesProvider under its
                    // own authority, so their observers listen on the launchable Uri instead of
                    // the document Uri.
                    if (!TextUtils.isEmpty(documentType) && documentType.equals("_launchable")) {
                        documentUri = ProviderContracts.Launchables.buildLaunchableUri(launchableContentAuthority, documentId, solution);
                    } else {
                        documentUri = ProviderContracts.Documents.buildDocumentUri(contentAuthority, documentId, solution);
                    }
                    context.getContentResolver().notifyChange(documentUri, null);

                }
                break;

            }

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (count != 0) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;

    }

    /**
     * Overrides the base offsets because attachment URIs carry the name as an extra last segment;
     * for attachments/s1/d1/a.png this returns d1.
     */
    @Override
    protected String getDocumentIdFromUri(Uri uri) {
        return getSegmentBackwardsFromUri(2, uri);
    }

    /**
     * Three segments back from the end, so s1 for attachments/s1/d1/a.png.
     */
    @Override
    protected String getSolutionFromUri(Uri uri) {
        return getSegmentBackwardsFromUri(3, uri);
    }

    /**
     * The last segment; the base helper logs and returns null when the Uri has fewer than two
     * segments.
     */
    private String getAttachmentNameFromUri(Uri uri) {
        return getSegmentBackwardsFromUri(1, uri);
    }

    /**
     * Gets the document type, using a {@link android.content.ContentResolver}
     * and {@link DocumentsProvider} to fetch from the {@link DocumentsProvider} db table
     * @return the type of the document, or null if it couldn't be found
     */
    private String getDocumentType(String documentId, String solution) {

        String documentType = null;
        Uri documentUri = ProviderContracts.Documents.buildDocumentUri(contentAuthority, documentId, solution);
        // Reads only the type column through the item Uri of DocumentsProvider; the finally block
        // closes the cursor whether or not a row was found.
        Cursor cursor = context.getContentResolver().query(documentUri, new String[]{"type"}, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                documentType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return documentType;

    }

    /**
     * No MIME type is reported for any Uri.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

}
