// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.mediation.ads;

import android.app.Activity;

/** Full-screen interstitial; behaviour described in FullscreenAdDriver. */
public class MaxInterstitialAd extends FullscreenAdDriver {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        // The activity is ignored here.
        super(adUnitId, false);
    }
}
