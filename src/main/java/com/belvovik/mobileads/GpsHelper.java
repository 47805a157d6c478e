package com.belvovik.mobileads;

import android.content.Context;

import com.google.android.gms.ads.c.a;
import com.google.android.gms.common.c;
import com.google.android.gms.common.d;

import java.io.IOException;

class GpsHelper {
    /**
     * Returns null when the lookup throws any of the three caught exceptions.
     */
    static String getAdvertisingId(Context context) {
        String udid = null;

        try {
            udid = a.b(context).a();
        } catch (IOException | c | d error) {
            BelvovikLog.logE(null, "The UDID param was not taken from Google Play Services. For "
                    + "reason see : " + error.getLocalizedMessage());
        }

        return udid;
    }

    /**
     * Returns 1 when the flag is set, otherwise 0, including when the lookup fails.
     */
    static int getDnt(Context context) {
        int dnt = 0;

        Exception error = null;
        boolean isDntEnabled = false;

        try {
            isDntEnabled = a.b(context).b();
        } catch (IOException | c | d e) {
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
