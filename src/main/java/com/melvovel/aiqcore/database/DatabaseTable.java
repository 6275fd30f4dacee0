/*
 * Holds the SQL fragments and shared column names that the table classes concatenate into DDL.
 * Interface fields are implicitly public static final, so implementing classes use them
 * unqualified, and BaseColumns adds _ID.
 */
package com.melvovel.aiqcore.database;

import android.provider.BaseColumns;

public interface DatabaseTable extends BaseColumns
{
	final String BEGIN = "BEGIN TRANSACTION; ";
	final String COMMIT = "COMMIT";
	final String CREATE_TABLE = "CREATE TABLE ";
	final String CREATE_TABLE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS ";
	final String CREATE_TEMPORARY_TABLE = "CREATE TEMPORARY TABLE ";
	final String CREATE_INDEX = "CREATE INDEX ";
	final String CREATE_INDEX_IF_NOT_EXISTS = "CREATE INDEX IF NOT EXISTS ";
	final String CREATE_UNIQUE_INDEX_IF_NOT_EXISTS = "CREATE UNIQUE INDEX IF NOT EXISTS ";
	final String ALTER_TABLE = "ALTER TABLE ";
	final String ADD_COLUMN = " ADD COLUMN ";
	final String DROP = "DROP TABLE ";
	final String FROM = " FROM ";
	final String INSERT = "INSERT INTO ";
	final String ON = " ON ";
	final String SELECT = "SELECT ";
	final String UNIQUE = " UNIQUE (";
	/**
	 * Type fragments end in ", " so the next column or the UNIQUE clause can follow directly; this
	 * is why the last column before UNIQUE still carries a comma.
	 */
	final String INTEGER_NOT_NULL = " INTEGER NOT NULL, ";
	final String INTEGER_PRIMARY_KEY_AUTOINCREMENT = " INTEGER PRIMARY KEY AUTOINCREMENT, ";
	final String TEXT_NOT_NULL = " TEXT NOT NULL, ";
	/**
	 * No trailing comma, since it ends an ALTER TABLE statement; SQLite needs a default to add a
	 * NOT NULL column.
	 */
	final String TEXT_NOT_NULL_DEFAULT_DEFAULT = " TEXT NOT NULL DEFAULT \"default\"";
	final String TEXT = " TEXT, ";
	/**
	 * These include the closing parenthesis, so they end an index column list.
	 */
	final String ASC = " ASC)";
	final String DESC = " DESC)";

	/**
	 * A text key column, separate from BaseColumns' _ID, which is the autoincrement row key.
	 */
	final String COLUMN_ID = "id";
	final String COLUMN_TYPE = "type";
	final String COLUMN_NAME = "name";
	final String COLUMN_REVISION = "rev";
	final String COLUMN_STATUS = "status";
	final String COLUMN_LAUNCHABLE = "launchable";
	final String COLUMN_SOLUTION = "solution";
}
