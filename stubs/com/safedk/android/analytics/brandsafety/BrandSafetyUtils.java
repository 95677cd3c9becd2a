// Stand-in for SafeDK (AppLovin ad review instrumentation) written for this project (only what the project calls).
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.util.Log;

/** Records ad clicks; the stand-in writes them to the log. */
public final class BrandSafetyUtils {

    private static final String TAG = "SafeDK";

    private BrandSafetyUtils() {
    }

    public static void detectAdClick(Intent intent, String sdkPackage) {
        Log.d(TAG, "ad click by " + sdkPackage + ": " + intent);
    }
}
