/*
 * Checks the logout path from three starting points: an account removed through
 * AiqAccountManagerImpl, an account removed from the system AccountManager after a simulated
 * restart, and a stored account whose permissions data is cleared before a restart. The first two
 * tests run the LogoutService the app started by hand, read what the backend recorded, and check
 * that LoginActivity is the next activity started. restartApp clears the old listener and the
 * static instances by reflection so that onCreate builds them again, and it needs a prior login so
 * there is a stored account to reload.
 */
package com.melvovel.aiqcore.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.melvovel.aiqcore.sync.SyncManagerImpl;
import com.melvovel.appeardev.activities.LoginActivity;
import com.melvovel.sitemanager.R;
import com.melvovel.testing.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import standin.backend.BackendServer;

import static com.melvovel.testing.AppTestSupport.context;
import static com.melvovel.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    /**
     * app.backend is the server whose recorded logouts runLogoutService reads.
     */
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    @Test
    public void removingAccountLogsOutAtBackendAndShowsEmptyLogin() throws Exception {
        // The token is kept before removal so the backend's logout can be matched to this login.
        String token = AppTestSupport.login().getToken();
        AppTestSupport.sync();

        // The test relies on removeAccount having started LogoutService; Robolectric only records
        // a started service, so runLogoutService builds and runs it.
        AiqAccountManagerImpl.getInstance().removeAccount();
        BackendServer.Logout logout = runLogoutService();
        assertEquals(token, logout.token);
        assertEquals(AppTestSupport.USER, logout.username);

        assertFalse(AiqAccountManagerImpl.getInstance().hasAccount());
        assertNull(AiqAccountManagerImpl.getInstance().getAccountFromManager());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // The flag is tested with a bit mask because other flags may be set beside
        // FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        assertFalse(login.isFinishing());
        // The login screen built from the recorded intent must not be finishing and must start
        // with an empty password field.
        assertEquals("", ((EditText) login.findViewById(R.id.login_password_input)).getText().toString());
    }

    @Test
    public void accountRemovedInSystemSettingsAfterRestartIsLoggedOut() throws Exception {
        String token = AppTestSupport.login().getToken();
        // restartApp unregisters the first instance's listener, so the removal below can reach
        // only a listener that the new onCreate registered.
        restartApp();

        Account account = AiqAccountManagerImpl.getInstance().getAccountFromManager();
        AccountManager.get(context()).removeAccountExplicitly(account);
        // Idling runs any work the account change posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AiqAccountManagerImpl.getInstance().hasAccount());
        assertEquals(token, runLogoutService().token);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void invalidStoredAccountIsRemovedAtStart() throws Exception {
        AppTestSupport.login();
        Account account = AiqAccountManagerImpl.getInstance().getAccountFromManager();
        // Clearing PERMISSIONS_KEY leaves a stored account that the restart below is expected to
        // remove.
        AccountManager.get(context()).setUserData(account, AiqAccountManagerImpl.PERMISSIONS_KEY, null);
        restartApp();
        // Removal during start-up may be posted to the main looper, so it is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AiqAccountManagerImpl.getInstance().hasAccount());
        assertNull(AiqAccountManagerImpl.getInstance().getAccountFromManager());
    }

    /** Does the system's part: runs the LogoutService the app started and waits for the server to see it. */
    private BackendServer.Logout runLogoutService() {
        // Idling first lets any work posted to the main looper start the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // The loop skips other services the app started; if no LogoutService start was recorded,
        // getNextStartedService returns null and the loop ends in a NullPointerException instead
        // of spinning.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!LogoutService.class.getName().equals(intent.getComponent().getClassName()));
        // create then startCommand(0, 1) runs onCreate and onStartCommand with no flags and start
        // id 1.
        Robolectric.buildService(LogoutService.class, intent).create().startCommand(0, 1);
        // The logout request may finish on another thread, so the backend's list is polled; only
        // the first recorded logout is returned.
        waitFor(() -> !app.backend.logouts().isEmpty());
        return app.backend.logouts().get(0);
    }

    /** A new process with the stored account: the old one's account listener and singletons are gone. */
    private static void restartApp() throws Exception {
        // The listener is removed first; without this the discarded instance would still react to
        // account changes alongside the new one.
        Field listener = AiqAccountManagerImpl.class.getDeclaredField("onAccountsUpdateListener");
        listener.setAccessible(true);
        AccountManager.get(context()).removeOnAccountsUpdatedListener(
                (OnAccountsUpdateListener) listener.get(AiqAccountManagerImpl.getInstance()));
        // Nulling each static instance field makes the next getInstance build a new object, as in
        // a new process.
        for (Class<?> singleton : new Class<?>[]{AiqAccountManagerImpl.class, SyncManagerImpl.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ((Application) context()).onCreate();
        // Activities started before this point are cleared so later checks see only what the
        // restarted app starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }
}
