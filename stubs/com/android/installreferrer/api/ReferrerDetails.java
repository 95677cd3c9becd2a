// Stand-in for the Play Install Referrer Library (com.android.installreferrer.api), written for this project.
package com.android.installreferrer.api;

/** What the install referrer service reports for this install. */
public class ReferrerDetails {
    private final String installReferrer;
    private final long referrerClickTimestampSeconds;
    private final long installBeginTimestampSeconds;
    private final long referrerClickTimestampServerSeconds;

    ReferrerDetails(String installReferrer, long clickSeconds, long installBeginSeconds, long clickServerSeconds) {
        this.installReferrer = installReferrer;
        this.referrerClickTimestampSeconds = clickSeconds;
        this.installBeginTimestampSeconds = installBeginSeconds;
        this.referrerClickTimestampServerSeconds = clickServerSeconds;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }

    public long getReferrerClickTimestampSeconds() {
        return referrerClickTimestampSeconds;
    }

    public long getInstallBeginTimestampSeconds() {
        return installBeginTimestampSeconds;
    }

    public long getReferrerClickTimestampServerSeconds() {
        return referrerClickTimestampServerSeconds;
    }
}
