/*
 * Stand-in for Play services' "repairable" exception under its obfuscated name.
 */
package com.google.android.gms.common;

public class d extends Exception {

    public d(String message) {
        super(message);
    }
}
