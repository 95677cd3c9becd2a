// Stand-in for Google User Messaging Platform (UMP) written for this project (only what the project calls).
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Status is UNKNOWN until an info update; the update succeeds after a short delay on the main
 * thread and finds that no consent is required (NOT_REQUIRED, no form available).
 */
final class ConsentInformationImpl implements ConsentInformation {

    private static final long UPDATE_DELAY_MS = 100;

    private volatile int consentStatus = ConsentStatus.UNKNOWN;

    @Override
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // Ignores activity and params, never calls onFailure and always settles on NOT_REQUIRED;
        // UMP asks its server and may report REQUIRED.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            consentStatus = ConsentStatus.NOT_REQUIRED;
            onSuccess.onConsentInfoUpdateSuccess();
        }, UPDATE_DELAY_MS);
    }

    @Override
    public boolean isConsentFormAvailable() {
        return false;
    }

    @Override
    public int getConsentStatus() {
        return consentStatus;
    }
}
