/*
 * Application entry point that sets up crash reporting, Intercom, the account manager and sync
 * once per process start. A listener registered on the account manager drives the per-account
 * lifecycle. An account change calls initializeForAccount, which points logging at the shared
 * analytics tracker, starts the attachment downloader, identifies the user and company to Intercom
 * and lets the Cordova updater refresh launchables. Removing the account calls deinitialize and
 * restarts LoginActivity. An account already stored at startup gets the same setup directly, plus
 * a retry of failed downloads.
 */
package com.melvovel.appeardev;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.melvovel.aiqcordova.utils.CordovaUpdater;
import com.melvovel.aiqcore.auth.AccountChangedListener;
import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.logging.AiqLogging;
import com.melvovel.aiqcore.networking.AttachmentDownloaderImpl;
import com.melvovel.aiqcore.sync.SyncManagerImpl;
import com.melvovel.appeardev.activities.LoginActivity;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Company;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

public class MainApp extends Application {

    private static final String TAG = MainApp.class.getSimpleName();
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        Intercom.initialize(this, "android_sdk-YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
        // The account manager is initialized before the listener is added and before getAccount is
        // read below.
        AiqAccountManagerImpl.getInstance().initialize(this);

        AiqAccountManagerImpl.getInstance().addAccountChangedListener(new AccountChangedListener() {
            @Override
            public void onAccountChanged(AiqAccount account) {
                initializeForAccount(account);
            }

            @Override
            public void onAccountRemoved() {
                deinitialize();

                // TAG is the simple class name, so log lines read "MainApp".
                Log.d(TAG, "Account removed, restarting LoginActivity");
                Intent restart = new Intent(MainApp.this, LoginActivity.class);
                // NEW_TASK is needed to start an activity from the Application context. Combined
                // with CLEAR_TASK it discards the existing task, so Back cannot return into
                // screens of the removed account.
                restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(restart);
            }
        });
        SyncManagerImpl.getInstance().initialize(this);

        AiqAccount existing = AiqAccountManagerImpl.getInstance().getAccount();
        if (existing != null) {
            // Runs the per-account setup for an account that existed before this process started.
            // Only this path also resumes failed attachment downloads.
            initializeForAccount(existing);
            AttachmentDownloaderImpl.getInstance().resumeFailedDownloads();
        }
    }

    /**
     * Gets the default {@link com.google.android.gms.analytics.Tracker} for this {@link android.app.Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Lazily creates one tracker and returns that same instance on every later call.
        // synchronized keeps two threads from each creating a tracker.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker("UA-XXXXXXXX-X");
        }
        return tracker;
    }

    /**
     * Wires every per-account service for the given account; deinitialize undoes the downloader,
     * updater and Intercom parts.
     */
    private void initializeForAccount(AiqAccount account) {
        AiqLogging.getInstance().useTracker(getDefaultTracker());
        AttachmentDownloaderImpl.getInstance().initialize(this, account);

        String userId = account.getId();
        Registration userRegistration = Registration.create().withUserId(userId);
        Intercom.client().registerIdentifiedUser(userRegistration);
        // Name and id are both the lowercased organization name, so "Acme" and "ACME" map to one
        // Intercom company.
        Company company = new Company.Builder()
                .withName(account.getOrgName().toLowerCase())
                .withCompanyId(account.getOrgName().toLowerCase())
                .build();
        UserAttributes attributes = new UserAttributes.Builder()
                .withName(account.getFullName())
                .withEmail(account.getEmail())
                .withCompany(company)
                .build();
        Intercom.client().updateUser(attributes);

        // Update all launchables when the updater asks for it.
        CordovaUpdater cordovaUpdater = CordovaUpdater.getInstance().initialize(this);
        if (cordovaUpdater.shouldUpdateLaunchables()) {
            cordovaUpdater.updateAllLaunchables();
        }
    }

    /**
     * Tears down the per-account services in the reverse direction of initializeForAccount; the
     * account-removed handler calls it before restarting the login screen.
     */
    private void deinitialize() {
        AttachmentDownloaderImpl.getInstance().deinitialize();
        CordovaUpdater.getInstance().deinitialize();
        Intercom.client().logout();
    }
}
