// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.mediation.ads;

import android.app.Activity;

/**
 * Full-screen rewarded ad; behaviour described in FullscreenAdDriver. getInstance hands out a new
 * ad on each call (the project keeps the one it gets), so no state carries over between tests.
 */
public class MaxRewardedAd extends FullscreenAdDriver {
    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, true);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        // The SDK instead returns the same ad for the same unit id.
        return new MaxRewardedAd(adUnitId);
    }
}
