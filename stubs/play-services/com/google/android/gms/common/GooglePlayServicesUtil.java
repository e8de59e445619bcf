// Stand-in for Google Play services (an ad service, not rebuilt): it answers that Play services are missing.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Ignores the context; the real method checks the device.
        return ConnectionResult.SERVICE_MISSING;
    }
}
