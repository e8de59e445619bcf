// Stand-in for Google Play services' advertising-ID service (an ad service, not rebuilt): with Play services
// missing there is no advertising id to give.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {
    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // Throws on every call, where the real client returns an Info when Play services are
        // installed.
        throw new IOException("Google Play services are missing");
    }

    public abstract static class Info {
        public abstract String getId();

        public abstract boolean isLimitAdTrackingEnabled();
    }
}
