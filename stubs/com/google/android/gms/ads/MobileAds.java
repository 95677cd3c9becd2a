// Stand-in for Google Mobile Ads (AdMob) written for this project (only what the project calls).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * SDK entry point. The static fields below are test settings read by the AdMob ads of this
 * stand-in.
 */
public final class MobileAds {

    /** Test setting: when true every AdMob load reports onAdFailedToLoad (no fill). */
    public static volatile boolean failLoads = false;

    /** Test setting: when true a rewarded show closes without onUserEarnedReward. */
    public static volatile boolean skipReward = false;

    /** Revenue in micros (of USD) that OnPaidEventListener receives for each shown ad. */
    public static volatile long adValueMicros = 12_500L;

    private static final long INIT_DELAY_MS = 100;

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener != null) {
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        }, INIT_DELAY_MS);
    }
}
