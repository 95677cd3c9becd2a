// Stand-in for Google Mobile Ads (AdMob) written for this project (only what the project calls).
package com.google.android.gms.ads.rewarded;

/** The reward handed to OnUserEarnedRewardListener; the project reads nothing from it. */
public interface RewardItem {
}
