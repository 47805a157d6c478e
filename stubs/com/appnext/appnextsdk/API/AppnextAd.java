/*
 * Stand-in for the Appnext ad SDK's ad (an ad service, not rebuilt).
 */
package com.appnext.appnextsdk.API;

/**
 * Holds an ad's fixed title, description, image and store URLs.
 */
public class AppnextAd {

    private final String title;
    private final String description;
    private final String imageUrl;
    final String storeUrl;

    public AppnextAd(String title, String description, String imageUrl, String storeUrl) {
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.storeUrl = storeUrl;
    }

    public String getAdTitle() {
        return title;
    }

    public String getAdDescription() {
        return description;
    }

    public String getImageURL() {
        return imageUrl;
    }
}
