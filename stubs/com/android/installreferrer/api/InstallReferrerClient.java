// Stand-in for the Play Install Referrer Library (com.android.installreferrer.api), written for this project.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Connects at once (OK on the main looper) and reports the referrer given by the system property
 * installreferrer.referrer (default ""), no click time (0), and as install begin the time this
 * process, i.e. the device, first asked.
 */
public class InstallReferrerClient {

    /** Response codes, with the library's values. */
    public static final class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        /**
         * The library's FEATURE_NOT_SUPPORTED (2) and PERMISSION_ERROR (4) are not defined in this
         * stub.
         */
        public static final int DEVELOPER_ERROR = 3;

        private InstallReferrerResponse() {
        }
    }

    private static long firstAskSeconds;

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    private final Context context;
    private volatile boolean connected;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    /** A client without a Context answers DEVELOPER_ERROR. */
    public void startConnection(InstallReferrerStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context == null) {
                listener.onInstallReferrerSetupFinished(InstallReferrerResponse.DEVELOPER_ERROR);
                return;
            }
            connected = true;
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
        });
    }

    public void endConnection() {
        // Only clears the flag, where the library also unbinds from the referrer service.
        connected = false;
    }

    public ReferrerDetails getInstallReferrer() {
        if (!connected) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        long begin;
        synchronized (InstallReferrerClient.class) {
            if (firstAskSeconds == 0) {
                firstAskSeconds = System.currentTimeMillis() / 1000;
            }
            begin = firstAskSeconds;
        }
        return new ReferrerDetails(System.getProperty("installreferrer.referrer", ""), begin);
    }
}
