/*
 * The start: does the host's part for this app, whose host here is Robolectric. It starts the
 * backend stand-in (stubs/backend) on loopback, launches the app as its launcher would (the
 * application class, then the manifest's launcher activity), prints what the screen shows and
 * writes a PNG screenshot of it. Given a user, password and organisation, it types them into the
 * login screen, presses Login, does the system's part of the sync (runs the sync adapter that
 * AiqSyncService hands out, as the system would for the requested sync) and shows the main screen
 * the same way. Not a test: run it with build/start.sh.
 */
package standin.start;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.sync.AiqSyncAdapter;
import com.melvovel.aiqcore.sync.AiqSyncService;
import com.melvovel.sitemanager.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as a single JUnit test so that Robolectric sets up its sandboxed Android runtime: main
 * hands the credentials through a system property, and launch then drives the screens. The helpers
 * move the app forward by idling the main looper in 20 ms steps: idle runs for a fixed time, and
 * waitFor stops once its condition holds or after 30 seconds, without failing if the condition
 * never comes true. When fewer than three credentials are given, only the login screen is shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleApiAvailability.Util.class},
        instrumentedPackages = "com.google.android.gms.common")
public class AppLauncher {
    public static void main(String[] args) {
        // Handed on as a property: Robolectric loads this class again in its sandbox.
        System.setProperty("start.credentials", String.join("\n", args));
        Result result = new JUnitCore().run(AppLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        File root = new File(System.getProperty("user.dir"));
        BackendServer backend = BackendServer.start(new File(root, "stubs/backend-data"), 0);
        backend.startHttps(443, new File(root, "target/backend-tls/server.p12"), "standin");
        System.out.println("Backend stand-in: " + backend.apiUrl() + " (and https://main.site-two.example/api)");
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity login = start(launch);
            show(login, "login");
            String[] credentials = System.getProperty("start.credentials", "").split("\n");
            if (credentials.length < 3) {
                return;
            }
            ((EditText) login.findViewById(R.id.login_username_input)).setText(credentials[0]);
            ((EditText) login.findViewById(R.id.login_password_input)).setText(credentials[1]);
            ((EditText) login.findViewById(R.id.login_organization_input)).setText(credentials[2]);
            login.findViewById(R.id.login_button).performClick();
            System.out.println("Pressed Login as " + credentials[0] + " of " + credentials[2]);
            waitFor(() -> login.isFinishing() || login.findViewById(R.id.login_button).isEnabled());
            if (!login.isFinishing()) {
                show(login, "login-error");
                return;
            }
            Activity main = start(shadowOf(login).getNextStartedActivity());
            runRequestedSync();
            waitFor(() -> !main.findViewById(R.id.main_progress_bar).isShown());
            idle(1000);
            show(main, "main");
        } finally {
            backend.stop();
        }
    }

    private static Activity start(Intent intent) throws Exception {
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The system's part: runs the sync the app asked for with the adapter AiqSyncService hands out. */
    private static void runRequestedSync() throws Exception {
        Account account = AiqAccountManagerImpl.getInstance().getAccountFromManager();
        String authority = RuntimeEnvironment.getApplication().getString(R.string.CONTENT_AUTHORITY);
        if (ShadowContentResolver.getStatus(account, authority).syncRequests == 0) {
            System.out.println("No sync was requested");
            return;
        }
        AiqSyncService service = Robolectric.buildService(AiqSyncService.class).create().get();
        Field field = AiqSyncService.class.getDeclaredField("syncAdapter");
        field.setAccessible(true);
        // Unlike the platform's sync manager, the adapter here gets a null ContentProviderClient,
        // where the system acquires one for the authority. It also gets an empty extras Bundle and
        // runs once on the calling thread, not on the adapter's own background thread.
        SyncResult result = new SyncResult();
        ((AiqSyncAdapter) field.get(service)).onPerformSync(account, new Bundle(), authority,
                null, result);
        System.out.println("Sync ran: " + (result.hasError() ? "failed " + result : "ok"));
    }

    private static void show(Activity activity, String name) throws Exception {
        idle(300);
        View root = activity.getWindow().getDecorView();
        System.out.println("== Screen: " + activity.getClass().getSimpleName() + " ==");
        if (activity instanceof android.support.v7.app.AppCompatActivity
                && ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar() != null) {
            android.support.v7.app.ActionBar bar = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar();
            System.out.println("  [ActionBar] " + bar.getTitle() + (bar.getSubtitle() != null ? " / " + bar.getSubtitle() : ""));
        }
        print(root, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("  -- Dialog on top --");
                print(dialog.getWindow().getDecorView(), "    ");
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() > 0 ? safeName(view) : "";
        String kind = view.getClass().getSimpleName();
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println(indent + "[" + kind + " " + id + "] " + (edit.getText().length() > 0
                    ? (edit.getInputType() & 0x80) != 0 ? "••••" : edit.getText() : "hint: " + edit.getHint())
                    + (edit.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[" + kind + " " + id + "] " + ((TextView) view).getText()
                    + (view.isClickable() && !view.isEnabled() ? " (disabled)" : ""));
        } else if (view instanceof ImageView && id.length() > 0) {
            System.out.println(indent + "[" + kind + " " + id + "]");
        } else if (view instanceof ProgressBar) {
            System.out.println(indent + "[" + kind + " " + id + "] " + ((ProgressBar) view).getProgress() + "%");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
