/*
 * Robolectric example that drives the ad SDK as an app would and prints each listener event. It
 * points the SDK's static base and conversion URLs at a local AdServer serving zones 1001 and
 * 1002, and loads a banner inside a LinearLayout. It then loads and shows an interstitial, reports
 * a conversion and prints the map the server recorded. Each step waits with Idle.until on isReady
 * or on the server's conversion list before going on.
 */
package com.belvovik.mobileads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.welrevan.MemoryLocker.Idle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import adserver.AdServer;

/**
 * The ad SDK as a caller uses it, run by the README's example command (not by the test run):
 * against the ad server stand-in it loads a banner, loads and shows an interstitial, reports a
 * conversion, and prints what each listener heard.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * Builds a listener that prefixes each event with the ad's name, so banner and interstitial
     * lines can be told apart in the output.
     */
    private static BelvovikView.AdListener printing(final String name) {
        return new BelvovikView.AdListener() {
            public void onAdClosed() { System.out.println(name + ": onAdClosed"); }
            public void onAdFailedToLoad(int errorCode) { System.out.println(name + ": onAdFailedToLoad " + errorCode); }
            public void onAdLeftApplication() { System.out.println(name + ": onAdLeftApplication"); }
            public void onAdLoaded() { System.out.println(name + ": onAdLoaded"); }
            public void onAdOpened() { System.out.println(name + ": onAdOpened"); }
        };
    }

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer().serve("1001", 45, false).serve("1002", 30, false).start();
        BelvovikView.BELVOVIK_BASEURL = server.url();
        BelvovikConversionTracker.CONVERSION_TRACK_URL = server.url() + "register";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        activity.setContentView(screen);

        final BelvovikBannerView banner = new BelvovikBannerView("1001", activity);
        screen.addView(banner);
        banner.setAdListener(printing("banner"));
        banner.loadAd();
        banner.resume();
        // Idle.until throws an AssertionError after 10 s if the banner never becomes ready.
        Idle.until(() -> banner.isReady());
        System.out.println("banner: refreshes every " + banner.getAutoRefreshRate() + " s");

        final BelvovikInterstitial interstitial = new BelvovikInterstitial("1002", activity);
        interstitial.setAdListener(printing("interstitial"));
        interstitial.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                System.out.println("interstitial: clicked");
            }
        });
        // resume precedes loadAd, the same order BelvovikSdkTest uses for interstitials.
        interstitial.resume();
        interstitial.loadAd();
        Idle.until(() -> interstitial.isReady());
        interstitial.showAd();
        // showAd only records the intent under Robolectric, so the example builds that activity
        // itself and finishes it at once; the idle then delivers any callbacks this posts, so they
        // print.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(BelvovikInterstitialActivity.class, started).setup().get().finish();
        shadowOf(Looper.getMainLooper()).idle();

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("campaign", "example");
        new BelvovikConversionTracker(activity).reportConversion("7", parameters);
        Idle.until(() -> !server.conversions().isEmpty());
        System.out.println("server: conversion received " + server.conversions().get(0));

        banner.destroy();
        interstitial.destroy();
        server.stop();
    }
}
