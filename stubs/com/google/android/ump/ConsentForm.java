// Stand-in for Google User Messaging Platform (UMP) written for this project (only what the project calls).
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        /** error is null when the form was dismissed normally. */
        void onConsentFormDismissed(FormError error);
    }
}
