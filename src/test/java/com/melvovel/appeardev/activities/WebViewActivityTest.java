/*
 * Robolectric tests for WebViewActivity that open the first synced launchable and play the page's
 * part by calling the JavaScript bridge objects the activity registers on its WebView. Answers to
 * the page show up as loaded javascript URLs, so the helpers wait for a substring of the last
 * loaded URL, either through waitFor or, on a thread other than the main one, by sleeping.
 * startPage repeats the page's start-up calls before any other bridge call. The tests cover the
 * toolbar button bridge, the image picker with attachment upload, failure callbacks, and page
 * state kept across activity recreation.
 */
package com.melvovel.appeardev.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.ViewGroup;

import com.melvovel.aiqcordova.jsapi.ClientBridge;
import com.melvovel.aiqcordova.jsapi.CoreBridge;
import com.melvovel.aiqcordova.jsapi.ImagingBridge;
import com.melvovel.aiqcore.managers.LaunchableManagerImpl;
import com.melvovel.aiqcore.protocol.Launchable;
import com.melvovel.sitemanager.R;
import com.melvovel.sitemanager.activities.SiteManagerMainActivity;
import com.melvovel.testing.AppTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;

import static com.melvovel.testing.AppTestSupport.context;
import static com.melvovel.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening a launchable in the web view, with the page's part played by calls to its bridges. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    /**
     * Set in loginAndSync to the first launchable the manager returns after the sync.
     */
    private Launchable launchable;

    @Before
    public void loginAndSync() throws Exception {
        AppTestSupport.login();
        AppTestSupport.sync();
        // The synced data must hold at least one launchable; the tests expect it to be titled
        // Field Service.
        launchable = new LaunchableManagerImpl(context()).getAll().get(0);
    }

    private ActivityController<WebViewActivity> open() {
        // The intent the main screen starts for the launchable's card.
        return Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createLaunchableIntent(context(), launchable)).setup();
    }

    private static WebView webView(Activity activity) {
        // The web view is the first child of webview_root.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.webview_root)).getChildAt(0);
    }

    @SuppressWarnings("unchecked")
    private static <T> T bridge(WebView webView, String name) {
        // Bridges are registered under aiqInternal plus a name, so "Core" looks up
        // aiqInternalCore; the unchecked cast means a wrong type fails at the caller's assignment.
        return (T) shadowOf(webView).getJavascriptInterface("aiqInternal" + name);
    }

    /** What the page's aiq-api.js does when it starts. */
    private static void startPage(WebView webView) {
        CoreBridge core = bridge(webView, "Core");
        // Same order as the page: getApplicationId, then beginResume.
        core.getApplicationId();
        core.beginResume();
    }

    /** Polls without running the main looper, for threads other than the main one. */
    private static void waitForUrl(WebView webView, String part) {
        // After twenty seconds it returns without failing, and the caller's next step fails
        // instead.
        long end = System.currentTimeMillis() + 20000;
        // String.valueOf turns a null URL into "null", so contains cannot throw before anything
        // has loaded.
        while (!String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains(part) && System.currentTimeMillis() < end) {
            try {
                // Sleeping leaves the main looper alone while the main thread, busy elsewhere,
                // loads the URL being waited for.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void waitForLoaded(WebView webView, String part) {
        // Unlike waitForUrl, this goes through waitFor and is used from the main test thread.
        waitFor(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains(part));
    }

    private static File smallImage() throws Exception {
        File file = new File(context().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4 by 4 bitmap compressed to JPEG gives a readable image file; each call overwrites
            // the same path.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void opensLaunchableShowsPageButtonsImagesUpAndClose() throws Exception {
        WebViewActivity activity = open().get();
        assertEquals("Field Service", activity.getSupportActionBar().getTitle());
        WebView webView = webView(activity);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The launchable loads from a local file path with #/ appended, so the path of the parsed
        // URI names the page file.
        assertEquals(launchable.getPath(activity) + "#/", url);
        File page = new File(Uri.parse(url).getPath());
        assertEquals("index.html", page.getName());
        assertTrue(page.isFile());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        Uri script = Uri.fromFile(new File(page.getParentFile(), "aiq-api.js"));
        // The proxy answers every WebResourceRequest method with the script URI, so its getUrl
        // points at aiq-api.js next to index.html, which must come back as JavaScript.
        WebResourceResponse api = client.shouldInterceptRequest(webView, (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> script));
        assertNotNull(api);
        assertEquals("application/javascript", api.getMimeType());
        // The page starts only after its API script has been served.
        startPage(webView);

        // The page adds a navigation bar button; it shows on the action bar and a tap runs its onClick.
        JSONObject properties = new JSONObject().put("image", launchable.getIconPath()).put("label", "Notes");
        ClientBridge clientBridge = bridge(webView, "Client");
        // addButton takes the properties as JSON text plus four callback ids; the waits below show
        // that aiq1 answers the add and aiq4 answers a tap.
        clientBridge.addButton(properties.toString(), "aiq1", "aiq2", "aiq3", "aiq4");
        waitForLoaded(webView, "fireCallback('aiq1'");
        // Advancing the main looper 100 ms lets posted work run, such as the menu update, before
        // the toolbar is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The appcompat action_bar id is the Toolbar behind the support action bar.
        Toolbar toolbar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem item = toolbar.getMenu().getItem(0);
        assertEquals("Notes", item.getTitle());
        assertTrue(toolbar.getMenu().performIdentifierAction(item.getItemId(), 0));
        waitForLoaded(webView, "fireCallback('aiq4'");

        // getImage opens the picker; the picked image comes back to the page.
        ImagingBridge imaging = bridge(webView, "Imaging");
        // aiq5 receives the picked image, as the wait below shows.
        imaging.getImage("", "library", "aiq5", "aiq6", "aiq7");
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // The chooser is also recorded as an ordinary started activity, and both records hold the
        // same intent.
        assertEquals(picker, shadow.getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // receiveResult hands the result to the activity for that picker request.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(smallImage())));
        waitForLoaded(webView, "fireCallback('aiq5'");

        // Up leads to the main screen (Robolectric's system ignores the navigateUpTo itself).
        assertTrue(shadow.clickMenuItem(android.R.id.home));
        assertEquals(SiteManagerMainActivity.class.getName(),
                NavUtils.getParentActivityIntent(activity).getComponent().getClassName());

        // The page's closeApp finishes the activity.
        clientBridge.closeApp();
        waitFor(activity::isFinishing);
    }

    @Test
    public void imagePickedForDocumentIsAttachedToItAndUploaded() throws Exception {
        WebViewActivity activity = open().get();
        WebView webView = webView(activity);
        startPage(webView);
        ImagingBridge imaging = bridge(webView, "Imaging");
        // task-1 is a document in the synced data; the picked image is attached to it and uploaded
        // by the next sync.
        imaging.getImage("task-1", "library", "aiq5", "aiq6", "aiq7");
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(smallImage())));
        waitForLoaded(webView, "fireCallback('aiq5'");

        // A picked file has no content type, so the attachment is named image-1.
        AppTestSupport.sync();
        // The expected name ends in a dot with nothing after it, because the file had no content
        // type to give an extension.
        assertNotNull(app.backend.attachment("field-service", "task-1", "image-1."));
    }

    @Test
    public void failedImageRequestsAnswerOnlyTheirFailureOrError() throws Exception {
        WebViewActivity activity = open().get();
        WebView webView = webView(activity);
        startPage(webView);
        ImagingBridge imaging = bridge(webView, "Imaging");
        // A document id the app does not have makes the request answer through aiq2.
        imaging.getImage("no-such", "library", "aiq1", "aiq2", "aiq3");
        waitForLoaded(webView, "fireCallback('aiq2'");
        // Split on single quotes, the URL gives fireCallback(, aiq2, a comma and space, then the
        // payload at index 3, which is URL-safe Base64 JSON.
        String failure = shadowOf(webView).getLastLoadedUrl().split("'")[3];
        assertEquals("Document does not exist",
                new JSONObject(new String(Base64.decode(failure, Base64.URL_SAFE))).getString("message"));

        // A picked image that cannot be read gets the error callback and nothing after it.
        imaging.getImage("", "library", "aiq5", "aiq6", "aiq7");
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(context().getCacheDir(), "gone.jpg"))));
        waitForLoaded(webView, "fireCallback('aiq7'");
        // The sleep and looper idle give any late callback time to load; the last URL must still
        // be the aiq7 error.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("fireCallback('aiq7'"));
    }

    @Test
    public void recreatedActivityResumesPageStateAndDeliversPendingImage() throws Exception {
        ActivityController<WebViewActivity> controller = open();
        WebView webView = webView(controller.get());
        String startUrl = shadowOf(webView).getLastLoadedUrl();
        startPage(webView);
        // Reporting a finished load of startUrl plus "notes" makes that the page's current URL,
        // which the recreated activity has to load again.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, startUrl + "notes");
        ImagingBridge imaging = bridge(webView, "Imaging");
        imaging.getImage("", "library", "aiq5", "aiq6", "aiq7");
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

        // The page answers the pause from its own thread, as the WebView's bridge thread does.
        CoreBridge core = bridge(webView, "Core");
        // recreate runs on the main test thread, so the pause has to be answered from this thread,
        // which watches for the pause call and replies with the draft.
        Thread page = new Thread(() -> {
            waitForUrl(webView, "aiq._internal.pause();");
            core.finishPause("{\"data\":\"draft 7\"}");
        });
        page.start();
        controller.recreate();
        // Joining makes sure the pause answer was given before the recreated activity is checked.
        page.join();

        WebViewActivity activity = controller.get();
        assertEquals("Field Service", activity.getSupportActionBar().getTitle());
        WebView resumed = webView(activity);
        // The recreated web view loads the last finished URL rather than the launchable's start
        // URL.
        assertEquals(startUrl + "notes", shadowOf(resumed).getLastLoadedUrl());
        startPage(resumed);
        // The saved state goes back as a JSON string literal inside resume, hence the escaped
        // quotes.
        waitForLoaded(resumed, "aiq._internal.resume(\"{\\\"data\\\":\\\"draft 7\\\"}\");");

        // The picker's result waits until the page has resumed, then reaches the restored request.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(smallImage())));
        shadowOf(Looper.getMainLooper()).idle();
        // Before finishResume nothing for aiq5 has loaded, even after idling the looper, so the
        // result is being held.
        assertFalse(shadowOf(resumed).getLastLoadedUrl().contains("aiq5"));
        CoreBridge resumedCore = bridge(resumed, "Core");
        // Finishing the resume releases the held picker result to the restored request.
        resumedCore.finishResume();
        waitForLoaded(resumed, "fireCallback('aiq5'");
    }
}
