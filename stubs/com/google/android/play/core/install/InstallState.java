// Stand-in for Play In-App Updates (com.google.android.play.core.install), written for this project.
package com.google.android.play.core.install;

/** One step of an update install; installStatus uses the InstallStatus values (11 = DOWNLOADED). */
public class InstallState {
    /**
     * Carries only the status; Play's InstallState also reports bytes downloaded and an error
     * code.
     */
    private final int installStatus;

    public InstallState(int installStatus) {
        this.installStatus = installStatus;
    }

    public int installStatus() {
        return installStatus;
    }
}
