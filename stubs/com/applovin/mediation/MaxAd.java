// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.mediation;

/** A loaded MAX ad as the listeners see it. */
public interface MaxAd {
    String getNetworkName();

    String getNetworkPlacement();

    /** Revenue in USD for this impression. */
    double getRevenue();

    String getRevenuePrecision();
}
