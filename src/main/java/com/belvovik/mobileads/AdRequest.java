package com.belvovik.mobileads;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds the parameters of the SDK's HTTP GET requests.
 */
class AdRequest {

    /**
     * Prefix of the fallback identifier: "sha:" followed by the SHA-1 hex of ANDROID_ID, used only
     * when no advertising ID is available.
     */
    private static final String    SHA_PREFIX    = "sha:";
    /**
     * Prefix of the advertising ID when one is available, e.g. "ifa:" plus the raw ID.
     */
    private static final String    ADV_PREFIX    = "ifa:";

    // parameter key constants
    public static final String    ZONE_ID    = "r";
    public static final String    UD_ID = "udid";
    public static final String    CONVERSION_ID = "id";
    public static final String    PLATFORM      = "mpl";    // e.g "native" / "unity" etc
    public static final String    PLATFORM_VERSION  = "mplv";

    public static final String    SDK           = "sdk";       // e.g."2.1.0"

    // device and network parameter keys
    public static final String BN = "bn"; //bundle identifier
    public static final String DEVICE_NAME = "dn"; //device details : in the form make,model,version
    public static final String DEVICE_ORIENTATION = "o";
    public static final String SCALE_FACTOR = "sc";
    public static final String CARRIER_NAME = "cn";
    public static final String ISO = "iso";
    public static final String CONNECTIVITY = "ct";
    public static final String TIME_ZONE = "tz";
    public static final String MOBILE_COUNTRY_CODE = "mcc";
    public static final String MOBILE_NETWORK_CODE  = "mnc";
    public static final String DEVICE_IDENTIFIER = "did";

    public static final String DO_NOT_TRACK= "dnt";


    // SDK platform values
    public static final String PLATFORM_NATIVE              = "native";
    public static final String PLATFORM_UNITY               = "unity";
    public static final String PLATFORM_XAMARIN             = "xamarin";
    public static final String PLATFORM_COCOS2DX            = "cocos2dx";
    public static final String PLATFORM_CORDOVA             = "cordova";
    public static final String PLATFORM_ADOBE_AIR           = "air";

    private final TelephonyManager          mTelephony;
    private final BelvovikBannerViewSizeProvider mBelvovikBannerViewSizeProvider;
    private          RequestUrlListener mUrlReadyListener;

    //Parameters to send with the request
    final Map      mURLParams               = new HashMap();

    //non-sensitive data, always sent
    final String[] mGeneralPackOfParams     = {UD_ID,SDK,DEVICE_IDENTIFIER, DEVICE_NAME, DEVICE_ORIENTATION, SCALE_FACTOR,BN, CONNECTIVITY};
    // get them only if Do not track is not enabled
    final String[] mSensitivePackOfParams   = {TIME_ZONE,MOBILE_NETWORK_CODE, MOBILE_COUNTRY_CODE,CARRIER_NAME, ISO };

    // conversion tracking params
    final String[] mConversionTrackingParams = {UD_ID, SDK};

    final Context    mContext;

    AdRequest(Context context) {
        mContext = context;
        mTelephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mBelvovikBannerViewSizeProvider = new BelvovikBannerViewSizeProvider();
    }

    /**
     * Checks the map for existing platform data, otherwise adds the platform data to it.
     *
     * @param params Map of parameters to be submitted.
     * @return filled-out Map of parameters
     */
    final HashMap checkPlatform(HashMap params){
        // If the caller set a platform, PLATFORM_VERSION is left as the caller gave it, even if
        // absent.
        if (!params.containsKey(PLATFORM)) {
            params.put(PLATFORM, PLATFORM_NATIVE);
            params.put(PLATFORM_VERSION, "2.1.0");
        }
        return params;
    }

    /**
     * Checks if the param map contains parameters, creates one URL and notifies the listener that
     * the URL is ready.
     *
     * @param params The map of parameters to be included in the  URL
     **/
    final void generateURLAndNotifyListener(Map params) {

        // A null or empty map builds nothing and the listener is never notified.
        if ((params != null) && (params.size() > 0)) {
            StringBuilder builder = new StringBuilder();
            // Keys are appended raw and only values are URL-encoded; their order follows HashMap
            // iteration and is unspecified.
            int counter = 0;   //first param in the URL will be concatenated with ?
            for (Object str : params.keySet()) {
                if (counter == 0) {
                    builder.append("?");
                } else {
                    builder.append("&");
                }
                builder.append(str);
                builder.append("=");
                builder.append(URLEncoder.encode((String) params.get(str)));
                ++counter;
            }

            // Called from onPostExecute, so the listener runs on the main thread.
            if (mUrlReadyListener != null){
                mUrlReadyListener.onUrlGeneratedListener(builder.toString());
            } else {
                BelvovikLog.logE(null, "No listener to notify that the URL is ready.");
            }
        }
    }

    private String getNetworkOperator() {
        String networkOperator;
        try {
            networkOperator = mTelephony.getNetworkOperator();
            // CDMA phones with a ready SIM report the SIM operator instead of the network
            // operator.
            if (mTelephony.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && mTelephony.getSimState() == TelephonyManager.SIM_STATE_READY) {
                networkOperator = mTelephony.getSimOperator();
            }
        } catch (NullPointerException e) {
            // An empty result makes both MCC and MNC fall back to "na".
            networkOperator = "";
        }
        return networkOperator;
    }

    public static String sha1(String original) {
        String str;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(original.getBytes());
            byte[] digestData = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aDigestData : digestData) {
                // OR-ing 0x100 forces three hex digits so substring(1) keeps a zero-padded pair,
                // e.g. 0x0a gives "10a" then "0a"; the result is 40 hex chars.
                hexString.append(Integer.toHexString(0xFF & aDigestData | 0x100).substring(1));
            }
            str = hexString.toString();
        } catch (NoSuchAlgorithmException | NullPointerException e) {
            // A null input or a missing algorithm yields "", so callers never receive null.
            str = "";
        }
        return str;
    }

    public String getConversionId() {
        return (String)mURLParams.get(CONVERSION_ID);
    }

    String getDoNotTrack() {
        return (String)mURLParams.get(DO_NOT_TRACK);
    }

    public String getPlatform() {
        return (String)mURLParams.get(PLATFORM);
    }

    public String getPlatformVersion() {
        return (String)mURLParams.get(PLATFORM_VERSION);
    }

    /**
     * Obtain the value of the required parameter.
     **/
    String getURLParameter(String paramName) {

        // A caller-set value overrides anything derived below.
        if (mURLParams.containsKey(paramName)){
            return (String) mURLParams.get(paramName);
        }

        String value = null;
        // Unlisted keys return null.
        switch (paramName) {

            case SCALE_FACTOR:
                value = String.valueOf(mBelvovikBannerViewSizeProvider.getDensity(mContext));
                break;

            case BN:
                // app package name
                value = mContext.getPackageName();
                break;

            case UD_ID:
                String udid = GpsHelper.getAdvertisingId(mContext);
                // The advertising ID is preferred; ANDROID_ID is only used without it. A null
                // ANDROID_ID sends just "sha:".
                if (udid != null) {
                    value = ADV_PREFIX + udid;
                } else {
                    udid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                    value = SHA_PREFIX + (udid == null ? "" : sha1(udid));
                }
                break;

                case TIME_ZONE:
                TimeZone timeZone = TimeZone.getDefault();
                // Pattern "Z" gives the RFC 822 offset, e.g. "+0200" for UTC+2; the "+" is later
                // encoded as "%2B".
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z", Locale.US);
                simpleDateFormat.setTimeZone(timeZone);
                value = simpleDateFormat.format(new Date());
                break;

            case DEVICE_NAME:
                // assemble the device details
                value = Build.MANUFACTURER +"," + Build.MODEL + "," + Build.VERSION.RELEASE;
                break;

            case SDK:
                value = "2.1.0";
                break;

            case PLATFORM_VERSION:
                value = Build.VERSION.RELEASE;
                break;

            case CARRIER_NAME:
                // current network operator name
                value = mTelephony.getNetworkOperatorName();
                break;

            case CONNECTIVITY:
                // connection status, "2" on Wi-Fi
                value = "3";
                try {
                    if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                            == PackageManager.PERMISSION_GRANTED)
                    {
                        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // getActiveNetworkInfo() returns null without an active network; the
                        // resulting NullPointerException is caught below.
                        int type = connectivityManager.getActiveNetworkInfo().getType();
                       if (type == ConnectivityManager.TYPE_WIFI) value = "2";
                    }
                } catch (NullPointerException e) {
                    value = "3"; // no active network
                }
                break;

            case ISO:
                // ISO country code of the current network
                value = mTelephony.getNetworkCountryIso();
                break;

            case DEVICE_IDENTIFIER:
                value = mBelvovikBannerViewSizeProvider.getDeviceIdentifier(mContext);
                break;

            case DEVICE_ORIENTATION:
                value = mBelvovikBannerViewSizeProvider.getDeviceOrientation(mContext);
                break;

            case MOBILE_NETWORK_CODE:
                String mnc = getNetworkOperator();
                // The operator string is MCC followed by MNC, e.g. "310260" gives MNC "260".
                value = mnc.equals("") ? "na" : mnc.substring(3);
                break;

            case MOBILE_COUNTRY_CODE:
                String mcc = getNetworkOperator();
                // The first three digits are the MCC, e.g. "310260" gives "310".
                value = mcc.equals("") ? "na" : mcc.substring(0, 3);
                break;

            default:
                break;
        }
        return value;
    }

    public String getZoneId() {
        return (String)mURLParams.get(ZONE_ID);
    }

    void prepareConversionURL() {
        // A new task each time, since an AsyncTask instance can be executed only once.
        new GenerateConversionUrl().execute();
    }

    void prepareImpressionURL() {
        new GenerateImpressionUrl().execute();
    }

    /**
     * Sets the conversion ID
     *
     * @return this AdRequest object.
     **/
    public AdRequest setConversionId(String id) {
        mURLParams.put(AdRequest.CONVERSION_ID,id);
        return this;
    }
    /**
     * Sets additional parameters to be sent
     *
     * @param map to be sent
     * @return AdRequest object with the parameters added
     **/
    public AdRequest setConversionParameters(HashMap map) {
        if (map != null && !map.isEmpty()) {
            BelvovikLog.logD(null, "Adding parameters : " + map);
            // Added keys may overwrite standard ones, which then win over derived values.
            mURLParams.putAll(map);
        } else
            BelvovikLog.logD(null, "No additional parameters to add from : " + map);

        return this;
    }

    public AdRequest setPlatform(String value) {
        mURLParams.put(AdRequest.PLATFORM,value);
        return this;
    }

    public AdRequest setPlatformVersion(String value) {
        mURLParams.put(AdRequest.PLATFORM_VERSION,value);
        return this;
    }

    AdRequest setUrlListener(RequestUrlListener listener) {
        mUrlReadyListener = listener;
        return this;
    }

    public AdRequest setZoneId(String value) {
        mURLParams.put(AdRequest.ZONE_ID,value);
        return this;
    }

    boolean shouldSetListener() {
        // True only while no listener has been set.
        return mUrlReadyListener == null;
    }

    /**
     *  Gathers the conversion tracking parameters in a background task.
     */
    class GenerateConversionUrl extends AsyncTask {

        /**
         *  @return the Map with all the parameters to send
         **/
        @Override
        protected Map doInBackground(Object... params) {
            // A copy, so the gathered values are not written back into mURLParams.
            HashMap<Object, Object> urlParamsMap = new HashMap<>();

            //add the additional map parameters to gather data
            urlParamsMap.putAll(mURLParams);

            // add the conversion tracking parameters
            for (String conversionParam : mConversionTrackingParams) {
                // Conversions send only UD_ID and SDK beyond the caller's own parameters.
                urlParamsMap.put(conversionParam, getURLParameter(conversionParam));
            }

            // Runs last so a caller-set platform is not overwritten.
            checkPlatform(urlParamsMap);

            return urlParamsMap;
        }

        @Override
        protected void onPostExecute(Object map) {
            // gathering of data is done, now notify the listener that the URL is ready
            generateURLAndNotifyListener((Map) map);
        }
    }

    /**
     *  Gathers the impression parameters in a background task.
     */
    class GenerateImpressionUrl extends AsyncTask {

        /**
         *  @return the Map with all the parameters to send
         **/
        @Override
        protected Map doInBackground(Object... params) {
            HashMap<Object, Object> urlParamsMap = new HashMap<>();

            //add the additional map parameters to gather data
            urlParamsMap.putAll(mURLParams);

            //loop trough the General Pack of Params and add it to map
            for (String generalParam : mGeneralPackOfParams) {
                urlParamsMap.put(generalParam, getURLParameter(generalParam));
            }

            // Do Not Track flag
            int dnt = GpsHelper.getDnt(mContext);
            // The flag itself is always sent, whatever its value.
            urlParamsMap.put(AdRequest.DO_NOT_TRACK, Integer.toString(dnt));

            // add sensitive params only if DNT is disabled
            if (dnt == 0){
                for (String sensitiveParam : mSensitivePackOfParams) {
                    urlParamsMap.put(sensitiveParam, getURLParameter(sensitiveParam));
                }
            }
            // Runs last so a caller-set platform is not overwritten.
            checkPlatform(urlParamsMap);

            return urlParamsMap;
        }

        @Override
        protected void onPostExecute(Object map) {
            // gathering of data is done, now notify the listener that the URL is ready
            generateURLAndNotifyListener((Map) map);
        }
    }

    interface RequestUrlListener {

        /**
         * Call this method once the URL is ready to use.
         *  @param url The query string built from the request parameters.
         */
        void onUrlGeneratedListener(String url);

    }
}
