// Stand-in for Play In-App Updates (com.google.android.play.core.appupdate), written for this project.
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context);
    }
}
