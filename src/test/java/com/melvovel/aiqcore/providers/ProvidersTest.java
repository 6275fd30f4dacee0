/*
 * Checks the content providers for documents, attachments and launchables with a logged-in
 * account. Each test inserts two rows through the ContentResolver, changes rows through one URI,
 * and reads the other row back to see it untouched. The first two tests pass a selection that both
 * rows match; the launchables test updates and deletes the whole collection with no selection.
 * Rows come from document and attachment, all in solution "notes" with rev 1 and status 0, so a
 * rev of 2 marks an update.
 */
package com.melvovel.aiqcore.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.melvovel.sitemanager.R;
import com.melvovel.testing.AppTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melvovel.testing.AppTestSupport.context;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    /**
     * The attachments and launchables authorities are derived from this one.
     */
    private final String authority = context().getString(R.string.CONTENT_AUTHORITY);
    private final ContentResolver resolver = context().getContentResolver();

    /**
     * Every test starts with a logged-in account.
     */
    @Before
    public void login() {
        AppTestSupport.login();
    }

    @Test
    public void selectionOnOneDocumentOnlyNarrowsIt() {
        resolver.insert(ProviderContracts.Documents.getContentUri(authority), document("note-1", "note"));
        resolver.insert(ProviderContracts.Documents.getContentUri(authority), document("note-2", "note"));
        Uri note1 = ProviderContracts.Documents.buildDocumentUri(authority, "note-1", "notes");

        ContentValues values = new ContentValues();
        values.put("rev", 2);
        // Both rows have status 0, so the selection alone would match two; a count of 1 shows the
        // provider keeps the URI's id and solution as well.
        assertEquals(1, resolver.update(note1, values, "status = ? OR status = ?", new String[]{"1", "0"}));
        assertEquals(1, resolver.delete(note1, "status = ? OR status = ?", new String[]{"1", "0"}));
        // note-2 still reads rev 1, so neither the update nor the delete reached it.
        assertEquals("1", value(ProviderContracts.Documents.buildDocumentUri(authority, "note-2", "notes"), "rev"));
    }

    @Test
    public void selectionOnOneAttachmentOnlyNarrowsIt() {
        String attachments = ProviderContracts.Attachments.getContentAuthority(authority);
        resolver.insert(ProviderContracts.Attachments.getContentUri(attachments), attachment("a.txt"));
        resolver.insert(ProviderContracts.Attachments.getContentUri(attachments), attachment("b.txt"));
        Uri a = ProviderContracts.Attachments.buildAttachmentUri(attachments, "a.txt", "note-1", "notes");

        ContentValues values = new ContentValues();
        values.put("rev", 2);
        // Same check for attachments, keyed by name, document id and solution.
        assertEquals(1, resolver.update(a, values, "status = ? OR status = ?", new String[]{"1", "0"}));
        assertEquals(1, resolver.delete(a, "status = ? OR status = ?", new String[]{"1", "0"}));
        // b.txt keeps rev 1.
        assertEquals("1", value(ProviderContracts.Attachments.buildAttachmentUri(attachments, "b.txt", "note-1", "notes"), "rev"));
    }

    @Test
    public void launchablesCollectionChangesOnlyLaunchables() {
        Uri launchables = ProviderContracts.Launchables.getContentUri(ProviderContracts.Launchables.getContentAuthority(authority));
        resolver.insert(launchables, document("app-1", "_launchable"));
        resolver.insert(ProviderContracts.Documents.getContentUri(authority), document("note-1", "note"));
        Uri note = ProviderContracts.Documents.buildDocumentUri(authority, "note-1", "notes");

        ContentValues values = new ContentValues();
        values.put("rev", 2);
        // Only app-1 is a launchable, so the collection update with no selection changes one row
        // and note-1 stays at rev 1.
        assertEquals(1, resolver.update(launchables, values, null, null));
        assertEquals("1", value(note, "rev"));
        assertEquals(1, resolver.delete(launchables, null, null));
        // note-1 can still be read after the launchables collection is deleted.
        assertEquals("note-1", value(note, "id"));
    }

    private static ContentValues document(String id, String type) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("rev", 1);
        values.put("type", type);
        // The id doubles as the name in the JSON, for example {"name":"note-1"}.
        values.put("data", "{\"name\":\"" + id + "\"}");
        values.put("status", 0);
        values.put("solution", "notes");
        return values;
    }

    private static ContentValues attachment(String name) {
        ContentValues values = new ContentValues();
        values.put("documentId", "note-1");
        values.put("name", name);
        values.put("rev", 1);
        values.put("contentType", "text/plain");
        values.put("localPath", "");
        values.put("status", 0);
        values.put("downloadStatus", 0);
        values.put("solution", "notes");
        return values;
    }

    /** A column of the first row the provider gives for the URI, or null when there is none. */
    private String value(Uri uri, String column) {
        // A null cursor is allowed here, since try-with-resources skips closing a null resource.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // Values are read as strings, so rev compares as "1"; getColumnIndexOrThrow fails if
            // the column is absent.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        }
    }
}
