// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.mediation.ads;

import android.content.Context;

/** Full-screen app-open ad; behaviour described in FullscreenAdDriver. */
public class MaxAppOpenAd extends FullscreenAdDriver {
    public MaxAppOpenAd(String adUnitId, Context context) {
        // The context is ignored here.
        super(adUnitId, false);
    }
}
