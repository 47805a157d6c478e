/*
 * Stand-in for Play services' advertising id client under its obfuscated names (a device
 * service, not rebuilt): Play services are not available here, so every lookup throws c.
 */
package com.google.android.gms.ads.c;

import android.content.Context;

import java.io.IOException;

public class a {

    private final String id;
    private final boolean limitAdTracking;

    private a(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }

    /** The advertising id info of the device. */
    public static a b(Context context) throws IOException, com.google.android.gms.common.c, com.google.android.gms.common.d {
        throw new com.google.android.gms.common.c("Google Play services are not available");
    }

    /** The advertising id. */
    public String a() {
        return id;
    }

    /** Whether the user limits ad tracking. */
    public boolean b() {
        return limitAdTracking;
    }
}
