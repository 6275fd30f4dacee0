/*
 * Tests the messaging bridge the page reaches as aiqInternalMessaging by calling its methods
 * directly and reading the answers from the javascript: URLs it loads into the web view. open()
 * logs in, syncs and opens the first launchable's WebViewActivity, then takes the bridge from the
 * web view's shadow. sync() runs the sync adapter in place, and drain() runs the main looper one
 * task at a time, recording each new URL loaded. await() searches those URLs for a call to
 * aiq._internal with a given callback id; call() and fail() build on it to decode success payloads
 * or failure messages with their error names.
 */
package com.melvovel.aiqcordova.jsapi;

import android.accounts.Account;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.managers.LaunchableManagerImpl;
import com.melvovel.aiqcore.sync.AiqSyncAdapter;
import com.melvovel.aiqcore.sync.AiqSyncService;
import com.melvovel.appeardev.activities.WebViewActivity;
import com.melvovel.testing.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page's messaging calls through aiqInternalMessaging, answered through the javascript: URLs
 * the bridge loads, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingBridgeTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    /**
     * Set by open(), which each test calls first.
     */
    private MessagingBridge bridge;
    /**
     * Shadow of the activity's web view, whose last loaded URL drain() reads after each task.
     */
    private ShadowWebView webView;
    /**
     * The loaded URLs in order; await() searches from the start, so an earlier answer for the same
     * id wins.
     */
    private final List<String> urls = new ArrayList<>();
    /**
     * Counter behind the callback ids c1, c2 and so on; each call() or fail() takes the next one,
     * so answers of separate calls never mix.
     */
    private int nextId;

    /**
     * The boolean given to getMessages decides whether the payload comes with each message: with
     * true it is there, and with false it is left out, as the last test checks.
     */
    @Test
    public void pageReadsMarksAndDeletesServerMessage() throws Exception {
        open();

        // news holds a single server message, msg-welcome, after login and sync, and it starts
        // unread.
        JsonArray news = JsonParser.parseString(call(id -> bridge.getMessages("news", true, "", id, id + "f", id + "e"))).getAsJsonArray();
        assertEquals(1, news.size());
        JsonObject welcome = news.get(0).getAsJsonObject();
        assertEquals("msg-welcome", welcome.get("_id").getAsString());
        assertEquals("Welcome", welcome.getAsJsonObject("payload").get("title").getAsString());
        assertFalse(welcome.get("read").getAsBoolean());

        call(id -> bridge.markMessageAsRead("msg-welcome", id, id + "f", id + "e"));
        JsonObject read = JsonParser.parseString(call(id -> bridge.getMessage("msg-welcome", id, id + "f", id + "e"))).getAsJsonObject();
        assertTrue(read.get("read").getAsBoolean());

        call(id -> bridge.deleteMessage("msg-welcome", id, id + "f", id + "e"));
        // After deletion getMessage must fail; fail() places its id in the second, failure, slot.
        assertEquals("Message not found, IdNotFoundError", fail(id -> bridge.getMessage("msg-welcome", id + "s", id, id + "e")));
        assertEquals("[]", call(id -> bridge.getMessages("news", false, "", id, id + "f", id + "e")));
    }

    /**
     * bind registers a callback id, its last argument, to fire for the named event when the other
     * arguments match.
     */
    @Test
    public void sentMessageReachesServerAndItsStatusReachesBoundCallbacks() throws Exception {
        open();
        File photo = new File(AppTestSupport.context().getCacheDir(), "photo.txt");
        Files.write(photo.toPath(), "photo".getBytes(StandardCharsets.UTF_8));
        bridge.bind("message-accepted", "", "", "dispatch", "accepted");
        bridge.bind("message-delivered", "{\"destination\":\"dispatch\"}", "", "", "delivered");

        // sendMessage takes the message JSON and a JSON array of attachments pointing at local
        // files, and answers at once with the queued message and its id.
        JsonObject queued = JsonParser.parseString(call(id -> bridge.sendMessage(
                "{\"destination\":\"dispatch\",\"payload\":{\"text\":\"On site\"},\"urgent\":true,\"expectResponse\":true}",
                "[{\"name\":\"photo\",\"contentType\":\"text/plain\",\"resourceUrl\":\"" + photo.getAbsolutePath() + "\"}]",
                id, id + "f", id + "e"))).getAsJsonObject();
        assertEquals("queued", queued.get("state").getAsString());
        String messageId = queued.get("_id").getAsString();

        sync();
        // After the sync the backend holds the message as its first client message, tagged with
        // the solution, with the attachment's bytes in unwrapped Base64.
        JsonObject sent = app.backend.clientMessages().get(0);
        assertEquals(messageId, sent.get("_id").getAsString());
        assertEquals("On site", sent.getAsJsonObject("payload").get("text").getAsString());
        assertEquals("field-service", sent.get("_solution").getAsString());
        assertEquals(Base64.encodeToString("photo".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                sent.getAsJsonObject("_attachments").getAsJsonObject("photo").get("data").getAsString());
        // The accepted callback fires with the message id in a JSON array.
        assertEquals("[\"" + messageId + "\"]", answer("accepted"));

        JsonObject body = new JsonObject();
        body.addProperty("eta", "10:00");
        // The backend state set here, with an eta body, must reach the page after the next sync
        // through the delivered callback and as the message's status.
        assertTrue(app.backend.setClientMessageState(messageId, 6, body));
        sync();
        assertEquals("[\"" + messageId + "\"]", answer("delivered"));
        JsonObject status = JsonParser.parseString(call(id -> bridge.getMessageStatus(messageId, id, id + "f", id + "e"))).getAsJsonObject();
        assertEquals("delivered", status.get("state").getAsString());
        assertEquals("10:00", status.getAsJsonObject("body").get("eta").getAsString());
        // The filter's text value works as a pattern here: On.* matches On site.
        assertEquals(1, JsonParser.parseString(call(id -> bridge.getMessageStatuses("dispatch", "{\"payload\":{\"text\":\"On.*\"}}", id, id + "f", id + "e"))).getAsJsonArray().size());
    }

    /**
     * Each failing call goes through fail(), so its id lands in the failure slot while id+s and
     * id+e fill the others; answers are compared as message plus error name.
     */
    @Test
    public void wrongArgumentsGiveTheBridgesFailures() throws Exception {
        open();
        assertEquals("Type not specified, InvalidArgumentError", fail(id -> bridge.getMessages("", true, "", id + "s", id, id + "e")));
        assertEquals("Restricted type, InvalidArgumentError", fail(id -> bridge.getMessages("_servermessage", true, "", id + "s", id, id + "e")));
        assertEquals("Invalid filter: [1], InvalidArgumentError", fail(id -> bridge.getMessages("news", true, "{\"urgent\":[1]}", id + "s", id, id + "e")));
        // Two attachments with the same name are refused before anything is sent.
        assertEquals("Duplicate attachment name, InvalidArgumentError", fail(id -> bridge.sendMessage("{\"destination\":\"dispatch\"}",
                "[{\"name\":\"a\",\"resourceUrl\":\"/x\"},{\"name\":\"a\",\"resourceUrl\":\"/y\"}]", id + "s", id, id + "e")));
        assertEquals("Destination not specified, InvalidArgumentError", fail(id -> bridge.sendMessage("{\"payload\":{}}", "[]", id + "s", id, id + "e")));
        assertEquals("Destination not specified, InvalidArgumentError", fail(id -> bridge.getMessageStatuses("", "", id + "s", id, id + "e")));
        assertEquals("Message not found, IdNotFoundError", fail(id -> bridge.markMessageAsRead("nope", id + "s", id, id + "e")));
        assertEquals("Message not found, IdNotFoundError", fail(id -> bridge.getMessageStatus("nope", id + "s", id, id + "e")));
    }

    @Test
    public void filtersExpiryAndCallbackMatching() throws Exception {
        open();
        bridge.bind("message-received", "", "alert", "", "alerts");
        bridge.bind("message-received", "", "news", "", "news");
        bridge.bind("message-expired", "", "alert", "", "expired");

        long now = System.currentTimeMillis();
        JsonObject alert = new JsonObject();
        alert.addProperty("type", "alert");
        alert.addProperty("urgent", true);
        String current = app.backend.addServerMessage("field-service", "field-app", alert);
        JsonObject late = alert.deepCopy();
        // 3600_000 ms is one hour, so this message is not yet active.
        late.addProperty("activeFrom", now + 3600_000);
        app.backend.addServerMessage("field-service", "field-app", late);
        JsonObject old = alert.deepCopy();
        // Created two hours ago and expired one hour ago.
        old.addProperty("created", now - 7200_000);
        old.addProperty("expiryTime", now - 3600_000);
        String expired = app.backend.addServerMessage("field-service", "field-app", old);
        sync();

        // A received alert reaches the alert callback only; the expired one is removed by the sync.
        assertTrue(urls.stream().anyMatch(url -> url.contains("'alerts', '" + encode("[\"" + current + "\"]"))));
        // No news message arrived, so the news callback never fires.
        assertFalse(urls.stream().anyMatch(url -> url.contains("'news'")));
        assertEquals("[\"" + expired + "\"]", answer("expired"));

        // Not yet active and expired messages are not listed; the filter sees the message's fields.
        JsonArray alerts = JsonParser.parseString(call(id -> bridge.getMessages("alert", false, "{\"urgent\":true}", id, id + "f", id + "e"))).getAsJsonArray();
        assertEquals(1, alerts.size());
        assertEquals(current, alerts.get(0).getAsJsonObject().get("_id").getAsString());
        // With false the payload is left out of the listed message.
        assertFalse(alerts.get(0).getAsJsonObject().has("payload"));
        // The urgent:false filter matches none of the alerts.
        assertEquals("[]", call(id -> bridge.getMessages("alert", true, "{\"urgent\":false}", id, id + "f", id + "e")));
        assertEquals("Message not found, IdNotFoundError", fail(id -> bridge.getMessage(expired, id + "s", id, id + "e")));

        // Unbound callbacks are not called again.
        bridge.unbind("[\"alerts\"]");
        // Cleared so that only URLs loaded by the next sync are checked.
        urls.clear();
        app.backend.addServerMessage("field-service", "field-app", alert);
        sync();
        assertFalse(urls.stream().anyMatch(url -> url.contains("'alerts'")));
    }

    /**
     * One bridge call, given the callback id to use in the slot under test.
     */
    private interface Call {
        void run(String callbackId);
    }

    /** Logs in, syncs and opens the launchable's web view as the main screen does. */
    private void open() throws Exception {
        // The sync must finish without error so that the launchable and its messages are in place
        // before the activity opens.
        AppTestSupport.login();
        assertFalse(AppTestSupport.sync().hasError());
        // The activity is built for the first launchable the manager holds and brought through
        // setup.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.createLaunchableIntent(
                AppTestSupport.context(), new LaunchableManagerImpl(AppTestSupport.context()).getAll().get(0))).setup().get();
        // The web view is found by walking the decor view tree.
        webView = shadowOf(findWebView(activity.getWindow().getDecorView()));
        // The bridge is the object registered on the web view as the aiqInternalMessaging
        // JavaScript interface.
        bridge = (MessagingBridge) webView.getJavascriptInterface("aiqInternalMessaging");
    }

    /**
     * Depth-first search that returns the first WebView found, or null if the tree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** AppTestSupport.sync() without its closing idle, so that every URL loaded after it is seen. */
    private void sync() throws Exception {
        // The sync service is created only to reach its private syncAdapter field, whose
        // onPerformSync is then called directly on the test thread.
        AiqSyncService service = Robolectric.buildService(AiqSyncService.class).create().get();
        Field field = AiqSyncService.class.getDeclaredField("syncAdapter");
        field.setAccessible(true);
        SyncResult result = new SyncResult();
        // Syncs the account held by the system account manager.
        Account account = AiqAccountManagerImpl.getInstance().getAccountFromManager();
        ((AiqSyncAdapter) field.get(service)).onPerformSync(account, new Bundle(), null, null, result);
        // The SyncResult's text becomes the assertion message, so a failing sync shows what went
        // wrong.
        assertFalse(result.toString(), result.hasError());
        // Draining task by task instead of idling all at once lets each URL loaded by the sync's
        // callbacks be recorded.
        drain();
    }

    /** Runs the main looper task by task, keeping each URL loaded into the web view. */
    private void drain() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            // One task at a time, because a later task can load a new URL and the web view keeps
            // only the last one.
            looper.runOneTask();
            String url = webView.getLastLoadedUrl();
            // Compared by reference, so a URL still in place from the previous task is skipped
            // while a fresh load is recorded even when its text repeats.
            if (url != null && (urls.isEmpty() || urls.get(urls.size() - 1) != url)) {
                urls.add(url);
            }
        }
    }

    /** The rest of the first URL that calls the page's function for the callback id. */
    private String await(String function, String callbackId) throws InterruptedException {
        // The prefix ends at the opening quote of the page function's second argument, so the
        // returned rest starts with that argument.
        String prefix = "javascript:aiq._internal." + function + "('" + callbackId + "', '";
        // Polls every 10 ms for up to 20 seconds, draining the looper each time, since the answer
        // can arrive after a delay.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            drain();
            for (String url : urls) {
                if (url.startsWith(prefix)) {
                    return url.substring(prefix.length());
                }
            }
        }
        // The message lists the recorded URLs to show what did arrive.
        throw new AssertionError(function + " " + callbackId + " not in " + urls);
    }

    /** The decoded payload of the first callback loaded for the id. */
    private String answer(String callbackId) throws InterruptedException {
        String rest = await("fireCallback", callbackId);
        // The first argument runs to the next quote and is URL-safe Base64 of UTF-8 text, decoded
        // here.
        return new String(Base64.decode(rest.substring(0, rest.indexOf('\'')), Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    /** Calls the bridge with a new success callback id and gives what it answered. */
    private String call(Call call) throws InterruptedException {
        String id = "c" + (++nextId);
        call.run(id);
        return answer(id);
    }

    /** Calls the bridge with a new failure callback id and gives "message, error name". */
    private String fail(Call call) throws InterruptedException {
        String id = "c" + (++nextId);
        call.run(id);
        // The rest is split at a quote-comma or comma-quote boundary; the first part is the
        // URL-safe Base64 message and the second the error name.
        String[] parts = await("fireFailureCallback", id).split("', |, '");
        return new String(Base64.decode(parts[0], Base64.URL_SAFE), StandardCharsets.UTF_8) + ", " + parts[1];
    }

    /**
     * URL-safe and unwrapped, the same form that answer() decodes, so an expected argument can be
     * searched for in the recorded URLs.
     */
    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
