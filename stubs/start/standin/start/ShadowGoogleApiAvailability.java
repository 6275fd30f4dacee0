/*
 * The device's part for Play services (host code, not a test): a device with Google Play services
 * installed, as a user's phone has. Both checks the app makes answer SUCCESS; the library itself
 * stays the real package. Use with
 * {@code @Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleApiAvailability.Util.class},
 * instrumentedPackages = "com.google.android.gms.common")}, as AppLauncher and the tests do.
 */
package standin.start;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    /**
     * Always SUCCESS here, whereas the real library reports the device's Play services state.
     */
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** The static check LoginActivity makes through GMSUtils. */
    @Implements(GooglePlayServicesUtil.class)
    public static class Util {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }
}
