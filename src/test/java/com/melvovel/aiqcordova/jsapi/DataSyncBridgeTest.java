/*
 * Drives the DataSync bridge the way a page calls it and checks both the answers the page receives
 * and what reaches the backend after a sync. Documents and attachments are created, read,
 * filtered, updated and deleted through the bridge. AppTestSupport.sync() then pushes local
 * changes, and app.backend shows the stored result under the field-service solution.
 * Synchronization events reach the page as answers under names such as document-synchronized/task,
 * which page.await reads like a callback id.
 */
package com.melvovel.aiqcordova.jsapi;

import com.google.gson.JsonObject;
import com.melvovel.testing.AppTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DataSyncBridgeTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    /**
     * The filter {done:false} must match task-3 and one more document but not task-2, so the test
     * depends on the documents the app starts with.
     */
    @Test
    public void documentCreatedByThePageIsReadBackAndSyncedToTheServer() throws Exception {
        Page page = Page.open();
        DataSyncBridge dataSync = page.bridge("DataSync");
        String create = page.id();
        // The _id in the JSON chooses the document id, which later calls use to read the document
        // back.
        dataSync.createDocument("task", "{\"_id\":\"task-3\",\"title\":\"Check valve\",\"done\":false}", create, page.id(), page.id());
        page.success(create);
        String get = page.id();
        dataSync.getDocument("task-3", get, page.id(), page.id());
        assertEquals("Check valve", new JSONObject(page.success(get)).getString("title"));

        String open = page.id();
        dataSync.getDocuments("task", "{\"done\":false}", open, page.id(), page.id());
        JSONArray tasks = new JSONArray(page.success(open));
        // Two matches: the created task-3 plus one open task that was already there.
        assertEquals(2, tasks.length());
        assertFalse(tasks.toString().contains("task-2"));

        AppTestSupport.sync();
        // On the backend the page's fields sit under _content of the stored document.
        JsonObject onServer = app.backend.document("field-service", "task-3");
        assertEquals("Check valve", onServer.getAsJsonObject("_content").get("title").getAsString());
        // The synchronized event carries a JSON array of the ids that were pushed.
        Page.Answer synced = page.await("document-synchronized/task");
        assertEquals("[\"task-3\"]", synced.data);
    }

    @Test
    public void missingOrRestrictedDocumentsGiveTheirErrors() throws Exception {
        // Each failing call puts the awaited id in the second callback slot, the failure callback.
        Page page = Page.open();
        DataSyncBridge dataSync = page.bridge("DataSync");
        String missing = page.id();
        dataSync.getDocument("no-such", page.id(), missing, page.id());
        Page.Answer failure = page.await(missing);
        assertEquals("IdNotFoundError", failure.error);
        // The failure answer carries the error name, and the message as its data.
        assertEquals("Document not found", failure.data);

        String duplicate = page.id();
        // task-1 already exists, so creating it again is refused as an invalid argument.
        dataSync.createDocument("task", "{\"_id\":\"task-1\"}", page.id(), duplicate, page.id());
        assertEquals("InvalidArgumentError", page.await(duplicate).error);
        String restricted = page.id();
        // The _launchable type is refused, even with an empty filter.
        dataSync.getDocuments("_launchable", "", page.id(), restricted, page.id());
        assertEquals("InvalidArgumentError", page.await(restricted).error);
        String badFilter = page.id();
        // A filter whose value is an array is refused.
        dataSync.getDocuments("task", "{\"priority\":[1]}", page.id(), badFilter, page.id());
        assertEquals("InvalidArgumentError", page.await(badFilter).error);

        String update = page.id();
        // updateDocument sets done to true, which the backend shows after the next sync.
        dataSync.updateDocument("task-1", "{\"title\":\"Replace pump seal\",\"done\":true}", update, page.id(), page.id());
        page.success(update);
        String delete = page.id();
        dataSync.deleteDocument("task-2", delete, page.id(), page.id());
        page.success(delete);
        String deleted = page.id();
        dataSync.getDocument("task-2", page.id(), deleted, page.id());
        assertEquals("IdNotFoundError", page.await(deleted).error);
        AppTestSupport.sync();
        assertEquals(true, app.backend.document("field-service", "task-1").getAsJsonObject("_content").get("done").getAsBoolean());
        // A deleted document stays on the backend with _deleted set instead of vanishing.
        assertTrue(app.backend.document("field-service", "task-2").get("_deleted").getAsBoolean());
    }

    /**
     * Attachments are created from a file the test writes into the cache dir, referenced by its
     * path in resourceUrl.
     */
    @Test
    public void attachmentsOfThePageAreStoredUploadedAndAnnounced() throws Exception {
        Page page = Page.open();
        DataSyncBridge dataSync = page.bridge("DataSync");
        File picture = new File(AppTestSupport.context().getCacheDir(), "valve.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        String create = page.id();
        dataSync.createAttachment("task-1", "{\"name\":\"valve\",\"contentType\":\"image/png\",\"resourceUrl\":\"" + picture + "\"}",
                create, page.id(), page.id());
        // A freshly created attachment reports the state available.
        assertEquals("available", new JSONObject(page.success(create)).getString("state"));
        String list = page.id();
        dataSync.getAttachments("task-1", list, page.id(), page.id());
        assertEquals("valve", new JSONArray(page.success(list)).getJSONObject(0).getString("name"));

        AppTestSupport.sync();
        // After the sync the backend holds the same three bytes under task-1's valve attachment.
        assertArrayEquals(new byte[]{1, 2, 3}, app.backend.attachment("field-service", "task-1", "valve"));
        // The attachment event names the document id and then the attachment name.
        assertEquals("[\"task-1\",\"valve\"]", page.await("attachment-synchronized/task-1").data);

        String delete = page.id();
        dataSync.deleteAttachment("task-1", "valve", delete, page.id(), page.id());
        page.success(delete);
        String gone = page.id();
        dataSync.getAttachment("task-1", "valve", page.id(), gone, page.id());
        // Once deleted, looking the attachment up by name fails with NameNotFoundError.
        assertEquals("NameNotFoundError", page.await(gone).error);
        String photo = page.id();
        // customer-1's photo attachment is expected to be available without this test creating it.
        dataSync.getAttachment("customer-1", "photo", photo, page.id(), page.id());
        assertEquals("available", new JSONObject(page.success(photo)).getString("state"));
    }
}
