/*
 * Stores client messages keyed by id, each with a destination, payload, creation and expiry times,
 * state, urgency, launchable text, response flag and solution. onCreate builds the table with
 * three indexes that lead with destination, id or state and end with urgency and newest creation
 * time. onUpgrade runs independent version checks in ascending order, so an old database picks up
 * every step it lacks.
 */
package com.melvovel.aiqcore.database;

import android.database.sqlite.SQLiteDatabase;

public class ClientMessageTable implements DatabaseTable
{
	static final String NAME = "ClientMessage";
	static final String COLUMN_PAYLOAD = "payload";
	static final String COLUMN_CREATION_TIME = "creationTime";
	static final String COLUMN_EXPIRY_TIME = "expiryTime";
	static final String COLUMN_STATUS_BODY = "statusBody";
	static final String COLUMN_DESTINATION = "destination";
	static final String COLUMN_STATE = "state";
	static final String COLUMN_IS_URGENT = "isUrgent";
	/**
	 * A nullable INTEGER on fresh tables; rows from before version 12 get 1 through the ALTER
	 * default.
	 */
	static final String COLUMN_EXPECT_RESPONSE = "expectResponse";
	static final String IDX_DESTINATION_AND_SOLUTION = "idx_Message_Destination_And_Solution";
	static final String IDX_ID_AND_SOLUTION = "idx_Message_Id_And_Solution";
	static final String IDX_STATE_AND_SOLUTION = "idx_Message_State_And_Solution";

	// Database creation SQL statement
	private static final String DATABASE_CREATE =
			CREATE_TABLE + NAME +
					" (" +
							_ID + INTEGER_PRIMARY_KEY_AUTOINCREMENT
					+ COLUMN_ID + TEXT_NOT_NULL
					+ COLUMN_DESTINATION + TEXT_NOT_NULL
					+ COLUMN_PAYLOAD + TEXT_NOT_NULL
					+ COLUMN_CREATION_TIME + INTEGER_NOT_NULL
					+ COLUMN_EXPIRY_TIME + INTEGER_NOT_NULL
					+ COLUMN_STATE + INTEGER_NOT_NULL
					+ COLUMN_STATUS_BODY + TEXT
					+ COLUMN_IS_URGENT + INTEGER_NOT_NULL
					+ COLUMN_LAUNCHABLE + TEXT_NOT_NULL
					+ COLUMN_EXPECT_RESPONSE + " INTEGER, "
					+ COLUMN_SOLUTION + TEXT_NOT_NULL
					+ UNIQUE + "id" + "))";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
		// DESC also closes the column list, giving "CREATE INDEX
		// idx_Message_Destination_And_Solution ON ClientMessage (destination, solution, isUrgent,
		// creationTime DESC)". Without IF NOT EXISTS this fails if the index already exists.
		database.execSQL(CREATE_INDEX + IDX_DESTINATION_AND_SOLUTION + ON + NAME + " (" + COLUMN_DESTINATION + ", " + COLUMN_SOLUTION  + ", " + COLUMN_IS_URGENT + ", " + COLUMN_CREATION_TIME + DESC);
		database.execSQL(CREATE_INDEX_IF_NOT_EXISTS + IDX_ID_AND_SOLUTION + ON + NAME + " (" + COLUMN_ID + " ASC, " + COLUMN_SOLUTION + ")");
		database.execSQL(CREATE_INDEX_IF_NOT_EXISTS + IDX_STATE_AND_SOLUTION + ON + NAME + " (" + COLUMN_STATE + ", " + COLUMN_SOLUTION + ", " + COLUMN_IS_URGENT + ", " + COLUMN_CREATION_TIME + DESC);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{

		// Both checks are plain ifs, not else-if, so a version-11 file first gains expectResponse
		// and then solution.
		if(oldVersion<12)
		{
			database.execSQL(ALTER_TABLE + NAME + ADD_COLUMN + COLUMN_EXPECT_RESPONSE + " INTEGER DEFAULT 1");
		}
		if(oldVersion<13)
		{
			database.execSQL(ALTER_TABLE + NAME + ADD_COLUMN + COLUMN_SOLUTION + TEXT_NOT_NULL_DEFAULT_DEFAULT);
			database.execSQL(CREATE_UNIQUE_INDEX_IF_NOT_EXISTS + IDX_ID_AND_SOLUTION + ON + NAME + " (" + COLUMN_ID + ", " + COLUMN_SOLUTION + ")");
		}
	}
}
