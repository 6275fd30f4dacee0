package com.melvovel.aiqcordova.jsapi;

import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import android.support.v4.app.Fragment;

import com.melvovel.aiqcordova.ui.WebViewFragment;
import com.melvovel.aiqcordova.web.WebViewController;
import com.melvovel.aiqcore.managers.LaunchableManagerImpl;
import com.melvovel.aiqcore.protocol.Launchable;
import com.melvovel.appeardev.activities.WebViewActivity;
import com.melvovel.testing.AppTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page side of the bridges in a test: the launchable opened in WebViewActivity after login and
 * sync, its bridges as the page's script sees them, and the javascript: URLs they load back.
 */
final class Page {
    /**
     * Groups: 1 is the function, 2 the first quoted argument, 3 the second quoted argument, 4 the
     * next argument up to a comma, which may still carry its quotes. For
     * "javascript:aiq._internal.fireCallback('aiq1', '', null)" they are fireCallback, aiq1, ""
     * and null.
     */
    private static final Pattern CALL = Pattern.compile("^javascript:aiq\\._internal\\.(\\w+)\\('([^']*)', '([^']*)', ([^,]*)");

    /** One answer the native side loaded: its function, callback id (or event type), decoded data and error. */
    static final class Answer {
        final String function, id, data, error;

        Answer(String function, String id, String data, String error) {
            this.function = function;
            this.id = id;
            this.data = data;
            this.error = error;
        }
    }

    final WebViewActivity activity;
    final Launchable launchable;
    final WebView webView;
    final List<Answer> answers = new ArrayList<>();
    private int nextId;
    /**
     * Index of the next URL in RecordingWebView.LOADED not yet recorded. It starts at 0 because
     * open() clears the list first.
     */
    private int seen;

    private Page(WebViewActivity activity, Launchable launchable) {
        this.activity = activity;
        this.launchable = launchable;
        this.webView = find(activity.getWindow().getDecorView());
    }

    /** Needs the RecordingWebView shadow: @Config(shadows = RecordingWebView.class) on the test class. */
    static Page open() throws Exception {
        // Without clearing, URLs from an earlier Page would be recorded as this page's answers.
        RecordingWebView.LOADED.clear();
        AppTestSupport.login();
        AppTestSupport.sync();
        // Takes the first launchable the sync stored, and throws if there is none.
        Launchable launchable = new LaunchableManagerImpl(AppTestSupport.context()).getAll().get(0);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createLaunchableIntent(AppTestSupport.context(), launchable)).setup().get();
        return new Page(activity, launchable);
    }

    @SuppressWarnings("unchecked")
    <T> T bridge(String name) {
        // Bridges are looked up as "aiqInternal" + name, e.g. bridge("Core") finds
        // "aiqInternalCore". The cast is unchecked, so a wrong type fails where the caller assigns
        // it.
        return (T) ((ShadowWebView) shadowOf(webView)).getJavascriptInterface("aiqInternal" + name);
    }

    /** The controller the fragment hands only to the WebView's bridges. */
    WebViewController controller() throws Exception {
        // Assumes the first fragment is the WebViewFragment. The field is private, so it is read
        // by reflection.
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(0);
        Field field = WebViewFragment.class.getDeclaredField("controller");
        field.setAccessible(true);
        return (WebViewController) field.get(fragment);
    }

    /** A new callback id, as aiq-api.js hands one to each call. */
    String id() {
        // Ids count from aiq1 for each Page.
        return "aiq" + (++nextId);
    }

    /** Runs the main looper until the answer for this id (or event "type/key") has been loaded into the WebView. */
    Answer await(String id) {
        // Wall-clock deadline of 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Holds the list's lock so size() and get() see the same list while loads may be
            // added.
            synchronized (RecordingWebView.LOADED) {
                for (; seen < RecordingWebView.LOADED.size(); seen++) {
                    record(RecordingWebView.LOADED.get(seen));
                }
            }
            for (Answer answer : answers) {
                if (answer.id.equals(id)) {
                    // Returning right after the removal keeps the for-each from going on over a
                    // changed list. Answers for other ids stay for later awaits.
                    answers.remove(answer);
                    return answer;
                }
            }
            if (System.currentTimeMillis() > end) {
                StringBuilder seen = new StringBuilder();
                for (Answer answer : answers) {
                    seen.append(' ').append(answer.function).append(' ').append(answer.id).append(' ').append(answer.data);
                }
                throw new AssertionError("no answer for " + id + "; answers:" + seen);
            }
            try {
                // Gives work on other threads time to post to the main looper before the next
                // idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The data of a success: fireCallback's payload, or for fireCallbackWithString what Core.fetchData gives. */
    String success(String id) {
        Answer answer = await(id);
        assertTrue(answer.function + " " + answer.data + " " + answer.error, answer.function.startsWith("fireCallback"));
        return answer.data;
    }

    private void record(String url) {
        Matcher m = CALL.matcher(url);
        if (!m.find()) {
            return;
        }
        String function = m.group(1);
        // triggerEvent(type, key, data, ...): the key takes the error's place
        String data = function.equals("triggerEvent") ? m.group(4).replace("'", "") : m.group(3);
        String error = function.equals("triggerEvent") ? m.group(3) : m.group(4);
        if (function.equals("fireCallbackWithString")) {
            // This answer carries no data in the URL; it is fetched from the Core bridge by its
            // callback id.
            data = ((CoreBridge) bridge("Core")).fetchData(m.group(2));
        } else if (!data.isEmpty()) {
            data = new String(Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP));
        }
        // an event is awaited as "type/key"
        answers.add(new Answer(function, function.equals("triggerEvent") ? m.group(2) + "/" + error : m.group(2), data, error));
    }

    /**
     * Depth-first; returns the first WebView in the tree, or null when there is none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
