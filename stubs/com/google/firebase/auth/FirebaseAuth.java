// Stand-in for Firebase Authentication (com.google.firebase.auth), written for this project.
package com.google.firebase.auth;

import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Firebase sign-in against a user store kept in static memory (one process is one device).
 * Custom tokens are the stand-in game server's "ct:<uid>"; provider credentials map to a stable
 * user: a credential already linked to a user signs in that user, an unknown one creates a user.
 * Every Task completes at once; its listeners run on the main looper.
 */
public class FirebaseAuth {
    private static final String TAG = "FirebaseAuthStandIn";
    private static final String CUSTOM_TOKEN_PREFIX = "ct:";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** uid -> user */
    private static final Map<String, FirebaseUser> users = new HashMap<>();
    /** "providerId|providerUid" -> uid */
    private static final Map<String, String> owners = new HashMap<>();
    /**
     * Lost when the process ends, along with the users; Firebase restores the signed-in user on
     * the next start.
     */
    private static FirebaseUser current;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Failures other than collisions carry a plain Exception; Firebase reports
     * FirebaseAuthException subclasses that carry error codes.
     */
    static <T> Task<T> failure(Exception e) {
        Log.w(TAG, e.getMessage());
        return Tasks.forException(e);
    }

    private static String newUid() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static String ownerKey(AuthCredential c) {
        return c.provider + "|" + c.providerUid;
    }

    public FirebaseUser getCurrentUser() {
        synchronized (FirebaseAuth.class) {
            return current;
        }
    }

    public void signOut() {
        synchronized (FirebaseAuth.class) {
            current = null;
        }
    }

    /** Signs in the user the token names, creating it on first use; only "ct:<uid>" is accepted. */
    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || !token.startsWith(CUSTOM_TOKEN_PREFIX) || token.length() == CUSTOM_TOKEN_PREFIX.length()) {
            return failure(new Exception("The custom token format is incorrect. Please check the documentation."));
        }
        String uid = token.substring(CUSTOM_TOKEN_PREFIX.length());
        synchronized (FirebaseAuth.class) {
            FirebaseUser user = users.get(uid);
            boolean created = user == null;
            if (created) {
                user = new FirebaseUser(uid);
                users.put(uid, user);
            }
            current = user;
            return Tasks.forResult(new AuthResult(user, created));
        }
    }

    /** Keeps a signed-in anonymous user, else creates a new one. */
    public Task<AuthResult> signInAnonymously() {
        synchronized (FirebaseAuth.class) {
            if (current != null && current.anonymous) {
                return Tasks.forResult(new AuthResult(current, false));
            }
            FirebaseUser user = new FirebaseUser(newUid());
            user.anonymous = true;
            users.put(user.getUid(), user);
            current = user;
            return Tasks.forResult(new AuthResult(user, true));
        }
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || credential.providerUid == null) {
            return failure(new Exception("The supplied auth credential is malformed or has expired."));
        }
        synchronized (FirebaseAuth.class) {
            String uid = owners.get(ownerKey(credential));
            FirebaseUser user = uid == null ? null : users.get(uid);
            boolean created = user == null;
            if (created) {
                user = new FirebaseUser(newUid());
                users.put(user.getUid(), user);
                addProvider(user, credential);
            }
            current = user;
            return Tasks.forResult(new AuthResult(user, created));
        }
    }

    public Task<Void> updateCurrentUser(FirebaseUser user) {
        synchronized (FirebaseAuth.class) {
            if (user == null || users.get(user.getUid()) != user) {
                return failure(new Exception("The user is not known to this app."));
            }
            current = user;
            return Tasks.forResult(null);
        }
    }

    private static void addProvider(FirebaseUser user, AuthCredential credential) {
        // The identity gets no name or photo; Firebase copies these from the provider's profile.
        user.providers.put(credential.provider, new FirebaseUser.Identity(credential.provider, credential.providerUid, null, null));
        owners.put(ownerKey(credential), user.getUid());
        user.anonymous = false;
    }

    static Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        if (credential == null || credential.providerUid == null) {
            return failure(new Exception("The supplied auth credential is malformed or has expired."));
        }
        synchronized (FirebaseAuth.class) {
            String owner = owners.get(ownerKey(credential));
            if (owner != null && !owner.equals(user.getUid())) {
                return failure(new FirebaseAuthUserCollisionException(
                        "ERROR_CREDENTIAL_ALREADY_IN_USE: This credential is already associated with a different user account."));
            }
            if (user.providers.containsKey(credential.provider)) {
                return failure(new Exception("User has already been linked to the given provider."));
            }
            addProvider(user, credential);
            return Tasks.forResult(new AuthResult(user, false));
        }
    }

    static Task<AuthResult> unlink(FirebaseUser user, String provider) {
        synchronized (FirebaseAuth.class) {
            UserInfo identity = user.providers.remove(provider);
            if (identity == null) {
                return failure(new Exception("User was not linked to an account with the given provider."));
            }
            owners.remove(provider + "|" + identity.getUid());
            return Tasks.forResult(new AuthResult(user, false));
        }
    }
}
