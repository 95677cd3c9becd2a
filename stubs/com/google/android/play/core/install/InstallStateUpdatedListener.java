// Stand-in for Play In-App Updates (com.google.android.play.core.install), written for this project.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
