/*
 * Holds the outcome of one login attempt: either an error flag with a message, or the token, user
 * details, sync settings and server URLs of a successful login. Outside code can only read it,
 * because the only writers are the private setters, and only the nested Builder calls them. The
 * Builder creates a single instance when it is constructed. Each of its setters writes straight
 * into that instance and returns the builder for chaining, and build hands back that same
 * instance. Any field a caller never sets stays null, and hasError stays false.
 */
package com.melvovel.aiqcore.auth;

import java.util.Map;

public class AuthResult {
	private String protocolVersion;
	/**
	 * Kept as text; AuthenticationClient stores the decimal form of the server's integer here, or
	 * "-1" when the reply has none.
	 */
	private String syncInterval;
	private String username;
	private String fullname;
	private String email;
	private String organization;
	private String profile;
	/**
	 * Roles, groups and permissions are plain strings; when the reply holds a JSON array or object
	 * under these keys, optString yields its JSON text.
	 */
	private String roles;
	private String groups;
	private String permissions;
	/**
	 * Filled from the "_id" member of the reply's user object, not from the username.
	 */
	private String userId;
	/**
	 * Copied straight from the organization root, unlike the four link URLs below, which are
	 * resolved against the token URL.
	 */
	private String deviceUrl;
	private String startDataSyncUrl;
	private String logoutUrl;
	private String directUrl;
	/**
	 * The same map reference the caller passed to authenticate, not a copy; LoginHelper writes
	 * each entry into the account data.
	 */
	private Map<String, String> extras;
	/**
	 * Set by every failure path of AuthenticationClient.authenticate. On those paths, every field
	 * except errorMessage is left unset, so callers must check this before reading anything else.
	 */
	private boolean hasError;
	private String errorMessage;

	private String coMessageUrl;
	private String authToken;

	private AuthResult() {
		// Will only be created using the builder.
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public String getSyncInterval() {
		return syncInterval;
	}

	public String getUsername() {
		return username;
	}

	public String getFullname() {
		return fullname;
	}

	public String getEmail() {
		return email;
	}

	public String getOrganization() {
		return organization;
	}

	public String getProfile() {
		return profile;
	}

	public String getRoles() {
		return roles;
	}

	public String getGroups() {
		return groups;
	}

	public String getPermissions() {
		return permissions;
	}

	public String getUserId() {
		return userId;
	}

	public String getDeviceUrl() {
		return deviceUrl;
	}

	public String getStartDataSyncUrl() {
		return startDataSyncUrl;
	}

	public String getLogoutUrl() {
		return logoutUrl;
	}

	public String getDirectUrl() {
		return directUrl;
	}

	public String getCoMessageUrl() {
		return coMessageUrl;
	}

	public Map<String, String> getExtras() {
		return extras;
	}

	/**
	 * Named without the get prefix; LoginHelper branches on it before reading any other field.
	 */
	public boolean hasError() {
		return hasError;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * These setters are callable only from this class and its nested Builder, so a built result
	 * cannot be changed through them from elsewhere.
	 */
	private void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	private void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	private void setSyncInterval(String syncInterval) {
		this.syncInterval = syncInterval;
	}

	private void setUsername(String username) {
		this.username = username;
	}

	private void setFullname(String fullname) {
		this.fullname = fullname;
	}

	private void setEmail(String email) {
		this.email = email;
	}

	private void setOrganization(String organization) {
		this.organization = organization;
	}

	private void setProfile(String profile) {
		this.profile = profile;
	}

	private void setRoles(String roles) {
		this.roles = roles;
	}

	private void setGroups(String groups) {
		this.groups = groups;
	}

	private void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	private void setUserId(String userId) {
		this.userId = userId;
	}

	private void setDeviceUrl(String deviceUrl) {
		this.deviceUrl = deviceUrl;
	}

	private void setStartDataSyncUrl(String startDataSyncUrl) {
		this.startDataSyncUrl = startDataSyncUrl;
	}

	private void setLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}

	private void setDirectUrl(String directUrl) {
		this.directUrl = directUrl;
	}

	private void setCoMessageUrl(String coMessageUrl) {
		this.coMessageUrl = coMessageUrl;
	}

	private void setExtras(Map<String, String> extras) {
		this.extras = extras;
	}

	private void setHasError(boolean hasError) {
		this.hasError = hasError;
	}

	private void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * One Builder wraps exactly one AuthResult and is not reusable. A setter called after build
	 * still changes the object already returned, and calling build twice returns the same object.
	 */
	public static class Builder {
		/**
		 * The instance being filled; created in the constructor and never replaced.
		 */
		private AuthResult authResult;

		public Builder() {
			authResult = new AuthResult();
		}

		public Builder setAuthToken(String authToken) {
			authResult.setAuthToken(authToken);
			return this;
		}

		public Builder setProtocolVersion(String protocolVersion) {
			authResult.setProtocolVersion(protocolVersion);
			return this;
		}

		public Builder setSyncInterval(String syncInterval) {
			authResult.setSyncInterval(syncInterval);
			return this;
		}

		public Builder setUsername(String username) {
			authResult.setUsername(username);
			return this;
		}

		public Builder setFullname(String fullname) {
			authResult.setFullname(fullname);
			return this;
		}

		public Builder setEmail(String email) {
			authResult.setEmail(email);
			return this;
		}

		public Builder setOrganization(String organization) {
			authResult.setOrganization(organization);
			return this;
		}

		public Builder setProfile(String profile) {
			authResult.setProfile(profile);
			return this;
		}

		public Builder setRoles(String roles) {
			authResult.setRoles(roles);
			return this;
		}

		public Builder setGroups(String groups) {
			authResult.setGroups(groups);
			return this;
		}

		public Builder setPermissions(String permissions) {
			authResult.setPermissions(permissions);
			return this;
		}

		public Builder setUserId(String userId) {
			authResult.setUserId(userId);
			return this;
		}

		public Builder setDeviceUrl(String deviceUrl) {
			authResult.setDeviceUrl(deviceUrl);
			return this;
		}

		public Builder setStartDataSyncUrl(String startDataSyncUrl) {
			authResult.setStartDataSyncUrl(startDataSyncUrl);
			return this;
		}

		public Builder setLogoutUrl(String logoutUrl) {
			authResult.setLogoutUrl(logoutUrl);
			return this;
		}

		public Builder setDirectUrl(String directUrl) {
			authResult.setDirectUrl(directUrl);
			return this;
		}

		public Builder setCoMessageUrl(String coMessageUrl) {
			authResult.setCoMessageUrl(coMessageUrl);
			return this;
		}

		public Builder setExtras(Map<String, String> extras) {
			authResult.setExtras(extras);
			return this;
		}

		public Builder setHasError(boolean hasError) {
			authResult.setHasError(hasError);
			return this;
		}

		public Builder setErrorMessage(String errorMessage) {
			authResult.setErrorMessage(errorMessage);
			return this;
		}

		/**
		 * Returns the wrapped instance itself, without validation; nothing here checks that a
		 * success carries a token or that an error carries a message.
		 */
		public AuthResult build() {
			return authResult;
		}
	}
}
