// Stand-in for Google Mobile Ads (AdMob) written for this project (only what the project calls).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * Rewarded ad. load() answers on the main thread after LOAD_DELAY_MS with onAdLoaded. show() fires
 * onAdShowedFullScreenContent, onPaidEvent, onUserEarnedReward and onAdDismissedFullScreenContent,
 * in that order. An ad shows once; a second show fails.
 */
public final class RewardedAd {

    private static final long LOAD_DELAY_MS = 200;
    private static final long SHOWED_DELAY_MS = 100;
    private static final long PAID_DELAY_MS = 150;
    private static final long REWARD_DELAY_MS = 300;
    private static final long DISMISS_DELAY_MS = 400;
    private static final String DOMAIN = "com.google.android.gms.ads";

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo(ResponseInfo.ADMOB_ADAPTER);
    private volatile FullScreenContentCallback fullScreenContentCallback;
    private volatile OnPaidEventListener onPaidEventListener;
    private boolean shown;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request,
                            RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            callback.onAdLoaded(new RewardedAd(adUnitId));
        }, LOAD_DELAY_MS);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        boolean again;
        synchronized (this) {
            again = shown;
            shown = true;
        }
        if (again) {
            handler.post(() -> {
                FullScreenContentCallback c = fullScreenContentCallback;
                if (c != null) {
                    c.onAdFailedToShowFullScreenContent(
                            new AdError(1, "The ad has already been shown.", DOMAIN));
                }
            });
            return;
        }
        final AdValue value = new AdValue(AdValue.PRECISION_PRECISE, "USD", MobileAds.AD_VALUE_MICROS);
        handler.postDelayed(() -> {
            FullScreenContentCallback c = fullScreenContentCallback;
            if (c != null) {
                c.onAdShowedFullScreenContent();
            }
        }, SHOWED_DELAY_MS);
        handler.postDelayed(() -> {
            OnPaidEventListener p = onPaidEventListener;
            if (p != null) {
                p.onPaidEvent(value);
            }
        }, PAID_DELAY_MS);
        if (rewardListener != null) {
            handler.postDelayed(() -> rewardListener.onUserEarnedReward(new RewardItem() {
            }), REWARD_DELAY_MS);
        }
        handler.postDelayed(() -> {
            FullScreenContentCallback c = fullScreenContentCallback;
            if (c != null) {
                c.onAdDismissedFullScreenContent();
            }
        }, DISMISS_DELAY_MS);
    }
}
