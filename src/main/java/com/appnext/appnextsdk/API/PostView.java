package com.appnext.appnextsdk.API;

/**
 * Holds a market URL and a guid, both starting as empty strings rather than null.
 */
public class PostView {
    /**
     * The market url.
     */
    String marketURL = "";
    /**
     * The guid string.
     */
    String guid = "";
}
