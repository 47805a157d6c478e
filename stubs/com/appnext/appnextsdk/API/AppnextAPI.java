/*
 * Stand-in for the Appnext ad SDK (an ad service, not rebuilt): with no ad network here it
 * answers "no ads" through onError, unless a test's own call handed it an answer through setAds.
 */
package com.appnext.appnextsdk.API;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class AppnextAPI {

    /** null: no ad network answers. */
    private static ArrayList<AppnextAd> availableAds;

    private final Context context;
    private final String placementId;
    private AppnextAdListener listener;

    public AppnextAPI(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /** For tests only: the ads that later loads answer with (an empty list too), or null. */
    public static void setAds(ArrayList<AppnextAd> ads) {
        availableAds = ads;
    }

    public void setAdListener(AppnextAdListener listener) {
        this.listener = listener;
    }

    /** Answers on the main looper: at most the requested count of ads, or an error. */
    public void loadAds(AppnextAdRequest request) {
        final ArrayList<AppnextAd> ads = availableAds == null ? null
                : new ArrayList<>(availableAds.subList(0, Math.min(request.count, availableAds.size())));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (ads == null) {
                    listener.onError("No ads for placement " + placementId);
                } else {
                    listener.onAdsLoaded(ads);
                }
            }
        });
    }

    /** Opens the ad's store link. */
    public void adClicked(AppnextAd ad) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.storeUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Impressions would go to the ad network, which is not here. */
    public void adImpression(AppnextAd ad) {
    }

    /** No callback reaches the listener after this. */
    public void finish() {
        listener = null;
    }

    public interface AppnextAdListener {

        void onAdsLoaded(ArrayList<AppnextAd> ads);

        void onError(String error);
    }
}
