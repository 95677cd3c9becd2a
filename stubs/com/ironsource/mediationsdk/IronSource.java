// Stand-in for the IronSource SDK written for this project (only what the project calls).
package com.ironsource.mediationsdk;

import android.app.Activity;

/**
 * Lifecycle hooks the SDK asks apps to forward. The stand-in serves no IronSource ads, so there is
 * nothing to pause or resume.
 */
public final class IronSource {

    private IronSource() {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
