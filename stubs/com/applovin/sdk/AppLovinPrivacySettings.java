// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.sdk;

import android.content.Context;

/** Takes the consent flag; the stand-in's ads do not depend on it. */
public final class AppLovinPrivacySettings {

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
