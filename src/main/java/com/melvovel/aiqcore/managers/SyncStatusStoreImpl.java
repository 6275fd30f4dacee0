/*
 * Persists the sync server URLs as columns of one row in the SyncState table of a per-account
 * database, chosen by the account's hash code. Each setter writes one column through
 * insertColumnValue, which inserts the row when the table is empty and otherwise updates every
 * row. Each getter reads one column from the first row. Both helpers are synchronized on the
 * store, so the count-then-write step does not interleave with other calls on the same instance.
 * clean deletes the row, and the next setter inserts it again.
 */
package com.melvovel.aiqcore.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.database.AiqDatabaseHelper;

/**
 * Default implementation of the {@code SyncStatusStore} interface
 * Uses sqlite to store and retrieve the download, upload and push URLs.
 * Each account will be associated with it's own database.
 */

public class SyncStatusStoreImpl implements SyncStatusStore {
	private static final String TAG = SyncStatusStoreImpl.class.getSimpleName();
	/**
	 * Opened writable once at construction and used for the lifetime of the store.
	 */
	private SQLiteDatabase db;

	private SyncStatusStoreImpl(final AiqDatabaseHelper dbHelper) {
		this.db = dbHelper.getWritableDatabase();
	}

	public SyncStatusStoreImpl(final Context context, final AiqAccount acccount) {
		this(AiqDatabaseHelper.getInstance(context, acccount.getHashCode()));
	}

	/**
	 * Used for testing only
	 */
	public static SyncStatusStoreImpl forTesting() {
		return new SyncStatusStoreImpl(AiqDatabaseHelper.forTesting());
	}

	@Override
	public void setNextDownloadUrl(final String nextDownloadUrl) throws StoreException {
		insertColumnValue("nextDownloadUrl", nextDownloadUrl);
	}

	@Override
	public void setNextUploadUrl(final String nextUploadUrl) throws StoreException {
		insertColumnValue("nextUploadUrl", nextUploadUrl);
	}

	@Override
	public void setNextAttachmentsUrl(final String nextAttachmentsUrl) throws StoreException {
		// The column behind the attachments URL is named nextAttachments, the same name
		// getNextAttachmentsUrl reads.
		insertColumnValue("nextAttachments", nextAttachmentsUrl);
	}

	@Override
	public void setPushUrl(final String pushUrl) throws StoreException {
		insertColumnValue("pushUrl", pushUrl);
	}

	@Override
	public void setLogoutUrl(final String logoutUrl) throws StoreException {
		insertColumnValue("logoutUrl", logoutUrl);
	}

	@Override
	public String getNextDownloadUrl() {
		return getColumnValue("nextDownloadUrl");
	}

	@Override
	public String getNextUploadUrl() {
		return getColumnValue("nextUploadUrl");
	}

	@Override
	public String getNextAttachmentsUrl() {
		return getColumnValue("nextAttachments");
	}

	@Override
	public String getPushUrl() {
		return getColumnValue("pushUrl");
	}

	@Override
	public String getLogoutUrl() {
		return getColumnValue("logoutUrl");
	}

	private synchronized void insertColumnValue(final String columnName,
			final String url) throws StoreException {
		var count = 0;
		Cursor urlCursor = null;
		try {
			urlCursor = db.query("SyncState", null, null, null, null,
					null, null);
			count = urlCursor.getCount();
		} finally {
			if (null != urlCursor) {
				urlCursor.close();
			}
		}
		final var urlValue = new ContentValues();
		urlValue.put(columnName, url);
		// With no row yet, the insert creates one holding only this column; a result of -1 from
		// insert means it failed.
		if (count == 0) {
			Log.d(TAG, "Inserting to sync status store [columnName, url]: [" + columnName + ", " + url + "]");
			if (db.insert("SyncState", null, urlValue) == -1) {
				throw new StoreException("Failed to insert to sync status store [columnName, url]: [" + columnName + ", " + url + "]");
			}
		} else {
			Log.d(TAG, "Updating sync status store [columnName, url]: [" + columnName + ", " + url + "]");
			// The update has no where clause, so it touches every row, and any count other than 1,
			// for example 2 if two rows existed, raises a StoreException.
			if (db.update("SyncState", urlValue, null, null) != 1) {
				throw new StoreException("Failed to update sync status store [columnName, url]: [" + columnName + ", " + url + "]");
			}
		}
	}

	private synchronized String getColumnValue(final String columnName) {
		// An empty table yields "" rather than null.
		var columnValue = "";
		Cursor urlCursor = null;
		try {
			urlCursor = db.query("SyncState", null, null, null, null,
					null, null);
			if (urlCursor.getCount() > 0) {
				urlCursor.moveToFirst();
				// getColumnIndexOrThrow throws IllegalArgumentException when the table has no
				// column with this name.
				columnValue = urlCursor.getString(urlCursor.getColumnIndexOrThrow(columnName));
			}
		} finally {
			if (null != urlCursor) {
				urlCursor.close();
			}
		}
		return columnValue;
	}

	@Override
	public void clean() {
		Log.d(TAG, "Cleansing links");
		// Deletes every row, so the getters return "" until a setter inserts a fresh row.
		db.delete("SyncState", null, null);
	}

	@Override
	public void close() {
		/*
		 * The database is not closed here.
		 */
	}

}
