// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;

/** The ad object the stand-in hands to listeners; every ad pays the same revenue. */
final class MaxAdImpl implements MaxAd {

    static final String NETWORK_NAME = "AppLovin";

    /** Revenue (USD) that the revenue listeners receive for each shown ad. */
    static final double REVENUE = 0.0125;

    private final String adUnitId;

    MaxAdImpl(String adUnitId) {
        this.adUnitId = adUnitId;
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
        return REVENUE;
    }

    @Override
    public String getRevenuePrecision() {
        // Always "exact" here, where the SDK reports the precision that each network gives.
        return "exact";
    }
}
