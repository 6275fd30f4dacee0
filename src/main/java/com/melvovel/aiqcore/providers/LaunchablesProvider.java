/*
 * Exposes launchables, the rows of the Document table whose type is _launchable, under an
 * authority derived from the base one. Each operation first obtains the shared database with
 * getDatabase and gives back null or -1 when none is open. Every clause limits the table to that
 * type, adds id and solution for item URIs, and ANDs any caller selection. Queries do not hand out
 * the table cursor: convertToLaunchableCursor copies each row into an in-memory LaunchableCursor,
 * parsing name and mock flag from the JSON data column, before the source cursor is closed.
 */
package com.melvovel.aiqcore.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

/**
 * The {@link android.content.ContentProvider} providing access to launchables
 * <p/>
 * Launchables are fetched from the Documents db table, as documents of type "_launchable".
 */
public final class LaunchablesProvider extends
        GenericAiqProvider {

    /**
     * Hides the base TAG; the parse error log in convertToLaunchableCursor uses this value.
     */
    protected static String TAG = LaunchablesProvider.class.getSimpleName();

    private static final int LAUNCHABLES = 100;
    private static final int LAUNCHABLE_ID = 101;

    @Override
    public boolean onCreate() {
        if (!super.onCreate()) {
            return false;
        }

        if (context != null) {

            // Overwrites the inherited authority field with the launchables authority, so the
            // matcher below and buildLaunchableUri in insert both use the derived value.
            contentAuthority = ProviderContracts.Launchables.getContentAuthority(contentAuthority);

            uriMatcher.addURI(contentAuthority, "launchables", LAUNCHABLES);
            // launchables/{solution}/{id}; the base helpers take the id from the last segment and
            // the solution from the one before it.
            uriMatcher.addURI(contentAuthority, "launchables/*/*", LAUNCHABLE_ID);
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

            case LAUNCHABLES: {

                // SQLiteQueryBuilder ANDs this with the caller's selection, so the collection
                // query only returns launchable documents.
                builder.appendWhere("type=\"_launchable\"");

                break;

            }

            case LAUNCHABLE_ID: {

                // For launchables/s1/d1 the clause is id='d1' and solution='s1' and
                // type="_launchable", so an id naming a document of another type matches nothing.
                String where = "id=" + DatabaseUtils.sqlEscapeString(getDocumentIdFromUri(uri))
                        + " and solution=" + DatabaseUtils.sqlEscapeString(getSolutionFromUri(uri))
                        + " and type=\"_launchable\"";
                builder.appendWhere(where);
                break;

            }

            default: {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }

        }

        SQLiteDatabase db = database.getReadableDatabase();

        LaunchableCursor launchables = null;
        Cursor cursor = null;

        try {

            // The projection must keep _id, id, solution and data, because the conversion looks
            // them up with getColumnIndexOrThrow.
            cursor = builder.query(db, projection, selection, selectionArgs, null,
                    null, sortOrder);
            // Null when no row matched; then no notification Uri is set and the query returns
            // null.
            launchables = convertToLaunchableCursor(cursor);
            if (launchables != null) {
                launchables.setNotificationUri(context.getContentResolver(), uri);
            }

        } finally {
            // The source cursor can be closed here because every needed value has already been
            // copied into the MatrixCursor, which holds its own rows.
            if (cursor != null) {
                cursor.close();
            }
        }

        return launchables;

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

            case LAUNCHABLES: {
                // The values are written as given; the provider does not set the type column, so
                // the row only shows up through this provider if the values carry type
                // _launchable.
                rowId = db.insert("Document", null,
                        values);
                if (rowId != -1) {
                    String documentId = values.getAsString("id");
                    String solution = values.getAsString("solution");
                    // Built with the launchables authority stored in onCreate.
                    Uri launchableUri = ProviderContracts.Launchables.buildLaunchableUri(contentAuthority, documentId, solution);

                    context.getContentResolver().notifyChange(launchableUri, null);
                    return launchableUri;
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

            case LAUNCHABLES: {
                // Like the query, the collection delete is limited to launchable documents.
                String where = "type=\"_launchable\"";
                if (!TextUtils.isEmpty(selection)) {
                    where += " and (" + selection + ")";
                }
                count = db.delete("Document", where, selectionArgs);
                break;
            }

            case LAUNCHABLE_ID: {
                String where = "id=" + DatabaseUtils.sqlEscapeString(getDocumentIdFromUri(uri))
                        + " and solution=" + DatabaseUtils.sqlEscapeString(getSolutionFromUri(uri))
                        + " and type=\"_launchable\"";

                // The parentheses keep an OR in the caller's selection bound to the id, solution
                // and type conditions.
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

            case LAUNCHABLES: {
                // Like delete, the collection update is limited to launchables.
                String where = "type=\"_launchable\"";
                if (!TextUtils.isEmpty(selection)) {
                    where += " and (" + selection + ")";
                }
                count = db.update("Document", values, where,
                        selectionArgs);
                break;
            }

            case LAUNCHABLE_ID: {
                String where = "id=" + DatabaseUtils.sqlEscapeString(getDocumentIdFromUri(uri))
                        + " and solution=" + DatabaseUtils.sqlEscapeString(getSolutionFromUri(uri))
                        + " and type=\"_launchable\"";
                if (!TextUtils.isEmpty(selection)) {
                    where += " and (" + selection + ")";
                }
                // Uses the same id, solution and type clause as delete, so an update cannot reach
                // documents of another type.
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

    /**
     * Each source row becomes one row of _id, id, name, message, mock and solution, where message
     * is always empty and mock is 1 or 0; an empty source gives null, not an empty cursor.
     */
    private LaunchableCursor convertToLaunchableCursor(Cursor source) {

        if (source.moveToFirst()) {
            LaunchableCursor launchables = new LaunchableCursor();

            do {

                String id = source.getString(source.getColumnIndexOrThrow("_id"));
                String documentId = source.getString(source.getColumnIndexOrThrow("id"));
                String solution = source.getString(source.getColumnIndexOrThrow("solution"));
                String name = "";
                int mock;

                try {

                    // Parsing out application name and mock status from the fetched document content
                    String content = source.getString(source.getColumnIndexOrThrow("data"));
                    // The data column holds the launchable's JSON document.
                    JsonObject jsonObject = new JsonParser().parse(content).getAsJsonObject();

                    // Name is mandatory
                    name = jsonObject.get("name").getAsString();

                    // mock becomes 1 only when config.mock is true; a missing config, a missing
                    // mock or false all give 0, so {"name":"App","config":{"mock":true}} yields
                    // name App and mock 1.
                    if (jsonObject.has("config")) {
                        JsonObject config = jsonObject.get("config").getAsJsonObject();
                        if (config.has("mock")) {
                            mock = config.get("mock").getAsBoolean() ? 1 : 0;
                        } else {
                            mock = 0;
                        }
                    } else {
                        mock = 0;
                    }

                } catch (JsonSyntaxException e) {
                    // On a JSON syntax error the row is still added, with an empty name and mock
                    // 0.
                    Log.e(TAG, "Couldn't parse launchable content from fetched document", e);
                    mock = 0;
                }

                // Order must follow the LaunchableCursor columns: _id, id, name, message, mock,
                // solution.
                launchables.addRow(new Object[]{id, documentId, name, "", Integer.valueOf(mock),  solution});
            } while (source.moveToNext());


            return launchables;
        }

        return null;

    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

}
