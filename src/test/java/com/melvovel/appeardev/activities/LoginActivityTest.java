package com.melvovel.appeardev.activities;

import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.sitemanager.R;
import com.melvovel.sitemanager.activities.SiteManagerMainActivity;
import com.melvovel.testing.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.melvovel.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    @Test
    public void goodLoginStoresAccountAndOpensMainScreen() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button login = (Button) activity.findViewById(R.id.login_button);
        ((EditText) activity.findViewById(R.id.login_username_input)).setText(AppTestSupport.USER);
        ((EditText) activity.findViewById(R.id.login_password_input)).setText(AppTestSupport.PASSWORD);
        ((EditText) activity.findViewById(R.id.login_organization_input)).setText(AppTestSupport.ORG);
        assertTrue(login.isEnabled());

        login.performClick();
        waitFor(activity::isFinishing);

        AiqAccount account = AiqAccountManagerImpl.getInstance().getAccount();
        assertNotNull(account);
        assertTrue(account.isValid());
        assertEquals(1, AccountManager.get(activity).getAccountsByType(activity.getString(R.string.ACCOUNT_TYPE)).length);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SiteManagerMainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(next, 0).activityInfo.name);
    }
}
