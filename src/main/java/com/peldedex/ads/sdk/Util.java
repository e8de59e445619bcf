/*
 * Static helpers that gather device and environment details for ad requests: connectivity, device
 * identifiers, location, user agent, locale, orientation, the advertising id and an MD5 hex
 * digest. The permission-gated helpers check the permission first and return a default when it is
 * missing. The advertising id and the limit-tracking flag are cached in static fields.
 * prepareAndroidAdId must run on a background thread before getAndroidAdId and
 * getAdTrackingPreferences return anything but their defaults.
 */
package com.peldedex.ads.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class Util {
    /**
     * Locations are accepted only when their reported accuracy is below this many meters.
     */
    private static final float MINIMAL_ACCURACY = 1000.0f;
    /**
     * Maximum age of a location in milliseconds; 1,200,000 ms is 20 minutes.
     */
    private static final long MINIMAL_TIME_FROM_FIX = 1200000;
    /**
     * Written by prepareAndroidAdId on a background thread and read from other threads, hence
     * volatile; it stays null until a lookup succeeds.
     */
    private static volatile String androidAdId;
    private static volatile boolean isLimitedAdTrackingEnabled;

    private Util() {}

    /**
     * Without ACCESS_NETWORK_STATE the state cannot be queried, so the method reports the network
     * as available. With the permission, only a connected Wi-Fi or mobile network counts, so other
     * types such as Ethernet return false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean bConnection = false;
        int PERMISSION_GRANTED_OR_NOT = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE);

        if (PERMISSION_GRANTED_OR_NOT == PackageManager.PERMISSION_GRANTED) {
            NetworkInfo info;
            ConnectivityManager mConnectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = mConnectivity.getActiveNetworkInfo();

            if (info != null) {
                int netType = info.getType();
                if (netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_MOBILE) {
                    bConnection = info.isConnected();
                }
            }
        }else {
            bConnection = true;
        }
        return bConnection;
    }

    /**
     * Returns an empty string without READ_PHONE_STATE; otherwise it returns whatever
     * TelephonyManager reports.
     */
    public static String getTelephonyDeviceId(Context context) {
        String deviceId = "";
        int PERMISSION_GRANTED_OR_NOT = context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE);

        if (PERMISSION_GRANTED_OR_NOT == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        }
        return deviceId;
    }

    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null and the two listed fixed values are treated as no usable id and mapped to an empty
        // string.
        if (androidId == null || androidId.equals("9774d56d682e549c") || androidId.equals("0000000000000000")) {
            androidId = "";
        }
        return androidId;
    }

    /**
     * Returns unknown without the permission, with no active network, or for types other than
     * Wi-Fi, WiMAX and mobile; mobile networks are classed by their subtype.
     */
    public static String getConnectionType(Context context) {
        String connectionType = Const.CONNECTION_TYPE_UNKNOWN;
        int PERMISSION_GRANTED_OR_NOT = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE);

        if (PERMISSION_GRANTED_OR_NOT == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) {
                connectionType = Const.CONNECTION_TYPE_UNKNOWN;
            }else {
                int netType = info.getType();
                int netSubtype = info.getSubtype();
                if (netType == ConnectivityManager.TYPE_WIFI) {
                    connectionType = Const.CONNECTION_TYPE_WIFI;
                }else if (netType == ConnectivityManager.TYPE_WIMAX) {
                    connectionType = Const.CONNECTION_TYPE_WIMAX;
                }else if (netType == ConnectivityManager.TYPE_MOBILE) { // mobile network
                    connectionType = getMobileNetworkClass(netSubtype);
                }else { // not one from above
                    connectionType = Const.CONNECTION_TYPE_UNKNOWN;
                }
            }
        }
        return connectionType;
    }

    /**
     * Maps the mobile subtype to a generation: GPRS, EDGE, CDMA, 1xRTT and iDEN to 2G; the UMTS,
     * EVDO, HSPA-family and eHRPD types to 3G; LTE to 4G; and any other subtype, including newer
     * ones, to mobile unknown.
     */
    private static String getMobileNetworkClass(int netSubtype) {
        String connectionType = "";
        switch (netSubtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:// 2g
                connectionType = Const.CONNECTION_TYPE_MOBILE_2G;
            break;
            case TelephonyManager.NETWORK_TYPE_EDGE:// 2g
                connectionType = Const.CONNECTION_TYPE_MOBILE_2G;
            break;
            case TelephonyManager.NETWORK_TYPE_CDMA:// 2g
                connectionType = Const.CONNECTION_TYPE_MOBILE_2G;
            break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:// 2g
                connectionType = Const.CONNECTION_TYPE_MOBILE_2G;
            break;
            case TelephonyManager.NETWORK_TYPE_IDEN:// 2g
                connectionType = Const.CONNECTION_TYPE_MOBILE_2G;
            break;
            case TelephonyManager.NETWORK_TYPE_UMTS:// 3g
                connectionType = Const.CONNECTION_TYPE_MOBILE_3G;
            break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0://3g
                connectionType = Const.CONNECTION_TYPE_MOBILE_3G;
            break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:// 3g
                connectionType = Const.CONNECTION_TYPE_MOBILE_3G;
            break;
            case TelephonyManager.NETWORK_TYPE_HSDPA://3g
                connectionType = Const.CONNECTION_TYPE_MOBILE_3G;
            break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:// 3g
                connectionType = Const.CONNECTION_TYPE_MOBILE_3G;
            break;
            case TelephonyManager.NETWORK_TYPE_HSPA:// 3g
                connectionType = Const.CONNECTION_TYPE_MOBILE_3G;
            break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:// 3g
                connectionType = Const.CONNECTION_TYPE_MOBILE_3G;
            break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:// 3g
                connectionType = Const.CONNECTION_TYPE_MOBILE_3G;
            break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:// 3g
                connectionType = Const.CONNECTION_TYPE_MOBILE_3G;
            break;
            case TelephonyManager.NETWORK_TYPE_LTE:// 4g
                connectionType = Const.CONNECTION_TYPE_MOBILE_4G;
            break;
            default:
                connectionType = Const.CONNECTION_TYPE_MOBILE_UNKNOWN;
            break;
        }
        return connectionType;
    }

    /**
     * Tries the last GPS location first, which needs fine permission, and falls back to the
     * network provider, which either permission allows. A location is returned only if its
     * accuracy is under 1000 m and it is younger than 20 minutes. For example, a GPS location 15
     * minutes old with 50 m accuracy is returned, while one 25 minutes old falls through to the
     * network provider.
     */
    public static Location getLocation(Context context) {
        boolean HasFineLocationPermission = false;
        boolean HasCoarseLocationPermission = false;
        
        // Fine permission implies coarse, so both flags are set.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            HasFineLocationPermission = true;
            HasCoarseLocationPermission = true;
        }else if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            HasCoarseLocationPermission = true;
        }
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation =null;

        if (null != locationManager) {
            if (HasFineLocationPermission && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                bestLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (bestLocation != null) {
                    // Math.abs makes a timestamp in the future count by its distance from now, the
                    // same as one in the past.
                    long ageOfFix = Math.abs(System.currentTimeMillis() - bestLocation.getTime());
                    if (bestLocation.hasAccuracy() && bestLocation.getAccuracy() < MINIMAL_ACCURACY && ageOfFix < MINIMAL_TIME_FROM_FIX) {
                        return bestLocation;
                    }
                }
            }

            if (HasCoarseLocationPermission && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                bestLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // A missing network location ends the search with null; a stale GPS location is
                // never returned.
                if (bestLocation == null) {
                    return null;
                }
                long ageOfFix = Math.abs(System.currentTimeMillis() - bestLocation.getTime());
                if (bestLocation.hasAccuracy() && bestLocation.getAccuracy() < MINIMAL_ACCURACY && ageOfFix < MINIMAL_TIME_FROM_FIX) {
                    return bestLocation;
                }
            }
        }
        return null;
    }

    /**
     * Builds a temporary WebView only to read its default user agent, then destroys it right away.
     */
    public static String getDefaultUserAgentString(Context context) {
        WebView mWebView = new WebView(context);
        String userAgent = mWebView.getSettings().getUserAgentString();
        mWebView.destroy();
        return userAgent;
    }

    /**
     * Class.forName throws if the Play Services classes are absent. MKInterstitial's background
     * task catches that and treats the whole ad request as failed. getAdvertisingIdInfo blocks and
     * may not run on the main thread, which is why MKInterstitial calls this method from
     * doInBackground.
     */
    public static void prepareAndroidAdId(Context context) throws Exception {
        Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");

        // The lookup runs only while no id is cached; while Play Services is unavailable the id
        // stays null, and the next call tries again.
        if (androidAdId == null) {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                androidAdId = adInfo.getId();
                isLimitedAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
            }
        }
    }

    /**
     * Returns an empty string until prepareAndroidAdId has stored an id.
     */
    public static String getAndroidAdId() {
        if (androidAdId == null) {
            return "";
        }else {
            return androidAdId;
        }
    }

    /**
     * Returns "1" when the user has limited ad tracking and "0" otherwise, including before any
     * lookup has run.
     */
    public static String getAdTrackingPreferences() {
        if (isLimitedAdTrackingEnabled) {
            return "1";
        }else {
            return "0";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    @SuppressLint("DefaultLocale")
    public static String getLocale() {
        String myLocale = Locale.getDefault().getLanguage();
        if (myLocale == null) {
        	myLocale = "en";
        } else {
        	String country = Locale.getDefault().getCountry();
        	if (country != null && country.length() > 0) {
        		myLocale += "_" + country;
        	}
        }

        return myLocale;
    }

    /**
     * Maps landscape to 3 and portrait to 1; undefined or any other value gives 0.
     */
    public static int getOrientation(Context context) {
        Configuration config = context.getResources().getConfiguration();
        switch(config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return 3;
            case Configuration.ORIENTATION_PORTRAIT:
                return 1;
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                return 0;    
        }
    }
    
    /**
     * Hashes the UTF-8 bytes and returns the digest as lowercase hex, 32 characters for MD5's 16
     * bytes; checked exceptions for a missing algorithm or charset are rethrown unchecked.
     */
    public static String md5(final String string) {
        byte[] hash;

        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        final StringBuilder hex = new StringBuilder(hash.length * 2);

        for (final byte b : hash) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so 0xF0 gives f0 rather than
            // a negative value. Integer.toHexString drops leading zeros, so 0x0A would give a
            // alone; the padding 0 keeps every byte at two digits, 0a.
            if ((b & 0xFF) < 0x10)
                hex.append("0");

            hex.append(Integer.toHexString(b & 0xFF));
        }

        return hex.toString();
    }
}
