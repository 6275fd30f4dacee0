package com.melvovel.aiqcore.sync.remote;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.managers.StoreException;
import com.melvovel.aiqcore.managers.SyncStatusStore;
import com.melvovel.aiqcore.managers.SyncStatusStoreImpl;
import com.melvovel.aiqcore.networking.AiqProtocolException;
import com.melvovel.aiqcore.networking.ConnectionBuilder;
import com.melvovel.aiqcore.protocol.DataSyncClient;
import com.melvovel.aiqcore.protocol.SyncStatusUpdater;
import com.melvovel.aiqcore.utils.DeviceIdGenerator;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * A ChangeFeedDownloader downloads an AiqAccount's change feed
 *
 */
public class ChangeFeedDownloader
{
    private static final String TAG = "ChangeFeedDownloader";

    private final DeviceIdGenerator deviceIdGenerator;
    private final AiqAccount account;
    private final SyncStatusStore statusStore;
    /**
     * Set by nextChangesUrlFromStore and read by updateChangesUrl, so getChangesStream must run
     * before updateChangesUrl on the same instance.
     */
    private String nextDownloadUrl;

    /**
     * Creates a new ChangeFeedDownloader for a given context and {@link AiqAccount}
     *
     * @param context a Context instance
     * @param account the account to sync with
     */
    public ChangeFeedDownloader(Context context, AiqAccount account)
    {
        this.account = account;
        this.statusStore = new SyncStatusStoreImpl(context, account);
        deviceIdGenerator = new DeviceIdGenerator(context);
    }

    /**
     * This method downloads the changes feed from the server
     *
     * @return an InputStream that contains the data stream
     * @throws StoreException
     * @throws IOException
     */
    public InputStream getChangesStream() throws StoreException, IOException {
        // Any IOException from the request or body propagates unchanged to the caller; an error
        // answer is not a feed.
        Response response = new ConnectionBuilder().get(nextChangesUrlFromStore()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new AiqProtocolException("Change feed request failed with status " + response.code());
        }
        return response.body().byteStream();
    }

    /**
     * Updates the changes url to latest from the server
     *
     * @param changes the new changes to write to the store
     */
    public void updateChangesUrl(JsonObject changes) throws StoreException {
        (new SyncStatusUpdater(nextDownloadUrl, changes, statusStore)).update();
    }

    /**
     * Clears stored sync URLs, so the next getChangesStream starts a new data sync session.
     */
    public void cleanSyncStatusStore() {
        statusStore.clean();
    }

    /**
     * Gets the next changes url from the store if it exist, otherwise initializes it from the server
     *
     * @return a string containing the changes url
     * @throws StoreException
     * @throws IOException
     */
    private String nextChangesUrlFromStore() throws StoreException, IOException {
        nextDownloadUrl = statusStore.getNextDownloadUrl();
        String nextUploadUrl = statusStore.getNextUploadUrl();

        Log.d(TAG, "nextDownloadUrl in db [" + nextDownloadUrl + "]");
        Log.d(TAG, "nextUploadUrl in db [" + nextUploadUrl + "]");

        // Both URLs are required; if either is missing, the whole session is started again and all
        // three URLs are rewritten, even when the download URL was present.
        if (TextUtils.isEmpty(nextDownloadUrl) || TextUtils.isEmpty(nextUploadUrl)) {
            nextDownloadUrl = initializeDataSyncSession();
        }

        return nextDownloadUrl;
    }

    /**
     * Starts a server session and stores the download, upload and push URLs. The logout URL is
     * stored first, so a failed start can still leave it stored.
     */
    private String initializeDataSyncSession() throws StoreException, IOException
    {
        String logoutUrl = account.getLogoutUrl();
        // Without a logout URL the account is removed before the exception is thrown, so a caller
        // that retries finds no account.
        if (logoutUrl == null) {
            AiqAccountManagerImpl.getInstance().removeAccount();
            throw new StoreException("Can't store a new logout URL because it's gone missing");
        }

        statusStore.setLogoutUrl(logoutUrl);

        String startDataSyncUrl = account.getStartDataSyncUrl();
        DataSyncClient client = new DataSyncClient(startDataSyncUrl, deviceIdGenerator);
        DataSyncClient.DataSync dataSync = client.startDataSync();

        statusStore.setNextDownloadUrl(dataSync.getDownloadUrl());
        statusStore.setNextUploadUrl(dataSync.getUploadUrl());
        statusStore.setPushUrl(dataSync.getPushUrl());
        return dataSync.getDownloadUrl();
    }
}
