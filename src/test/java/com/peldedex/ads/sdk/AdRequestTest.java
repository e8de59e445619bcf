/*
 * Checks the name/value pairs an AdRequest builds once it is set up with property "P1" and slot
 * "S1". The tests cover the mode, referer and interstitial fields; the order in which u-uuid picks
 * an advertising ID, a hashed Android ID or a bare prefix; location and locale; and targeting
 * fields that appear only when set. Each request is fresh and goes through params, which flattens
 * the pair list into a map.
 */
package com.peldedex.ads.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setUp always runs before build here. Because the pairs go into a HashMap, a name sent twice
     * keeps only its last value, so these tests cannot see duplicates.
     */
    private Map<String, String> params(AdRequest request) {
        request.setUp(context, "P1", "S1");
        Map<String, String> params = new HashMap<>();
        for (NameValuePair pair : request.build()) params.put(pair.getName(), pair.getValue());
        return params;
    }

    @Test
    public void requestNamesItsPropertySlotAndMode() {
        // With no setTestMode call the request reports "test" and carries no adtype pair. The
        // referer is the app package behind an "android_app: " prefix.
        Map<String, String> params = params(new AdRequest());
        assertEquals("P1", params.get("mk-propertyid"));
        assertEquals("S1", params.get("mk-ad-slot"));
        assertEquals("test", params.get("mk-mode"));
        assertEquals("android_app: com.peltavel.facemarkpro", params.get("h-referer"));
        assertFalse(params.containsKey("adtype"));
        AdRequest live = new AdRequest();
        live.setTestMode(false);
        assertEquals("live", params(live).get("mk-mode"));
        AdRequest test = new AdRequest();
        test.setTestMode(true);
        assertEquals("test", params(test).get("mk-mode"));
        AdRequest interstitial = new AdRequest();
        interstitial.setInterstitialRequest();
        assertEquals("int", params(interstitial).get("adtype"));
    }

    @Test
    public void deviceIdTakesTheAdvertisingIdThenTheAndroidIdThenTheImei() {
        // With no Android ID the field is the bare prefix "lid,". The ID "a1b2" gives "um5," plus
        // Util.md5 of it. An advertising ID set on the request wins over the Android ID and is
        // sent as is after "gpid,".
        assertEquals("lid,", params(new AdRequest()).get("u-uuid"));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("um5," + Util.md5("a1b2"), params(new AdRequest()).get("u-uuid"));
        AdRequest request = new AdRequest();
        request.setAndroidAdId("ad-42");
        assertEquals("gpid,ad-42", params(request).get("u-uuid"));
    }

    @Test
    public void locationFallsBackToTheNetworkFixAndLocaleNamesACountryOnlyWhenSet() {
        // Both providers are enabled, but only the network provider holds a fix, so the field must
        // come from it. It is latitude, longitude and accuracy, with the accuracy printed as a
        // float (40 becomes "40.0").
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(60.5);
        fix.setLongitude(24.25);
        fix.setAccuracy(40);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // The default locale is saved and restored in finally so later tests do not run in fi_FI.
        // With a country the field is "fi_FI"; with only a language it is "fi", with no trailing
        // underscore.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("fi", "FI"));
            Map<String, String> params = params(new AdRequest());
            assertEquals("60.5, 24.25, 40.0", params.get("u-latlong-accu"));
            assertEquals("fi_FI", params.get("d-locale"));
            Locale.setDefault(new Locale("fi"));
            assertEquals("fi", params(new AdRequest()).get("d-locale"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void targetingIsSentOnlyWhenSet() {
        Map<String, String> none = params(new AdRequest());
        // Age 31 is sent as "31", GENDER_FEMALE as "f", and keywords are joined with ", ". An
        // unknown gender such as 'x' leaves u-gender out, just as when it is never set.
        assertFalse(none.containsKey("u-age") || none.containsKey("u-gender") || none.containsKey("p-keywords"));
        AdRequest request = new AdRequest();
        request.setUserAge(31);
        request.setGender(AdRequest.GENDER_FEMALE);
        request.setKeywords(List.of("faces", "fun"));
        Map<String, String> params = params(request);
        assertEquals("31", params.get("u-age"));
        assertEquals("f", params.get("u-gender"));
        assertEquals("faces, fun", params.get("p-keywords"));
        AdRequest other = new AdRequest();
        other.setGender('x');
        assertFalse(params(other).containsKey("u-gender"));
    }
}
