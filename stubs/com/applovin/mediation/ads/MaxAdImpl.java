// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.sdk.AppLovinSdk;

/** The ad object the stand-in hands to listeners; its revenue is read when the ad is created. */
final class MaxAdImpl implements MaxAd {

    static final String NETWORK_NAME = "AppLovin";

    private final String adUnitId;
    private final double revenue;

    MaxAdImpl(String adUnitId) {
        this.adUnitId = adUnitId;
        this.revenue = AppLovinSdk.adRevenue;
    }

    @Override
    public String getNetworkName() {
        return NETWORK_NAME;
    }

    /** The stand-in serves every unit itself, so the network placement is the unit id. */
    @Override
    public String getNetworkPlacement() {
        return adUnitId;
    }

    @Override
    public double getRevenue() {
        return revenue;
    }

    @Override
    public String getRevenuePrecision() {
        return "exact";
    }
}
