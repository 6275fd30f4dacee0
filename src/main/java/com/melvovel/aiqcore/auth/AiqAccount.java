package com.melvovel.aiqcore.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an account, containing the token and all meta-data of the account.
 */
public class AiqAccount {
    private static final String TAG = AiqAccount.class.getSimpleName();

    private static final String ID_KEY = "id";

    private String id;
    private String token;
    private String username;
    private String fullName;
    private String email;
    private String orgName;
    private String deviceUrl;
    private String hashCode;
    private String startDataSyncUrl;
    private String logoutUrl;
    private String directUrl;
    private String coMessageUrl;
    private String profile;
    private String roles;
    private String groups;
    private String permissions;
    private String protocolVersion;
    private String syncInterval;

    //Reads the account information from the account manager
    public static AiqAccount fromAccountManager(final AccountManager accountManager, final Account account, final String token) {
        //Note: start data sync url, direct url, and comessage url might be null
        return new AiqAccount(
                accountManager.getUserData(account, ID_KEY),
                token,
                account.name,
                accountManager.getUserData(account, AiqAccountManagerImpl.FULL_NAME_KEY),
                accountManager.getUserData(account, AiqAccountManagerImpl.EMAIL_KEY),
                accountManager.getUserData(account, AiqAccountManagerImpl.ORGANIZATION_NAME_KEY),
                accountManager.getUserData(account, AiqAccountManagerImpl.DEVICE_URL_KEY),
                accountManager.getUserData(account, AiqAccountManagerImpl.PROFILE_KEY),
                accountManager.getUserData(account, AiqAccountManagerImpl.ROLES_KEY),
                accountManager.getUserData(account, AiqAccountManagerImpl.GROUPS_KEY),
                accountManager.getUserData(account, AiqAccountManagerImpl.PERMISSIONS_KEY),
                accountManager.getUserData(account, AiqAccountManagerImpl.PROTOCOL_VERSION_KEY),
                accountManager.getUserData(account, AiqAccountManagerImpl.SYNC_INTERVAL_KEY),
                accountManager.getUserData(account, AiqAccountManagerImpl.START_DATA_SYNC_URL_KEY),
                accountManager.getUserData(account, AiqAccountManagerImpl.LOGOUT_URL_KEY),
                accountManager.getUserData(account, AiqAccountManagerImpl.DIRECT_URL_KEY),
                accountManager.getUserData(account,AiqAccountManagerImpl.CO_MESSAGE_URL_KEY));


    }

    //Construct the account and its hash code
    protected AiqAccount(final String id, final String token, final String username, final String fullName, final String email, final String orgName, final String deviceUrl, final String profile, final String roles, final String groups, final String permissions, final String protocolVersion, final String syncInterval, final String startDataSyncUrl,
                         final String logoutUrl, final String directUrl, final String coMessageUrl) {
        this.id = id;
        this.token = token;
        this.username = username;
        this.fullName = fullName;
        this.email = email;
        this.orgName = orgName;
        this.deviceUrl = deviceUrl;
        this.profile = profile;
        this.roles = roles;
        this.groups = groups;
        this.permissions = permissions;
        this.hashCode = computeHash();
        this.startDataSyncUrl = startDataSyncUrl;
        this.logoutUrl = logoutUrl;
        this.directUrl = directUrl;
        this.coMessageUrl = coMessageUrl;
        this.protocolVersion = protocolVersion;
        this.syncInterval = syncInterval;
    }

    //Get the authentication token
    public String getToken() {
        return token;
    }

    //Get the username
    public String getUsername() {
        return username;
    }

    //Get the full name
    public String getFullName() {
        return fullName;
    }

    //Get the email
    public String getEmail() {
        return email;
    }

    //Get the organization
    public String getOrgName() {
        return orgName;
    }

    //Get the device url
    public String getDeviceUrl() {
        return deviceUrl;
    }

    //Get the account id
    public String getId() {
        return id;
    }

    //Get the profile as a JSON Object
    public JSONObject getProfile() throws JSONException {
        return new JSONObject(profile);
    }

    //Get the roles as a string array
    public String[] getRoles() throws JSONException {
        return getArrayFromJson(roles);
    }

    //Get the groups as a String array
    public String[] getGroups() throws JSONException {
        return getArrayFromJson(groups);
    }

    //Get the permissions as a string array
    public String[] getPermissions() throws JSONException {
        return getArrayFromJson(permissions);
    }

    //Get the data sync url
    public String getStartDataSyncUrl() {
        return startDataSyncUrl;
    }

    //Get the logout url
    public String getLogoutUrl() {
        return logoutUrl;
    }

    //Get the direct url
    public String getDirectUrl() {
        return directUrl;
    }

    //Get the co message url
    public String getCoMessageUrl() {
        return coMessageUrl;
    }

    //Get the protocol version
    public String getProtocolVersion() {
        return protocolVersion;
    }

    //Get the synchronization interval
    public int getSyncInterval() {
        int syncInterval = -1;

        try {
            syncInterval = Integer.parseInt(this.syncInterval);
        } catch (final NumberFormatException e) {
            Log.w(TAG, "Could not parse the sync interval value", e);
        }

        return syncInterval;
    }

    @Deprecated
    public JSONObject asJSON() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put(ID_KEY, id);
        jsonObject.put(AiqAccountManagerImpl.USERNAME_KEY, username);

        if (fullName != null) {
            jsonObject.put(AiqAccountManagerImpl.FULL_NAME_KEY, fullName);
        }

        if (email != null) {
            jsonObject.put(AiqAccountManagerImpl.EMAIL_KEY, email);
        }

        jsonObject.put(AiqAccountManagerImpl.PROFILE_KEY, new JSONObject(profile));
        jsonObject.put(AiqAccountManagerImpl.ROLES_KEY, new JSONArray(roles));
        jsonObject.put(AiqAccountManagerImpl.GROUPS_KEY, new JSONArray(groups));
        jsonObject.put(AiqAccountManagerImpl.PERMISSIONS_KEY, new JSONArray(permissions));

        return jsonObject;
    }

    public JsonObject asJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(ID_KEY, id);
        jsonObject.addProperty(AiqAccountManagerImpl.USERNAME_KEY, username);

        if (fullName != null) {
            jsonObject.addProperty(AiqAccountManagerImpl.FULL_NAME_KEY, fullName);
        }

        if (email != null) {
            jsonObject.addProperty(AiqAccountManagerImpl.EMAIL_KEY, email);
        }

        JsonParser parser = new JsonParser();

        jsonObject.add(AiqAccountManagerImpl.PROFILE_KEY, parser.parse(profile));
        jsonObject.add(AiqAccountManagerImpl.ROLES_KEY, parser.parse(roles));
        jsonObject.add(AiqAccountManagerImpl.GROUPS_KEY, parser.parse(groups));
        jsonObject.add(AiqAccountManagerImpl.PERMISSIONS_KEY, parser.parse(permissions));

        return jsonObject;
    }

    /**
     * Query whether or not the current user has the specified permission.
     *
     * @param permission the permission to query for
     * @return true if the user has the specified permission, otherwise false
     */
    public boolean hasPermission(final String permission) {
        if (permission == null) {
            return false;
        }

        try {
            final JSONArray permissions = new JSONArray(this.permissions);
            for (int i = 0; i < permissions.length(); ++i) {
                if (permissions.getString(i).equals(permission)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            return false;
        }

        return false;
    }

    /**
     * Convenience method for fetching a hashed string representation of the account that can be used
     * for example as unique path elements. The hash is computed from the device URL, organization name and username.
     *
     * @return a hashed string
     */
    public String getHashCode() {
        return hashCode;
    }

    /**
     * Determine whether the given login session is the same as this login session.
     *
     * @param account the account to check
     * @return true if the sessions are the same, otherwise false
     */
    public boolean isSameAccountAndSession(final AiqAccount account) {
        return (account != null
                && token.equals(account.token)
                && id.equals(account.id)
                && username.equals(account.username)
                && orgName.equals(account.orgName)
                && deviceUrl.equals(account.deviceUrl)
        );
    }

    //Checks for account validity
    public boolean isValid() {
        return (!TextUtils.isEmpty(token)
                && !TextUtils.isEmpty(id)
                && !TextUtils.isEmpty(username)
                && !TextUtils.isEmpty(orgName)
                && !TextUtils.isEmpty(deviceUrl)
                && !TextUtils.isEmpty(profile)
                && !TextUtils.isEmpty(roles)
                && !TextUtils.isEmpty(groups)
                && !TextUtils.isEmpty(permissions)
        );
    }

    //Parses a JSON array string into a string array
    private String[] getArrayFromJson(final String arrayString) throws JSONException {
        final JSONArray jsonArray = new JSONArray(arrayString);
        final String[] array = new String[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); ++i) {
            array[i] = jsonArray.getString(i);
        }

        return array;
    }

    //Computes the hash code
    private String computeHash() {
        final String source = String.format("%s:%s:%s",
                username,
                orgName,
                deviceUrl
        );

        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            final byte[] hash = digest.digest(source.getBytes("UTF-8"));
            return Base64.encodeToString(hash, Base64.URL_SAFE + Base64.NO_PADDING + Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Exception when computing account hash, falling back to less-secure String.hashCode()", e);
            return String.valueOf(source.hashCode());
        }
    }
}
