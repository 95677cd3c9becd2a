// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.mediation;

/**
 * Parameters are left un-annotated on purpose: the project overrides these methods both with
 * nullable and with non-null Kotlin parameter types, which only a Java interface accepts.
 */
public interface MaxAdListener {
    void onAdLoaded(MaxAd ad);

    void onAdDisplayed(MaxAd ad);

    void onAdHidden(MaxAd ad);

    void onAdClicked(MaxAd ad);

    void onAdLoadFailed(String adUnitId, MaxError error);

    void onAdDisplayFailed(MaxAd ad, MaxError error);
}
