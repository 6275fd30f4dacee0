/*
 * Robolectric tests for LoginActivity against the AppTestSupport backend: a good login, field
 * validation, the server's error messages, and the add-account flow started through the
 * authenticator service's binder. The login helper fills the three inputs and taps the button. The
 * outcome arrives asynchronously, so tests wait for the activity to finish or for an error dialog.
 * The stored account is checked through both the app's account manager and the system
 * AccountManager.
 */
package com.melvovel.appeardev.activities;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.appeardev.authentication.AccountAuthenticatorService;
import com.melvovel.sitemanager.R;
import com.melvovel.sitemanager.activities.SiteManagerMainActivity;
import com.melvovel.testing.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.melvovel.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    @Test
    public void goodLoginStoresAccountAndOpensMainScreen() {
        // setup takes the activity through create, start and resume, so its views are ready for
        // input.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        login(activity, AppTestSupport.PASSWORD, AppTestSupport.ORG);
        // The outcome arrives asynchronously, so the account is read only after the activity has
        // finished.
        waitFor(activity::isFinishing);

        AiqAccount account = AiqAccountManagerImpl.getInstance().getAccount();
        assertTrue(account.isValid());
        // Exactly one system account of the app's type must exist after the login.
        assertEquals(1, AccountManager.get(activity).getAccountsByType(activity.getString(R.string.ACCOUNT_TYPE)).length);
        // The started intent is resolved through the package manager, so the check holds for
        // whichever activity it resolves to.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SiteManagerMainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(next, 0).activityInfo.name);

        // The user name and organisation are remembered for the next login screen.
        controller.pause().stop().destroy();
        // A new instance reads the remembered values; the password field is not checked.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(AppTestSupport.USER, text(again, R.id.login_username_input));
        assertEquals(AppTestSupport.ORG, text(again, R.id.login_organization_input));
    }

    @Test
    public void loginButtonNeedsEveryFieldAndClearButtonsEmptyThem() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button login = (Button) activity.findViewById(R.id.login_button);
        ((EditText) activity.findViewById(R.id.login_username_input)).setText("someone");
        ((EditText) activity.findViewById(R.id.login_password_input)).setText("secret");
        // With the organisation still empty, two filled fields are not enough.
        assertFalse(login.isEnabled());
        ((EditText) activity.findViewById(R.id.login_organization_input)).setText("org");
        assertTrue(login.isEnabled());

        // The clear button empties its field, and the button's enabled state follows at once.
        activity.findViewById(R.id.login_password_clear).performClick();
        assertEquals("", text(activity, R.id.login_password_input));
        assertFalse(login.isEnabled());
    }

    @Test
    public void wrongPasswordOrUnknownOrganisationShowsTheServersMessage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // errorMessage waits for the next AlertDialog; login resets the dialog record first, so
        // the second attempt cannot pick up the first one's dialog.
        login(activity, "wrong", AppTestSupport.ORG);
        assertEquals("Wrong user name or password", errorMessage());
        assertNull(AiqAccountManagerImpl.getInstance().getAccount());
        // After a failed attempt the form is enabled again for a retry.
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
        assertTrue(activity.findViewById(R.id.login_username_input).isEnabled());

        // The message for an unknown organisation comes from the server, so only its presence is
        // checked.
        login(activity, AppTestSupport.PASSWORD, "nosuchorg");
        assertNotNull(errorMessage());
        assertFalse(activity.isFinishing());
        assertNull(AiqAccountManagerImpl.getInstance().getAccount());
    }

    @Test
    public void addAccountFromSystemSettingsReportsTheNewAccount() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // The service's binder for the authenticator intent is wrapped as IAccountAuthenticator
        // and called directly, as AccountManager would call it.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AccountAuthenticatorService.class).create().get()
                        .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // The first onResult carries the login intent from addAccount, and the second carries the
        // new account once login finishes; a third result would overwrite the second.
        final Bundle[] results = new Bundle[2];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                results[results[0] == null ? 0 : 1] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Any error from the authenticator fails the test with its message.
                throw new AssertionError(errorMessage);
            }
        };
        String accountType = AppTestSupport.context().getString(R.string.ACCOUNT_TYPE);
        // addAccount answers through onResult with a bundle holding KEY_INTENT; no account exists
        // yet.
        authenticator.addAccount(response, accountType, null, null, new Bundle());

        Intent intent = results[0].getParcelable(AccountManager.KEY_INTENT);
        // Starting LoginActivity from that intent links the login to the pending response, whose
        // second result is read after the activity finishes.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        login(activity, AppTestSupport.PASSWORD, AppTestSupport.ORG);
        waitFor(activity::isFinishing);

        assertEquals(AppTestSupport.USER, results[1].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(accountType, results[1].getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals(1, AccountManager.get(activity).getAccountsByType(accountType).length);
    }

    private static void login(LoginActivity activity, String password, String organisation) {
        // Clearing the dialog record makes errorMessage wait for a dialog from this attempt rather
        // than return an older one.
        ShadowDialog.reset();
        ((EditText) activity.findViewById(R.id.login_username_input)).setText(AppTestSupport.USER);
        ((EditText) activity.findViewById(R.id.login_password_input)).setText(password);
        ((EditText) activity.findViewById(R.id.login_organization_input)).setText(organisation);
        // Tapping starts the login; this helper does not wait for it.
        activity.findViewById(R.id.login_button).performClick();
    }

    /** Waits for the login error dialog and returns its message. */
    private static String errorMessage() {
        // A dialog that is not an AlertDialog, shown while the login runs, does not end the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the framework's message view inside an alert dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(LoginActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
