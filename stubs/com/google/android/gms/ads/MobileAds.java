// Stand-in for Google Mobile Ads (AdMob) written for this project (only what the project calls).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** SDK entry point; initialization answers on the main thread after a short delay. */
public final class MobileAds {

    private static final long INIT_DELAY_MS = 100;

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener != null) {
                // This status has no adapter map; the SDK's status gives each adapter's state.
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        }, INIT_DELAY_MS);
    }
}
