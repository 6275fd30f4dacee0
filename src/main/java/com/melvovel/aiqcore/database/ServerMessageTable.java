/*
 * Defines the SQLite schema for server messages and the steps that create or migrate it. onCreate
 * builds the table and then two indexes on a fresh database. onUpgrade brings databases older than
 * version 13 to the same shape by adding the solution column and a unique index. Column-name
 * constants are package-visible, so other code in this package can build queries with the same
 * names.
 */
package com.melvovel.aiqcore.database;

import android.database.sqlite.SQLiteDatabase;

public class ServerMessageTable implements DatabaseTable {
    static final String NAME = "ServerMessage";
    static final String DOCUMENT_ID = "documentId";
    static final String ACTIVE_FROM = "activeFrom";
    static final String CREATION_TIME = "creationTime";
    static final String EXPIRY_TIME = "expiryTime";
    static final String IS_READ = "read";
    static final String IS_RELEVANT = "relevant";
    static final String IS_URGENT = "urgent";

    static final String NOTIFICATION_SENT = "notificationSent";

    static final String IDX_TYPE = "idx_Message_Type";
    static final String IDX_ID_AND_SOLUTION = "idx_Id_And_Solution";

    /**
     * documentId is unique per solution, so the same document can be stored for each solution.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + NAME + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DOCUMENT_ID + " TEXT NOT NULL, " +
            "rev INTEGER NOT NULL, " +
            "type TEXT NOT NULL, " +
            "launchable TEXT, " +
            ACTIVE_FROM + " INTEGER NOT NULL, " +
            CREATION_TIME + " INTEGER NOT NULL, " +
            EXPIRY_TIME + " INTEGER NOT NULL, " +
            IS_READ + " INTEGER NOT NULL, " +
            IS_RELEVANT + " INTEGER NOT NULL, " +
            IS_URGENT + " INTEGER NOT NULL, " +
            NOTIFICATION_SENT + " INTEGER NOT NULL, " +
            "solution TEXT NOT NULL, " +
            " UNIQUE (" + DOCUMENT_ID + ", solution))";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL("CREATE INDEX IF NOT EXISTS " + IDX_TYPE + " ON " + NAME + " (type ASC)");
        // Here the documentId and solution index is not declared unique, because the table's
        // UNIQUE constraint already enforces that pair; on an upgraded database the same index
        // name is created as UNIQUE instead.
        database.execSQL("CREATE INDEX IF NOT EXISTS " + IDX_ID_AND_SOLUTION + " ON " + NAME + " (" + DOCUMENT_ID + ", solution ASC)");
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any oldVersion below 13, for example 12, gets the new column and index, while 13 or
        // higher changes nothing.
        if (oldVersion < 13) {
            // Existing rows receive the default solution value so NOT NULL holds; the unique index
            // then requires each documentId to be distinct among those rows, or SQLite refuses to
            // create it.
            database.execSQL("ALTER TABLE ServerMessage ADD COLUMN solution TEXT NOT NULL DEFAULT \"default\"");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + IDX_ID_AND_SOLUTION + " ON " + NAME + " (" + DOCUMENT_ID + ", solution)");
        }
    }

}
