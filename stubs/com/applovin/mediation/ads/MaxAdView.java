// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * Banner view. Its size comes from the layout params the app gives it (an empty FrameLayout
 * measures to an exact height). loadAd() answers on the main thread after LOAD_DELAY_MS with
 * onAdLoaded, or onAdLoadFailed when {@link AppLovinSdk#failLoads} is set. Revenue is paid once
 * per loaded ad, when that ad is on screen (loaded while attached, or attached after loading).
 * Custom data and auto refresh are accepted and ignored: the stand-in does not reload on a timer.
 */
public class MaxAdView extends FrameLayout {

    private static final long LOAD_DELAY_MS = 200;
    private static final long REVENUE_DELAY_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean loading;
    private MaxAd loadedAd;
    private boolean revenuePaid;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setCustomData(String customData) {
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void startAutoRefresh() {
    }

    public void loadAd() {
        handler.post(() -> {
            if (loading) {
                return;
            }
            loading = true;
            handler.postDelayed(this::finishLoad, LOAD_DELAY_MS);
        });
    }

    private void finishLoad() {
        loading = false;
        if (AppLovinSdk.failLoads) {
            if (listener != null) {
                listener.onAdLoadFailed(adUnitId, new MaxErrorImpl(MaxErrorImpl.NO_FILL, "No Fill"));
            }
            return;
        }
        loadedAd = new MaxAdImpl(adUnitId);
        revenuePaid = false;
        if (listener != null) {
            listener.onAdLoaded(loadedAd);
        }
        if (isAttachedToWindow()) {
            payRevenue();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loadedAd != null) {
            payRevenue();
        }
    }

    private void payRevenue() {
        if (revenuePaid) {
            return;
        }
        revenuePaid = true;
        final MaxAd ad = loadedAd;
        handler.postDelayed(() -> {
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        }, REVENUE_DELAY_MS);
    }
}
