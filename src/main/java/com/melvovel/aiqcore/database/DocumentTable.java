/*
 * Defines the Document table: records keyed by id and solution, with revision, type, data,
 * nullable launchable text and status. COLUMNS is shared by the real table and a temporary backup
 * so that rows copy column for column. onUpgrade adds the solution column for files below 13, and
 * rebuilds the table for version-13 files through the backup.
 */
package com.melvovel.aiqcore.database;

import android.database.sqlite.SQLiteDatabase;

public class DocumentTable implements DatabaseTable
{
	//Database table
	public static final String NAME = "Document";
	public static final String COLUMN_DATA = "data";

	static final String IDX_TYPE = "idx_Document_Type";
	static final String IDX_ID_AND_SOLUTION = "idx_Id_And_Solution";
	static final String IDX_LAUNCHABLE = "idx_Document_Launchable";

	// Database creation SQL statement
	private static final String COLUMNS =
			_ID + INTEGER_PRIMARY_KEY_AUTOINCREMENT
					+ COLUMN_ID + TEXT_NOT_NULL
					+ COLUMN_REVISION + INTEGER_NOT_NULL
					+ COLUMN_TYPE + TEXT_NOT_NULL
					+ COLUMN_DATA + TEXT_NOT_NULL
					+ COLUMN_LAUNCHABLE + TEXT

					+ COLUMN_STATUS + INTEGER_NOT_NULL
					+ COLUMN_SOLUTION + TEXT_NOT_NULL
					+ UNIQUE + "id" + ", " + COLUMN_SOLUTION + ")";

	/**
	 * COLUMNS already closes its UNIQUE clause; the parenthesis added here closes the column list.
	 */
	private static final String DATABASE_CREATE = CREATE_TABLE + NAME + " (" + COLUMNS + ") ";
	
	/**
	 * A temporary table exists only on this connection and is dropped again at the end of the
	 * rebuild.
	 */
	private static final String DATABASE_CREATE_TEMP = CREATE_TEMPORARY_TABLE + NAME + "_backup" + " (" + COLUMNS + ") ";


	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
		database.execSQL(CREATE_INDEX_IF_NOT_EXISTS + IDX_TYPE + ON + NAME + " (" + COLUMN_TYPE + ASC);
		// Its columns match the UNIQUE(id, solution) constraint, led by solution.
		database.execSQL(CREATE_INDEX_IF_NOT_EXISTS + IDX_ID_AND_SOLUTION + ON + NAME + " (" + COLUMN_SOLUTION + ", " + COLUMN_ID + ")");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// The branches exclude each other: from 12 only the ALTER runs, from 13 only the rebuild,
		// and from 14 nothing.
		if(oldVersion<13)
		{
			database.execSQL(ALTER_TABLE + NAME + ADD_COLUMN + COLUMN_SOLUTION + TEXT_NOT_NULL_DEFAULT_DEFAULT);
			database.execSQL(CREATE_UNIQUE_INDEX_IF_NOT_EXISTS + IDX_ID_AND_SOLUTION + ON + NAME + " (" + COLUMN_SOLUTION + ", " + COLUMN_ID + ")");
		}
		else if(oldVersion<14)
		{
			// Rebuild the table through a temporary backup copy, one statement per execSQL call
			// (execSQL runs only the first); the helper's upgrade transaction covers all of them.
			String columnNames = _ID + ", " + COLUMN_ID + ", " + COLUMN_REVISION + ", " + COLUMN_TYPE + ", " + COLUMN_DATA + ", " + COLUMN_LAUNCHABLE + ", " + COLUMN_STATUS + ", " + COLUMN_SOLUTION;
			database.execSQL(DATABASE_CREATE_TEMP);
			// _ID is copied too, so row keys survive the rebuild.
			database.execSQL(INSERT + NAME + "_backup (" + columnNames + ") " + SELECT + columnNames + FROM + NAME);
			database.execSQL(DROP + NAME);
			// The recreated table carries the table-level UNIQUE(id, solution) constraint from
			// COLUMNS.
			database.execSQL(DATABASE_CREATE);
			// If two rows share an (id, solution) pair, this insert fails and the upgrade
			// transaction rolls back.
			database.execSQL(INSERT + NAME + " (" + columnNames + ") " + SELECT + columnNames + FROM + NAME + "_backup");
			database.execSQL(DROP + NAME + "_backup");
		}
	}
}
