/*
 * Robolectric tests that run the sync adapter against the backend held by the AppTestSupport rule.
 * Results are checked through the app's content provider, the backend's stored copies and local
 * broadcasts. Each test logs in first, then drives passes with AppTestSupport.sync, or with
 * syncResult, which returns the code carried by the pass's sync-finished broadcast. The static
 * helpers build provider URIs from the content authority resource and read one column of the first
 * matching row, returning null once the row is gone, which is how deletions and resets are seen. A
 * broadcast collector has to be registered before the sync whose events it should capture.
 */
package com.melvovel.aiqcore.sync;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.managers.AttachmentFileManager;
import com.melvovel.aiqcore.managers.AutoSyncAttachmentManager;
import com.melvovel.aiqcore.managers.AutoSyncDocumentManager;
import com.melvovel.aiqcore.protocol.Document;
import com.melvovel.aiqcore.protocol.SyncStatus;
import com.melvovel.aiqcore.providers.ProviderContracts;
import com.melvovel.aiqcore.sync.remote.RemoteSynchronizer;
import com.melvovel.sitemanager.R;
import com.melvovel.testing.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.melvovel.testing.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AiqSyncAdapterTest {
    /**
     * The rule owns the backend that tests read, change, stop and clear through app.backend.
     */
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    @Test
    public void syncBringsDocumentsLaunchablesAndAttachmentsBothWays() throws Exception {
        // The account is kept for its hash code, which the attachment file manager below is built
        // with.
        AiqAccount account = AppTestSupport.login();
        // The first pass pulls what the backend serves for both solutions; assertOk fails with the
        // SyncResult's text if the pass counted any error.
        assertOk(AppTestSupport.sync());

        // Document content sits in the data column as JSON text, so it is parsed back before a
        // field is read.
        assertEquals("Harbour Mill", json(value(document("field-service", "customer-1"), "data")).get("name").getAsString());
        assertEquals("Gate code is 4711", json(value(document("notes", "note-1"), "data")).get("text").getAsString());
        assertEquals("Field Service", value(launchable("field-service", "field-app"), "name"));
        Uri content = attachment("field-service", "field-app", "content");
        Uri photo = attachment("field-service", "customer-1", "photo");
        // The downloads finish after sync returns, so the test polls until both attachment rows
        // show a downloadStatus of "2" before it touches their files.
        AppTestSupport.waitFor(() -> "2".equals(value(content, "downloadStatus")) && "2".equals(value(photo, "downloadStatus")));
        // The content attachment's local path is a directory, and the unpacked web app files are
        // checked inside it.
        File webApp = new File(value(content, "localPath"));
        assertTrue(new File(webApp, "index.html").isFile());
        assertTrue(new File(webApp, "cordova.js").isFile());
        assertTrue(new File(value(photo, "localPath")).isFile());

        // A document with an attachment created on the device, as the page's DataSync.createDocument
        // and createAttachment store them.
        JsonObject fields = json("{\"text\":\"Bring a ladder\"}");
        // Inserting through the manager with status 2 gives the next pass a local document the
        // backend has never seen; after the push the same row reads status 0.
        new AutoSyncDocumentManager(context()).insert(new Document.Builder().withId("note-2").ofType("note")
                .inSolution("notes").withContent(fields).withStatus(new SyncStatus(2)).build());
        // The attachment is tied to note-2 in notes, so it is uploaded in the same pass as its
        // document.
        new AutoSyncAttachmentManager(context(), new AttachmentFileManager(context(), account.getHashCode()))
                .insert("memo.txt", new ByteArrayInputStream("ladder".getBytes()), "text/plain", "note-2", "notes");
        // Registered before the sync, because collect only sees broadcasts sent after it
        // registers.
        List<Intent> events = collect(AiqSyncAdapter.SYNC_EVENT);
        assertOk(AppTestSupport.sync());
        // The backend keeps the uploaded body under _content and its revision under _rev, and the
        // local row must take over that revision.
        JsonObject uploaded = app.backend.document("notes", "note-2");
        assertEquals(fields, uploaded.get("_content"));
        assertEquals(uploaded.get("_rev").getAsString(), value(document("notes", "note-2"), "rev"));
        assertEquals("0", value(document("notes", "note-2"), "status"));
        assertEquals("ladder", new String(app.backend.attachment("notes", "note-2", "memo.txt")));
        assertEquals("0", value(attachment("notes", "note-2", "memo.txt"), "status"));
        // At least one sync event of type 9 has to name the notes solution and memo.txt; neither
        // the number nor the order of events is checked.
        assertTrue(events.stream().anyMatch(event -> event.getIntExtra("eventType", -1) == 9
                && "notes".equals(event.getStringExtra("solution")) && "memo.txt".equals(event.getStringExtra("attachmentName"))));

        // A document deleted on the server disappears with its attachment on the next sync.
        app.backend.deleteDocument("field-service", "customer-1");
        // The pass after a server-side delete must still succeed; afterwards the document query
        // finds no row, so value returns null, and the photo attachment row of customer-1 is gone
        // too.
        assertOk(AppTestSupport.sync());
        assertNull(value(document("field-service", "customer-1"), "id"));
        assertNull(value(photo, "name"));
    }

    @Test
    public void networkFailureEndsThePassAndIsRetriedWhenTheNetworkComesBack() throws Exception {
        AppTestSupport.login();
        // With the backend stopped and its reference cleared, the next pass has no server to
        // reach.
        app.backend.stop();
        app.backend = null;
        // An I/O failure is a permanent result for the pass, yet the monitor still counts it as
        // connected, so pull-to-refresh stays possible and a reconnect asks for a new sync.
        assertEquals(SyncAdapter.RESULT_FAILURE_PERMANENT, syncResult());
        assertTrue(SyncManagerImpl.getInstance().canSync());
        Account account = AiqAccountManagerImpl.getInstance().getAccountFromManager();
        // The shadow resolver counts sync requests for this account and authority; this count is
        // the baseline for the check at the end.
        int requests = ShadowContentResolver.getStatus(account, authority()).syncRequests;
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network and broadcasting the change makes canSync false; restoring
        // the saved info must then raise the request count above the baseline.
        setNetwork(connectivity, null);
        assertFalse(SyncManagerImpl.getInstance().canSync());
        setNetwork(connectivity, network);
        assertTrue(SyncManagerImpl.getInstance().canSync());
        assertTrue(ShadowContentResolver.getStatus(account, authority()).syncRequests > requests);
    }

    @Test
    public void documentTheServerRejectsIsMarkedRejected() throws Exception {
        AppTestSupport.login();
        // The type memo differs from the note type used elsewhere; the backend is expected to
        // refuse it while the pass still reports no error.
        new AutoSyncDocumentManager(context()).insert(new Document.Builder().withId("note-3").ofType("memo")
                .inSolution("notes").withContent(json("{\"text\":\"x\"}")).withStatus(new SyncStatus(2)).build());
        assertOk(AppTestSupport.sync());
        assertNull(app.backend.document("notes", "note-3"));
        // The refusal is stored in the local row's status column as the numeric SyncStatus
        // constant, and the document stays on the device.
        assertEquals(String.valueOf(SyncStatus.REJECTED_WITH_DOCUMENT_TYPE_NOT_FOUND), value(document("notes", "note-3"), "status"));
    }

    @Test
    public void goneSyncSessionResetsTheSyncAndStartsAfresh() throws Exception {
        AppTestSupport.login();
        assertOk(AppTestSupport.sync());
        Uri content = attachment("field-service", "field-app", "content");
        // The download has to finish first, so the reset has a downloaded attachment to keep,
        // which the end of the test checks.
        AppTestSupport.waitFor(() -> "2".equals(value(content, "downloadStatus")));

        // With the server's sync sessions expired, the first pass ends as a permanent failure and
        // clears the local documents; the second pass starts afresh and pulls them again.
        app.backend.expireSyncSessions();
        assertEquals(SyncAdapter.RESULT_FAILURE_PERMANENT, syncResult());
        assertNull(value(document("notes", "note-1"), "id"));

        assertEquals(SyncAdapter.RESULT_SUCCESS, syncResult());
        assertEquals("Gate code is 4711", json(value(document("notes", "note-1"), "data")).get("text").getAsString());
        // The kept attachment is matched again: synchronized, still downloaded and unpacked.
        assertEquals("0", value(content, "status"));
        assertEquals("2", value(content, "downloadStatus"));
        assertTrue(new File(value(content, "localPath"), "index.html").isFile());
    }

    @Test
    public void feedKeysTheAppDoesNotKnowAreSkipped() throws Exception {
        AppTestSupport.login();
        // Two keys the app does not read are added, one a number and one an object, so the feed
        // reader has to skip both kinds of value.
        app.backend.addFeedProperty("lastSeq", new JsonPrimitive(7));
        app.backend.addFeedProperty("server", json("{\"version\":\"2\"}"));
        // On a thread of its own, as on the sync thread, so a reader stuck on a key fails the test.
        RemoteSynchronizer synchronizer = new RemoteSynchronizer(context());
        // get rethrows any exception from update wrapped in an ExecutionException, so a parse
        // error fails the test as well as a stall does.
        Executors.newSingleThreadExecutor().submit(() -> {
            synchronizer.update();
            return null;
        }).get(20, TimeUnit.SECONDS);
        // The note still arriving shows that the feed was read past the unknown keys.
        assertEquals("Gate code is 4711", json(value(document("notes", "note-1"), "data")).get("text").getAsString());
    }

    @Test
    public void documentTheAppCannotStoreFailsThePass() throws Exception {
        AppTestSupport.login();
        // A launchable whose config is not an object cannot be stored.
        app.backend.putDocument("field-service", "broken-app", "_launchable", json("{\"name\":\"Broken\",\"config\":\"mock\"}"));
        // Only one pass runs here, so the first collected broadcast belongs to it.
        List<Intent> finished = collect(AiqSyncAdapter.SYNC_FINISHED);
        assertTrue(AppTestSupport.sync().hasSoftError());
        assertEquals(SyncAdapter.RESULT_FAILURE_PERMANENT, finished.get(0).getIntExtra(AiqSyncAdapter.EXTRA_RESULT, -1));
    }

    @Test
    public void recreatedSyncServiceStopsWhenTheAccountIsRemoved() {
        AppTestSupport.login();
        // The system creates the service for a sync and destroys it afterwards.
        Robolectric.buildService(AiqSyncService.class).create().destroy();
        ServiceController<AiqSyncService> service = Robolectric.buildService(AiqSyncService.class).create();
        AiqAccountManagerImpl.getInstance().removeAccount();
        // The removal completes asynchronously, so the test waits until the manager no longer has
        // an account before it checks the service.
        AppTestSupport.waitFor(() -> !AiqAccountManagerImpl.getInstance().hasAccount());
        // isStoppedBySelf is true only if the service called stopSelf itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Runs a sync and gives the result its sync-finished broadcast carries. */
    static int syncResult() throws Exception {
        // The last entry is read, so if a pass sends more than one finished broadcast, its final
        // one counts; a pass that sends none leaves the list empty, and get(-1) throws. The -1
        // default stands for a missing extra.
        List<Intent> finished = collect(AiqSyncAdapter.SYNC_FINISHED);
        AppTestSupport.sync();
        return finished.get(finished.size() - 1).getIntExtra(AiqSyncAdapter.EXTRA_RESULT, -1);
    }

    /** The local broadcasts of an action from now on. */
    static List<Intent> collect(String action) {
        // The receiver is never unregistered, so this list keeps growing for the rest of the test
        // as broadcasts are delivered.
        List<Intent> intents = new ArrayList<>();
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    static void setNetwork(ConnectivityManager connectivity, NetworkInfo network) {
        // The shadow's network changes first, then the connectivity broadcast goes out, and the
        // main looper is idled so the receivers run before the caller checks canSync.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertOk(SyncResult result) {
        // The SyncResult's text is the failure message, so the counters show when a pass reports
        // an error.
        assertFalse(result.toString(), result.hasError());
    }

    static JsonObject json(String text) {
        // Throws if the text is not a JSON object.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    static String authority() {
        return context().getString(R.string.CONTENT_AUTHORITY);
    }

    static Uri document(String solution, String id) {
        // The argument order differs between builders: documents take id then solution,
        // attachments take name, id, then solution.
        return ProviderContracts.Documents.buildDocumentUri(authority(), id, solution);
    }

    static Uri launchable(String solution, String id) {
        // Launchables and attachments use their own authority, derived from the base one.
        return ProviderContracts.Launchables.buildLaunchableUri(
                ProviderContracts.Launchables.getContentAuthority(authority()), id, solution);
    }

    static Uri attachment(String solution, String id, String name) {
        return ProviderContracts.Attachments.buildAttachmentUri(
                ProviderContracts.Attachments.getContentAuthority(authority()), name, id, solution);
    }

    /** A column of the first row the provider gives for the URI, or null when there is none. */
    static String value(Uri uri, String column) {
        // try-with-resources skips close for a null cursor, which yields null here, as an empty
        // cursor does; getColumnIndexOrThrow still throws when a row exists without that column.
        try (Cursor cursor = context().getContentResolver().query(uri, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        }
    }
}
