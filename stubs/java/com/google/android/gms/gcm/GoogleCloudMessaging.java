// Stand-in for the push service's GoogleCloudMessaging (play-services-gcm is not served): only the
// token scope the app asks InstanceID for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /** Scope of the tokens that push messages are sent to. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
