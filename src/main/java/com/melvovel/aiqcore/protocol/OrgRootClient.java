/*
 * Looks up an organisation's root document on the platform and extracts its token and device links
 * from it. Callers run fetchOrgRoot first, then check didFail and read getOrgRoot, which stays
 * null until a parse succeeds. getFailReason turns the outcome into a user-facing message. The
 * response, the result and the failure flag are instance state shared between these calls, and the
 * flag is never cleared once set.
 */
package com.melvovel.aiqcore.protocol;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.melvovel.aiqcore.R;
import com.melvovel.aiqcore.networking.AiqProtocolException;
import com.melvovel.aiqcore.networking.ConnectionBuilder;
import com.melvovel.aiqcore.utils.AiqLinkNavigator;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Response;

public class OrgRootClient {
    private static final String TAG = "OrgRootClient";

    /**
     * Filled with apiRootUrl, then the encoded organisation name as the orgName query parameter.
     */
    private static final String ORG_ROOT_URL = "%s?orgName=%s";

    private static final String TOKEN_KEY = "token";
    private static final String DEVICE_KEY = "device";

    private Context context;
    private String apiRootUrl;
    private String orgName;

    private OrgRoot orgRoot;

    private boolean didFailToGetOrgRoot = false;
    /**
     * Kept after fetchOrgRoot so that getFailReason can read its status code.
     */
    private Response response;

    public OrgRootClient(Context context, String apiRootUrl, String orgName) {
        this.context = context;
        this.apiRootUrl = apiRootUrl;
        this.orgName = orgName;
    }

    public boolean didFail() {
        return didFailToGetOrgRoot;
    }

    /**
     * Only a 404 reply maps to the no-organization message. A network error, a parse error or any
     * other status gives the generic login error, and no failure gives an empty string.
     */
    public String getFailReason() {
        if (didFailToGetOrgRoot) {
            if (response != null && response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                return context.getString(R.string.login_no_organization);
            } else {
                return context.getString(R.string.login_error_generic);
            }
        } else {
            return "";
        }
    }

    public void fetchOrgRoot() {
        // Uri.encode percent-encodes the name, so "my org" is sent as "my%20org" and cannot break
        // the query string.
        final String url = String.format(ORG_ROOT_URL, apiRootUrl, Uri.encode(orgName));
        try {
            response = new ConnectionBuilder()
                    .get(url)
                    .execute();
        } catch (IOException e) {
            Log.e(TAG, "Couldn't fetch org root", e);
            didFailToGetOrgRoot = true;
            return;
        }

        // A successful reply goes on to parsing, which reads the body. An unsuccessful one is
        // logged and closed here, because its body is not needed.
        if (response == null || response.isSuccessful()) {
            parseOrgRoot();
        } else {
            Log.d(TAG, "Couldn't fetch org root, got " + response.code() + " from the platform with the message " +
                    "\"" + response.message() + "\"");
            response.close();
            didFailToGetOrgRoot = true;
        }
    }

    public OrgRoot getOrgRoot() {
        return orgRoot;
    }

    /**
     * Parses the body as a JSON object and follows its token and device links through a navigator
     * built with apiRootUrl. Both links must resolve before orgRoot is set, so a failure in either
     * leaves it null and marks the client failed.
     */
    private void parseOrgRoot() {
        try {
            JsonParser parser = new JsonParser();
            JsonObject orgRootJson = parser.parse(response.body().string()).getAsJsonObject();
            final AiqLinkNavigator orgNavi = new AiqLinkNavigator(apiRootUrl, orgRootJson);
            final String tokenUrl = orgNavi.follow(TOKEN_KEY);
            final String deviceUrl = orgNavi.follow(DEVICE_KEY);
            orgRoot = new OrgRoot(tokenUrl, deviceUrl);
        } catch (AiqProtocolException e) {
            Log.e(TAG, "AIQ Protocol exception when parsing org root", e);
            didFailToGetOrgRoot = true;
        } catch (IOException e) {
            Log.e(TAG, "Couldn't parse org root", e);
            didFailToGetOrgRoot = true;
        }
    }

    /**
     * Immutable pair of the URLs taken from the org root.
     */
    public static class OrgRoot {
        private final String tokenUrl;
        private final String deviceUrl;

        public OrgRoot(String tokenUrl, String deviceUrl) {
            this.tokenUrl = tokenUrl;
            this.deviceUrl = deviceUrl;
        }

        public String getTokenUrl() {
            return tokenUrl;
        }

        public String getDeviceUrl() {
            return deviceUrl;
        }
    }

}
