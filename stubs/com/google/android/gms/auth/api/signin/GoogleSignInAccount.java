// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), written for this project.
package com.google.android.gms.auth.api.signin;

/** A signed-in Google account, as far as the project reads it. */
public class GoogleSignInAccount {

    /**
     * Keeps only the auth code; the SDK's account also exposes email, id and display name.
     */
    private final String serverAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    /** "gpcode:<playerId>:<n>" when the options asked for one, else null. */
    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
