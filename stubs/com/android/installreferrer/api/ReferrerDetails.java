// Stand-in for the Play Install Referrer Library (com.android.installreferrer.api), written for this project.
package com.android.installreferrer.api;

/** What the install referrer service reports for this install; the stand-in knows no click time (0). */
public class ReferrerDetails {
    private final String installReferrer;
    private final long installBeginTimestampSeconds;

    ReferrerDetails(String installReferrer, long installBeginSeconds) {
        this.installReferrer = installReferrer;
        this.installBeginTimestampSeconds = installBeginSeconds;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }

    public long getReferrerClickTimestampSeconds() {
        return 0;
    }

    public long getInstallBeginTimestampSeconds() {
        return installBeginTimestampSeconds;
    }

    /**
     * Fixed at 0 as well, where the library reports the server-side click time.
     */
    public long getReferrerClickTimestampServerSeconds() {
        return 0;
    }
}
