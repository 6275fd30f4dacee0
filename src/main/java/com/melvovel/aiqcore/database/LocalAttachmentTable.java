/*
 * Defines the LocalAttachment table: files keyed by documentId, name and solution, with content
 * type and local path. Because its CREATE uses IF NOT EXISTS, running onCreate on a database that
 * already holds the table does not fail. onUpgrade adds the solution column and a unique index for
 * files below 13.
 */
package com.melvovel.aiqcore.database;

import android.database.sqlite.SQLiteDatabase;

public class LocalAttachmentTable implements DatabaseTable
{
	static final String NAME = "LocalAttachment";
	static final String COLUMN_DOCUMENT_ID = "documentId";
	static final String COLUMN_CONTENT_TYPE = "contentType";
	/**
	 * The stored column is named "path", unlike the "localPath" column in the Attachment table.
	 */
	static final String COLUMN_LOCAL_PATH = "path";
	static final String IDX_LOCAL_DOCUMENT_ID_SOLUTION_AND_NAME = "idx_LocalDocumentId_Solution_And_Name";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = CREATE_TABLE_IF_NOT_EXISTS + NAME +
			" (" +
			_ID + INTEGER_PRIMARY_KEY_AUTOINCREMENT
			+ COLUMN_DOCUMENT_ID + TEXT_NOT_NULL
			+ COLUMN_NAME + TEXT_NOT_NULL
			+ COLUMN_CONTENT_TYPE + TEXT_NOT_NULL
			+ COLUMN_LOCAL_PATH + TEXT_NOT_NULL
			+ COLUMN_SOLUTION + TEXT_NOT_NULL
			+ UNIQUE + COLUMN_DOCUMENT_ID + ", " + COLUMN_NAME + ", " + COLUMN_SOLUTION + "))";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
		// Covers the same three columns as the UNIQUE clause, with documentId ascending.
		database.execSQL(CREATE_INDEX_IF_NOT_EXISTS + IDX_LOCAL_DOCUMENT_ID_SOLUTION_AND_NAME + ON + NAME + " (" + COLUMN_DOCUMENT_ID + " ASC, " + COLUMN_NAME + ", " + COLUMN_SOLUTION + ")");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		if(oldVersion<13)
		{
			// Existing rows get the constant's default solution, which satisfies NOT NULL.
			database.execSQL(ALTER_TABLE + NAME + ADD_COLUMN + COLUMN_SOLUTION + TEXT_NOT_NULL_DEFAULT_DEFAULT);
			database.execSQL(CREATE_UNIQUE_INDEX_IF_NOT_EXISTS + IDX_LOCAL_DOCUMENT_ID_SOLUTION_AND_NAME + ON + NAME + " (" + COLUMN_DOCUMENT_ID + ", " + COLUMN_NAME + ", " + COLUMN_SOLUTION + ")");
		}
	}
}
