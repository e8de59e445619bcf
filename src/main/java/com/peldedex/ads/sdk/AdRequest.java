package com.peldedex.ads.sdk;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <p>
 * A <code>AdRequest</code> contains settings that describe targeting information, such as the
 * property id, adslot id, networkStatus, userAgent, keywords and such. In most cases,
 * the default settings are sufficient.
 * <p/>
 */
public final class AdRequest {

    /**
     * Indicates an invalid request was made to the AdView. This might
     * occur for the following reasons:
     * <ul>
     * <li>Invalid property id.</li>
     * <li>Invalid ad slot id.</li>
     * </ul>
     */
    public static final int ERROR_CODE_INVALID_REQUEST = 2;

    /**
     * Indicates the SDK was unable to retrieve an ad
     */
    public static final int ERROR_CODE_NO_FILL = 4;

    /**
     * Indicates that the SDK has encountered some internal error
     */
    public static final int ERROR_CODE_INTERNAL_ERROR = 1;

    /**
     * Indicates that the SDK failed to retrieve an ad due to network connectivity failure
     */
    public static final int ERROR_CODE_NETWORK_ERROR = 3;

    /**
     * Constant value indicating male, for use with {@link #setGender(char)}.
     */
    public static final char GENDER_MALE = 'm';

    /**
     * Constant value indicating female, for use with {@link #setGender(char)}.
     */
    public static final char GENDER_FEMALE = 'f';

    private String propertyId;
    private String adSlotId;
    private String userAgent;
    private int ads;
    private String format;
    private String version;
    private String mode;
    private String deviceid;
    private String referer;
    private double longitude = 0.0;
    private double latitude = 0.0;
    private double accuracy = 0.0;
    private List<String> keywords;
    private int age;
    private char gender;
    private String locale;
    private String connectionType;
    private int orientation;
    private long timestamp;
    private String androidIMEI = "";
    private String androidID = "";
    private String androidAdId = "";
    private String adType;

    /**
     * Fills every field build() needs from the context, so it must run before build(). The
     * timestamp is taken here, not when the request is sent.
     */
    protected void setUp(Context mContext, String propertyId, String adSlotId) {
        setPropertyId(propertyId);
        setAdSlotId(adSlotId);
        setUserAgent(Util.getDefaultUserAgentString(mContext));
        setAdCount(1);
        setResponseFormat(Const.RESPONSE_FORMAT);
        setVersion(Const.API_VERSION);
        setReferer(Util.getPackageName(mContext));

        Location location = Util.getLocation(mContext);
        if (location != null) {
            Log.i(Const.TAG, "location is - longitude: " + location.getLongitude() + ", latitude: " + location.getLatitude() + ", accuracy: " + location.getAccuracy());
            setLatitude(location.getLatitude());
            setLongitude(location.getLongitude());
            setAccuracy(location.getAccuracy());
        } else {
            // Zero means "no location". build() leaves u-latlong-accu out when latitude or
            // longitude is 0, so a fix exactly on the equator or prime meridian is also left out.
            setLatitude(0);
            setLongitude(0);
            setAccuracy(0);
        }
        setLocale(Util.getLocale());
        setConnectionType(Util.getConnectionType(mContext));
        setOrientation(Util.getOrientation(mContext));
        setTimestamp(System.currentTimeMillis());
        setAndroidIMEI(Util.getTelephonyDeviceId(mContext));
        setAndroidID(Util.getDeviceId(mContext));
    }

    /**
     * Pairs are sent in list order. Optional ones (location, age, gender, keywords, adtype) are
     * added only when set.
     */
    protected List<NameValuePair> build() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        float r = getRandomNumber();

        pairs.add(new BasicNameValuePair("mk-propertyid", propertyId));
        pairs.add(new BasicNameValuePair("mk-ad-slot", adSlotId));
        pairs.add(new BasicNameValuePair("h-user-agent", userAgent));
        pairs.add(new BasicNameValuePair("mk-ads", Integer.toString(ads)));
        pairs.add(new BasicNameValuePair("mk-format", format));
        pairs.add(new BasicNameValuePair("mk-version", version));
        // When setTestMode was never called, mode is still null and the request goes out as test.
        if (mode == null) {
            pairs.add(new BasicNameValuePair("mk-mode", Const.TEST_MODE));
        } else {
            pairs.add(new BasicNameValuePair("mk-mode", mode));
        }
        // Device id priority is advertising id ("gpid,"), then the MD5 of the Android ID ("um5,"),
        // then the IMEI ("lid,"). deviceid is recomputed on every build().
        if (this.androidAdId.length() > 0) {
            this.deviceid = "gpid," + this.androidAdId;
        } else if (this.androidID.length() > 0) {
            this.deviceid = "um5," + Util.md5(this.androidID);
        } else {
            this.deviceid = "lid," + this.androidIMEI;
        }
        pairs.add(new BasicNameValuePair("u-uuid", this.deviceid));
        pairs.add(new BasicNameValuePair("h-referer", referer));
        if ((longitude != 0) && (latitude != 0)) {
            String latlang = null;
            // Example: 12.5, 77.6 with accuracy 20.0 gives "12.5, 77.6, 20.0". With zero accuracy
            // the third value is the literal "0".
            if (accuracy != 0) {
                latlang = Double.toString(latitude) + ", " + Double.toString(longitude) + ", " + Double.toString(accuracy);
            } else {
                latlang = Double.toString(latitude) + ", " + Double.toString(longitude) + ", 0";
            }
            pairs.add(new BasicNameValuePair("u-latlong-accu", latlang));
        }
        // An age of 0 is treated as unset and not sent.
        if (age != 0) {
            pairs.add(new BasicNameValuePair("u-age", Integer.toString(age)));
        }
        // Only 'm' or 'f' is sent. Any other char, including the unset default, is dropped.
        if (gender != 0 && (gender == GENDER_MALE || gender == GENDER_FEMALE)) {
            pairs.add(new BasicNameValuePair("u-gender", Character.toString(gender)));
        }
        pairs.add(new BasicNameValuePair("u-ladt", Util.getAdTrackingPreferences()));
        // A null or empty list sends nothing. ["car", "bike"] becomes "car, bike".
        if ((keywords != null) && (!keywords.isEmpty())) {
            String parameter = TextUtils.join(", ", keywords);
            pairs.add(new BasicNameValuePair("p-keywords", parameter));
        }
        pairs.add(new BasicNameValuePair("d-locale", locale));
        pairs.add(new BasicNameValuePair("d-connectiontype", connectionType));
        pairs.add(new BasicNameValuePair("d-orientation", Integer.toString(orientation)));
        // Client millis, a hyphen, then a float in [0, 100), for example "<millis>-42.17".
        pairs.add(new BasicNameValuePair("__t", Long.toString(timestamp) + "-" + Float.toString(r)));

        // Only interstitial requests carry adtype; banners send none.
        if ((adType != null) && (adType.equals(Const.ADTYPE_INTERSTITIAL))) {
            pairs.add(new BasicNameValuePair("adtype", adType));
        }
        return pairs;
    }

    /**
     * Sets the get_propertyId for publisher
     */
    private void setPropertyId(String Id) {
        propertyId = Id;
    }

    /**
     * Sets the get_adSlotId for publisher
     */
    private void setAdSlotId(String Id) {
        adSlotId = Id;
    }

    /**
     * Sets the user-agent
     */
    private void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Set the number of ads you want
     */
    private void setAdCount(int num) {
        ads = num;
    }

    /**
     * Sets the response format required
     */
    private void setResponseFormat(String format) {
        this.format = format;
    }

    /**
     * Set the API version
     */
    private void setVersion(String version) {
        this.version = version;
    }

    /**
     * Test Mode should be set to true while testing your app and false after
     * done with your testing
     */
    public void setTestMode(boolean TEST_MODE) {
        // true maps to test and false to live.
        mode = TEST_MODE ? Const.TEST_MODE : Const.LIVE_MODE;
    }

    /**
     * Sets the referrer ID
     */
    private void setReferer(String referer) {
        // Package "a.b" becomes "android_app: a.b".
        this.referer = "android_app: " + referer;
    }

    /**
     * Use this parameter to get ads targeted to the specific latitude entered
     */
    private void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Use this parameter to get ads targeted to the specific longitude entered
     */
    private void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Use this parameter to get ads targeted to the specific location accuracy entered
     */
    private void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Use this parameter to get ads targeted to the specific gender entered
     */
    public void setGender(char gender) {
        this.gender = gender;
    }

    /**
     * Use this parameter to get ads targeted to the specific age entered
     */
    public void setUserAge(int userAge) {
        this.age = userAge;
    }

    /**
     * Specify a list of Keywords that are relevant to your application
     */
    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    /**
     * A param representing users current locale. To be used in targeting
     */
    private void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * A param representing the type of Internet Connection in the Device. To be used in targeting.
     */
    private void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * A param representing the orientation of the device. To be used in targeting.
     */
    private void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * A param representing the client time when request is being submitted. To be used in targeting.
     */
    private void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Parameter to retrieve Android IMEI.
     * Retrieval code is in the SDK
     */
    private void setAndroidIMEI(String androidIMEI) {
        this.androidIMEI = androidIMEI;
    }

    /**
     * Parameter to retrieve Android ID.
     * Retrieval code is in the SDK
     */
    private void setAndroidID(String androidID) {
        this.androidID = androidID;
    }

    /**
     * Parameter to retrieve Android Advertisement ID.
     * Retrieval code is in the SDK
     */
    protected void setAndroidAdId(String androidAdId) {
        // AdView calls this from its background task after setUp and before build(), so the
        // advertising id can win the device id priority.
        this.androidAdId = androidAdId;
    }

    /**
     * Parameter to determine adType
     */
    protected void setInterstitialRequest() {
        this.adType = Const.ADTYPE_INTERSTITIAL;
    }

    /**
     * Method for generating uniform random float
     */
    private float getRandomNumber() {
        final Random generator = new Random();
        float randomValue = generator.nextFloat();
        generator.setSeed(System.currentTimeMillis());
        // nextFloat is in [0, 1), so times 100 gives [0, 100). For example 0.4217 gives 42.17.
        return ((randomValue * 100.0f) % 100.f);
    }

}
