/*
 * Checks GcmRegistration and its services against the backend. Registration is seen through a
 * local broadcast and the backend's list of push registrations; a token refresh runs
 * GcmIdListenerService and then the GcmRegistrationIntentService it started; pushes are fed
 * straight to GcmListenerService. The retry test swaps the registration's Timer by reflection so
 * each retry runs at once and its delay is recorded. ShadowGoogleApiAvailability replaces the
 * availability checks, and its package is instrumented so the shadow applies.
 */
package com.melvovel.aiqcore.push;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.melvovel.aiqcore.R;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.managers.SyncStatusStoreImpl;
import com.melvovel.testing.AppTestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.backend.BackendServer;
import standin.start.ShadowGoogleApiAvailability;

import static com.melvovel.testing.AppTestSupport.context;
import static com.melvovel.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleApiAvailability.Util.class},
        instrumentedPackages = "com.google.android.gms.common")
public class GcmRegistrationTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    // Counts registration-complete broadcasts; the receiver in registered increments it and
    // waitFor reads it from another thread.
    private final AtomicInteger completed = new AtomicInteger();

    @Test
    public void firstSyncRegistersPushToken() throws Exception {
        AppTestSupport.login();
        AppTestSupport.sync();
        BackendServer.PushRegistration registration = registered();
        assertEquals(AppTestSupport.USER, registration.username);
        // The token sent to the backend must equal the one stored under "GcmRegistrationId".
        assertEquals(context().getSharedPreferences("GcmRegistrationId", Context.MODE_PRIVATE)
                .getString("GcmRegistrationId", null), registration.token);
    }

    @Test
    public void tokenRefreshRegistersNewToken() throws Exception {
        AppTestSupport.login();
        AppTestSupport.sync();
        String first = registered().token;

        // Robolectric records the start of GcmRegistrationIntentService without running it, so the
        // loop below finds that intent and runs it; with no such start the loop ends in a
        // NullPointerException.
        Robolectric.buildService(GcmIdListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!GcmRegistrationIntentService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(GcmRegistrationIntentService.class, started).create().startCommand(0, 1);
        // The first entry's token changes and the size stays 1, so a refresh replaces the
        // registration rather than adding one.
        waitFor(() -> !app.backend.pushRegistrations().get(0).token.equals(first));
        assertEquals(1, app.backend.pushRegistrations().size());
    }

    @Test
    public void pushWithSyncFlagRequestsDelayedSync() {
        AppTestSupport.login();
        Account account = AiqAccountManagerImpl.getInstance().getAccountFromManager();
        // ShadowContentResolver counts sync requests per account and authority; the count before
        // any push is the baseline.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, context().getString(R.string.CONTENT_AUTHORITY));
        int requests = status.syncRequests;

        // A sync flag of "false" must request nothing even after five seconds.
        push("false");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(requests, status.syncRequests);

        // "TRUE" in upper case must still request a sync.
        push("TRUE");
        // No request after 4 seconds and one after the fifth shows the sync is requested with a
        // delay of more than 4 and at most 5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(requests, status.syncRequests);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(requests + 1, status.syncRequests);
        // The delayed request carries SYNC_EXTRAS_MANUAL set to true.
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
    }

    @Test
    public void serverErrorIsRetriedAfterGrowingSecondsUpToMaxAttempts() throws Exception {
        AppTestSupport.login();
        // Counts every request the server receives; each one is answered 503 with no body.
        AtomicInteger puts = new AtomicInteger();
        HttpServer unavailable = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        unavailable.createContext("/", exchange -> {
            puts.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        unavailable.start();
        // Setting the push URL to this server makes every registration attempt fail with 503.
        new SyncStatusStoreImpl(context(), AiqAccountManagerImpl.getInstance().getAccount())
                .setPushUrl("http://127.0.0.1:" + unavailable.getAddress().getPort() + "/push");

        // The retry timer runs each retry at once and keeps the delay it was given.
        List<Long> delays = new CopyOnWriteArrayList<>();
        GcmRegistration gcm = GcmRegistration.getInstance(context());
        // Calling the private initializer creates mTimer first, so it can be cancelled and
        // replaced.
        Method init = GcmRegistration.class.getDeclaredMethod("initializeRetryTimerForBackendRegistration");
        init.setAccessible(true);
        init.invoke(gcm);
        Field timer = GcmRegistration.class.getDeclaredField("mTimer");
        timer.setAccessible(true);
        ((Timer) timer.get(gcm)).cancel();
        // The replacement runs each task at once on the calling thread and records its delay in
        // milliseconds.
        timer.set(gcm, new Timer() {
            @Override
            public void schedule(TimerTask task, long delay) {
                delays.add(delay);
                task.run();
            }
        });

        gcm.register();
        Resources res = context().getResources();
        int max = res.getInteger(R.integer.SYNC_RETRY_MAX_ATTEMPTS);
        // max + 2 requests are the first attempt plus max + 1 retries, matching the max + 1 delays
        // expected below.
        waitFor(() -> puts.get() == max + 2);
        // The pause lets any extra request arrive before the final count is checked.
        Thread.sleep(500);
        unavailable.stop(0);

        List<Long> expected = new ArrayList<>();
        long seconds = res.getInteger(R.integer.SYNC_RETRY_SHORT_SEC);
        // Each delay is the previous one times the multiplier, starting from the short interval
        // times the multiplier; with a short interval of 2, a multiplier of 2 and max 2 the list
        // is 4000, 8000, 16000.
        for (int i = 0; i <= max; i++) {
            seconds *= res.getInteger(R.integer.SYNC_RETRY_MULTIPLIER);
            expected.add(seconds * 1000);
        }
        assertEquals(expected, delays);
        assertEquals(max + 2, puts.get());
    }

    // Registers a receiver for REGISTRATION_COMPLETE_BROADCAST, then waits for both a broadcast
    // and a backend registration before returning the first one; each call adds another receiver.
    private BackendServer.PushRegistration registered() {
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.incrementAndGet();
            }
        }, new IntentFilter(GcmRegistration.REGISTRATION_COMPLETE_BROADCAST));
        waitFor(() -> completed.get() > 0 && !app.backend.pushRegistrations().isEmpty());
        return app.backend.pushRegistrations().get(0);
    }

    // Builds a push intent with the configured sender id in "from" and the sync flag as a string
    // extra, then runs GcmListenerService on it directly.
    private static void push(String sync) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", context().getString(R.string.gcm_defaultSenderId))
                .putExtra("sync", sync);
        Robolectric.buildService(GcmListenerService.class, message).create().startCommand(0, 1);
    }
}
