/*
 * Stand-in for the MRAID renderer's interstitial listener (a renderer, not rebuilt).
 */
package org.nexage.sourcekit.mraid;

public interface MRAIDInterstitialListener {

    void mraidInterstitialLoaded(MRAIDInterstitial interstitial);

    void mraidInterstitialShow(MRAIDInterstitial interstitial);

    void mraidInterstitialHide(MRAIDInterstitial interstitial);
}
