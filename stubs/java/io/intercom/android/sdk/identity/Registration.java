// Stand-in for the customer-messaging service's Registration: the identity a user is registered with.
package io.intercom.android.sdk.identity;

public class Registration {
    private String mUserId;

    private Registration() {
    }

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        mUserId = userId;
        return this;
    }

    /** The user id given to withUserId; read by Intercom. */
    public String getUserId() {
        return mUserId;
    }
}
