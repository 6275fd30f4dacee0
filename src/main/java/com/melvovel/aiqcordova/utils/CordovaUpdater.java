package com.melvovel.aiqcordova.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.melvovel.aiqcore.managers.LaunchableManagerImpl;
import com.melvovel.aiqcore.networking.AttachmentDownloadCallback;
import com.melvovel.aiqcore.networking.AttachmentDownloaderImpl;
import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.protocol.Launchable;
import com.melvovel.aiqcore.utils.ZipStreamExtractor;

import java.io.File;
import java.io.IOException;

/**
 * The CordovaUpdater handles the installation of Cordova for an AIQ Kit application.
 *
 * A separate key-value store is used to check if the embedded Cordova version has already been installed.
 */
public final class CordovaUpdater implements AttachmentDownloadCallback {
    public static final String CORDOVA_VERSION_KEY = "cordovaVersion";
    public static final String PREFS_NAME = "cordovaUpdaterPrefs";

    private static final String TAG = CordovaUpdater.class.getSimpleName();
    private static final String CORDOVA_ZIP_NAME = "cordova.zip";

    private Context context;

    private CordovaUpdater() {
    }

    private static CordovaUpdater instance;

    /**
     * Lazy singleton with no synchronization; meant for use from one thread.
     */
    public static CordovaUpdater getInstance() {
        if(null == instance) {
            instance = new CordovaUpdater();
        }
        return instance;
    }

    /**
     * Registers this instance for download callbacks; every call adds the callback again.
     */
    public CordovaUpdater initialize(Context context) {
        this.context = context;
        AttachmentDownloaderImpl.getInstance().addAttachmentDownloadCallback(this);
        return this;
    }

    /**
     * Clears the singleton and unregisters the download callback.
     */
    public void deinitialize() {
        Log.d(TAG, "Deinitializing");
        AttachmentDownloaderImpl.getInstance().removeAttachmentDownloadCallback(this);
        instance = null;
    }

    /**
     * Finds all downloaded launchables and extracts Cordova into their content path.
     */
    public void updateAllLaunchables() {
        Log.d(TAG, "Updating Cordova in all launchables");
        // Launchables with an empty content path or in mock mode are skipped.
        for (Launchable launchable : new LaunchableManagerImpl(context).getAll()) {
            String path = launchable.getContentPath();
            if (!TextUtils.isEmpty(path) && !launchable.isMockModeEnabled()) {
                extractCordovaIntoPath(path);
            } else {
                Log.w(TAG, "Path to launchable invalid! [launchableId, path]: [" + launchable.getId() + ", " + path);
            }
        }

        //Update the cordova version
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Version is written even if some extractions failed, so shouldUpdateLaunchables then
        // returns false and they are not retried.
        settings.edit().putInt(CORDOVA_VERSION_KEY, 1).apply();
    }

    /**
     * Extracts Cordova into a given directory.
     *
     * @param path the path to extract Cordova into
     */
    public void extractCordovaIntoPath(String path) {
        File dir = new File(path);
        // A missing or non-directory path is logged and skipped, not created.
        if (!dir.exists() || !dir.isDirectory()) {
            Log.w(TAG, "Couldn't copy Cordova into " + path + ", either the path doesn't exist or it isn't a directory");
            return;
        }

        Log.d(TAG, "Extracting Cordova into: " + path);
        try {
            // Extracts the bundled cordova.zip from the app assets over the target directory.
            new ZipStreamExtractor(context.getAssets().open(CORDOVA_ZIP_NAME)).extractTo(dir, null);
        } catch (IOException e) {
            Log.e(TAG, "Failed to extract Cordova into path", e);
        }
    }

    /**
     * Checks if the current launchables needs to be updated with a newer version of Cordova.
     *
     * @return if the current launchables should be updated with a newer version of Cordova
     */
    public boolean shouldUpdateLaunchables() {
        SharedPreferences settings = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int version = settings.getInt(CORDOVA_VERSION_KEY, 0);
        // True until updateAllLaunchables has recorded version 1; a fresh install reads the
        // default 0.
        return version != 1;
    }

    @Override
    public void onAttachmentDownloaded(Attachment attachment) {
        // Only web app attachments receive Cordova; other content types are ignored.
        if (attachment.getContentType().equals("application/vnd.appear.webapp")) {
            extractCordovaIntoPath(attachment.getLocalPath()); // Where the app is being downloaded to
        }
    }
}
