/*
 * Exercises the Core and Client bridges the way a page opened by Page.open() calls them.
 * Asynchronous answers are read back by the callback id handed to each call. The tests cover the
 * app, user and session answers, the pause handshake that stores the page's state in the saved
 * bundle, and the life of navigation bar buttons. Each bridge call takes fresh ids from page.id(),
 * one per callback slot, so an answer can only match the call that produced it.
 */
package com.melvovel.aiqcordova.jsapi;

import android.os.Bundle;

import com.melvovel.aiqcordova.web.WebViewController;
import com.melvovel.testing.AppTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * RecordingWebView is installed as the web view shadow so that the URLs the bridges load, such as
 * the pause call, can be watched from another thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class CoreClientBridgeTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    /**
     * getApplicationId and getInfo answer directly as return values, while getCurrentUser and
     * getSession answer through success callbacks.
     */
    @Test
    public void coreAndClientAnswerWithTheAppTheUserAndTheSession() throws Exception {
        Page page = Page.open();
        CoreBridge core = page.bridge("Core");
        ClientBridge client = page.bridge("Client");
        assertEquals(page.launchable.getId(), core.getApplicationId());
        assertTrue(new JSONObject(client.getInfo()).has("version"));

        client.setAppTitle("Tasks");
        // The title is applied asynchronously, so the test polls the action bar instead of
        // checking it at once.
        AppTestSupport.waitFor(() -> "Tasks".equals(page.activity.getSupportActionBar().getTitle()));

        String user = page.id();
        // Only the first id, the success callback, is read; the second fills the failure slot.
        client.getCurrentUser(user, page.id());
        assertEquals("demo", new JSONObject(page.success(user)).getString("username"));
        String session = page.id();
        client.getSession(session, page.id());
        // The session answer wraps the session data under _data and the user under _user.
        JSONObject answer = new JSONObject(page.success(session));
        assertEquals("north", answer.getJSONObject("_data").getString("region"));
        assertEquals("demo", answer.getJSONObject("_user").getString("username"));
        // a result left with the controller is handed out once
        assertNull(core.fetchData(session));
    }

    /**
     * pauseApplication does not return until the page answers with finishPause, so the page's side
     * has to run on another thread.
     */
    @Test
    public void finishPauseKeepsThePageStateInTheSavedBundle() throws Exception {
        Page page = Page.open();
        CoreBridge core = page.bridge("Core");
        core.getApplicationId();
        // the page answers the pause it is handed
        Thread script = new Thread(() -> {
            // Spins until the pause call has been loaded, so finishPause answers a pause that has
            // already started.
            while (!RecordingWebView.LOADED.contains("javascript:aiq._internal.pause();")) {
                Thread.yield();
            }
            core.finishPause("{\"hash\":\"#/tasks\"}");
        });
        script.start();
        Bundle saved = new Bundle();
        page.controller().pauseApplication(saved);
        // join makes sure the answering thread has finished before the bundle is checked.
        script.join();
        // The page's state lands in a nested bundle under CoreBridge with the key savedState.
        assertEquals("{\"hash\":\"#/tasks\"}", saved.getBundle("CoreBridge").getString("savedState"));
    }

    @Test
    public void navigationBarButtonsLiveUntilDeleted() throws Exception {
        Page page = Page.open();
        ClientBridge client = page.bridge("Client");
        String add = page.id();
        // addButton takes the button JSON and then four callback ids; the image must name a
        // resource the app has, index.html here.
        client.addButton("{\"image\":\"index.html\",\"label\":\"Sync\"}", add, page.id(), page.id(), page.id());
        JSONObject button = new JSONObject(page.success(add));
        // The id is assigned by the bridge and read from the add answer.
        String id = String.valueOf(button.getInt("id"));

        String update = page.id();
        client.updateButton(id, "{\"label\":\"Refresh\",\"visible\":false}", update, page.id(), page.id());
        assertEquals("Refresh", new JSONObject(page.success(update)).getString("label"));
        String all = page.id();
        client.getButtons(all, page.id(), page.id());
        // getButtons lists one button, so the update kept the button's id instead of adding
        // another.
        assertEquals(1, new JSONArray(page.success(all)).length());

        String delete = page.id();
        client.deleteButton(id, delete, page.id(), page.id());
        page.success(delete);
        String get = page.id(), missing = page.id();
        // The second id is the failure callback, which is the one awaited.
        client.getButton(id, get, missing, page.id());
        assertEquals("IdNotFoundError", page.await(missing).error);

        String noImage = page.id();
        // A missing image fails with ResourceNotFoundError through the failure callback, the
        // second id here.
        client.addButton("{\"image\":\"no-such.png\"}", page.id(), noImage, page.id(), page.id());
        assertEquals("ResourceNotFoundError", page.await(noImage).error);
        // a button added again under its id takes the old one's place, so three ids fit
        for (String again : new String[]{"5", "5", "6", "7"}) {
            // The second add of id 5 has to succeed too, which checks that a reused id is not
            // refused as a duplicate.
            String added = page.id();
            client.addButton("{\"id\":" + again + ",\"image\":\"index.html\"}", added, page.id(), page.id(), page.id());
            page.success(added);
        }
        String clean = page.id();
        // clean takes three callback ids; only its success is checked.
        client.clean(clean, page.id(), page.id());
        page.success(clean);
    }
}
