// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), written for this project.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Google sign-in for one device: the account chosen on the (absent) sign-in screen stays signed
 * in until signOut. The screen's answer is an Intent made by {@link Stand#resultIntent}, which the
 * host activity receives in onActivityResult.
 */
public final class GoogleSignIn {
    private static final String TAG = "GoogleSignInStandIn";
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ACCOUNT_EMAIL = "googleSignInAccountEmail";
    /** SIGN_IN_REQUIRED (CommonStatusCodes) and SIGN_IN_CANCELLED (GoogleSignInStatusCodes) */
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int SIGN_IN_CANCELLED = 12501;

    /**
     * Sign-in state lives only in these static fields, so it ends with the process; the SDK keeps
     * the signed-in account across restarts.
     */
    private static String signedInEmail;
    private static int codeCount;

    private GoogleSignIn() {
    }

    /** Test hooks of the stand-in; nothing in the real library. */
    public static final class Stand {
        private Stand() {
        }

        /** The data the sign-in screen returns when the user picks the Google account email. */
        public static Intent resultIntent(String email) {
            return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_ACCOUNT_EMAIL, email);
        }
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Succeeds when the intent carries a chosen account (see Stand#resultIntent), else SIGN_IN_CANCELLED. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_EMAIL);
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
        }
        String serverClientId;
        synchronized (GoogleSignIn.class) {
            signedInEmail = email;
            serverClientId = pendingServerClientId;
        }
        return Tasks.forResult(account(email, serverClientId));
    }

    private static String pendingServerClientId;

    static synchronized Intent signInIntent(GoogleSignInOptions options) {
        pendingServerClientId = options.serverClientId;
        return new Intent(ACTION_SIGN_IN);
    }

    static Task<GoogleSignInAccount> silentSignIn(GoogleSignInOptions options) {
        String email;
        synchronized (GoogleSignIn.class) {
            email = signedInEmail;
        }
        if (email == null) {
            return Tasks.forException(new ApiException(SIGN_IN_REQUIRED, "Sign in required"));
        }
        return Tasks.forResult(account(email, options.serverClientId));
    }

    static Task<Void> signOut() {
        synchronized (GoogleSignIn.class) {
            signedInEmail = null;
        }
        return Tasks.forResult(null);
    }

    /** A fresh one-time server auth code naming the account's player id when a client id was given. */
    private static GoogleSignInAccount account(String email, String serverClientId) {
        String code = null;
        if (serverClientId != null) {
            int n;
            synchronized (GoogleSignIn.class) {
                n = ++codeCount;
            }
            code = "gpcode:" + playerIdOf(email) + ":" + n;
        }
        Log.i(TAG, "signed in " + email);
        return new GoogleSignInAccount(code);
    }

    /**
     * Gives the same id for the same email: the top 63 bits of its name-based UUID, in decimal
     * after "g". The real player id is assigned by Play Games.
     */
    static String playerIdOf(String email) {
        UUID uuid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8));
        return "g" + Long.toUnsignedString(uuid.getMostSignificantBits() >>> 1);
    }
}
