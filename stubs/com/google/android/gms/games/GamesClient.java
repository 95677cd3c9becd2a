// Stand-in for Google Play Games services v1 (com.google.android.gms.games), written for this project.
package com.google.android.gms.games;

import android.view.View;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {
    GamesClient() {
    }

    /** The stand-in shows no Games pop-ups; the view is not kept. */
    public Task<Void> setViewForPopups(View view) {
        return Tasks.forResult(null);
    }
}
