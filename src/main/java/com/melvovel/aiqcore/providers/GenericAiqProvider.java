package com.melvovel.aiqcore.providers;

import android.content.ContentProvider;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.util.Log;

import com.melvovel.aiqcore.auth.AccountChangedListener;
import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.database.AiqDatabaseHelper;

import java.util.List;

/**
 * An abstract base {@link android.content.ContentProvider} to be used for all the
 * providers that use the Aiq Database
 *
 */
public abstract class GenericAiqProvider extends
        ContentProvider {

    protected static String TAG = GenericAiqProvider.class.getSimpleName();

    private static ProviderAccountChangedListener accountChangedListener;
    /**
     * Static, so all providers in the process share one database helper for the current account.
     */
    protected static AiqDatabaseHelper database;

    protected Context context;
    protected UriMatcher uriMatcher;
    protected String contentAuthority;

    @Override
    public boolean onCreate() {
        // getContext can be null; then onCreate returns false and the subclasses register nothing.
        context = getContext();

        if (context != null) {

            // The content authority is read from the string resource named "CONTENT_AUTHORITY"
            int resId = context.getResources().getIdentifier("CONTENT_AUTHORITY", "string", context.getPackageName());
            contentAuthority = getContext().getString(resId);

            // Starts empty; each subclass adds its own patterns.
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            return true;

        }

        return false;

    }

    /**
     * Get the {@link android.database.sqlite.SQLiteOpenHelper} instance to use to access the data in this provider
     * If no instance is present, a new instance is created. There is only one instance available at a time.
     * When the account is removed, the instance is released
     * @return true if a database instance was fetched, otherwise false
     */
    protected synchronized boolean getDatabase() {

        if (database != null) {
            return true;
        }

        AiqAccountManagerImpl accountManager = AiqAccountManagerImpl.getInstance();
        // The listener is registered once per process, on first use.
        if (accountChangedListener == null) {
            accountChangedListener = new ProviderAccountChangedListener();
            accountManager.addAccountChangedListener(accountChangedListener);
        }
        AiqAccount account = accountManager.getAccount();

        if (account != null) {
            // The database is chosen by the account's hash code, giving each account its own data.
            database = AiqDatabaseHelper.getInstance(getContext(), account.getHashCode());
            return true;
        } else {
            Log.w(TAG, "Couldn't get database, no account present");
            return false;
        }

    }

    /********************************************************
     * TESTING
     *******/

    protected static void prepareForTesting() {
        database = AiqDatabaseHelper.forTesting();
    }

    /**********************************************************
     * Helper methods
     *******/

    /**
     * Helper method for getting the solution parameter from the end of an Uri
     */
    protected String getSolutionFromUri(Uri uri) {
        return getSegmentBackwardsFromUri(2, uri);
    }

    /**
     * Helper method for getting the document id parameter from the end of an Uri
     */
    protected String getDocumentIdFromUri(Uri uri) {
        return getSegmentBackwardsFromUri(1, uri);
    }

    /**
     * Helper method for getting the segment at position "backwards" from the end of an Uri,
     * where 1 is the last segment
     * @return the segment, or null if the Uri has too few segments
     */
    protected String getSegmentBackwardsFromUri(int backwards, Uri uri) {

        List<String> segments = uri.getPathSegments();
        // Needs strictly more segments than "backwards", so the first path segment is never
        // returned, e.g. with 3 segments, 1 and 2 work but 3 gives null.
        if (segments.size() > backwards) {

            return segments.get(segments.size()-backwards);

        } else {
            Log.w(TAG, "Couldn't get segment " + backwards + " backwards from Uri " + uri + ", out of index (size " + segments.size() + ")");
            return null;
        }

    }

    /**
     * Listener for removed accounts. In that case, the current db will be wiped from memory
     */
    public class ProviderAccountChangedListener extends AccountChangedListener {

        @Override
        public void onAccountRemoved() {
            Log.d(TAG, "The account was removed, letting go of database instance");
            // Clears the shared helper; the next getDatabase call opens one for whichever account
            // is present.
            database = null;
        }

    }

}
