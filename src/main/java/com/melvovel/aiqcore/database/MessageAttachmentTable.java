/*
 * Defines the MessageAttachment table: named attachments of a message within a solution, each with
 * a required content type and resource URL. onCreate adds two indexes, one on the full unique key
 * and one on message id plus solution for lookups without a name. onUpgrade adds the solution
 * column and makes the full-key index unique for files below 13.
 */
package com.melvovel.aiqcore.database;

import android.database.sqlite.SQLiteDatabase;

public class MessageAttachmentTable implements DatabaseTable
{
	static final String NAME = "MessageAttachment";
	static final String COLUMN_MESSAGE_ID = "messageId";
	static final String COLUMN_CONTENT_TYPE = "contentType";
	static final String COLUMN_RESOURCE_URL = "resourceUrl";
	static final String IDX_MESSAGE_ID_NAME_AND_SOLUTION = "idx_Attachment_Message_Id_Name_And_Solution";
	static final String IDX_MESSAGE_ID_AND_SOLUTION = "idx_Attachment_Message_Id_And_Solution";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = CREATE_TABLE + NAME +
			" (" +
			_ID + INTEGER_PRIMARY_KEY_AUTOINCREMENT
			+ COLUMN_MESSAGE_ID + TEXT_NOT_NULL
			+ COLUMN_NAME + TEXT_NOT_NULL
			+ COLUMN_CONTENT_TYPE + TEXT_NOT_NULL
			+ COLUMN_RESOURCE_URL + TEXT_NOT_NULL
			+ COLUMN_SOLUTION + TEXT_NOT_NULL
			+ UNIQUE + COLUMN_MESSAGE_ID + ", " + COLUMN_NAME + ", " + COLUMN_SOLUTION + "))";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
		database.execSQL(CREATE_INDEX_IF_NOT_EXISTS + IDX_MESSAGE_ID_NAME_AND_SOLUTION + ON + NAME + " (" + COLUMN_MESSAGE_ID + ", " + COLUMN_NAME + ", " + COLUMN_SOLUTION + ")");
		// Message id and solution are a prefix of the other index's columns, so both indexes serve
		// lookups by that pair.
		database.execSQL(CREATE_INDEX_IF_NOT_EXISTS + IDX_MESSAGE_ID_AND_SOLUTION + ON + NAME + " (" + COLUMN_MESSAGE_ID + ", " + COLUMN_SOLUTION + ")");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		if(oldVersion<13)
		{
			// The default fills solution for existing rows so NOT NULL holds.
			database.execSQL(ALTER_TABLE + NAME + ADD_COLUMN + COLUMN_SOLUTION + TEXT_NOT_NULL_DEFAULT_DEFAULT);
			// The index already exists after onCreate, so IF NOT EXISTS leaves it as it is; on
			// older files it is newly created as unique.
			database.execSQL(CREATE_UNIQUE_INDEX_IF_NOT_EXISTS + IDX_MESSAGE_ID_NAME_AND_SOLUTION + ON + NAME + " (" + COLUMN_MESSAGE_ID + ", " + COLUMN_NAME + ", " + COLUMN_SOLUTION + ")");
		}
	}
}
