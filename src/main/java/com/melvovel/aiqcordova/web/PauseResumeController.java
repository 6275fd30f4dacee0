package com.melvovel.aiqcordova.web;

import android.util.Log;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A host for WebView pause/resume operations that synchronizes Android and JavaScript operations.
 */
public final class PauseResumeController {

    private static final String TAG = PauseResumeController.class.getSimpleName();
    /**
     * Milliseconds each side waits at the barrier before giving up.
     */
    private static final int TIMEOUT = 3000;

    private final WebViewController controller;

    private boolean isResuming;
    private boolean hasSavedState;
    private boolean hasFinishedStartup;
    private boolean hasInitializedApi;

    private CyclicBarrier barrier;

    public PauseResumeController(WebViewController controller) {
        // Two parties: the Android thread in beginPause and the JavaScript callback in
        // finishPause.
        this.barrier = new CyclicBarrier(2);
        this.controller = controller;
    }

    public boolean hasFinishedStartup() {
        return hasFinishedStartup;
    }

    public void setHasInitializedApi(boolean hasInitializedApi) {
        this.hasInitializedApi = hasInitializedApi;
    }

    public void setResuming(boolean isResuming) {
        this.isResuming = isResuming;
    }

    public void beginResume(String state) {
        // Resuming is delegated to JavaScript only once the API is initialized; hasFinishedStartup
        // is then set in finishResume, otherwise here.
        if(isResuming && hasInitializedApi) {
            // The state is passed as an escaped JavaScript string literal
            controller.invokeLoadUrl(
                    "javascript:aiq._internal.resume(" + JSONObject.quote(state == null ? "" : state) + ");");
        } else if(!isResuming) {
            Log.d(TAG, "Won't beginResume - app is not resuming.");
            hasFinishedStartup = true;
        } else {
            Log.d(TAG, "Won't beginResume - app is not using platform API.");
            hasFinishedStartup = true;
        }
    }

    public void finishResume() {
        if(isResuming && hasInitializedApi) {
            hasFinishedStartup = true;
            controller.invokePendingActivityResult();
        } else if(!isResuming) {
            Log.d(TAG, "Won't finishResume - app is not resuming.");
        } else {
            Log.d(TAG, "Won't finishResume - app is not using platform API.");
        }
    }

    public boolean beginPause() {
        if(!hasInitializedApi) {
            Log.d(TAG, "Won't beginPause - app is not using platform API.");
            return false;
        }

        // A second concurrent call would join the barrier as the second party and release the
        // first call without any JavaScript reply.
        if(barrier.getNumberWaiting() > 0) {
            throw new UnsupportedOperationException("beginPause called more than once.");
        }

        // Clears a barrier left broken by an earlier timeout, so await does not fail at once.
        barrier.reset();
        controller.loadUrl("javascript:aiq._internal.pause();");

        Log.d(TAG, "Waiting for application to pause ...");
        try {
            // Blocks the calling thread for up to 3000 ms; on timeout the saved-state flag from
            // the previous pause is returned.
            barrier.await(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Ignore exceptions - we just want to continue after a timeout in this case.
        }
        return hasSavedState;
    }

    public void finishPause(boolean hasSavedState) {
        if(!hasInitializedApi) {
            Log.d(TAG, "Won't finishPause - app is not using platform API.");
            return;
        }

        // Written before await so beginPause reads this value once both parties have met.
        this.hasSavedState = hasSavedState;
        try {
            barrier.await(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Ignore exceptions - we just want to continue after a timeout in this case.
        }
    }
}
