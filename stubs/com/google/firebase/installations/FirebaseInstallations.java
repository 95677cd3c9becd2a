// Stand-in for Firebase Installations (com.google.firebase.installations), written for this project.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;
import java.util.Base64;

/** One installation id per process (device); its auth token lasts an hour unless refreshed. */
public class FirebaseInstallations {
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();
    private static final SecureRandom RANDOM = new SecureRandom();

    private String fid;
    private InstallationTokenResult token;
    private int tokenCount;

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    private synchronized String fid() {
        if (fid == null) {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            bytes[0] = (byte) (0x70 | (bytes[0] & 0x0f));
            fid = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).substring(0, 22);
        }
        return fid;
    }

    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        String id = fid();
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (forceRefresh || token == null || token.getTokenExpirationTimestamp() <= now) {
                tokenCount++;
                token = new InstallationTokenResult("fis:" + id + ":" + tokenCount, now + TOKEN_LIFETIME_MS);
            }
            // Returns an already completed task; Firebase fetches the token from its server
            // asynchronously unless a cached one is still valid.
            return Tasks.forResult(token);
        }
    }
}
