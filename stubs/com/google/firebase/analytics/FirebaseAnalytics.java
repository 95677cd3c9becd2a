// Stand-in for Google Analytics for Firebase (com.google.firebase.analytics), written for this project.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

/** One app instance id per process (device); the user id is logged. */
public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    /**
     * Drawn anew at each process start, whereas Firebase keeps one id per app install across
     * restarts.
     */
    private final String appInstanceId = UUID.randomUUID().toString().replace("-", "");

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public Task<String> getAppInstanceId() {
        return Tasks.forResult(appInstanceId);
    }

    public void setUserId(String id) {
        Log.i(TAG, "user id " + id);
    }
}
