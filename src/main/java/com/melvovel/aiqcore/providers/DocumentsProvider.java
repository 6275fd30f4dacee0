/*
 * Serves the Document table through a content provider registered directly on the base authority,
 * with a collection path and a documents/{solution}/{id} item path. Each operation first obtains
 * the shared database through getDatabase and gives back null or -1 when none is open. Item URIs
 * become an escaped where clause on id and solution, and any caller selection is ANDed to it in
 * parentheses. Inserts only go through the collection path and answer with the item Uri built by
 * ProviderContracts.Documents.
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
 * The {@link android.content.ContentProvider} providing access to the Documents db table
 * <p/>
 */
public final class DocumentsProvider extends
        GenericAiqProvider {

    /**
     * Hides the base class TAG; log calls inside GenericAiqProvider still use the base value.
     */
    protected static String TAG = DocumentsProvider.class.getSimpleName();

    private static final int DOCUMENTS = 100;
    private static final int DOCUMENT_ID = 101;

    @Override
    public boolean onCreate() {
        if (!super.onCreate()) {
            return false;
        }

        if (context != null) {
            // Registered on the base authority itself, while the other providers derive their own;
            // AttachmentsProvider reads the type column through these same URIs.
            uriMatcher.addURI(contentAuthority, "documents", DOCUMENTS);
            // Read with the base helpers: the last segment is the id and the one before it is the
            // solution, so documents/s1/d1 gives id d1 and solution s1.
            uriMatcher.addURI(contentAuthority, "documents/*/*", DOCUMENT_ID);
            return true;
        }

        return false;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        if (!getDatabase()) {
            return null;
        }

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("Document");

        switch (uriMatcher.match(uri)) {

            case DOCUMENTS: {
                break;
            }

            case DOCUMENT_ID: {
                // For documents/s1/d1 this appends id='d1' and solution='s1'; SQLiteQueryBuilder
                // ANDs it with the caller's selection.
                String where = "id=" + DatabaseUtils.sqlEscapeString(getDocumentIdFromUri(uri))
                        + " and solution=" + DatabaseUtils.sqlEscapeString(getSolutionFromUri(uri));

                builder.appendWhere(where);
                break;
            }

            default: {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }

        }

        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets the cursor be requeried when notifyChange is called on this Uri.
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

        switch (code) {

            case DOCUMENTS: {
                rowId = db.insert("Document", null,
                        values);
                // A -1 row id means the insert failed, so nothing is notified and null is
                // returned.
                if (rowId != -1) {
                    String documentId = values.getAsString("id");
                    String solution = values.getAsString("solution");
                    // Built from the inserted id and solution values, so the notification goes to
                    // the new item Uri rather than to the collection Uri passed in.
                    Uri documentUri = ProviderContracts.Documents.buildDocumentUri(contentAuthority, documentId, solution);

                    context.getContentResolver().notifyChange(documentUri, null);
                    return documentUri;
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
            // -1 signals that there is no database, which is distinct from 0 rows deleted.
            return -1;
        }

        SQLiteDatabase db = database.getWritableDatabase();
        int count;

        switch (uriMatcher.match(uri)) {

            case DOCUMENTS: {
                count = db.delete("Document", selection, selectionArgs);
                break;
            }

            case DOCUMENT_ID: {

                String where = "id=" + DatabaseUtils.sqlEscapeString(getDocumentIdFromUri(uri))
                        + " and solution=" + DatabaseUtils.sqlEscapeString(getSolutionFromUri(uri));
                // The parentheses keep an OR in the caller's selection bound to the id and
                // solution conditions.
                if (!TextUtils.isEmpty(selection)) {
                    where += " and (" + selection + ")";
                }
                count = db.delete("Document", where, selectionArgs);
                break;

            }

            default: {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }

        }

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

            case DOCUMENTS: {
                count = db.update("Document", values, selection,
                        selectionArgs);
                break;
            }

            case DOCUMENT_ID: {
                String where = "id=" + DatabaseUtils.sqlEscapeString(getDocumentIdFromUri(uri))
                        + " and solution=" + DatabaseUtils.sqlEscapeString(getSolutionFromUri(uri));
                if (!TextUtils.isEmpty(selection)) {
                    where += " and (" + selection + ")";
                }
                count = db.update("Document", values, where, selectionArgs);
                break;
            }

            default: {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }

        }

        // Observers hear of the update only when at least one row changed.
        if (count != 0) {

            context.getContentResolver().notifyChange(uri, null);

        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

}
