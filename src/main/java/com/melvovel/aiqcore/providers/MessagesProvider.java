package com.melvovel.aiqcore.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * {@link android.content.ContentProvider} working on the message table
 *
 * TODO: Not implemented
 */
public class MessagesProvider extends
        GenericAiqProvider {

    private static final String TAG = MessagesProvider.class.getSimpleName();

    private static final int MESSAGES = 100;
    private static final int MESSAGE_ID = 101;

    @Override
    public boolean onCreate() {

        if (!super.onCreate()) {
            return false;
        }

        if (context != null) {

            // The patterns are registered, but no method uses the matcher.
            uriMatcher.addURI(contentAuthority, "messages", MESSAGES);
            uriMatcher.addURI(contentAuthority, "messages/*/*", MESSAGE_ID);
            return true;

        }

        return false;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        return null;

    }

    @Override
    public Uri insert(Uri uri, final ContentValues values) {

        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

}
