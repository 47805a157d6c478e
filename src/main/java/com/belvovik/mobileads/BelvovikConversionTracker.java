/*
 * Reports an app conversion by having an AdRequest build a query string and sending it to
 * CONVERSION_TRACK_URL on a background task. The public reportConversion creates or reuses the
 * cached mLastRequest, and the package-private overload validates it, attaches mUrlListener when
 * the request asks for one, and calls prepareConversionURL. When the request hands back its
 * formatted string, the listener appends it to the tracking URL and starts a ReportConversion
 * task.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

public class BelvovikConversionTracker {


    static String CONVERSION_TRACK_URL = "https://belvovik.com/ad/register.php";
    Context mContext;

    AdRequest.RequestUrlListener mUrlListener = new AdRequest.RequestUrlListener() {
        @Override
        public void onUrlGeneratedListener(String formattedUrl) {

            BelvovikLog.logD(null, "URL generated, will make request");
            new ReportConversion(BelvovikConversionTracker.this).execute(CONVERSION_TRACK_URL + formattedUrl);
        }
    };
    AdRequest mLastRequest;

    public BelvovikConversionTracker(Context context) {
        this.mContext = context;
    }

    static void disableConnectionReuseIfNecessary() {

        // Disable HTTP keep-alive on API levels below Froyo.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    void reportConversion(AdRequest belvovikAdRequest) {

        // A null request is only logged, but a null or empty conversion id throws
        // IllegalArgumentException to the caller.
        if (belvovikAdRequest==null){
            BelvovikLog.logE(null, "Trying to make a conversion with null AdRequest.");

        } else if (belvovikAdRequest.getConversionId() == null) {
            throw new IllegalArgumentException("Invalid Conversion ID : null.");

        } else if (belvovikAdRequest.getConversionId().isEmpty()) {
            throw new IllegalArgumentException("Invalid Conversion ID : empty.");

        } else {
            if (belvovikAdRequest.shouldSetListener()){
                belvovikAdRequest.setUrlListener(mUrlListener);
            }

            belvovikAdRequest.prepareConversionURL();
        }

    }

    public void reportConversion(String conversionId, HashMap parameters) {

        // The cached request is replaced only when it is missing or has no conversion id, so a
        // later call with another id or other parameters resends the first request unchanged.
        if (mLastRequest==null || mLastRequest.getConversionId()==null){
            mLastRequest = new AdRequest(mContext).setConversionId(conversionId).setConversionParameters(parameters);
        }

        reportConversion(mLastRequest);
    }

}
