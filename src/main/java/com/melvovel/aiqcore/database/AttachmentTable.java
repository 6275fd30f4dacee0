/*
 * Defines the Attachment table: files named within a document and solution, with content type,
 * remote URL, local path and two status codes. onCreate builds the table and a lookup index, and
 * onUpgrade brings databases below version 13 up to the solution-aware layout. The composite key
 * (documentId, name, solution) is enforced by a UNIQUE clause on fresh tables and by a unique
 * index on upgraded ones.
 */
package com.melvovel.aiqcore.database;

import android.database.sqlite.SQLiteDatabase;

public class AttachmentTable implements DatabaseTable
{
	// Database table
	public static final String NAME = "Attachment";
	public static final String COLUMN_DOCUMENT_ID = "documentId";
	/**
	 * The only nullable text column here, because the TEXT fragment lacks NOT NULL.
	 */
	public static final String COLUMN_REMOTE_URL = "remoteUrl";
	public static final String COLUMN_LOCAL_PATH = "localPath";
	public static final String COLUMN_DOWNLOAD_STATUS = "downloadStatus";
	public static final String COLUMN_CONTENT_TYPE = "contentType";
	/**
	 * The same index name is used on both paths, so IF NOT EXISTS leaves exactly one index under
	 * it.
	 */
	static final String IDX_ID_NAME_AND_SOLUTION = "idx_documentId_Name_And_Id";

	// Database creation SQL statement
	private static final String DATABASE_CREATE =
			CREATE_TABLE + NAME +
					" ("
					+ _ID + INTEGER_PRIMARY_KEY_AUTOINCREMENT
					+ COLUMN_DOCUMENT_ID + TEXT_NOT_NULL
					+ COLUMN_NAME + TEXT_NOT_NULL
					+ COLUMN_REVISION + INTEGER_NOT_NULL
					+ COLUMN_CONTENT_TYPE + TEXT_NOT_NULL
					+ COLUMN_REMOTE_URL + TEXT
					+ COLUMN_LOCAL_PATH + TEXT_NOT_NULL
					+ COLUMN_STATUS + INTEGER_NOT_NULL
					+ COLUMN_DOWNLOAD_STATUS + INTEGER_NOT_NULL
					+ COLUMN_SOLUTION + TEXT_NOT_NULL
					+ UNIQUE + COLUMN_DOCUMENT_ID + ", "
					+ COLUMN_NAME + ", " + COLUMN_SOLUTION + "))";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
		database.execSQL(CREATE_INDEX_IF_NOT_EXISTS + IDX_ID_NAME_AND_SOLUTION + ON + NAME + " (" + COLUMN_DOCUMENT_ID + ", " + COLUMN_NAME + ", " + COLUMN_SOLUTION + ")");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		if(oldVersion<13)
		{
			// Existing rows receive the constant's default, which lets the NOT NULL column be
			// added to a filled table.
			database.execSQL(ALTER_TABLE + NAME + ADD_COLUMN + COLUMN_SOLUTION + TEXT_NOT_NULL_DEFAULT_DEFAULT);
			database.execSQL(CREATE_UNIQUE_INDEX_IF_NOT_EXISTS + IDX_ID_NAME_AND_SOLUTION + ON + NAME + " (" + COLUMN_DOCUMENT_ID + ", " + COLUMN_NAME + ", " + COLUMN_SOLUTION + ")");
		}
	}
}
