// Stand-in for Play In-App Review (com.google.android.play.core.review), written for this project.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** The review flow always completes; as on Play, the caller is not told whether a review was left. */
public class ReviewManager {
    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        // Only logs and shows nothing; Play may show its review card over the activity.
        Log.i("ReviewStandIn", "review flow shown over " + activity);
        return Tasks.forResult(null);
    }
}
