// Stand-in for Google Play Games services v1 (com.google.android.gms.games), written for this project.
package com.google.android.gms.games;

import android.view.View;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GamesClient {
    private View viewForPopups;

    GamesClient() {
    }

    /** Remembers where Games pop-ups would show. */
    public Task<Void> setViewForPopups(View view) {
        viewForPopups = view;
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
