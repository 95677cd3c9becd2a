// Stand-in for Google Mobile Ads (AdMob) written for this project (only what the project calls).
package com.google.android.gms.ads;

/**
 * Carries no ResponseInfo, unlike the SDK's LoadAdError.
 */
public final class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
