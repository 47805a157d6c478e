/*
 * Stand-in for Play services' "not available" exception under its obfuscated name.
 */
package com.google.android.gms.common;

public class c extends Exception {

    public c(String message) {
        super(message);
    }
}
