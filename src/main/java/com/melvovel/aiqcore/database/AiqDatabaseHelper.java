/*
 * Opens one shared SQLite helper for a database named AIQ_ plus a caller-given suffix, and builds
 * or migrates its schema. getInstance hands out that helper and replaces it when the suffix
 * changes. Android then calls onConfigure on each open, and onCreate or onUpgrade when the stored
 * version differs from DATABASE_VERSION. The schema work is passed to the per-table classes, each
 * of which owns its CREATE and version-gated ALTER statements.
 */
package com.melvovel.aiqcore.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

public class AiqDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Raising this runs onUpgrade on existing files, so each table's new steps must be gated on an
	 * old version below this number.
	 */
	public static final int DATABASE_VERSION = 14;
	public static final String DATABASE_PREFIX = "AIQ_";
	/**
	 * Suffix of the live instance; it is read and written only inside synchronized getInstance,
	 * together with instance.
	 */
	private static String currentDatabaseSuffix = "";
	private static final String TAG = AiqDatabaseHelper.class.getSimpleName();

	/**
	 * A null name makes SQLiteOpenHelper open an in-memory database at version 1, so nothing is
	 * written to disk and the shared instance is left alone.
	 */
	public static AiqDatabaseHelper forTesting()
	{
		return new AiqDatabaseHelper(null, null, null, 1);
	}

	private static AiqDatabaseHelper instance;

	private AiqDatabaseHelper(Context context, String databaseNameSuffix)
	{
		super(context, DATABASE_PREFIX + databaseNameSuffix, null, DATABASE_VERSION);
	}

	private AiqDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}

	/**
	 * A suffix that differs from the current one closes the old helper's database and replaces the
	 * helper. For example, calls with "a" then "b" close AIQ_a and open AIQ_b, and references to
	 * the earlier helper no longer get the live one.
	 */
	public static synchronized AiqDatabaseHelper getInstance(Context context, String databaseNameSuffix)
	{
		if(instance == null)
		{
			instance = new AiqDatabaseHelper(context, databaseNameSuffix);
			currentDatabaseSuffix = databaseNameSuffix;
		}
		else
		{
			if(!currentDatabaseSuffix.equals(databaseNameSuffix))
			{
				Log.d(TAG, "Database suffix mismatch, reopening instance");
				instance.close();
				instance = new AiqDatabaseHelper(context, databaseNameSuffix);
				currentDatabaseSuffix = databaseNameSuffix;
			}
		}

		return instance;
	}



	@Override
	public void onConfigure(SQLiteDatabase database)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			database.disableWriteAheadLogging();
		// journal_mode answers with a row, so it is run as a query; the other two answer nothing.
		DatabaseUtils.stringForQuery(database, "PRAGMA journal_mode = MEMORY", null);
		database.execSQL("PRAGMA foreign_keys = OFF");
		database.execSQL("PRAGMA synchronous = OFF");
		super.onConfigure(database);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		DocumentTable.onCreate(database);
		AttachmentTable.onCreate(database);
		ServerMessageTable.onCreate(database);
		ClientMessageTable.onCreate(database);
		MessageAttachmentTable.onCreate(database);
		SyncStateTable.onCreate(database);
		LocalDocumentTable.onCreate(database);
		LocalAttachmentTable.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.d(TAG, "Updating database from version " + oldVersion + " to " + newVersion);

		// Files older than 11 lose all rows to a full drop and rebuild. From 11 on, each table
		// runs only the steps above its old version; for example, 12 to 14 adds the solution
		// columns and skips ClientMessage's version-12 step.
		if (oldVersion < 11)
			nuclearOption(database);
		else
		{
			DocumentTable.onUpgrade(database, oldVersion, newVersion);
			AttachmentTable.onUpgrade(database, oldVersion, newVersion);
			ServerMessageTable.onUpgrade(database, oldVersion, newVersion);
			ClientMessageTable.onUpgrade(database, oldVersion, newVersion);
			MessageAttachmentTable.onUpgrade(database, oldVersion, newVersion);
			LocalDocumentTable.onUpgrade(database, oldVersion, newVersion);
			LocalAttachmentTable.onUpgrade(database, oldVersion, newVersion);
		}
	}

	/**
	 * IF EXISTS keeps a partly built schema from failing the drops; onCreate then rebuilds every
	 * table empty.
	 */
	public void nuclearOption(SQLiteDatabase database)
	{
		Log.w(TAG, "Dropping tables and recreating them");
		database.execSQL("DROP TABLE IF EXISTS " + AttachmentTable.NAME);
		database.execSQL("DROP TABLE IF EXISTS " + DocumentTable.NAME);
		database.execSQL("DROP TABLE IF EXISTS ServerMessage");
		database.execSQL("DROP TABLE IF EXISTS " + ClientMessageTable.NAME);
		database.execSQL("DROP TABLE IF EXISTS " + MessageAttachmentTable.NAME);
		database.execSQL("DROP TABLE IF EXISTS SyncState");
		database.execSQL("DROP TABLE IF EXISTS " + LocalDocumentTable.NAME);
		database.execSQL("DROP TABLE IF EXISTS " + LocalAttachmentTable.NAME);
		onCreate(database);
	} 
}
