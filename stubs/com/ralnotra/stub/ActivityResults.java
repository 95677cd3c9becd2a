// Shared helper of the outside-SDK stand-ins (Facebook, Play Core) written for this project.
package com.ralnotra.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.lang.reflect.Method;

/**
 * Plays the part of an SDK screen that the stand-ins do not have: on the main looper it hands a
 * result to the activity's own onActivityResult, as Android does when such a screen finishes.
 */
public final class ActivityResults {
    private ActivityResults() {
    }

    public static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        // Runs whenever the main looper reaches the post; Android calls onActivityResult just
        // before the activity's onResume.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(activity, requestCode, resultCode, data);
            } catch (Exception e) {
                Log.e("ActivityResults", "could not deliver result " + requestCode + " to " + activity, e);
            }
        });
    }
}
