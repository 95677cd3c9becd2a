// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.sdk;

/** What the SDK hands to the initialization listener. */
public final class AppLovinSdkConfiguration {

    private final String countryCode;

    AppLovinSdkConfiguration(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
