package com.melvovel.aiqcore.providers;

import android.database.MatrixCursor;

/**
 * A {@link android.database.Cursor} used by a {@link android.content.ContentProvider}.
 * Represents launchables
 */
public class LaunchableCursor extends
        MatrixCursor {

    /**
     * Creates a new LaunchableCursor using the String array {"_id", "id", "name", "message", "mock", "solution"}
     */
    public LaunchableCursor() {
        // Column order must match the row arrays added in LaunchablesProvider.
        super(new String[]{"_id", "id", "name", "message", "mock", "solution"});
    }

}
