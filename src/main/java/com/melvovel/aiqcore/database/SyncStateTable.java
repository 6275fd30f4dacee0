/*
 * Defines the SQLite table that holds sync endpoint URLs for download, upload, attachments, push
 * and logout, all as nullable text. onCreate creates the table, and onUpgrade leaves it unchanged
 * at every version.
 */
package com.melvovel.aiqcore.database;

import android.database.sqlite.SQLiteDatabase;

public class SyncStateTable implements DatabaseTable {

    public static final String NAME = "SyncState";

    public static final String COLUMN_NEXT_DOWNLOAD_URL = "nextDownloadUrl";
    public static final String COLUMN_NEXT_UPLOAD_URL = "nextUploadUrl";
    public static final String COLUMN_NEXT_ATTACHMENTS_URL = "nextAttachments";
    public static final String COLUMN_PUSH_URL = "pushUrl";
    public static final String COLUMN_LOGOUT_URL = "logoutUrl";

    /**
     * No key or constraint is declared, so the schema itself does not limit the table to one row.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + NAME + " (" +
            COLUMN_NEXT_DOWNLOAD_URL + " TEXT, " +
            COLUMN_NEXT_UPLOAD_URL + " TEXT, " +
            COLUMN_NEXT_ATTACHMENTS_URL + " TEXT, " +
            COLUMN_PUSH_URL + " TEXT, " +
            COLUMN_LOGOUT_URL + " TEXT)";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

}
