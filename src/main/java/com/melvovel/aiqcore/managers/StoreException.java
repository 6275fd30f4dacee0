/*
 * Checked exception carrying a message, a cause or both; SyncStatusStoreImpl throws it when a row
 * write to its database fails.
 */
package com.melvovel.aiqcore.managers;

public class StoreException extends Exception {

	private static final String TAG = StoreException.class.getSimpleName();

	public StoreException(String detailMessage) {
		super(detailMessage);
	}

	public StoreException(String detailMessage, Exception cause) {
		super(detailMessage, cause);
	}

	public StoreException(Exception cause) {
		super(cause);
	}

}
