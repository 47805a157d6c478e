/*
 * Stand-in for the MRAID renderer's interstitial (a renderer, not rebuilt): an MRAIDView that
 * show() puts on the whole activity.
 */
package org.nexage.sourcekit.mraid;

import android.app.Activity;
import android.view.View;

/**
 * Wraps one MRAIDView built at construction: its load and close reach the interstitial listener as
 * loaded and hide, while show() replaces the activity's whole content with it, then reports show.
 */
public class MRAIDInterstitial {

    private final Activity activity;
    private final MRAIDInterstitialListener listener;
    private final MRAIDView mraidView;

    public MRAIDInterstitial(Activity activity, String baseUrl, String data, String[] supportedNativeFeatures,
                             MRAIDInterstitialListener listener, MRAIDNativeFeatureListener nativeFeatureListener,
                             boolean isVideo) {
        this.activity = activity;
        this.listener = listener;
        mraidView = new MRAIDView(activity, baseUrl, data, supportedNativeFeatures, new MRAIDViewListener() {
            @Override
            public void mraidViewLoaded(MRAIDView view) {
                MRAIDInterstitial.this.listener.mraidInterstitialLoaded(MRAIDInterstitial.this);
            }

            @Override
            public void mraidViewExpand(MRAIDView view) {
            }

            @Override
            public void mraidViewClose(MRAIDView view) {
                MRAIDInterstitial.this.listener.mraidInterstitialHide(MRAIDInterstitial.this);
            }

            @Override
            public boolean mraidViewResize(MRAIDView view, int width, int height, int offsetX, int offsetY) {
                return false;
            }
        }, nativeFeatureListener, true, isVideo);
    }

    public void show() {
        activity.setContentView(mraidView);
        listener.mraidInterstitialShow(this);
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        mraidView.setOnClickListener(clickListener);
    }

    public void pause() {
        mraidView.onPause();
    }

    public void resume() {
        mraidView.onResume();
    }
}
