// Stand-in for Google Mobile Ads (AdMob) written for this project (only what the project calls).
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/** Load result of InterstitialAd.load; no-op methods for subclasses to override. */
public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
