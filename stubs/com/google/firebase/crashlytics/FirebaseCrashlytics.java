// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), written for this project.
package com.google.firebase.crashlytics;

import android.util.Log;

/** Writes what Crashlytics would upload to the log. */
public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Nothing is kept; Firebase attaches custom keys to every later crash report.
     */
    public void setCustomKey(String key, String value) {
        Log.i(TAG, "custom key " + key + "=" + value);
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "user id " + identifier);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal exception recorded", throwable);
    }
}
