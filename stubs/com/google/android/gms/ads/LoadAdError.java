// Stand-in for Google Mobile Ads (AdMob) written for this project (only what the project calls).
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    /** AdRequest.ERROR_CODE_NO_FILL in the real SDK. */
    public static final int NO_FILL = 3;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
