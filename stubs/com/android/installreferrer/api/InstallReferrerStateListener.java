// Stand-in for the Play Install Referrer Library (com.android.installreferrer.api), written for this project.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    /**
     * This stub never calls it.
     */
    void onInstallReferrerServiceDisconnected();
}
