// Stand-in for SafeDK (AppLovin ad review instrumentation) written for this project (only what the project calls).
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {

    private static final String TAG = "SafeDK";

    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
