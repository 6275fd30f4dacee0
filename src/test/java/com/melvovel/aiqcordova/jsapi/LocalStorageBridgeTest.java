/*
 * Checks that the LocalStorage bridge keeps documents and attachments on the device only. They can
 * be created, updated, filtered, listed and deleted through page callbacks, but a sync must leave
 * them off the backend. The second test covers the errors for a duplicate id, an unknown
 * attachment name and a resource file that does not exist.
 */
package com.melvovel.aiqcordova.jsapi;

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
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LocalStorageBridgeTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    @Test
    public void documentsAndAttachmentsStayOnTheDevice() throws Exception {
        Page page = Page.open();
        LocalStorageBridge storage = page.bridge("LocalStorage");
        String create = page.id();
        storage.createDocument("draft", "{\"_id\":\"d1\",\"text\":\"Seal leaks\",\"done\":false}", create, page.id(), page.id());
        page.success(create);
        String other = page.id();
        // This document has no _id, so the bridge picks one; it has done set to true and must not
        // match the filter below.
        storage.createDocument("draft", "{\"text\":\"Paint\",\"done\":true}", other, page.id(), page.id());
        page.success(other);
        String update = page.id();
        // The update keeps done false, so d1 alone matches {done:false} and shows the new text.
        storage.updateDocument("d1", "{\"text\":\"Seal replaced\",\"done\":false}", update, page.id(), page.id());
        page.success(update);
        String open = page.id();
        storage.getDocuments("draft", "{\"done\":false}", open, page.id(), page.id());
        JSONArray drafts = new JSONArray(page.success(open));
        assertEquals(1, drafts.length());
        assertEquals("Seal replaced", drafts.getJSONObject(0).getString("text"));

        File picture = new File(AppTestSupport.context().getCacheDir(), "seal.png");
        Files.write(picture.toPath(), new byte[]{4, 5});
        String attach = page.id();
        storage.createAttachment("d1", "{\"name\":\"seal\",\"contentType\":\"image/png\",\"resourceUrl\":\"" + picture + "\"}", attach, page.id(), page.id());
        // The returned resourceUrl may carry a query string, so only the part before ? is used as
        // the file path; the file there must hold the written bytes.
        String stored = new JSONObject(page.success(attach)).getString("resourceUrl").split("\\?")[0];
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(stored).toPath()));
        String list = page.id();
        storage.getAttachments("d1", list, page.id(), page.id());
        assertEquals("seal", new JSONArray(page.success(list)).getJSONObject(0).getString("name"));

        AppTestSupport.sync();
        // The sync must not upload local documents, so the backend has no d1.
        assertNull(app.backend.document("field-service", "d1"));
        String delete = page.id();
        storage.deleteDocument("d1", delete, page.id(), page.id());
        page.success(delete);
        String missing = page.id();
        storage.getDocument("d1", page.id(), missing, page.id());
        // After deleteDocument the id is unknown.
        assertEquals("IdNotFoundError", page.await(missing).error);
    }

    @Test
    public void missingAttachmentsAndDuplicatesGiveTheirErrors() throws Exception {
        Page page = Page.open();
        LocalStorageBridge storage = page.bridge("LocalStorage");
        String create = page.id();
        storage.createDocument("draft", "{\"_id\":\"d1\"}", create, page.id(), page.id());
        page.success(create);
        String duplicate = page.id();
        // Creating d1 again is refused; the awaited id sits in the failure slot.
        storage.createDocument("draft", "{\"_id\":\"d1\"}", page.id(), duplicate, page.id());
        assertEquals("InvalidArgumentError", page.await(duplicate).error);
        String noAttachment = page.id();
        storage.getAttachment("d1", "seal", page.id(), noAttachment, page.id());
        // d1 exists but has no attachment named seal, so the lookup fails with NameNotFoundError.
        assertEquals("NameNotFoundError", page.await(noAttachment).error);
        String noResource = page.id();
        // A resourceUrl pointing at a path that does not exist fails with ResourceNotFoundError.
        storage.createAttachment("d1", "{\"name\":\"seal\",\"contentType\":\"image/png\",\"resourceUrl\":\"/no/such.png\"}", page.id(), noResource, page.id());
        assertEquals("ResourceNotFoundError", page.await(noResource).error);
    }
}
