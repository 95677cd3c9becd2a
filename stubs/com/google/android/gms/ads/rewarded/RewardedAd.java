// Stand-in for Google Mobile Ads (AdMob) written for this project (only what the project calls).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** Rewarded ad; load and show as FullScreenAd describes, the reward after the paid event. */
public final class RewardedAd extends FullScreenAd {

    private RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request,
                            RewardedAdLoadCallback callback) {
        loaded(() -> callback.onAdLoaded(new RewardedAd(adUnitId)));
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        // This reward has no type or amount; the SDK's RewardItem gives both.
        show(rewardListener == null ? null : () -> rewardListener.onUserEarnedReward(new RewardItem() {
        }));
    }
}
