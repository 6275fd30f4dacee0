/*
 * Logs a user into an organization with a password grant and turns the server's JSON reply into an
 * AuthResult. authenticate first asks OrgRootClient for the organization root, which supplies the
 * token URL and the device URL. It then posts the form from buildAuthTokenRequest to that token
 * URL. The reply is checked in turn for HTTP success, an access token, a links object and a user
 * object, and each gap ends in an error result. On success, the user fields are copied over and
 * each named link is resolved against the token URL.
 */
package com.melvovel.aiqcore.auth;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.melvovel.aiqcore.R;
import com.melvovel.aiqcore.networking.AiqProtocolException;
import com.melvovel.aiqcore.networking.ConnectionBuilder;
import com.melvovel.aiqcore.protocol.OrgRootClient;
import com.melvovel.aiqcore.utils.DeviceIdGenerator;
import com.melvovel.aiqcore.utils.PackageUtils;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationClient {
	private static final String TAG = AuthenticationClient.class.getSimpleName();

	public static final String ACCESS_TOKEN_KEY = "access_token";
	public static final String PROTOCOL_VERSION_KEY = "protocol_version";
	public static final String SYNC_INTERVAL_KEY = "sync_interval";
	private static final String ERROR_DESC_KEY = "error_description";

	private static final String GRANT_TYPE_KEY = "grant_type";
	private static final String GRANT_TYPE_VALUE = "password";
	private static final String USERNAME_KEY = "username";
	private static final String PASSWORD_KEY = "password";
	/**
	 * Sent as an ordinary form field next to the credentials, not as an HTTP header.
	 */
	private static final String DEVICE_ID_KEY = "x-deviceId";

	private static final String CLIENT_LIB_VERSION_KEY = "clientLibVersion";
	private static final String JS_API_LEVEL_KEY = "jsApiLevel";
	private static final String OS_KEY = "os";
	private static final String OS_VERSION_KEY = "osVersion";
	private static final String CLIENT_VERSION_KEY = "clientVersion";

	private static final String LINKS_KEY = "links";
	private static final String USER_KEY = "user";
	/**
	 * Member names inside the reply's "user" object.
	 */
	public static final String USER_ID_KEY = "_id";
	public static final String FULL_NAME_KEY = "fullName";
	public static final String EMAIL_KEY = "email";
	public static final String PROFILE_KEY = "profile";
	public static final String ROLES_KEY = "roles";
	public static final String GROUPS_KEY = "groups";
	public static final String PERMISSIONS_KEY = "permissions";


	/**
	 * Member names inside the reply's "links" object; each value, relative or absolute, is
	 * resolved against the token URL by resolveLink.
	 */
	public static final String START_DATA_SYNC_URL_KEY = "startdatasync";
	public static final String LOGOUT_URL_KEY = "logout";
	public static final String DIRECT_URL_KEY = "direct";
	public static final String CO_MESSAGE_URL_KEY = "comessage";

	/**
	 * Supplies the value sent as x-deviceId. The two-argument constructor accepts any generator,
	 * and getDeviceId is protected, so a subclass can replace the lookup.
	 */
	private final DeviceIdGenerator deviceIdGenerator;
	private final Context context;

	public AuthenticationClient(Context context) {
		this(context, new DeviceIdGenerator(context));
	}

	public AuthenticationClient(Context context, DeviceIdGenerator deviceIdGenerator) {
		this.deviceIdGenerator = deviceIdGenerator;
		this.context = context;
	}

	/**
	 * Network and JSON failures end in an AuthResult with hasError set rather than an exception.
	 * Note the parameter order puts orgName before apiRootUrl, the reverse of
	 * LoginHelper.startLogin.
	 */
	public AuthResult authenticate(String username, String password, String orgName, String apiRootUrl, Map<String, String> extras) {
		AuthResult.Builder responseBuilder = new AuthResult.Builder();

		OrgRootClient rootClient = new OrgRootClient(context, apiRootUrl, orgName);
		rootClient.fetchOrgRoot();
		OrgRootClient.OrgRoot orgRoot = rootClient.getOrgRoot();

		// A reported failure or a missing root stops the login before any token request is sent;
		// the message comes from the root client in both cases.
		if (rootClient.didFail() || orgRoot == null) {
			return responseBuilder.setHasError(true)
					.setErrorMessage(rootClient.getFailReason())
					.build();
		}
		JSONObject responseJson;
		try {
			Response response = new ConnectionBuilder()
					.post(orgRoot.getTokenUrl())
					.body(buildAuthTokenRequest(username, password, extras))
					.execute();

			// The body is parsed before the status is checked. An error reply that is not JSON
			// therefore lands in the catch block and yields the parser's message instead of
			// error_description.
			responseJson = new JSONObject(response.body().string());

			if (!response.isSuccessful()) {
				Log.w(TAG, "Couldn't get auth token, code " + response.code() + ", reason: " + response.message());
				// For a non-success reply that is valid JSON, the server's "error_description"
				// becomes the message; optString gives an empty string when it is absent.
				return responseBuilder.setHasError(true)
						.setErrorMessage(responseJson.optString(ERROR_DESC_KEY))
						.build();
			}
		} catch (IOException | JSONException e) {
			Log.e(TAG, "Couldn't authenticate to platform", e);
			return responseBuilder.setHasError(true).setErrorMessage(e.getMessage()).build();
		}

		// A successful response may still come without an access token.
		String authToken = responseJson.optString(ACCESS_TOKEN_KEY);
		// A missing or empty token is reported with the app's bad-credentials string resource, not
		// with any text from the server.
		if (TextUtils.isEmpty(authToken)) {
			return responseBuilder.setHasError(true)
					.setErrorMessage(context.getString(R.string.login_bad_credentials))
					.build();
		}

		JSONObject links = responseJson.optJSONObject(LINKS_KEY);
		JSONObject userData = responseJson.optJSONObject(USER_KEY);

		// Both objects must be present before any field is copied, so a partly filled success
		// result is never returned.
		if (links == null) {
			Log.w(TAG, "Failed to get links from the backend");
			return responseBuilder.setHasError(true)
					.setErrorMessage(context.getString(R.string.login_error_generic))
					.build();
		}

		if (userData == null) {
			Log.w(TAG, "Failed to get user data from the backend");
			return responseBuilder.setHasError(true)
					.setErrorMessage(context.getString(R.string.login_error_generic))
					.build();
		}

		responseBuilder.setAuthToken(responseJson.optString(ACCESS_TOKEN_KEY))
				.setProtocolVersion(responseJson.optString(PROTOCOL_VERSION_KEY))
				.setSyncInterval(responseJson.optInt(SYNC_INTERVAL_KEY, -1) + "");

		// The username and organization come from the caller's arguments, not from the reply.
		responseBuilder.setUsername(username)
				.setUserId(userData.optString(USER_ID_KEY))
				.setFullname(userData.optString(FULL_NAME_KEY))
				.setEmail(userData.optString(EMAIL_KEY))
				.setOrganization(orgName)
				.setProfile(userData.optString(PROFILE_KEY));

		responseBuilder.setRoles(userData.optString(ROLES_KEY))
				.setGroups(userData.optString(GROUPS_KEY))
				.setPermissions(userData.optString(PERMISSIONS_KEY));

		// The token URL is the base for every link, so relative values resolve beside it: a token
		// path of /api/token with link "logout" gives /api/logout.
		URI rootUrl = URI.create(orgRoot.getTokenUrl());

		responseBuilder.setDeviceUrl(orgRoot.getDeviceUrl())
				.setStartDataSyncUrl(resolveLink(rootUrl, links, START_DATA_SYNC_URL_KEY))
				.setLogoutUrl(resolveLink(rootUrl, links, LOGOUT_URL_KEY))
				.setDirectUrl(resolveLink(rootUrl, links, DIRECT_URL_KEY))
		        .setCoMessageUrl(resolveLink(rootUrl, links, CO_MESSAGE_URL_KEY));

		// The caller's extras are stored unchanged; these are the same entries that were sent as
		// form fields.
		responseBuilder.setExtras(extras);

		return responseBuilder.build();
	}


	/**
	 * Form order is grant_type, username, password, the device id, then x-context, then every
	 * extra. FormBody.Builder appends rather than replaces, so an extra with the same name as a
	 * fixed field is sent twice.
	 */
	private RequestBody buildAuthTokenRequest(String username, String password, Map<String, String> extras) throws AiqProtocolException {

		FormBody.Builder builder = new FormBody.Builder()
				.add(GRANT_TYPE_KEY, GRANT_TYPE_VALUE)
				.add(USERNAME_KEY, username)
				.add(PASSWORD_KEY, password)
				.add(DEVICE_ID_KEY, getDeviceId());
		try {
			JSONObject aiqDevice = new JSONObject();
			// Fixed values describing this client library; only the app version name and the OS
			// release vary between installs.
			aiqDevice.put(JS_API_LEVEL_KEY, 8);
			aiqDevice.put(CLIENT_LIB_VERSION_KEY, "1.7.0");
			aiqDevice.put(CLIENT_VERSION_KEY, PackageUtils.getVersionName(context));
			aiqDevice.put(OS_KEY, "Android");
			aiqDevice.put(OS_VERSION_KEY, Build.VERSION.RELEASE);

			JSONObject requestContext = new JSONObject();
			// The device object is nested under a single key, and the whole context travels as one
			// JSON string inside the x-context form field.
			requestContext.put("com.melvovel.aiq.device", aiqDevice);
			builder.add("x-context", requestContext.toString());
		} catch (JSONException e) {
			throw new AiqProtocolException(e);
		}
		// A null extras map is allowed and simply adds nothing.
		if (extras != null) {
			for (Map.Entry<String, String> entry : extras.entrySet()) {
				builder.add(entry.getKey(), entry.getValue());
			}
		}

		return builder.build();
	}

	/**
	 * URI.resolve returns an absolute link unchanged and resolves a relative one against rootUrl.
	 * A link value that is not a valid URI makes resolve throw IllegalArgumentException.
	 */
	private String resolveLink(URI rootUrl, JSONObject links, String linkKey) {
		return rootUrl.resolve(links.optString(linkKey)).toString();
	}

	protected String getDeviceId() {
		return deviceIdGenerator.getDeviceId();
	}
}
