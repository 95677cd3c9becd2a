// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.sdk;

import android.content.Context;
import android.content.res.Resources;

/** Screen helpers. A null context falls back to the system resources. */
public final class AppLovinSdkUtils {

    private AppLovinSdkUtils() {
    }

    /** A device whose smallest width is at least 600 dp counts as a tablet. */
    public static boolean isTablet(Context context) {
        return resourcesOf(context).getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * resourcesOf(context).getDisplayMetrics().density);
    }

    private static Resources resourcesOf(Context context) {
        return context != null ? context.getResources() : Resources.getSystem();
    }
}
