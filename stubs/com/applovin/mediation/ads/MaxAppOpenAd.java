// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.mediation.ads;

import android.content.Context;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

/** Full-screen app-open ad; behaviour described in FullscreenAdDriver. */
public class MaxAppOpenAd {

    private final FullscreenAdDriver driver;

    public MaxAppOpenAd(String adUnitId, Context context) {
        driver = new FullscreenAdDriver(adUnitId, false);
    }

    public void setListener(MaxAdListener listener) {
        driver.setListener(listener);
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        driver.setRevenueListener(listener);
    }

    public boolean isReady() {
        return driver.isReady();
    }

    public void loadAd() {
        driver.loadAd();
    }

    public void showAd(String placement, String customData) {
        driver.showAd(placement, customData);
    }
}
