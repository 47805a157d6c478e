/*
 * Reads the Google Play Services advertising ID and the limit-ad-tracking setting for ad requests.
 * Each method makes its own getAdvertisingIdInfo call and logs the failures it catches.
 */
package com.belvovik.mobileads;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class GpsHelper {
    static String getAdvertisingId(Context context) {
        // Stays null when Play Services is missing, needs repair or fails on I/O, and callers then
        // receive null.
        String udid = null;

        try {
            // getAdvertisingIdInfo blocks and Play Services rejects calls made on the main thread.
            udid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException error) {
            BelvovikLog.logE(null, "The UDID param was not taken from Google Play Services. For "
                    + "reason see : " + error.getLocalizedMessage());
        }

        return udid;
    }

    static int getDnt(Context context) {
        // Returns 1 when the user limited ad tracking and 0 otherwise, including when the lookup
        // throws one of the caught exceptions.
        int dnt = 0;

        Exception error = null;
        boolean isDntEnabled = false;

        try {
            isDntEnabled = AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            error = e;
        }

        if (error != null) {
            BelvovikLog.logE(null, "The DNT param was not taken from Google Play "
                    + "Services. For reason see : " + error.getLocalizedMessage());
        }

        if (isDntEnabled) {
            dnt = 1;
        }

        return dnt;
    }
}
