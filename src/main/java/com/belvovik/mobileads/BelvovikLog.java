/*
 * Writes errors to the Android log under one SDK tag, prefixed by an optional location, while
 * debug messages are dropped because logD is empty.
 */
package com.belvovik.mobileads;

import android.util.Log;

class BelvovikLog {

    private static final String SDK_TAG = "[Belvovik SDK]";

    static void logD(String location,String message) {
    }

    static void logE(String location,String message) {
        Log.e(SDK_TAG, getLogStart(location) + message);
    }

    private static String getLogStart(String location) {

        StringBuilder logBuilder = new StringBuilder("");

        // A null or empty location gives no prefix; "[INTERSTITIAL]" gives "[INTERSTITIAL] : ".
        if (location != null) {
            if (!location.isEmpty()) {
                logBuilder.append(location);
                logBuilder.append(" : ");
            }
        }

        return logBuilder.toString();

    }
}
