// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.sdk;

import android.content.Context;

/** Keeps the consent flag the app passes in. */
public final class AppLovinPrivacySettings {

    private static volatile boolean hasUserConsent;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
    }
}
