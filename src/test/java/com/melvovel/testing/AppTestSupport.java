/*
 * A JUnit rule gives each test a running backend and, after the test, resets static fields of the
 * listed classes so that no process state carries over. The static helpers drive the app against
 * that backend. login() blocks in waitFor until LoginHelper reports success. sync() reads the
 * account that login() stored, so tests call login() first and sync() after building the activity.
 */
package com.melvovel.testing;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.auth.AuthResult;
import com.melvovel.aiqcore.auth.LoginHelper;
import com.melvovel.aiqcore.sync.AiqSyncAdapter;
import com.melvovel.aiqcore.sync.AiqSyncService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared parts of the job tests: the backend stand-in (plain HTTP on a free loopback port, plus its
 * HTTPS front on 443 for the login screen's default host), a fresh process for each test, waiting
 * for background work, and the system's part of a sync.
 */
public final class AppTestSupport extends ExternalResource {
    public static final String USER = "demo";
    public static final String PASSWORD = "demo";
    public static final String ORG = "demo";
    /**
     * The API root login() hands to LoginHelper; it uses HTTPS on the default port, which is why
     * before() opens the HTTPS listener on 443.
     */
    public static final String DEFAULT_API_URL = "https://main.site-two.example/api";

    /** Classes whose static fields hold per-process state: cleared so each test starts like a new process. */
    private static final String[] PROCESS_STATE = {
            "com.melvovel.aiqcore.auth.AiqAccountManagerImpl",
            "com.melvovel.aiqcore.sync.SyncManagerImpl",
            "com.melvovel.aiqcore.sync.AiqSyncService",
            "com.melvovel.aiqcore.networking.AttachmentDownloaderImpl",
            "com.melvovel.aiqcore.networking.ConnectionBuilder",
            "com.melvovel.aiqcore.database.AiqDatabaseHelper",
            "com.melvovel.aiqcore.providers.GenericAiqProvider",
            "com.melvovel.aiqcore.logging.AiqLogging",
            "com.melvovel.aiqcore.push.GcmRegistration",
            "com.melvovel.aiqcore.utils.DeviceIdGenerator",
            "com.melvovel.aiqcordova.utils.CordovaUpdater",
            "com.melvovel.aiqcordova.web.WebViewController",
            "com.melvovel.aiqcordova.protocol.Direct",
            "com.melvovel.aiqui.fragments.LaunchableFragment",
            "com.google.android.gms.iid.InstanceID",
            "io.intercom.android.sdk.Intercom",
            "io.fabric.sdk.android.Fabric",
    };

    /**
     * Null until before() runs; tests use it to add documents and attachments before a sync.
     */
    public BackendServer backend;

    @Override
    protected void before() throws Throwable {
        // Running with -Dtest.logs=true prints android.util.Log output to stdout.
        if (Boolean.getBoolean("test.logs")) {
            ShadowLog.stream = System.out;
        }
        File root = new File(System.getProperty("user.dir"));
        // Paths resolve against the working directory, so tests must run from the project root;
        // port 0 picks a free port, and the generated folder becomes target/backend-data under
        // that root.
        backend = BackendServer.start(new File(root, "stubs/backend-data"), 0);
        backend.startHttps(443, new File(root, "target/backend-tls/server.p12"), "standin");
    }

    @Override
    protected void after() {
        // backend stays null when start() threw, and after() still runs in that case.
        if (backend != null) {
            backend.stop();
        }
        // The next test's application starts like a new process.
        try {
            resetProcess();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and waits (up to 20 s) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, 20 s from now. Each round idles the looper and checks
        // before testing the deadline, so a condition that becomes true on the last round still
        // passes; the 20 ms sleeps let background threads progress.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Logs in through LoginHelper, as the login screen does, and waits for the stored account. */
    public static AiqAccount login() {
        // A one-element array, because the anonymous listener can only write through an
        // effectively final local.
        final boolean[] done = new boolean[1];
        LoginHelper helper = new LoginHelper(context());
        helper.setLoginResultListener(new LoginHelper.LoginResultListener() {
            @Override
            public void onSuccess(AuthResult result) {
                done[0] = true;
            }

            @Override
            public void onError(String username, String errorMessage) {
                // Fails loudly from the callback instead of leaving waitFor to time out after 20
                // s.
                throw new AssertionError(errorMessage);
            }

            @Override
            public void onCancelled() {
                throw new AssertionError("cancelled");
            }
        });
        helper.startLogin(USER, PASSWORD, DEFAULT_API_URL, ORG);
        waitFor(() -> done[0]);
        return AiqAccountManagerImpl.getInstance().getAccount();
    }

    /** Does the system's part of a sync: runs the adapter that AiqSyncService hands out. */
    public static SyncResult sync() throws Exception {
        // create() runs the service's onCreate; syncAdapter is private and read by reflection, so
        // each call gets a new service and adapter.
        AiqSyncService service = Robolectric.buildService(AiqSyncService.class).create().get();
        Field field = AiqSyncService.class.getDeclaredField("syncAdapter");
        field.setAccessible(true);
        AiqSyncAdapter adapter = (AiqSyncAdapter) field.get(service);
        Account account = AiqAccountManagerImpl.getInstance().getAccountFromManager();
        SyncResult result = new SyncResult();
        // Passes null for the authority and the provider client; the SyncResult gathers the
        // adapter's counts and is returned to the caller.
        adapter.onPerformSync(account, new Bundle(), null, null, result);
        // Runs main-thread work posted during the sync before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static void resetProcess() throws Exception {
        // Class.forName also initialises each class; a name missing from the classpath throws and
        // fails after().
        for (String name : PROCESS_STATE) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static non-final fields change: references become null and boolean fields
                // false, while other primitives such as int keep their values and final statics
                // are left alone.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                } else if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == boolean.class) {
                    field.setAccessible(true);
                    field.setBoolean(null, false);
                }
            }
        }
    }
}
