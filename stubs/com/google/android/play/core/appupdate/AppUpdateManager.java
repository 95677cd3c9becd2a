// Stand-in for Play In-App Updates (com.google.android.play.core.appupdate), written for this project.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.ralnotra.stub.ActivityResults;
import java.util.ArrayList;
import java.util.List;

/**
 * Play's update service for this device. No update exists unless the system property
 * appupdate.versionCode names a version code above the installed one. The update screen accepts
 * (RESULT_OK to the activity's onActivityResult); a flexible update then downloads (listeners see
 * DOWNLOADING then DOWNLOADED) and installs on completeUpdate; an immediate one installs at once.
 */
public class AppUpdateManager {
    private static final String TAG = "AppUpdateStandIn";
    private static final int UPDATE_NOT_AVAILABLE = 1;
    private static final int UPDATE_AVAILABLE = 2;
    private static final int FLEXIBLE = 0;
    private static final int IMMEDIATE = 1;
    private static final int UNKNOWN = 0;
    private static final int DOWNLOADING = 2;
    private static final int INSTALLING = 3;
    private static final int INSTALLED = 4;
    private static final int DOWNLOADED = 11;

    /** Device state: the version installed by an update, and the status of the last install. */
    private static long updatedVersionCode = -1;
    private static int installStatus = UNKNOWN;
    /** The version a flexible update downloaded, -1 when none waits for completeUpdate. */
    private static int pendingVersion = -1;

    private final Context context;
    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

    AppUpdateManager(Context context) {
        this.context = context;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private long installedVersionCode() {
        synchronized (AppUpdateManager.class) {
            if (updatedVersionCode >= 0) {
                return updatedVersionCode;
            }
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    private static int offeredVersionCode() {
        try {
            return Integer.parseInt(System.getProperty("appupdate.versionCode", "-1").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private AppUpdateInfo info() {
        int offered = offeredVersionCode();
        boolean available = offered > installedVersionCode();
        int status;
        synchronized (AppUpdateManager.class) {
            status = installStatus;
        }
        return new AppUpdateInfo(available ? offered : 0,
                available ? UPDATE_AVAILABLE : UPDATE_NOT_AVAILABLE, status);
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Tasks.forResult(info());
    }

    public synchronized void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public synchronized void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    private void setStatus(int status) {
        synchronized (AppUpdateManager.class) {
            installStatus = status;
        }
        List<InstallStateUpdatedListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        InstallState state = new InstallState(status);
        post(() -> {
            for (InstallStateUpdatedListener l : copy) {
                l.onStateUpdate(state);
            }
        });
    }

    private static void install(int versionCode) {
        synchronized (AppUpdateManager.class) {
            updatedVersionCode = versionCode;
            installStatus = INSTALLED;
        }
    }

    /** False (nothing shown) when the info offers no update or the type is unknown. */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode) {
        // The same info can be passed again here, while Play accepts each AppUpdateInfo in only
        // one call.
        if (appUpdateInfo.updateAvailability() != UPDATE_AVAILABLE || (appUpdateType != FLEXIBLE && appUpdateType != IMMEDIATE)) {
            return false;
        }
        int version = appUpdateInfo.availableVersionCode();
        Log.i(TAG, "update flow type " + appUpdateType + " to version " + version);
        // Reports acceptance at once and shows no screen; Play shows its own UI, and a user who
        // cancels gives RESULT_CANCELED.
        ActivityResults.deliver(activity, requestCode, Activity.RESULT_OK, null);
        if (appUpdateType == IMMEDIATE) {
            // Only records the version so that later info reports it as installed; Play's
            // immediate update installs it and restarts the app.
            install(version);
        } else {
            synchronized (AppUpdateManager.class) {
                pendingVersion = version;
            }
            // Both states are posted back to back, with no download and no byte progress; Play
            // reports progress while the download runs.
            setStatus(DOWNLOADING);
            setStatus(DOWNLOADED);
        }
        return true;
    }

    /** Installs a downloaded flexible update; fails when none is downloaded. */
    public Task<Void> completeUpdate() {
        int version;
        synchronized (AppUpdateManager.class) {
            version = pendingVersion;
            pendingVersion = -1;
        }
        if (version < 0) {
            return Tasks.forException(new IllegalStateException("No downloaded update to install"));
        }
        setStatus(INSTALLING);
        // Nothing restarts here; Play's completeUpdate restarts the app to install the update.
        install(version);
        setStatus(INSTALLED);
        return Tasks.forResult(null);
    }
}
