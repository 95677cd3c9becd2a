// Stand-in for Play In-App Updates (com.google.android.play.core.install), written for this project.
package com.google.android.play.core.install;

/** One step of an update install; installStatus uses the InstallStatus values (11 = DOWNLOADED). */
public class InstallState {
    private final int installStatus;
    private final String packageName;

    public InstallState(int installStatus, String packageName) {
        this.installStatus = installStatus;
        this.packageName = packageName;
    }

    public int installStatus() {
        return installStatus;
    }

    public String packageName() {
        return packageName;
    }
}
