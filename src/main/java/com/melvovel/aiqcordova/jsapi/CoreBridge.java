/*
 * Lets JavaScript fetch responses by key, log through SLF4J, read the current application id and
 * pending command, and drive the pause and resume steps of the shared PauseResumeController.
 * finishPause stores the JS state string and beginResume hands it back. saveInstanceState and
 * restoreInstanceState carry that string across an instance save and restore in a Bundle.
 */
package com.melvovel.aiqcordova.jsapi;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiqcordova.web.PauseResumeController;
import com.melvovel.aiqcordova.web.WebViewController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge handling the Core JavaScript API namespace.
 */
public final class CoreBridge extends Bridge {

    private static final Logger LOGGER = LoggerFactory.getLogger(CoreBridge.class);

    public static final String JS_NAMESPACE = "Core";
    private static final String TAG = CoreBridge.class.getSimpleName();
    private static final String SAVED_STATE = "savedState";

    private final PauseResumeController pauseResumeController;
    /**
     * Last state string given to finishPause; when null or empty, saveInstanceState has nothing of
     * its own to store.
     */
    private String savedState = null;

    public CoreBridge(WebViewController controller, String solution, PauseResumeController pauseResumeController) {
        super(controller, solution);
        this.pauseResumeController = pauseResumeController;
    }

    @JavascriptInterface
    public String fetchData(String key) {
        return controller.removeResponse(key);
    }

    @JavascriptInterface
    public void log(String tag, String message) {
        LOGGER.debug("Log from JS [tag, message]: [{}, {}]", tag, message);
    }

    /**
     * Mark the JS API as initialized and get the current application ID.
     *
     * @return The current application ID.
     */
    @JavascriptInterface
    public String getApplicationId() {
        Log.d(TAG, "getApplicationId called.");
        // Reading the id also flags the API as initialized on the pause/resume controller, so this
        // call has a side effect beyond returning a value.
        pauseResumeController.setHasInitializedApi(true);
        return WebViewController.getCurrentApplicationId();
    }

    @JavascriptInterface
    public void beginResume() {
        Log.d(TAG, "beginResume called.");
        pauseResumeController.beginResume(savedState);
    }

    @JavascriptInterface
    public void finishResume() {
        Log.d(TAG, "finishResume called.");
        pauseResumeController.finishResume();
    }

    /**
     * Called when the JS API has finished pausing.
     *
     * @param state The current state of the JS API to restore when the API becomes active again.
     */
    @JavascriptInterface
    public void finishPause(String state) {
        Log.d(TAG, "finishPause called.");
        savedState = state;
        // The controller learns only whether a non-empty state was given; the string itself stays
        // here until beginResume passes it on.
        pauseResumeController.finishPause(!TextUtils.isEmpty(state));
    }

    /**
     * Get the pending command
     */
    @JavascriptInterface
    public String getPendingCommand() {
        return controller.getPendingCommand();
    }

    @Override
    public Bundle saveInstanceState() {
        // With no saved state the base class's bundle is returned instead of one with an empty
        // SAVED_STATE entry.
        if (!TextUtils.isEmpty(savedState)) {
            Bundle state = new Bundle();
            state.putString(SAVED_STATE, savedState);
            return state;
        }

        return super.saveInstanceState();
    }

    @Override
    public void restoreInstanceState(Bundle state) {
        // Bundle.getString returns null when the key is absent, so restoring a bundle without
        // SAVED_STATE clears any earlier state.
        savedState = state.getString(SAVED_STATE);
    }

}
