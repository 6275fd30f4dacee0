/*
 * Checks that after the backend revokes tokens, a sync leads to the stored account being removed
 * from AiqAccountManagerImpl and the system AccountManager, and to LoginActivity being started.
 */
package com.melvovel.aiqcore.networking;

import android.accounts.AccountManager;

import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.appeardev.activities.LoginActivity;
import com.melvovel.sitemanager.R;
import com.melvovel.testing.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melvovel.testing.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnauthorizedInterceptorTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    @Test
    public void tokenTheBackendNoLongerAcceptsRemovesTheAccount() throws Exception {
        assertNotNull(AppTestSupport.login());
        // From here the backend refuses the token login received, so the sync below is rejected.
        app.backend.revokeTokens();

        AppTestSupport.sync();
        // The account is polled for, since its removal follows the sync's refused request.
        AppTestSupport.waitFor(() -> AiqAccountManagerImpl.getInstance().getAccount() == null);

        assertEquals(0, AccountManager.get(context()).getAccountsByType(context().getString(R.string.ACCOUNT_TYPE)).length);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
