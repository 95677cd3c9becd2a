// Stand-in for Google Mobile Ads (AdMob) written for this project (only what the project calls).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

/** Interstitial ad; load and show as FullScreenAd describes. */
public final class InterstitialAd extends FullScreenAd {

    private InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    /**
     * Context and request are ignored and every load succeeds, unlike the SDK, where loads can
     * fail.
     */
    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        loaded(() -> callback.onAdLoaded(new InterstitialAd(adUnitId)));
    }

    public void show(Activity activity) {
        show((Runnable) null);
    }
}
