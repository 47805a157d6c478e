/*
 * Stand-in for the Appnext ad SDK's ad request (an ad service, not rebuilt).
 */
package com.appnext.appnextsdk.API;

public class AppnextAdRequest {

    int count = 20;

    public AppnextAdRequest setCount(int count) {
        this.count = count;
        return this;
    }
}
