// Stand-in for Firebase Authentication (com.google.firebase.auth), written for this project.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    private static final String TOKEN_PREFIX = "fb-token-";

    private FacebookAuthProvider() {
    }

    /** Accepts the Facebook stand-in's tokens "fb-token-<userId>-<n>"; the identity is userId. */
    public static AuthCredential getCredential(String accessToken) {
        String userId = null;
        // Other tokens yield a null identity that sign-in rejects; Firebase has Facebook check any
        // token.
        if (accessToken != null && accessToken.startsWith(TOKEN_PREFIX)) {
            String rest = accessToken.substring(TOKEN_PREFIX.length());
            int dash = rest.lastIndexOf('-');
            userId = dash > 0 ? rest.substring(0, dash) : rest;
            if (userId.isEmpty()) {
                userId = null;
            }
        }
        return new AuthCredential("facebook.com", userId);
    }
}
