// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.mediation;

/** The reward handed to onUserRewarded; the project reads nothing from it. */
public interface MaxReward {
}
