/*
 * Defines the LocalDocument table: records keyed by id and solution that hold only a type and data
 * text. CREATE uses IF NOT EXISTS, so rerunning onCreate does not fail. onUpgrade adds the
 * solution column and a unique index for files below 13.
 */
package com.melvovel.aiqcore.database;

import android.database.sqlite.SQLiteDatabase;

public class LocalDocumentTable implements DatabaseTable
{
	static final String NAME = "LocalDocument";
	static final String COLUMN_DATA = "data";
	static final String IDX_TYPE = "idx_LocalDocument_Type";
	static final String IDX_SOLUTION_AND_ID = "idx_LocalSolution_And_Id";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = CREATE_TABLE_IF_NOT_EXISTS + NAME +
			" (" +
			_ID + INTEGER_PRIMARY_KEY_AUTOINCREMENT
			+ COLUMN_ID + TEXT_NOT_NULL
			+ COLUMN_TYPE + TEXT_NOT_NULL
			+ COLUMN_DATA + TEXT_NOT_NULL
			+ COLUMN_SOLUTION + TEXT_NOT_NULL
			+ UNIQUE + COLUMN_ID + ", " + COLUMN_SOLUTION + "))";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
		database.execSQL(CREATE_INDEX_IF_NOT_EXISTS + IDX_TYPE + ON + NAME + " (" + COLUMN_TYPE + ASC);
		// ASC closes the list, so this index is on (id, solution ascending).
		database.execSQL(CREATE_INDEX_IF_NOT_EXISTS + IDX_SOLUTION_AND_ID + ON + NAME + " (" + COLUMN_ID + ", " + COLUMN_SOLUTION +  ASC);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		if(oldVersion<13)
		{
			database.execSQL(ALTER_TABLE + NAME + ADD_COLUMN + COLUMN_SOLUTION + TEXT_NOT_NULL_DEFAULT_DEFAULT);
			// This index has the same name as the one in onCreate but lists solution before id; IF
			// NOT EXISTS leaves whichever was built first.
			database.execSQL(CREATE_UNIQUE_INDEX_IF_NOT_EXISTS + IDX_SOLUTION_AND_ID + ON + NAME + " (" + COLUMN_SOLUTION + ", " + COLUMN_ID + ")");
		}
	}
}
