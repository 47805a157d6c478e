/*
 * Stand-in for the root shell library's root-denied exception (not served by any registry).
 */
package com.b.a.b;

public class a extends Exception {

    public a() {
        super("Root access denied");
    }
}
