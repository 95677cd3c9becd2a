// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * Load and show behaviour shared by the full-screen MAX ads. Every callback runs on the main
 * thread. A load answers after LOAD_DELAY_MS with onAdLoaded, or onAdLoadFailed when
 * {@link AppLovinSdk#failLoads} is set. A show of a ready ad fires onAdDisplayed, onAdRevenuePaid,
 * onUserRewarded (rewarded only, unless {@link AppLovinSdk#skipReward}) and onAdHidden, in that
 * order; the ad is used up by the show. A show with no ready ad fires onAdDisplayFailed.
 * The real SDK has no such base class: it serves the three full-screen ad classes here.
 */
public abstract class FullscreenAdDriver {

    private static final long LOAD_DELAY_MS = 200;
    private static final long DISPLAY_DELAY_MS = 100;
    private static final long REVENUE_DELAY_MS = 150;
    private static final long REWARD_DELAY_MS = 300;
    private static final long HIDE_DELAY_MS = 400;

    private static final MaxReward REWARD = new MaxReward() {
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final boolean rewarded;

    private volatile MaxAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private boolean loading;
    private MaxAd readyAd;

    FullscreenAdDriver(String adUnitId, boolean rewarded) {
        this.adUnitId = adUnitId;
        this.rewarded = rewarded;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public synchronized boolean isReady() {
        return readyAd != null;
    }

    /** A load already under way is not started twice; its answer serves both calls. */
    public synchronized void loadAd() {
        if (loading) {
            return;
        }
        loading = true;
        handler.postDelayed(this::finishLoad, LOAD_DELAY_MS);
    }

    private void finishLoad() {
        MaxAd ad;
        synchronized (this) {
            loading = false;
            if (readyAd == null && !AppLovinSdk.failLoads) {
                readyAd = new MaxAdImpl(adUnitId);
            }
            ad = readyAd;
        }
        MaxAdListener l = listener;
        if (l == null) {
            return;
        }
        if (ad == null) {
            l.onAdLoadFailed(adUnitId, new MaxErrorImpl(MaxErrorImpl.NO_FILL, "No Fill"));
        } else {
            l.onAdLoaded(ad);
        }
    }

    /**
     * The placement and custom data are ignored here, while the SDK passes them on with the
     * impression.
     */
    public void showAd(String placement, String customData) {
        final MaxAd ad;
        synchronized (this) {
            ad = readyAd;
            readyAd = null;
        }
        if (ad == null) {
            final MaxAd failed = new MaxAdImpl(adUnitId);
            handler.post(() -> {
                MaxAdListener l = listener;
                if (l != null) {
                    l.onAdDisplayFailed(failed, new MaxErrorImpl(
                            MaxErrorImpl.FULLSCREEN_AD_NOT_READY, "Ad is not ready"));
                }
            });
            return;
        }
        final boolean withReward = rewarded && !AppLovinSdk.skipReward;
        handler.postDelayed(() -> {
            MaxAdListener l = listener;
            if (l != null) {
                l.onAdDisplayed(ad);
                if (l instanceof MaxRewardedAdListener) {
                    ((MaxRewardedAdListener) l).onRewardedVideoStarted(ad);
                }
            }
        }, DISPLAY_DELAY_MS);
        handler.postDelayed(() -> {
            MaxAdRevenueListener r = revenueListener;
            if (r != null) {
                r.onAdRevenuePaid(ad);
            }
        }, REVENUE_DELAY_MS);
        if (withReward) {
            handler.postDelayed(() -> {
                MaxAdListener l = listener;
                if (l instanceof MaxRewardedAdListener) {
                    ((MaxRewardedAdListener) l).onRewardedVideoCompleted(ad);
                    ((MaxRewardedAdListener) l).onUserRewarded(ad, REWARD);
                }
            }, REWARD_DELAY_MS);
        }
        handler.postDelayed(() -> {
            MaxAdListener l = listener;
            if (l != null) {
                l.onAdHidden(ad);
            }
        }, HIDE_DELAY_MS);
    }
}
