// Stand-in for Play In-App Updates (com.google.android.play.core.appupdate), written for this project.
package com.google.android.play.core.appupdate;

/** updateAvailability: 1 none, 2 available, 3 update in progress; installStatus: see InstallState. */
public class AppUpdateInfo {
    /**
     * Play's AppUpdateInfo also answers isUpdateTypeAllowed and the staleness of the client
     * version; this one does not.
     */
    private final int availableVersionCode;
    private final int updateAvailability;
    private final int installStatus;

    AppUpdateInfo(int availableVersionCode, int updateAvailability, int installStatus) {
        this.availableVersionCode = availableVersionCode;
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public int installStatus() {
        return installStatus;
    }
}
