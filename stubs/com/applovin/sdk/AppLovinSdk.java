// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Locale;

/**
 * SDK entry point. Initialization answers on the main thread after a short delay.
 * The static fields below are test settings read by every MAX ad of this stand-in.
 */
public final class AppLovinSdk {

    /** Test setting: when true every MAX ad load (full-screen and banner) reports onAdLoadFailed. */
    public static volatile boolean failLoads = false;

    /** Test setting: when true a rewarded show closes without onUserRewarded. */
    public static volatile boolean skipReward = false;

    private static final long INIT_DELAY_MS = 100;

    private static AppLovinSdk instance;

    private volatile String mediationProvider;

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        final String country = countryOf(context);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener != null) {
                listener.onSdkInitialized(new AppLovinSdkConfiguration(country));
            }
        }, INIT_DELAY_MS);
    }

    /** The device locale's country stands in for the SDK's geo lookup. */
    private static String countryOf(Context context) {
        Locale locale = context != null
                ? context.getResources().getConfiguration().getLocales().get(0)
                : Locale.getDefault();
        return locale.getCountry();
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
