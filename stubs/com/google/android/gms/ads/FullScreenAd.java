// Stand-in for Google Mobile Ads (AdMob) written for this project (only what the project calls).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * The stand-in's common part of InterstitialAd and RewardedAd (no such class in the real SDK).
 * load answers on the main thread after LOAD_DELAY_MS. A show fires onAdShowedFullScreenContent,
 * onPaidEvent (12 500 micros of USD, precise), the reward (rewarded ads) and
 * onAdDismissedFullScreenContent, in that order. An ad shows once; a second show fails.
 */
public abstract class FullScreenAd {
    private static final long LOAD_DELAY_MS = 200;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    /**
     * Every ad names the AdMob adapter; the SDK names whichever adapter filled the request.
     */
    private final ResponseInfo responseInfo = new ResponseInfo("com.google.ads.mediation.admob.AdMobAdapter");
    private volatile FullScreenContentCallback fullScreenContentCallback;
    private volatile OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Every load succeeds here; the SDK can call onAdFailedToLoad instead.
     */
    protected static void loaded(Runnable answer) {
        HANDLER.postDelayed(answer, LOAD_DELAY_MS);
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

    /** reward: run after the paid event, or null. */
    protected void show(Runnable reward) {
        boolean again;
        synchronized (this) {
            again = shown;
            shown = true;
        }
        if (again) {
            HANDLER.post(() -> {
                FullScreenContentCallback c = fullScreenContentCallback;
                if (c != null) {
                    c.onAdFailedToShowFullScreenContent(
                            new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
                }
            });
            return;
        }
        HANDLER.postDelayed(() -> {
            FullScreenContentCallback c = fullScreenContentCallback;
            if (c != null) {
                c.onAdShowedFullScreenContent();
            }
        }, 100);
        HANDLER.postDelayed(() -> {
            OnPaidEventListener p = onPaidEventListener;
            if (p != null) {
                p.onPaidEvent(new AdValue(3, "USD", 12_500L));
            }
        }, 150);
        if (reward != null) {
            HANDLER.postDelayed(reward, 300);
        }
        // Dismissal comes by itself 400 ms after show; in the SDK it waits for the user to close
        // the ad.
        HANDLER.postDelayed(() -> {
            FullScreenContentCallback c = fullScreenContentCallback;
            if (c != null) {
                c.onAdDismissedFullScreenContent();
            }
        }, 400);
    }
}
