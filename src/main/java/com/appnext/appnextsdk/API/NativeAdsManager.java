package com.appnext.appnextsdk.API;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.appnext.a.a;
import com.appnext.a.b;
import com.appnext.a.d;
import com.appnext.a.i;
import com.appnext.a.l;
import com.appnext.a.z;

import java.util.ArrayList;
import java.util.Random;

/**
 * Class that manages native ads.
 */
public class NativeAdsManager extends d {
    /**
     * Instance for the NativeAdsManager singleton class
     */
    private static NativeAdsManager instance;

    /**
     * Request object with the parameters used to build the ads URL.
     */
    AppnextAdRequest request;

    /**
     * Variable flag for the impression tracking
     */
    boolean trackImpression;

    /**
     * Constructor
     */
    private NativeAdsManager() {
    }

    /**
     * @return Singleton object of type {@link NativeAdsManager}
     */
    public static NativeAdsManager getInstance() {
        // Check for empty instance
        if (instance == null) {
            // Create instance
            instance = new NativeAdsManager();
        }

        // Return singleton instance
        return (instance);
    }

    /**
     * No extra loading step is added for native ads.
     */
    @Override
    protected void customAdLoad(Context context, a adsDownloader, b chain) {
    }

    /**
     * Stores the request parameters and loads the ad list.
     *
     * @param context         context used for the request
     * @param adsDownloader   the downloader object
     * @param bid             the placement id
     * @param listener        listener for the loaded and error messages
     * @param appnextRequest  the request parameters
     * @param trackImpression true if we want to track an impression, false otherwise
     */
    public void getAdList(Context context, a adsDownloader, String bid,
                          i listener, AppnextAdRequest appnextRequest, boolean trackImpression) {
        // urlForAds reads request and trackImpression, so both are stored before the superclass
        // load. Each call replaces the values held by the shared instance.
        this.request = appnextRequest;
        this.trackImpression = trackImpression;
        super.getAdList(context, adsDownloader, bid, listener);
    }

    @Override
    protected String urlForAds(Context context, a adsDownloader, String bid) {
        StringBuilder url = new StringBuilder();
        url.append("https://admin.appnext.com/offerWallApi.aspx?ext=t&vs=1&type=json&igroup=sdk&id=");
        url.append(bid);
        url.append("&cnt=");
        // Asks for five more ads than requested. For example, a count of 10 sends cnt=15.
        url.append(request.getCount() + 5);
        url.append("&vid=");
        url.append(AppnextAPI.getVID());
        url.append("&tid=");
        url.append(AppnextAPI.getTID());
        url.append("&cat=");
        url.append(Uri.encode(request.getCategory()));
        url.append("&pbk=");
        url.append(Uri.encode(request.getPostback()));
        url.append("&did=");
        url.append(z.a(context));
        url.append("&devn=");
        url.append(z.a());
        url.append("&dosv=");
        url.append(Build.VERSION.SDK_INT);
        url.append("&packageId=");
        url.append(context.getPackageName());
        url.append("&rnd=");
        // A fresh random int, possibly negative, is appended on every call, which varies the URL
        // between requests.
        Random rand = new Random();
        int randomInt = rand.nextInt();
        url.append(randomInt);
        // The impression parameter is added only when trackImpression is true.
        if (trackImpression) {
            url.append("&pimp=1");
        }

        return url.toString();
    }

    /**
     * Errors and loads get no extra handling here.
     */
    @Override
    protected void onError(String bid, String error) {
    }

    /**
     * Every ad passes this filter.
     */
    @Override
    protected boolean adFilter(l ad) {
        return true;
    }

    @Override
    protected void onLoad(String bid, ArrayList ads) {
    }
}
