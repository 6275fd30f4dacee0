/*
 * Checks that a failed attachment download ends with a stored download status of 3. One attachment
 * is served by a local HttpServer that ends the body early, the other is a web-app attachment
 * whose new content is not a zip. Both tests poll downloadStatus until it leaves 0, since the
 * downloads finish off the test thread.
 */
package com.melvovel.aiqcore.networking;

import com.melvovel.aiqcore.managers.AttachmentManagerImpl;
import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.protocol.SyncStatus;
import com.melvovel.testing.AppTestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import static com.melvovel.testing.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AttachmentDownloaderImplTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    @Test
    public void downloadCutOffMidwayIsLeftForARetry() throws Exception {
        AppTestSupport.login();
        AppTestSupport.sync();
        // A server that announces 1000 bytes and closes the connection after 10.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Declaring 1000 bytes and writing 10 before closing leaves the body short of its
            // declared length.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        server.start();
        Attachment attachment = new Attachment.Builder().withDocId("customer-1").inSolution("field-service")
                .withName("plan.pdf").withContentType("application/pdf").withSyncStatus(new SyncStatus(0))
                .withRemoteUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/plan.pdf").build();
        AttachmentManagerImpl attachments = new AttachmentManagerImpl(context());
        attachments.insert(attachment);

        // downloadAttachment returning true means the download was started; its result is read
        // from the stored status.
        assertTrue(AttachmentDownloaderImpl.getInstance().downloadAttachment(attachment));
        AppTestSupport.waitFor(() -> downloadStatus("plan.pdf", "customer-1") != 0);
        assertEquals(3, downloadStatus("plan.pdf", "customer-1"));
        // The failed call's tag is cleared just after its status is stored.
        AppTestSupport.waitFor(() -> AttachmentDownloaderImpl.getInstance().downloadAttachment(attachment));
        server.stop(0);
    }

    @Test
    public void webAppThatCannotBeUnpackedIsLeftForARetry() throws Exception {
        AppTestSupport.login();
        AppTestSupport.sync();
        // The first sync's download of the web app must reach 2 before the backend content is
        // replaced.
        AppTestSupport.waitFor(() -> downloadStatus("content", "field-app") == 2);

        // The replaced content is plain text, so it cannot be unpacked after the next sync fetches
        // it.
        app.backend.putAttachment("field-service", "field-app", "content", "application/vnd.appear.webapp", "not a zip".getBytes());
        AppTestSupport.sync();
        AppTestSupport.waitFor(() -> downloadStatus("content", "field-app") != 0);
        assertEquals(3, downloadStatus("content", "field-app"));
    }

    private static int downloadStatus(String name, String docId) {
        // Both tests use solution "field-service", so it is fixed here.
        return new AttachmentManagerImpl(context()).get(name, docId, "field-service").getDownloadStatus();
    }
}
