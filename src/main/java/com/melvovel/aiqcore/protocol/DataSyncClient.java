package com.melvovel.aiqcore.protocol;

import android.util.Log;

import com.melvovel.aiqcore.networking.AiqProtocolException;
import com.melvovel.aiqcore.networking.ConnectionBuilder;
import com.melvovel.aiqcore.utils.AiqLinkNavigator;
import com.melvovel.aiqcore.utils.DeviceIdGenerator;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.Response;

/**
 * Class responsible for connecting to the data sync interface handling the request/response payloads.
 *
 * Each call to DataSyncClient#startDataSync will instruct the platform to start one new data sync. One data sync
 * operation holds the download, upload and push link urls.
 */
public class DataSyncClient {

    private static final String TAG = DataSyncClient.class.getSimpleName();

    private static final String DOWNLOAD_KEY = "download";
    private static final String UPLOAD_KEY = "upload";
    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String PUSH_KEY = "push";

    private final String startDataSyncUrl;
    private final DeviceIdGenerator deviceIdGenerator;

    /**
     * Creates a new data sync client.
     *
     * @param startDataSyncUrl the url to the start data sync link
     * @param deviceIdGenerator the device id generator
     */
    public DataSyncClient(String startDataSyncUrl, DeviceIdGenerator deviceIdGenerator) {
        this.startDataSyncUrl = startDataSyncUrl;
        this.deviceIdGenerator = deviceIdGenerator;
    }

    /**
     * Asks the platform to start a data sync operation giving back the urls to fetch the links.
     *
     * @return the data sync object containing the download, upload and push links
     * @throws IOException when an exceptional condition occurred on either the request or the response
     */
    public DataSync startDataSync() throws IOException {
        // A failed HTTP status gives an empty JSON object rather than an exception. What follow
        // then returns for the missing links depends on AiqLinkNavigator.
        JsonObject startDataSyncResponse = getStartDataSync();
        // Links are resolved against the start URL, which is passed as the base.
        AiqLinkNavigator linkNavigator = new AiqLinkNavigator(startDataSyncUrl, startDataSyncResponse);

        String downloadUrl = linkNavigator.follow(DOWNLOAD_KEY);
        String uploadUrl = linkNavigator.follow(UPLOAD_KEY);
        String pushUrl = linkNavigator.follow(PUSH_KEY);

        return new DataSync(downloadUrl, uploadUrl, pushUrl);
    }

    private JsonObject getStartDataSync() throws AiqProtocolException {
        try {
            JsonObject startSyncBody = new JsonObject();
            // The platform ties the sync to this device id.
            startSyncBody.addProperty(DEVICE_ID_KEY, deviceIdGenerator.getDeviceId());
            Response response = new ConnectionBuilder()
                    .post(startDataSyncUrl)
                    .body(startSyncBody)
                    .execute();

            final JsonObject startDataSyncResponse;
            if(response.isSuccessful()) {
                JsonParser jsonParser = new JsonParser();
                // A body that is not a JSON object makes getAsJsonObject throw
                // IllegalStateException, which the IOException catch does not wrap.
                startDataSyncResponse = jsonParser.parse(response.body().string()).getAsJsonObject();
            } else {
                Log.d(TAG, "Couldn't start datasync! Code received from platform: " + response.code() + " " + response.message());
                response.close();
                startDataSyncResponse = new JsonObject();
            }

            return startDataSyncResponse;
        } catch (IOException e) {
            throw new AiqProtocolException(e);
        }
    }

    /**
     * Encapsulates the download, upload and push urls of a data sync.
     */
    public class DataSync {

        private final String downloadUrl;
        private final String uploadUrl;
        private final String pushUrl;

        public DataSync(String downloadUrl, String uploadUrl, String pushUrl) {
            this.downloadUrl = downloadUrl;
            this.uploadUrl = uploadUrl;
            this.pushUrl = pushUrl;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getUploadUrl() {
            return uploadUrl;
        }

        public String getPushUrl() {
            return pushUrl;
        }
    }
}
