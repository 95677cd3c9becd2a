// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxRewardedAdListener;

/**
 * Full-screen rewarded ad; behaviour described in FullscreenAdDriver. getInstance hands out a new
 * ad on each call (the project keeps the one it gets), so no state carries over between tests.
 */
public class MaxRewardedAd {

    private final FullscreenAdDriver driver;

    private MaxRewardedAd(String adUnitId) {
        driver = new FullscreenAdDriver(adUnitId, true);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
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
