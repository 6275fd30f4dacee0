/*
 * Forwards screen views and issue events to a Google Analytics Tracker through one lazily created
 * shared instance. Sends take effect only after useTracker has supplied a tracker; until then each
 * send writes a debug line and returns.
 */
package com.melvovel.aiqcore.logging;

import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AiqLogging {

    private static final String TAG = AiqLogging.class.getSimpleName();

    private static AiqLogging mInstance;

    private Tracker mTracker;

    private AiqLogging() {
    }

    public static AiqLogging getInstance() {
        if (mInstance == null) {
            mInstance = new AiqLogging();
        }
        return mInstance;
    }

    public void useTracker(Tracker tracker) {
        mTracker = tracker;
    }

    public void sendScreenName(String screenName) {
        if (mTracker == null) {
            Log.d(TAG, "No tracker set, cannot send screen name");
            return;
        }
        Log.d(TAG, "Sending screen name (" + screenName + ") to Google Analytics");
        // The screen name is set on the tracker itself, so it also stays attached to later hits
        // sent through that tracker.
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendIssue(String issueName) {
        if (mTracker == null) {
            Log.d(TAG, "No tracker set, cannot send issue");
            return;
        }
        Log.d(TAG, "Sending issue (" + issueName + ") to Google Analytics");
        // Every issue is sent as an event with the fixed category "Issue" and the issue name as
        // its action.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Issue")
                .setAction(issueName)
                .build());
    }

}
