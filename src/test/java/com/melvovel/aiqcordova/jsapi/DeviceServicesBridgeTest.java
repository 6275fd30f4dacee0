/*
 * Local context values round-trip through setLocal and getLocal, while global values and direct
 * calls are answered by the backend. Device info, map intents, Intercom events and connectivity
 * broadcasts are checked against Robolectric's shadows and the Intercom client. Connection changes
 * are pushed to the page as events named connection-status-changed/all, which page.await reads
 * like a callback id.
 */
package com.melvovel.aiqcordova.jsapi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvovel.testing.AppTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

import io.intercom.android.sdk.Intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Context, Device, Direct, External and Intercom as the page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DeviceServicesBridgeTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    /**
     * Local values are kept as the JSON text given to setLocal and returned unchanged.
     */
    @Test
    public void contextKeepsLocalValuesAndAnswersTheBackendContext() throws Exception {
        Page page = Page.open();
        ContextBridge context = page.bridge("Context");
        String missing = page.id();
        context.getLocal("filter", page.id(), missing, page.id());
        // Before setLocal the name is unknown, and the failure callback gets NameNotFoundError.
        assertEquals("NameNotFoundError", page.await(missing).error);

        String set = page.id();
        context.setLocal("filter", "{\"done\":false}", set, page.id(), page.id());
        page.success(set);
        String get = page.id();
        context.getLocal("filter", get, page.id(), page.id());
        assertEquals("{\"done\":false}", page.success(get));

        String global = page.id();
        context.getGlobal("depot", global, page.id(), page.id());
        // Global values come back as JSON, so a string arrives quoted.
        assertEquals("\"Depot 7\"", page.success(global));
        String noName = page.id();
        // An empty name is refused as an invalid argument.
        context.getGlobal("", page.id(), noName, page.id());
        assertEquals("InvalidArgumentError", page.await(noName).error);
    }

    /**
     * The echo endpoint answers with what it received, so the test can see the solution, query
     * params and raw body passed through.
     */
    @Test
    public void directCallReachesTheBackendAndReportsItsFailures() throws Exception {
        Page page = Page.open();
        DirectBridge direct = page.bridge("Direct");
        String call = page.id();
        // The request JSON names the endpoint, the HTTP method, query params and a body that is
        // itself a JSON string.
        direct.call("{\"endpoint\":\"echo\",\"method\":\"post\",\"params\":{\"q\":\"pump\"},\"body\":\"{\\\"a\\\":1}\"}",
                call, page.id(), page.id());
        // The answer is a two-element array: the response body, then an object holding the HTTP
        // status.
        JSONArray answer = new JSONArray(page.success(call));
        JSONObject echo = answer.getJSONObject(0);
        assertEquals("field-service", echo.getString("solution"));
        assertEquals("pump", echo.getJSONObject("params").getString("q"));
        assertEquals("{\"a\":1}", echo.getString("body"));
        assertEquals(200, answer.getJSONObject(1).getInt("status"));

        String failed = page.id();
        // An unknown endpoint ends in ConnectionError with a fixed message.
        direct.call("{\"endpoint\":\"no-such\"}", page.id(), failed, page.id());
        Page.Answer failure = page.await(failed);
        assertEquals("ConnectionError", failure.error);
        assertEquals("Invalid response from AIQ Server", failure.data);

        String noEndpoint = page.id();
        // A request without an endpoint is refused as an invalid argument.
        direct.call("{}", page.id(), noEndpoint, page.id());
        assertEquals("InvalidArgumentError", page.await(noEndpoint).error);
    }

    @Test
    public void deviceExternalAndIntercomReachTheDevice() throws Exception {
        Page page = Page.open();
        DeviceBridge device = page.bridge("Device");
        // getInfo answers synchronously with a JSON string.
        assertEquals("Android", new JSONObject(device.getInfo()).getString("os"));
        String network = page.id();
        device.getNetworkInfo(network);
        // Network info answers the text true here.
        assertEquals("true", page.success(network));

        ExternalBridge external = page.bridge("External");
        // openMap starts a view intent whose URL carries the URL-encoded label before the
        // coordinates; the zoom given as 50 comes out as z=11.
        external.openMap("{\"latitude\":59.5,\"longitude\":18.25,\"label\":\"Depot 7\",\"zoom\":50}", page.id());
        Intent[] map = new Intent[1];
        // The activity is started asynchronously, so the test polls for the next started activity
        // and keeps it in a one-element array, which the lambda can assign.
        AppTestSupport.waitFor(() -> (map[0] = shadowOf(page.activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, map[0].getAction());
        assertEquals("https://maps.google.com/maps?&q=Depot%207@59.5,18.25&z=11", map[0].getDataString());
        String noPlace = page.id();
        // Without a longitude no map is opened, and the success callback gets the error text.
        external.openMap("{\"latitude\":59.5}", noPlace);
        assertEquals("Latitude or longitude not specified", page.success(noPlace));

        ((IntercomBridge) page.bridge("Intercom")).logEvent("task-done");
        // The events logged to Intercom are read from the client's private mEvents list by
        // reflection.
        Field events = Intercom.class.getDeclaredField("mEvents");
        events.setAccessible(true);
        assertTrue(((List<?>) events.get(Intercom.client())).contains("task-done"));
    }

    @Test
    public void connectionChangesReachThePage() throws Exception {
        // The active network is set to null and then restored, and each connectivity broadcast
        // must reach the page as a connection event carrying the new state.
        Page page = Page.open();
        ConnectivityManager connectivity = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the original network can be restored for the second broadcast.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("[false]", page.await("connection-status-changed/all").data);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        page.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("[true]", page.await("connection-status-changed/all").data);
    }
}
