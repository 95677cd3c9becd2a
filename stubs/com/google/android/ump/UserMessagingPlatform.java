// Stand-in for Google User Messaging Platform (UMP) written for this project (only what the project calls).
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Consent entry point. One ConsentInformation per process, as in the real library. Since the
 * stand-in never requires consent, no form can be built: loadConsentForm answers with a
 * FormError on the main thread.
 */
public final class UserMessagingPlatform {

    private static final long LOAD_DELAY_MS = 100;

    private static ConsentInformationImpl consentInformation;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) {
            consentInformation = new ConsentInformationImpl();
        }
        return consentInformation;
    }

    public static void loadConsentForm(Context context,
                                       OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        // Context and onSuccess are never used; UMP loads a form when consent is required and a
        // form is available.
        new Handler(Looper.getMainLooper()).postDelayed(() -> onFailure.onConsentFormLoadFailure(
                new FormError("No available form can be built.")),
                LOAD_DELAY_MS);
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }
}
