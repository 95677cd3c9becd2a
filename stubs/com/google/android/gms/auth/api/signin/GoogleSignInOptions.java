// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), written for this project.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

/** What a sign-in asks for: optionally a server auth code for a web client id (scopes are all granted). */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null);

    final String serverClientId;

    private GoogleSignInOptions(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            this.serverClientId = options.serverClientId;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            // A later call replaces the id here; the SDK rejects a second, different server client
            // id.
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId);
        }
    }
}
