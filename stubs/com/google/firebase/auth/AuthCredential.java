// Stand-in for Firebase Authentication (com.google.firebase.auth), written for this project.
package com.google.firebase.auth;

/**
 * A provider sign-in proof. providerUid is the user's id at the provider, read from the token the
 * provider stand-in issued; null when the token is not one it issued.
 */
public class AuthCredential {
    /**
     * No getProvider or getSignInMethod here, both of which Firebase's credential offers.
     */
    final String provider;
    final String providerUid;

    AuthCredential(String provider, String providerUid) {
        this.provider = provider;
        this.providerUid = providerUid;
    }
}
