// Stand-in for Google Mobile Ads (AdMob) written for this project (only what the project calls).
package com.google.android.gms.ads.initialization;

/** Handed to the initialization listener; the project reads nothing from it. */
public interface InitializationStatus {
}
