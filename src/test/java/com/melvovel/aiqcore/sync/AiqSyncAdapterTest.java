package com.melvovel.aiqcore.sync;

import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovel.aiqcore.managers.AutoSyncDocumentManager;
import com.melvovel.aiqcore.protocol.Document;
import com.melvovel.aiqcore.protocol.SyncStatus;
import com.melvovel.aiqcore.providers.ProviderContracts;
import com.melvovel.sitemanager.R;
import com.melvovel.testing.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.melvovel.testing.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AiqSyncAdapterTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    @Test
    public void syncBringsDocumentsLaunchablesAndAttachmentsBothWays() throws Exception {
        AppTestSupport.login();
        assertOk(AppTestSupport.sync());

        assertEquals("Harbour Mill", json(value(document("field-service", "customer-1"), "data")).get("name").getAsString());
        assertEquals("Gate code is 4711", json(value(document("notes", "note-1"), "data")).get("text").getAsString());
        assertEquals("Field Service", value(launchable("field-service", "field-app"), "name"));
        Uri content = attachment("field-service", "field-app", "content");
        Uri photo = attachment("field-service", "customer-1", "photo");
        AppTestSupport.waitFor(() -> "2".equals(value(content, "downloadStatus")) && "2".equals(value(photo, "downloadStatus")));
        File webApp = new File(value(content, "localPath"));
        assertTrue(new File(webApp, "index.html").isFile());
        assertTrue(new File(webApp, "cordova.js").isFile());
        assertTrue(new File(value(photo, "localPath")).isFile());

        // A document created on the device, as the page's DataSync.createDocument stores it.
        JsonObject fields = json("{\"text\":\"Bring a ladder\"}");
        new AutoSyncDocumentManager(context()).insert(new Document.Builder().withId("note-2").ofType("note")
                .inSolution("notes").withContent(fields).withStatus(new SyncStatus(2)).build());
        assertOk(AppTestSupport.sync());
        JsonObject uploaded = app.backend.document("notes", "note-2");
        assertEquals(fields, uploaded.get("_content"));
        assertEquals(uploaded.get("_rev").getAsString(), value(document("notes", "note-2"), "rev"));
        assertEquals("0", value(document("notes", "note-2"), "status"));

        // A document deleted on the server disappears with its attachment on the next sync.
        app.backend.deleteDocument("field-service", "customer-1");
        assertOk(AppTestSupport.sync());
        assertNull(value(document("field-service", "customer-1"), "id"));
        assertNull(value(photo, "name"));
    }

    static void assertOk(SyncResult result) {
        assertFalse(result.toString(), result.hasError());
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    static String authority() {
        return context().getString(R.string.CONTENT_AUTHORITY);
    }

    static Uri document(String solution, String id) {
        return ProviderContracts.Documents.buildDocumentUri(authority(), id, solution);
    }

    static Uri launchable(String solution, String id) {
        return ProviderContracts.Launchables.buildLaunchableUri(
                ProviderContracts.Launchables.getContentAuthority(authority()), id, solution);
    }

    static Uri attachment(String solution, String id, String name) {
        return ProviderContracts.Attachments.buildAttachmentUri(
                ProviderContracts.Attachments.getContentAuthority(authority()), name, id, solution);
    }

    /** A column of the first row the provider gives for the URI, or null when there is none. */
    static String value(Uri uri, String column) {
        try (Cursor cursor = context().getContentResolver().query(uri, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        }
    }
}
