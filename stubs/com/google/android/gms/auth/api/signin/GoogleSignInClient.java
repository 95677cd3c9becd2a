// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), written for this project.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.tasks.Task;

/** Silent sign-in succeeds only while an account signed in through the sign-in screen. */
public class GoogleSignInClient {
    final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * Succeeds for any signed-in account, whatever scopes the options ask for; the SDK also needs
     * those scopes already granted.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        return GoogleSignIn.silentSignIn(options);
    }

    /** Starts nothing by itself: its result comes back through the activity's onActivityResult. */
    public Intent getSignInIntent() {
        return GoogleSignIn.signInIntent(options);
    }

    public Task<Void> signOut() {
        return GoogleSignIn.signOut();
    }
}
