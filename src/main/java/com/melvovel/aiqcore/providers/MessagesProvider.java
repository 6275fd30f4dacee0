/*
 * Routes every matched Uri to one of three tables through getTable, so query, delete and update
 * each share a single body instead of one branch per code. Each operation first opens the shared
 * database with getDatabase and gives back null or -1 when none is open. For a single-message Uri,
 * getMessageSelection and getMessageSelectionArgs replace the caller's selection with a
 * parameterized match on documentId and solution taken from the Uri, keeping placeholders and
 * arguments in step. Inserts are refused for single-message URIs and answer with the given Uri
 * plus the new row id.
 */
package com.melvovel.aiqcore.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * {@link android.content.ContentProvider} working on the message tables: server messages
 * (messages, messages/{solution}/{id}), client messages (clientmessages) and the attachments of
 * client messages (messageattachments), under the authority of
 * {@link ProviderContracts.Messages#getContentAuthority(String)}.
 */
public class MessagesProvider extends
        GenericAiqProvider {

    /**
     * Private and hides the base TAG; log calls inside GenericAiqProvider still use the base
     * value.
     */
    private static final String TAG = MessagesProvider.class.getSimpleName();

    private static final int MESSAGES = 100;
    private static final int MESSAGE_ID = 101;
    private static final int CLIENT_MESSAGES = 102;
    private static final int MESSAGE_ATTACHMENTS = 103;

    @Override
    public boolean onCreate() {

        if (!super.onCreate()) {
            return false;
        }

        if (context != null) {

            String messagesContentAuthority = ProviderContracts.Messages.getContentAuthority(contentAuthority);
            uriMatcher.addURI(messagesContentAuthority, ProviderContracts.Messages.PATH, MESSAGES);
            // The base helpers read the id from the last segment and the solution from the one
            // before it.
            uriMatcher.addURI(messagesContentAuthority, ProviderContracts.Messages.PATH + "/*/*", MESSAGE_ID);
            uriMatcher.addURI(messagesContentAuthority, ProviderContracts.Messages.CLIENT_MESSAGES_PATH, CLIENT_MESSAGES);
            uriMatcher.addURI(messagesContentAuthority, ProviderContracts.Messages.ATTACHMENTS_PATH, MESSAGE_ATTACHMENTS);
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

        int code = uriMatcher.match(uri);
        // getTable throws IllegalArgumentException for an unmatched Uri, so this call also rejects
        // unknown URIs before any database work.
        String table = getTable(uri, code);
        // Only single-message URIs get the implicit filter; the other paths pass the caller's
        // selection through unchanged.
        if (code == MESSAGE_ID) {
            selection = getMessageSelection(selection);
            selectionArgs = getMessageSelectionArgs(uri, selectionArgs);
        }

        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets the cursor be requeried when notifyChange is called on this Uri.
        cursor.setNotificationUri(context.getContentResolver(), uri);

        return cursor;

    }

    @Override
    public Uri insert(Uri uri, final ContentValues values) {

        if (!getDatabase()) {
            return null;
        }

        int code = uriMatcher.match(uri);
        // A row can only be added through a table path, not through a single-message Uri.
        if (code == MESSAGE_ID) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = database.getWritableDatabase();
        long rowId = db.insert(getTable(uri, code), null, values);
        // A -1 row id means the insert failed, so nothing is notified and null is returned.
        if (rowId == -1) {
            return null;
        }

        context.getContentResolver().notifyChange(uri, null);
        // For example, a row inserted through clientmessages with row id 42 is reported as
        // clientmessages/42.
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        if (!getDatabase()) {
            return -1;
        }

        int code = uriMatcher.match(uri);
        String table = getTable(uri, code);
        if (code == MESSAGE_ID) {
            selection = getMessageSelection(selection);
            selectionArgs = getMessageSelectionArgs(uri, selectionArgs);
        }

        SQLiteDatabase db = database.getWritableDatabase();
        int count = db.delete(table, selection, selectionArgs);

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

        int code = uriMatcher.match(uri);
        String table = getTable(uri, code);
        if (code == MESSAGE_ID) {
            selection = getMessageSelection(selection);
            selectionArgs = getMessageSelectionArgs(uri, selectionArgs);
        }

        SQLiteDatabase db = database.getWritableDatabase();
        int count = db.update(table, values, selection, selectionArgs);

        if (count != 0) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Both the message collection and single-message URIs map to ServerMessage; any other code,
     * including no match, throws.
     */
    private static String getTable(Uri uri, int code) {
        switch (code) {
            case MESSAGES:
            case MESSAGE_ID:
                return "ServerMessage";
            case CLIENT_MESSAGES:
                return "ClientMessage";
            case MESSAGE_ATTACHMENTS:
                return "MessageAttachment";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * A single message is picked by its document id and solution; the caller selection, if any,
     * is ANDed after them, and its arguments follow theirs.
     */
    private static String getMessageSelection(String selection) {
        String where = "documentId = ? AND solution = ?";
        if (!TextUtils.isEmpty(selection)) {
            where += " AND (" + selection + ")";
        }
        return where;
    }

    private String[] getMessageSelectionArgs(Uri uri, String[] selectionArgs) {
        // A null selectionArgs counts as zero extra arguments.
        int extra = selectionArgs != null ? selectionArgs.length : 0;
        String[] args = new String[2 + extra];
        // Filled in the order of the placeholders in getMessageSelection; messages/s1/d1 with
        // caller args {"x"} gives {"d1", "s1", "x"}.
        args[0] = getDocumentIdFromUri(uri);
        args[1] = getSolutionFromUri(uri);
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, args, 2, extra);
        }
        return args;
    }

}
