// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), written for this project.
package com.google.android.gms.auth.api.signin;

/** A signed-in Google account; its Play Games player id is derived from the email. */
public class GoogleSignInAccount {
    private final String email;
    private final String serverAuthCode;

    GoogleSignInAccount(String email, String serverAuthCode) {
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    public String getEmail() {
        return email;
    }

    /** "gpcode:<playerId>:<n>" when the options asked for one, else null. */
    public String getServerAuthCode() {
        return serverAuthCode;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{" + email + "}";
    }
}
